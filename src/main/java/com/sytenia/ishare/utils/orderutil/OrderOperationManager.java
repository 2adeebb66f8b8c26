/*
 * Runs the order flow of a card chat: a lender sets or edits an order's price in one dialog, and a
 * borrower pays it in another that splits the amount into coupon, wallet and WeChat parts.
 * trusteeOrder stores the current DynamicDetail and callback in a process-wide singleton and must
 * come before goNextStep or either dialog. The inner HttpInteract posts requests asynchronously.
 * Pay-detail, WeChat-pay and wallet responses come back through the shared httpInteractHandler
 * field, which each dialog step replaces with its own Handler. Order-changing responses instead
 * update dynamicDetail and call the IOrderUpdateCallback, and endTrustee drops the context and
 * callback.
 */
package com.sytenia.ishare.utils.orderutil;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.sytenia.ishare.IShareContext;
import com.sytenia.ishare.R;
import com.sytenia.ishare.chat.CardChatActivity;
import com.sytenia.ishare.constant.CardConstances;
import com.sytenia.ishare.http.HttpCode;
import com.sytenia.ishare.http.HttpDataResponse;
import com.sytenia.ishare.http.HttpTask;
import com.sytenia.ishare.main.IShareHttpDataResponse;
import com.sytenia.ishare.model.Coupon;
import com.sytenia.ishare.model.Dynamic;
import com.sytenia.ishare.model.DynamicDetail;
import com.sytenia.ishare.usercenter.me.CouponActivity;
import com.sytenia.ishare.utils.CheckInfoValidity;
import com.sytenia.ishare.utils.JsonObjectUtil;
import com.sytenia.ishare.utils.widget.DialogUtil;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import info.hoang8f.widget.FButton;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The order and dialog fields below describe one order at a time and are overwritten by the next
 * trusteeOrder or dialog call, so two orders cannot be driven through one instance side by side.
 */
public class OrderOperationManager {

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static OrderOperationManager instance = null;
    /**
     * Replaced on every getInstance call and set to null by endTrustee; dialogs, broadcasts and
     * activity starts all use whichever context was set last.
     */
    private static Context mContext = null;
    /**
     * Compared against the userType passed to goNextStep to choose between the pay dialog and the
     * price dialog.
     */
    public static final int BORROWER_TYPE = 1;
    public static final int LENDER_TYPE = 2;

    /**
     * Set on the pay-detail message, although the showPayDialog handler that receives it does not
     * check msg.what.
     */
    private final int GET_ORDER_PAY_MONEY_WHAT = 2;
    /**
     * Checked by the WeChat handler that the confirm button installs, so only a PayReq message
     * starts the payment.
     */
    private final int GET_PAY_INFO_WHAT = 3;

    /**
     * Sent as an empty message when the wallet endpoint reports status 0.
     */
    private final int WALLET_PAY_SUCCESS_WHAT = 4;

    private final String TAG = "OrderOperationManager";

    EditText exPayMoneyEt;
    EditText discountedPayMoneyEt;
    MaterialDialog confirmReceiveShareCardDialog;
    RadioButton payRb, notPayRb;
    RadioGroup payGroup, notPayGroup;
    TextView confirmTv, cancelTv, discountTv, finalMoneyTv, titleTv;

    /**
     * Amount typed in the price dialog, scaled to two decimals; it is null while the text is not a
     * valid number.
     */
    BigDecimal finalPayMoney;

    MaterialDialog payMaterialDialog;
    MaterialDialog confirmPayMoneyDialog;
    MaterialDialog confirmReceiveRequestCardDialog;

    TextView payHintTv;
    EditText payMoneyEt;

    /**
     * Created fresh in trusteeOrder, so it is null until an order has been trusted.
     */
    private HttpInteract httpInteract;
    /**
     * The HttpInteract callbacks post to whatever handler is stored here when the response
     * arrives, so replacing it changes which code handles pending replies.
     */
    private Handler httpInteractHandler = null;

    private DynamicDetail dynamicDetail;
    private IOrderUpdateCallback mOrderUpdateCallback;


    /**
     * Outputs of computePayDetailMoney; wxPayMoney also acts as a loaded flag, since it is null
     * until the pay detail has been processed.
     */
    BigDecimal wxPayMoney;
    BigDecimal walletPayMoney;
    BigDecimal coupon;
    /**
     * Total order fee and wallet balance, both parsed from the pay-detail response.
     */
    BigDecimal walletTotal;
    BigDecimal totalFee;
    /**
     * Server-offered coupon amount from getPayMoney; a value of 0 hides the coupon row in the pay
     * dialog.
     */
    double couponFee = 0;

