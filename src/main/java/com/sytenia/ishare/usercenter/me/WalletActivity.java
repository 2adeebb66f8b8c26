/*
 * Shows the user's wallet: a balance fetched from the server, a list of bills, and a withdrawal
 * dialog. onCreate builds the views and starts two asynchronous requests through the inner
 * HttpInteract, one for the balance and one for the bills. The balance comes back to the activity
 * as a Handler message and is kept in walletMoney. The bills are written straight into the shared
 * dataList, and the adapter is then told to refresh. ListAdapter draws each Bill through a
 * ViewHolder according to its type. A withdrawal is sent only after the entered amount is checked
 * against walletMoney, and on success both the balance and the bill list are requested again.
 */
package com.sytenia.ishare.usercenter.me;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.afollestad.materialdialogs.MaterialDialog;
import com.sytenia.ishare.IShareActivity;
import com.sytenia.ishare.IShareContext;
import com.sytenia.ishare.R;
import com.sytenia.ishare.http.HttpCode;
import com.sytenia.ishare.http.HttpDataResponse;
import com.sytenia.ishare.http.HttpTask;
import com.sytenia.ishare.model.Bill;
import com.sytenia.ishare.utils.CheckInfoValidity;
import com.sytenia.ishare.utils.JsonObjectUtil;
import com.sytenia.ishare.utils.WidgetController;

import info.hoang8f.widget.FButton;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends IShareActivity; the action bar set up in onCreate has a home button, which
 * onOptionsItemSelected turns into finish().
 */
public class WalletActivity extends IShareActivity {

    private ListView billListView;
    public ListAdapter billAdpater;
    private FButton withDrawBtn;
    private TextView balanceTv;
    private ViewSwitcher walletBalanceSwitcher;
    /**
     * Backing list for billAdpater, read by getCount and getView by position and replaced in full
     * by each successful getBill reply.
     */
    private ArrayList<Bill> dataList;

    /**
     * Last balance received, already cut to two decimals; null until the first getWallet reply
     * arrives, which the withdraw button checks before opening its dialog.
     */
    private BigDecimal walletMoney;
    private HttpInteract httpInteract;