    /**
     * Zero means no coupon; any other value adds coupon_id to the WeChat and wallet pay requests.
     */
    int couponId;

    /**
     * Registered when the pay dialog opens and unregistered on confirm or dismiss.
     */
    BroadcastReceiver broadcastReceiver;

    /**
     * Raw list of Coupon objects from the pay-detail response, or null when the server sent none;
     * it is handed to CouponActivity as an extra.
     */
    private ArrayList usableCouponList;

    public OrderOperationManager() {

    }

    /**
     * Each call also swaps the shared context, so a caller from a new screen must come through
     * here before showing a dialog.
     */
    public static OrderOperationManager getInstance(Context context) {
        if (instance == null) {
            instance = new OrderOperationManager();
        }
        mContext = context;
        return instance;
    }

    /**
     * Resets the coupon choice so a coupon picked for an earlier order is not carried into this
     * one.
     */
    public void trusteeOrder(DynamicDetail dynamicDetail, IOrderUpdateCallback orderUpdateCallback) {
        httpInteract = new HttpInteract();
        this.dynamicDetail = dynamicDetail;
        this.couponId = 0;
        this.couponFee = 0;
        this.mOrderUpdateCallback = orderUpdateCallback;
        Log.v("OrderOperationManager", "order call back" + orderUpdateCallback);
    }


    public void showPayDialog() {
        wxPayMoney = null;
        // The dialog stays open until confirm succeeds, the user dismisses it, or releaseDialog
        // closes it.
        payMaterialDialog = new MaterialDialog.Builder(mContext).customView(R.layout.pay_dialog, false).autoDismiss(false).show();
        final TextView wxPayMoneyTv = (TextView) payMaterialDialog.getCustomView().findViewById(R.id.pay_wx_tv);
        final TextView walletPayMoneyTv = (TextView) payMaterialDialog.getCustomView().findViewById(R.id.pay_wallet_tv);
        final TextView totalPayMoneyTv = (TextView) payMaterialDialog.getCustomView().findViewById(R.id.pay_total_money_tv);
        FButton confirmPayBtn = (FButton) payMaterialDialog.getCustomView().findViewById(R.id.dialog_confirm_pay_btn);

        final RelativeLayout loadingLayout = (RelativeLayout) payMaterialDialog.getCustomView().findViewById(R.id.pay_loading_layout);
        final TextView couponMoneyTv = (TextView) payMaterialDialog.getCustomView().findViewById(R.id.pay_coupon_tv);
        LinearLayout couponPayLayout = (LinearLayout) payMaterialDialog.getCustomView().findViewById(R.id.dialog_coupon_pay_layout);

        // CouponActivity reports the chosen coupon with an ORDER_CHOOSE_COUPON local broadcast;
        // the split is recomputed from the stored totalFee and walletTotal, and all four amounts
        // are redrawn.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("ORDER_CHOOSE_COUPON".equals(intent.getAction())) {
                    Log.v("OrderOperationManager", "arrive receiver");
                    // A missing extra yields 0, which the confirm button treats as paying without
                    // a coupon.
                    couponId = intent.getIntExtra(CouponActivity.COUPON_ID_INTENT_KEY, 0);
                    double couponPreferential = intent.getDoubleExtra(CouponActivity.COUPON_PREFERENTIAL_INTENT_KEY, 0);
                    BigDecimal coupon = BigDecimal.valueOf(couponPreferential);
                    // This overwrites wxPayMoney, so picking a coupon can move the confirm button
                    // from the WeChat path to the wallet path.
                    computePayDetailMoney(totalFee, walletTotal, coupon);
                    wxPayMoneyTv.setText("￥" + wxPayMoney.toString());
                    totalPayMoneyTv.setText("￥" + totalFee.toString());
                    walletPayMoneyTv.setText("￥" + walletPayMoney.toString());
                    couponMoneyTv.setText("￥" + coupon);
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ORDER_CHOOSE_COUPON");

        LocalBroadcastManager.getInstance(mContext).registerReceiver(broadcastReceiver, intentFilter);
        // Removes the coupon receiver however the dialog closes, so a later coupon choice cannot
        // touch views of a closed dialog.
        payMaterialDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                LocalBroadcastManager.getInstance(IShareContext.mContext).unregisterReceiver(broadcastReceiver);
            }
        });

        // Opens the coupon picker and passes the usable coupons from the last pay-detail response
        // when the server sent any.
        couponPayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, CouponActivity.class);
                intent.putExtra(CouponActivity.PARAMETER_WHO_COME, CouponActivity.ORDER_TO_COUPON_INTENT);
                if (usableCouponList != null) {
                    intent.putExtra(CouponActivity.PARAMETER_USABLE_COUPONS, usableCouponList);
                }
                mContext.startActivity(intent);
            }
        });

        confirmPayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks before the pay detail has arrived are ignored.
                if (wxPayMoney == null) {
                    // 支付金额还未取到
                    return;
                }
                // A positive WeChat remainder means wallet plus coupon do not cover the fee.
                // Otherwise the order is settled from the wallet. Both requests send only the
                // order id and optional coupon id, not the amounts shown.
                if (wxPayMoney.compareTo(new BigDecimal(0)) > 0) {
                    final Dialog dialog = DialogUtil.createLoadingProgressDialog(mContext, "请等待", true);
                    // Installed before the request is sent, so the WeChat reply reaches this
                    // handler instead of the pay-detail one.
                    httpInteractHandler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            if (msg.what == GET_PAY_INFO_WHAT) {
                                // The server-signed PayReq is handed to the WeChat app, and the
                                // loading dialog is closed once it has been sent.
                                IWXAPI msgApi = WXAPIFactory.createWXAPI(mContext, null);
                                msgApi.registerApp("YOUR_WX_APP_ID");
                                PayReq req = (PayReq) msg.obj;
                                // 在支付之前，如果应用没有注册到微信，应该先调用IWXMsg.registerApp将应用注册到微信
                                msgApi.sendReq(req);
                                dialog.dismiss();
                            }
                        }
                    };
                    // 微信支付

                    if (couponId != 0) {
                        // A nonzero couponId uses the overload that also posts coupon_id.
                        httpInteract.getWXPayInfo(dynamicDetail.orderId, couponId);
                    } else {
                        httpInteract.getWXPayInfo(dynamicDetail.orderId);
                    }

                } else {
                    // On wallet success this shows a toast, closes the pay dialog and broadcasts
                    // PAY_SUCCESS; the broadcast is sent only if the dialog was still showing.
                    httpInteractHandler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            if (msg.what == WALLET_PAY_SUCCESS_WHAT) {
                                Toast.makeText(IShareContext.mContext, "支付成功", Toast.LENGTH_SHORT).show();
                                if (payMaterialDialog != null && payMaterialDialog.isShowing()) {
                                    payMaterialDialog.dismiss();
                                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("PAY_SUCCESS"));
                                }
                            }
                        }
                    };

                    // 钱包支付
                    if (couponId != 0) {
                        // Passing couponId as the varargs extra makes walletPay add coupon_id.
                        httpInteract.walletPay(dynamicDetail.orderId, couponId);
                    } else {
                        httpInteract.walletPay(dynamicDetail.orderId);
                    }
                }


                // Once a payment is started, further coupon choices no longer change the amounts
                // shown.
                LocalBroadcastManager.getInstance(mContext).unregisterReceiver(broadcastReceiver);
            }
        });


        // Covers the amounts until the pay-detail reply has been processed.
        loadingLayout.setVisibility(View.VISIBLE);
        // The message carries double[]{total, wallet, coupon}. Going through Double.toString gives
        // short decimals: 0.1 becomes BigDecimal 0.1, where new BigDecimal(0.1) would keep the
        // full binary expansion.
        httpInteractHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                double[] data = (double[]) msg.obj;
                totalFee = new BigDecimal(Double.toString(data[0]));
                walletTotal = new BigDecimal(Double.toString(data[1]));
                coupon = new BigDecimal(Double.toString(data[2]));

                computePayDetailMoney(totalFee, walletTotal, coupon);

                loadingLayout.setVisibility(View.INVISIBLE);
                wxPayMoneyTv.setText("￥" + wxPayMoney.toString());
                totalPayMoneyTv.setText("￥" + totalFee.toString());
                walletPayMoneyTv.setText("￥" + walletPayMoney.toString());
                // couponFee is set by getPayMoney before this message is sent; with no offered
                // coupon the whole coupon row is hidden, which also removes the way into the
                // coupon picker.
                if (couponFee > 0) {
                    couponMoneyTv.setText("￥" + coupon);
                } else {
                    couponPayLayout.setVisibility(View.GONE);
                }
            }
        };

        // The reply arrives asynchronously and reaches the handler installed just above.
        httpInteract.getPayMoney(dynamicDetail.orderId);
    }

    /**
     * Applies the coupon first, then the wallet, and leaves the rest for WeChat. For total 50,
     * wallet 30 and coupon 10, the remainder 40 is at least 30, so wallet is 30 and WeChat is 10.
     * For wallet 60, the remainder 40 is below 60, so wallet is 40 and WeChat is 0.
     */
    private void computePayDetailMoney(BigDecimal totalFee, BigDecimal walletTotal, BigDecimal coupon) {
        int compare = coupon.compareTo(totalFee);
        // 代金券抵消掉了总的支付钱数
        if (compare >= 0) {
            walletPayMoney = BigDecimal.valueOf(0);
            wxPayMoney = BigDecimal.valueOf(0);
        } else {
            // A remainder exactly equal to the wallet balance takes this branch and gives a WeChat
            // amount of zero.
            if (totalFee.subtract(coupon).compareTo(walletTotal) >= 0) {
                this.walletPayMoney = walletTotal;
                this.wxPayMoney = totalFee.subtract(coupon).subtract(walletTotal);
            } else {
                this.walletPayMoney = totalFee.subtract(coupon);
                this.wxPayMoney = BigDecimal.valueOf(0);
            }
        }

    }


    /**
     * 根据用户当前的身份，后续的操作
     */
    public void goNextStep(int userType) {
        // A borrower can act only on a CONFIRM order, by paying. A lender below CONFIRM, or on
        // PAID, gets the dialog in create mode. A lender on CONFIRM with a non-negative price gets
        // the edit mode. Any other status does nothing. The lower-than-CONFIRM test relies on the
        // numeric order of the status values.
        if (userType == BORROWER_TYPE) {
            //借卡支付
            if (dynamicDetail.orderStatus == Dynamic.OrderStatus.CONFIRM.getValue()) {
                showPayDialog();
            }
        } else if (userType == LENDER_TYPE) {
            // In create mode, confirming posts a new order through addOrder, including from the
            // PAID state.
            if (dynamicDetail.orderStatus < Dynamic.OrderStatus.CONFIRM.getValue() || dynamicDetail.orderStatus == Dynamic.OrderStatus.PAID.getValue()) {
                // 核实借卡人信息， 输入实付金额并且确认
                showInputMoneyDialog(false);
            } else if (dynamicDetail.orderStatus == Dynamic.OrderStatus.CONFIRM.getValue() && dynamicDetail.finalPayMoney >= 0) {
                // 等待借卡人支付 输入费用有一个修改的过程，确认后再支付
                showInputMoneyDialog(true);
            }
        }
    }

    /**
     * Null checks cover dialogs that were never created on this instance.
     */
    public void releaseDialog() {
        if (payMaterialDialog != null && payMaterialDialog.isShowing()) {
            payMaterialDialog.dismiss();
        }
        if (confirmPayMoneyDialog != null && confirmPayMoneyDialog.isShowing()) {
            confirmPayMoneyDialog.dismiss();
        }
        if (confirmReceiveRequestCardDialog != null && confirmReceiveRequestCardDialog.isShowing()) {
            confirmReceiveRequestCardDialog.dismiss();
        }

        if (confirmReceiveShareCardDialog != null && confirmReceiveShareCardDialog.isShowing()) {
            confirmReceiveShareCardDialog.dismiss();
        }
    }


    /**
     * In create mode (isUpdate false) confirming calls addOrder, and in edit mode it calls
     * updateOrderPayMoney. The price can be entered as an original price, which is discounted
     * automatically, or typed directly as the final price.
     */
    public void showInputMoneyDialog(final boolean isUpdate) {
        // Cleared so that a price from an earlier dialog cannot be submitted.
        finalPayMoney = null;
        confirmReceiveShareCardDialog = new MaterialDialog.Builder(mContext).customView(R.layout.confirm_receive_card_dialog, false).show();
        payRb = (RadioButton) confirmReceiveShareCardDialog.getCustomView().findViewById(R.id.confirm_pay_rb);
        notPayRb = (RadioButton) confirmReceiveShareCardDialog.getCustomView().findViewById(R.id.confirm_not_pay_rb);
        exPayMoneyEt = (EditText) confirmReceiveShareCardDialog.getCustomView().findViewById(R.id.confirm_pay_ex_money_et);
        discountedPayMoneyEt = (EditText) confirmReceiveShareCardDialog.getCustomView().findViewById(R.id.confirm_final_money_et);
        payGroup = (RadioGroup) confirmReceiveShareCardDialog.getCustomView().findViewById(R.id.confirm_pay_rb_group);
        notPayGroup = (RadioGroup) confirmReceiveShareCardDialog.getCustomView().findViewById(R.id.confirm_not_pay_rb_group);
        confirmTv = (TextView) confirmReceiveShareCardDialog.getCustomView().findViewById(R.id.confirm_tv);
        cancelTv = (TextView) confirmReceiveShareCardDialog.getCustomView().findViewById(R.id.cancel_tv);
        discountTv = (TextView) confirmReceiveShareCardDialog.getCustomView().findViewById(R.id.confirm_pay_discount_tv);
        finalMoneyTv = (TextView) confirmReceiveShareCardDialog.getCustomView().findViewById(R.id.confirm_final_money_tv);
        titleTv = (TextView) confirmReceiveShareCardDialog.getCustomView().findViewById(R.id.confirm_title_tv);

        // One listener serves confirm and cancel. If neither radio button is checked, confirm does
        // nothing and the dialog stays open.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.confirm_tv) {
                    if (payRb.isChecked()) {
                        if (!isUpdate) {
                            // Validates the string form of finalPayMoney, which is the text "null"
                            // when no valid amount has been entered.
                            if (CheckInfoValidity.getInstance().isIntegerOrFloat("" + finalPayMoney)) {
                                // 借卡
                                httpInteract.addOrder(CardChatActivity.oppositeUid, dynamicDetail.cardItem.id, finalPayMoney.doubleValue());
                                confirmReceiveShareCardDialog.dismiss();
                            } else {
                                Toast.makeText(mContext, "请输入正确格式的金额", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // 订单存在 更新实际付款金额数
                            if (CheckInfoValidity.getInstance().isIntegerOrFloat("" + finalPayMoney)) {
                                httpInteract.updateOrderPayMoney(dynamicDetail.orderId, finalPayMoney.toString());
                                confirmReceiveShareCardDialog.dismiss();
                            } else {
                                Toast.makeText(mContext, "请填写正确格式的金额", Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else if (notPayRb.isChecked()) {
                        if (!isUpdate) {
                            // The no-charge choice sends a price of 0 regardless of what was
                            // typed.
                            httpInteract.addOrder(CardChatActivity.oppositeUid, dynamicDetail.cardItem.id, 0);
                            confirmReceiveShareCardDialog.dismiss();
                        } else {
                            // In edit mode the no-charge choice sets the stored price to the
                            // string "0".
                            httpInteract.updateOrderPayMoney(dynamicDetail.orderId, "0");
                            confirmReceiveShareCardDialog.dismiss();
                        }
                    }
                } else if (v.getId() == R.id.cancel_tv) {
                    confirmReceiveShareCardDialog.dismiss();
                }
            }
        };
        confirmTv.setOnClickListener(clickListener);
        cancelTv.setOnClickListener(clickListener);

        // The two buttons sit in separate RadioGroups, so each clears the other group itself to
        // stay mutually exclusive.
        payRb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    notPayGroup.clearCheck();
                    // Only the label changes; finalPayMoney keeps the value set by the text
                    // watchers.
                    finalMoneyTv.setText(discountedPayMoneyEt.getText().toString());
                }
            }
        });

        notPayRb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    payGroup.clearCheck();
                    // finalPayMoney is left as typed, but the no-charge confirm path ignores it.
                    finalMoneyTv.setText("0");
                }
            }
        });

        discountedPayMoneyEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // A valid entry is rounded half up to two places, for example "12.345" becomes
                // 12.35.
                if (CheckInfoValidity.getInstance().isIntegerOrFloat(s.toString())) {
                    finalPayMoney = new BigDecimal(s.toString());
                    finalPayMoney = finalPayMoney.setScale(2, BigDecimal.ROUND_HALF_UP);
                    finalMoneyTv.setText("" + finalPayMoney);
                } else {
                    // Empty or malformed text clears the amount, so a paid confirm is rejected
                    // with a toast.
                    finalPayMoney = null;
                    finalMoneyTv.setText("");
                }
            }
        });

        exPayMoneyEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                Log.v("OrderOperationManager", "exPayMoneyEt : " + s.toString());
                // The discount is on a ten-point scale: price 80 with discount 8 gives 80 × 8 / 10
                // = 64.00. Dividing by 10 always terminates, so divide needs no rounding mode.
                // Malformed input leaves the other fields unchanged.
                if (CheckInfoValidity.getInstance().isIntegerOrFloat(s.toString())) {
                    BigDecimal exPay = new BigDecimal(s.toString());
                    finalPayMoney = exPay.multiply(BigDecimal.valueOf(dynamicDetail.cardItem.discount)).divide(new BigDecimal(10));
                    finalPayMoney = finalPayMoney.setScale(2, BigDecimal.ROUND_HALF_UP);
                    finalMoneyTv.setText("" + finalPayMoney);
                    // Setting this text fires the watcher above, which parses and stores the same
                    // two-decimal value again.
                    discountedPayMoneyEt.setText("" + finalPayMoney);
                }
            }
        });

        // Shows the ten-point discount as a fraction, for example 8 becomes "0.8".
        discountTv.setText("" + dynamicDetail.cardItem.discount / 10.0);
        if (isUpdate) {
            titleTv.setText("修改付款金额");
            // A stored price of 0 leaves the fields empty. Otherwise the setText also fires the
            // watcher, which fills finalPayMoney.
            if (dynamicDetail.finalPayMoney > 0) {
                discountedPayMoneyEt.setText("" + dynamicDetail.finalPayMoney);
                finalMoneyTv.setText("" + dynamicDetail.finalPayMoney);
            }
        } else {
            // For ware type 1 both prices are prefilled. Setting the original price first fires
            // its watcher, which writes a computed discounted price, and the card's own
            // discountPrice then overwrites it.
            if (dynamicDetail.cardItem.wareType == 1) {
                // 原价确定
                exPayMoneyEt.setText(dynamicDetail.cardItem.primePrice);
                discountedPayMoneyEt.setText(dynamicDetail.cardItem.discountPrice);
                finalMoneyTv.setText(dynamicDetail.cardItem.discountPrice);
            }
        }
    }

    /**
     * The singleton and dynamicDetail remain. Responses that arrive later skip the callback
     * because it is null, and getInstance must be called again before any dialog is shown.
     */
    public void endTrustee() {
        mContext = null;
        mOrderUpdateCallback = null;
    }


    /**
     * 与服务器交互相关的内部类
     */
    class HttpInteract {

        /**
         * Creates a share-card order. On status 0 with an order_id, the local dynamicDetail
         * becomes CONFIRM with the new id and price, and the callback is notified. Other statuses
         * or a missing id leave it unchanged.
         */
        public void addOrder(int borrowUid, int cardId, final double money) {
            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair("borrow_uid", "" + borrowUid));
            params.add(new BasicNameValuePair("card_id", "" + cardId));
            params.add(new BasicNameValuePair("card_type", "" + CardConstances.CardClass.SHARECARD.getValue()));
            // The price is sent as the text of a double, for example 0.0 for the no-charge choice.
            params.add(new BasicNameValuePair("pay", "" + money));
            HttpTask.startAsyncDataPostRequest("https://www.app-server.example/order/Add_Order_C",
                    params, new IShareHttpDataResponse() {
                        @Override
                        public void onRecvOK(HttpRequestBase request, String result) {
                            super.onRecvOK(request, result);
                            Log.v("OrderOperationManager", "add Order result: " + result);
                            // status and responseJsonObject are read from the base response class
                            // after super.onRecvOK has handled the body.
                            if (status == 0) {
                                try {
                                    JSONObject jsonObject = responseJsonObject.getJSONObject("data");
                                    if (JsonObjectUtil.isNotEmptyValue("order_id", jsonObject)) {
                                        int orderId = jsonObject.getInt("order_id");
                                        dynamicDetail.orderId = orderId;
                                        dynamicDetail.orderStatus = Dynamic.OrderStatus.CONFIRM.getValue();
                                        dynamicDetail.finalPayMoney = money;
                                        if (mOrderUpdateCallback != null) {
                                            mOrderUpdateCallback.afterOrderOperateCallback();
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
        }

        /**
         * Reads the fee, the wallet balance and the optional offered coupon and usable coupon
         * list, stores the coupon fields on the manager, then posts the amounts to the current
         * handler. Status 2 shows the not-logged-in toast.
         */
        public void getPayMoney(int orderId) {
            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair("order_id", "" + orderId));
            Log.v("OrderOperationManager", "get Pay Money orderId   " + orderId);
            HttpTask.startAsyncDataPostRequest("https://www.app-server.example/pay/Get_Pay_Detail_C", params, new HttpDataResponse() {
                @Override
                public void onRecvOK(HttpRequestBase request, String result) {
                    Log.v("OrderOperationManager", "result : " + result);
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        int status = jsonObject.getInt("status");
                        if (status == 0) {
                            JSONObject data = jsonObject.getJSONObject("data");
                            double totalFee = data.getDouble("pay");
                            double walletTotal = data.getDouble("wallet");
                            // With no coupon in the reply, couponId and couponFee are reset to 0,
                            // which replaces any coupon chosen earlier for this order.
                            if (JsonObjectUtil.isNotEmptyValue("coupon", data)) {
                                JSONObject couponObject = data.getJSONObject("coupon");
                                // 提供的代金券金额
                                couponFee = couponObject.getDouble("preferential");
                                couponId = couponObject.getInt("id");
                            } else {
                                couponId = 0;
                                couponFee = 0;
                            }

                            if (JsonObjectUtil.isNotEmptyValue("usable_coupons", data)) {
                                JSONArray couponsArray = data.getJSONArray("usable_coupons");
                                usableCouponList = new ArrayList();
                                for (int i = 0; i < couponsArray.length(); ++i) {
                                    Coupon coupon = JsonObjectUtil.parseJsonToCoupon(couponsArray.getJSONObject(i));
                                    usableCouponList.add(coupon);
                                }
                            } else {
                                usableCouponList = null;
                            }

                            Message message = new Message();
                            message.what = GET_ORDER_PAY_MONEY_WHAT;
                            // The array order [total, wallet, coupon] must match the indices read
                            // in showPayDialog's handler.
                            double[] msg = new double[]{totalFee, walletTotal, couponFee};
                            message.obj = msg;
                            httpInteractHandler.sendMessage(message);
                        } else if (status == 2) {
                            Toast.makeText(IShareContext.mContext, R.string.not_login, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(IShareContext.mContext, R.string.unknown_error, Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        Log.v("OrderOperationManager", e.toString());
                        e.printStackTrace();
                    }
                }

                @Override
                public void onRecvError(HttpRequestBase request, HttpCode retCode) {
                    Toast.makeText(IShareContext.mContext, "得到金额信息,服务器错误", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onRecvCancelled(HttpRequestBase request) {

                }

                @Override
                public void onReceiving(HttpRequestBase request, int dataSize, int downloadSize) {

                }
            });
        }

        /**
         * 更新订单状态
         */
        public void updateOrderStatus(int orderId, int orderStatus, final String finalPayMoney) {
            // Posts the order id, status and price. On success only the local price is updated;
            // the new status is not stored in dynamicDetail.
            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair("id", "" + orderId));
            params.add(new BasicNameValuePair("status", "" + orderStatus));
            params.add(new BasicNameValuePair("pay", "" + finalPayMoney)); // 实际支付金额数
            HttpTask.startAsyncDataPostRequest("https://www.app-server.example/order/Update_Order_C", params, new HttpDataResponse() {
                @Override
                public void onRecvOK(HttpRequestBase request, String result) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        Log.v("OrderOperationManager", "result: " + result);
                        int status = jsonObject.getInt("status");
                        if (status == 0) {
                            dynamicDetail.finalPayMoney = Double.valueOf(finalPayMoney);
                            if (mOrderUpdateCallback != null) {
                                mOrderUpdateCallback.afterOrderOperateCallback();
                            }
                        } else if (status == 2) {
                            Toast.makeText(IShareContext.mContext, R.string.not_login, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(IShareContext.mContext, R.string.unknown_error, Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onRecvError(HttpRequestBase request, HttpCode retCode) {
                    Toast.makeText(IShareContext.mContext, "更新订单和金额失败，服务器错误", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onRecvCancelled(HttpRequestBase request) {

                }

                @Override
                public void onReceiving(HttpRequestBase request, int dataSize, int downloadSize) {

                }
            });
        }

        /**
         * money is the two-decimal text from the price dialog or "0". On success it is parsed back
         * into dynamicDetail.finalPayMoney before the callback runs.
         */
        public void updateOrderPayMoney(int orderId, final String money) {
            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair("order_id", "" + orderId));
            params.add(new BasicNameValuePair("pay", "" + money));
            Log.v("OrderOperationManager", "orderId = " + orderId + "  pay: " + money);
            HttpTask.startAsyncDataPostRequest("https://www.app-server.example/order/Update_Pay_New_C", params, new HttpDataResponse() {
                @Override
                public void onRecvOK(HttpRequestBase request, String result) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        int status = jsonObject.getInt("status");
                        Log.v("OrderOperationManager", "update Order Pay Money: " + result);
                        if (status == 0) {
                            dynamicDetail.finalPayMoney = Double.valueOf(money);
                            if (mOrderUpdateCallback != null) {
                                mOrderUpdateCallback.afterOrderOperateCallback();
                            }
                        } else if (status == 2) {
                            Toast.makeText(IShareContext.mContext, R.string.not_login, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(IShareContext.mContext, R.string.unknown_error, Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onRecvError(HttpRequestBase request, HttpCode retCode) {
                    Toast.makeText(IShareContext.mContext, "服务器错误,设置金额失败", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onRecvCancelled(HttpRequestBase request) {

                }

                @Override
                public void onReceiving(HttpRequestBase request, int dataSize, int downloadSize) {

                }
            });
        }

        /**
         * The server returns signed prepay fields, which are copied one by one into a PayReq and
         * posted with GET_PAY_INFO_WHAT to the current handler.
         */
        public void getWXPayInfo(int orderId) {
            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair("order_id", "" + orderId));
            Log.v("OrderOperationManager", "get Pay Info orderid" + orderId);
            HttpTask.startAsyncDataPostRequest("https://www.app-server.example/weixin/Weixin_Pay_C", params, new HttpDataResponse() {
                @Override
                public void onRecvOK(HttpRequestBase request, String result) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        int status = jsonObject.getInt("status");
                        if (status == 0) {
                            Log.v("OrderOperationManager", "result: " + result);
                            JSONObject dataObject = jsonObject.getJSONObject("data");
                            PayReq req = new PayReq();
                            req.appId = dataObject.getString("appid");
                            req.nonceStr = dataObject.getString("noncestr");
                            req.packageValue = dataObject.getString("package");
                            req.prepayId = dataObject.getString("prepayid");
                            req.timeStamp = dataObject.getString("timestamp");
                            req.partnerId = dataObject.getString("partnerid");
                            req.sign = dataObject.getString("sign");
                            Message message = new Message();
                            message.what = GET_PAY_INFO_WHAT;
                            message.obj = req;
                            httpInteractHandler.sendMessage(message);

                        } else if (status == 2) {
                            Toast.makeText(IShareContext.mContext, R.string.not_login, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(IShareContext.mContext, R.string.unknown_error, Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onRecvError(HttpRequestBase request, HttpCode retCode) {
                    Toast.makeText(IShareContext.mContext, "get pay info 服务器错误", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onRecvCancelled(HttpRequestBase request) {

                }

                @Override
                public void onReceiving(HttpRequestBase request, int dataSize, int downloadSize) {

                }
            });
        }

        /**
         * Same request as the one-argument overload, plus coupon_id, so the server applies the
         * chosen coupon.
         */
        public void getWXPayInfo(int orderId, int couponId) {
            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair("order_id", "" + orderId));
            params.add(new BasicNameValuePair("coupon_id", "" + couponId));
            Log.v("OrderOperationManager", "get Pay Info orderid" + orderId);
            HttpTask.startAsyncDataPostRequest("https://www.app-server.example/weixin/Weixin_Pay_C", params, new HttpDataResponse() {
                @Override
                public void onRecvOK(HttpRequestBase request, String result) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        int status = jsonObject.getInt("status");
                        if (status == 0) {
                            Log.v("OrderOperationManager", "result: " + result);
                            JSONObject dataObject = jsonObject.getJSONObject("data");
                            PayReq req = new PayReq();
                            req.appId = dataObject.getString("appid");
                            req.nonceStr = dataObject.getString("noncestr");
                            req.packageValue = dataObject.getString("package");
                            req.prepayId = dataObject.getString("prepayid");
                            req.timeStamp = dataObject.getString("timestamp");
                            req.partnerId = dataObject.getString("partnerid");
                            req.sign = dataObject.getString("sign");
                            Message message = new Message();
                            message.what = GET_PAY_INFO_WHAT;
                            message.obj = req;
                            httpInteractHandler.sendMessage(message);

                        } else if (status == 2) {
                            Toast.makeText(IShareContext.mContext, R.string.not_login, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(IShareContext.mContext, R.string.unknown_error, Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onRecvError(HttpRequestBase request, HttpCode retCode) {
                    Toast.makeText(IShareContext.mContext, "get pay info 服务器错误", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onRecvCancelled(HttpRequestBase request) {

                }

                @Override
                public void onReceiving(HttpRequestBase request, int dataSize, int downloadSize) {

                }
            });
        }

        /**
         * Only the first extra value is used, as coupon_id; with no extras the request carries
         * only the order id.
         */
        public void walletPay(int orderId, int... extra) {
            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair("order_id", "" + orderId));
            if (extra.length > 0) {
                int couponId = extra[0];
                params.add(new BasicNameValuePair("coupon_id", "" + couponId));
            }
            HttpTask.startAsyncDataPostRequest("https://www.app-server.example/wallet/Wallet_Pay_C", params, new HttpDataResponse() {
                @Override
                public void onRecvOK(HttpRequestBase request, String result) {
                    try {
                        Log.v("OrderOperationManager", "wallet Pay result: " + result);
                        JSONObject jsonObject = new JSONObject(result);
                        int status = jsonObject.getInt("status");
                        if (status == 0) {
                            // Only a status-0 reply reaches the handler; other statuses just show
                            // a toast and leave the pay dialog open.
                            httpInteractHandler.sendEmptyMessage(WALLET_PAY_SUCCESS_WHAT);
                        } else if (status == 2) {
                            Toast.makeText(IShareContext.mContext, R.string.not_login, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(IShareContext.mContext, R.string.unknown_error, Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onRecvError(HttpRequestBase request, HttpCode retCode) {
                    Toast.makeText(IShareContext.mContext, "钱包支付 服务器错误", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onRecvCancelled(HttpRequestBase request) {

                }

                @Override
                public void onReceiving(HttpRequestBase request, int dataSize, int downloadSize) {

                }
            });
        }
    }
}