    /**
     * Set as the what of the message withDraw sends on success; the handler built in onCreate does
     * not branch on it.
     */
    private final int WITHDRAW_FINISH_WHAT = 1;
    private final int GET_WALLET_FINISH_WHAT = 2;
    private final String TAG = "WalletActivity";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet);

        IShareContext.getInstance().createActionbar(this, true, "我的交易");

        billListView = (ListView) findViewById(R.id.wallet_bill_listview);
        billAdpater = new ListAdapter(this);
        withDrawBtn = (FButton) findViewById(R.id.wallet_withdraw_btn);
        balanceTv = (TextView) findViewById(R.id.wallet_balance_tv);
        walletBalanceSwitcher = (ViewSwitcher) findViewById(R.id.wallet_balance_switcher);

        dataList = new ArrayList<Bill>();
        httpInteract = new HttpInteract();

        // dataList is created before the adapter is attached because the ListView may call
        // getCount as soon as setAdapter runs. The balance and the bills are then requested
        // independently, so either reply can arrive first.
        billListView.setAdapter(billAdpater);

        // loading wallet balance
        httpInteract.getWallet(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Flips the switcher to its other child once the balance is known; the success
                // path of a withdrawal calls showPrevious before refetching, so the two calls stay
                // paired.
                walletBalanceSwitcher.showNext();
                balanceTv.setText("￥" + msg.obj);
                // msg.obj is the BigDecimal already scaled in getWallet, so the label and
                // walletMoney hold the same value.
                walletMoney = (BigDecimal) msg.obj;
            }
        });

        // loading bills
        httpInteract.getBill();

        WidgetController.getInstance().removeListViewDefaultPressedBackground(billListView, this);
        WidgetController.getInstance().fadeListViewEdgeColor(billListView);

        withDrawBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens only when a balance has arrived and is above zero; while the
                // first getWallet reply is pending, walletMoney is null and the toast below is
                // shown instead.
                if (walletMoney != null && walletMoney.compareTo(new BigDecimal(0)) > 0) {
                    final MaterialDialog materialDialog = new MaterialDialog.Builder(
                            WalletActivity.this).customView(R.layout.dialog_wallet, false).show();
                    final EditText editText = (EditText) materialDialog
                            .findViewById(R.id.dialog_wallet_withdraw_et);
                    // The hint shows the current cap, so a balance of 50.00 appears as the prefix
                    // followed by 50.00.
                    editText.setHint("当前最多可提" + String.valueOf(walletMoney));
                    FButton confirmBtn = (FButton) materialDialog
                            .findViewById(R.id.dialog_withdraw_confirm_btn);
                    confirmBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The text must pass isIntegerOrFloat before it reaches the BigDecimal
                            // constructor, which throws NumberFormatException on text it cannot
                            // parse.
                            if (CheckInfoValidity.getInstance().isIntegerOrFloat(
                                    editText.getText().toString())) {
                                BigDecimal inputMoney = new BigDecimal(editText.getText()
                                        .toString());
                                // Amounts up to and including the balance pass: with walletMoney
                                // at 50.00, an input of 50 compares equal (compareTo ignores
                                // scale) and is sent, while 50.01 falls through to the toast.
                                if (inputMoney.compareTo(walletMoney) <= 0) {
                                    // The dialog closes before the request starts, so a rejected
                                    // or failed withdrawal is reported only by the toasts in
                                    // withDraw.
                                    materialDialog.dismiss();
                                    // Runs only when withDraw sees status 0. It refreshes the
                                    // balance, shows a confirmation dialog and reloads the bill
                                    // list.
                                    Handler handler = new Handler() {
                                        @Override
                                        public void handleMessage(Message msg) {
                                            super.handleMessage(msg);
                                            walletBalanceSwitcher.showPrevious();
                                            // The balance is refetched rather than reduced
                                            // locally, so the next withdrawal is capped by the
                                            // server's figure.
                                            httpInteract.getWallet(new Handler() {
                                                @Override
                                                public void handleMessage(Message msg) {
                                                    super.handleMessage(msg);
                                                    walletBalanceSwitcher.showNext();
                                                    balanceTv.setText("￥" + msg.obj);
                                                    walletMoney = (BigDecimal) msg.obj;
                                                }
                                            });
                                            new MaterialDialog.Builder(WalletActivity.this)
                                                    .customView(R.layout.dialog_submit_withdraw,
                                                            false)
                                                    .autoDismiss(true).show();
                                            // on success, update history
                                            httpInteract.getBill();
                                        }
                                    };
                                    // The amount goes out as the BigDecimal's string form of the
                                    // parsed input, so an entry of 10.5 is sent as 10.5.
                                    httpInteract.withDraw(inputMoney.toString(), handler);
                                } else {
                                    Toast.makeText(WalletActivity.this, "请填写正确的提现金额",
                                            Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(WalletActivity.this, "请填写正确的提现金额",
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } else {
                    // Shown both while the balance is still loading and when it is zero.
                    Toast.makeText(WalletActivity.this, "您当前无余额可提", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Only the home item is handled here; every item, home included, is still passed on to the
     * superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Adapter over dataList; getView reads the Bill for each row directly from dataList by
     * position.
     */
    class ListAdapter extends BaseAdapter {
        public Context mContext;
        public LayoutInflater layoutInflater;

        public ListAdapter(Context context) {
            mContext = context;
            layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // The row count follows dataList, which stays empty until the first successful getBill
            // reply.
            return dataList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Makes all three payment-detail rows visible; of the four bill types, only PAY calls it.
         */
        public void showPayDetailLayout(RelativeLayout[] layoutList) {
            for (int i = 0; i < layoutList.length; i++) {
                layoutList[i].setVisibility(View.VISIBLE);
            }
        }

        /**
         * Uses INVISIBLE rather than GONE, so the hidden rows still take up their space in the
         * item layout.
         */
        public void hidePayDetailLayout(RelativeLayout[] layoutList) {
            for (int i = 0; i < layoutList.length; i++) {
                layoutList[i].setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Inflates bill_item only when no recycled row is given, and caches the row's views in a
         * ViewHolder stored as its tag. Each known type below sets the visibility of the shop
         * views and the detail rows explicitly, because a recycled row may still carry the state
         * of another bill type.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.bill_item, null);
                viewHolder = new ViewHolder();
                viewHolder.billTitleTv = (TextView) convertView.findViewById(R.id.bill_title_tv);
                viewHolder.shopNameTv = (TextView) convertView.findViewById(R.id.bill_shop_name_tv);
                viewHolder.shopAddrTv = (TextView) convertView.findViewById(R.id.bill_shop_addr_tv);
                viewHolder.moneyTv = (TextView) convertView.findViewById(R.id.bill_money_tv);
                viewHolder.timeTv = (TextView) convertView.findViewById(R.id.bill_time_tv);
                viewHolder.shopIconIv = (ImageView) convertView.findViewById(R.id.bill_shop_iv);
                viewHolder.wechatPayLayout = (RelativeLayout) convertView
                        .findViewById(R.id.bill_wechat_pay_layout);
                viewHolder.wechatPayTv = (TextView) convertView
                        .findViewById(R.id.bill_wechat_pay_money_tv);
                viewHolder.walletPayLayout = (RelativeLayout) convertView
                        .findViewById(R.id.bill_wallet_pay_layout);
                viewHolder.walletPayTv = (TextView) convertView.findViewById(R.id.bill_wallet_pay_tv);
                viewHolder.couponPayLayout = (RelativeLayout) convertView
                        .findViewById(R.id.bill_coupon_pay_layout);
                viewHolder.couponPayTv = (TextView) convertView.findViewById(R.id.bill_coupon_pay_tv);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Grouped so the three detail rows always change visibility together.
            RelativeLayout[] payDetailLayout = {viewHolder.wechatPayLayout,
                    viewHolder.walletPayLayout, viewHolder.couponPayLayout};
            Bill bill = dataList.get(position);
            String text = "";
            // Chooses the layout by comparing bill.type with the Bill.Type values. A type matching
            // none of the four gets an empty title, and its other views are left as they were.
            if (bill.type == Bill.Type.RECHARGE.value) {
                text = "充值";
                viewHolder.shopNameTv.setVisibility(View.GONE);
                viewHolder.shopAddrTv.setVisibility(View.GONE);
                viewHolder.shopIconIv.setVisibility(View.GONE);
                viewHolder.moneyTv.setText("￥" + bill.tradeMoney);
                hidePayDetailLayout(payDetailLayout);
            } else if (bill.type == Bill.Type.WITHDRAWALS.value) {
                // Status 1 adds the in-progress suffix to the title; any other status shows the
                // plain label. The same rule applies to the two transfer branches below.
                if (bill.status == 1)
                    text = "提现(进行中)";
                else
                    text = "提现";
                viewHolder.shopNameTv.setVisibility(View.GONE);
                viewHolder.shopAddrTv.setVisibility(View.GONE);
                viewHolder.shopIconIv.setVisibility(View.GONE);
                viewHolder.moneyTv.setText("-￥" + bill.tradeMoney);
                hidePayDetailLayout(payDetailLayout);
            } else if (bill.type == Bill.Type.PAY.value) {
                // The title names the other party from tradeUserName, while the shop name and
                // address come from billShop.
                if (bill.status == 1)
                    text = "向" + bill.tradeUserName + "转账(进行中)";
                else
                    text = "向" + bill.tradeUserName + "转账";
                viewHolder.shopNameTv.setVisibility(View.VISIBLE);
                viewHolder.shopAddrTv.setVisibility(View.VISIBLE);
                viewHolder.shopIconIv.setVisibility(View.VISIBLE);
                viewHolder.shopNameTv.setText(bill.billShop.shopName);
                viewHolder.shopAddrTv.setText(bill.billShop.addr);
                viewHolder.moneyTv.setText("-￥" + bill.tradeMoney);
                // Only outgoing payments show the breakdown into three payment sources, each
                // amount prefixed with a minus sign.
                showPayDetailLayout(payDetailLayout);
                viewHolder.wechatPayTv.setText("-" + bill.wechatPayMoney);
                viewHolder.walletPayTv.setText("-" + bill.walletPayMoney);
                viewHolder.couponPayTv.setText("-" + bill.couponPayMoney);
            } else if (bill.type == Bill.Type.GET_PAY.value) {
                if (bill.status == 1)
                    text = "收到" + bill.tradeUserName + "转账(进行中)";
                else
                    text = "收到" + bill.tradeUserName + "转账";
                viewHolder.shopNameTv.setVisibility(View.VISIBLE);
                viewHolder.shopAddrTv.setVisibility(View.VISIBLE);
                viewHolder.shopIconIv.setVisibility(View.VISIBLE);
                viewHolder.shopNameTv.setText(bill.billShop.shopName);
                viewHolder.shopAddrTv.setText(bill.billShop.addr);
                // Incoming transfers show a positive amount and no breakdown.
                viewHolder.moneyTv.setText("￥" + bill.tradeMoney);
                hidePayDetailLayout(payDetailLayout);
            }
            viewHolder.billTitleTv.setText(text);
            // tradeTime is parsed and formatted with the same pattern, so anything after the
            // minutes is dropped, since parse stops where the pattern ends. On a ParseException
            // the time view keeps its previous text.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            try {
                Date date = dateFormat.parse(bill.tradeTime);
                viewHolder.timeTv.setText(dateFormat.format(date));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            return convertView;
        }
    }

    /**
     * Per-row cache of child views, kept as the row's tag so that findViewById runs only when a
     * row is first inflated.
     */
    class ViewHolder {
        public TextView billTitleTv;
        public TextView shopNameTv;
        public TextView shopAddrTv;
        public TextView moneyTv;
        public TextView timeTv;
        public ImageView shopIconIv;
        public RelativeLayout walletPayLayout;
        public TextView walletPayTv;
        public RelativeLayout wechatPayLayout;
        public TextView wechatPayTv;
        public RelativeLayout couponPayLayout;
        public TextView couponPayTv;
    }

    /**
     * Wraps three server calls. Each one posts its parameters through HttpTask and reads a JSON
     * reply whose status field decides the outcome: 0 carries the result, 2 shows the
     * not-logged-in message, and any other value shows the generic error.
     */
    class HttpInteract {

        /**
         * Asks for page 1 with the page size set to Integer.MAX_VALUE, so the whole bill history
         * comes back in one reply.
         */
        public void getBill() {
            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair("page_num", "1"));
            params.add(new BasicNameValuePair("page_size", "2147483647"));
            HttpTask.startAsyncDataPostRequest("https://www.server.example/bill/Get_Bill_C", params,
                    new HttpDataResponse() {

                @Override
                public void onReceiving(HttpRequestBase req, int totalSize, int completedSize) {

                }

                @Override
                public void onRecvOK(HttpRequestBase req, String recvData) {
                    try {
                        JSONObject result = new JSONObject(recvData);
                        int status = result.getInt("status");
                        if (status == 0) {
                            JSONArray dataArray = result.getJSONArray("data");
                            // The list is cleared only after status 0 and the data array have been
                            // read, so a reply without that array keeps the bills already shown.
                            dataList.clear();
                            for (int i = 0; i < dataArray.length(); i++) {
                                dataList.add(JsonObjectUtil.parseJsonToBill(dataArray
                                        .getJSONObject(i)));
                            }
                            // The adapter reads dataList directly, so this notification is what
                            // makes the new rows appear.
                            billAdpater.notifyDataSetChanged();
                        } else if (status == 2) {
                            Toast.makeText(IShareContext.mContext, R.string.not_login,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(IShareContext.mContext, R.string.unknown_error,
                                    Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onRecvError(HttpRequestBase req, HttpCode errcode) {

                }

                @Override
                public void onRecvCancelled(HttpRequestBase req) {

                }
            });
        }

        /**
         * Posts with no parameters and hands the balance to handler as msg.obj. No message is sent
         * when the status is not 0 or the data lacks a wallet key, so the caller's switcher and
         * walletMoney stay as they were.
         */
        public void getWallet(final Handler handler) {
            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            HttpTask.startAsyncDataPostRequest("https://www.server.example/wallet/Get_Wallet_C", params,
                    new HttpDataResponse() {

                        @Override
                        public void onReceiving(HttpRequestBase req, int totalSize, int completedSize) {

                        }

                        @Override
                        public void onRecvOK(HttpRequestBase req, String recvData) {
                            try {
                                JSONObject result = new JSONObject(recvData);
                                int status = result.getInt("status");
                                if (status == 0) {
                                    JSONObject data = result.getJSONObject("data");
                                    if (data.has("wallet")) {
                                        String walletDoubleStr = data.getString("wallet");
                                        Log.v(TAG, "wallet money: " + walletDoubleStr);
                                        // The balance is read as a string and parsed straight into
                                        // BigDecimal, without passing through a double.
                                        BigDecimal walletMoney = new BigDecimal(walletDoubleStr);
                                        Message message = new Message();
                                        // ROUND_DOWN cuts toward zero: 12.349 becomes 12.34, so a
                                        // positive balance is never rounded up in the label or in
                                        // the withdrawal cap.
                                        message.obj = walletMoney.setScale(2,
                                                BigDecimal.ROUND_DOWN);
                                        Log.v(TAG, "double: " + message.obj);
                                        handler.sendMessage(message);
                                    }
                                } else if (status == 2) {
                                    Toast.makeText(IShareContext.mContext, R.string.not_login,
                                            Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(IShareContext.mContext, R.string.unknown_error,
                                            Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onRecvError(HttpRequestBase req, HttpCode errcode) {
                            // A failed balance request only shows a toast; walletMoney keeps its
                            // previous value, or stays null on the first load.
                            Toast.makeText(WalletActivity.this, "服务器错误", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onRecvCancelled(HttpRequestBase req) {

                        }
                    });
        }

        /**
         * Sends money as the pay parameter and signals handler only on status 0. If handler is
         * null, the success toast is the only effect.
         */
        public void withDraw(final String money, final Handler handler) {
            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair("pay", money + ""));
            HttpTask.startAsyncDataPostRequest("https://www.server.example/wallet/Withdrawals_C", params,
                    new HttpDataResponse() {

                        @Override
                        public void onReceiving(HttpRequestBase req, int totalSize, int completedSize) {

                        }

                        @Override
                        public void onRecvOK(HttpRequestBase req, String recvData) {
                            try {
                                JSONObject result = new JSONObject(recvData);
                                int status = result.getInt("status");
                                if (status == 0) {
                                    Toast.makeText(WalletActivity.this,
                                            R.string.withdraw_success_tip, Toast.LENGTH_SHORT)
                                            .show();
                                    // The message carries WITHDRAW_FINISH_WHAT in what and the
                                    // requested amount in obj.
                                    Message message = new Message();
                                    message.what = WITHDRAW_FINISH_WHAT;
                                    message.obj = money;
                                    if (handler != null) {
                                        handler.sendMessage(message);
                                    }
                                } else if (status == 2) {
                                    Toast.makeText(IShareContext.mContext, R.string.not_login,
                                            Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(IShareContext.mContext, R.string.unknown_error,
                                            Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onRecvError(HttpRequestBase req, HttpCode errcode) {
                            // On a transport error no message is sent, so the balance switcher,
                            // walletMoney and the bill list stay unchanged.
                            Toast.makeText(WalletActivity.this, "提现服务器错误", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onRecvCancelled(HttpRequestBase req) {

                        }
                    });
        }
    }
}
