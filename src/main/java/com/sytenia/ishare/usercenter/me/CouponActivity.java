/*
 * Shows the user's coupons in one of two modes, picked by the WHO_COME intent extra. In the "me"
 * mode it loads coupons from the server page by page as the list scrolls, and tapping a coupon
 * fetches its card and opens the card detail screen. In the order mode it shows the usable coupons
 * passed in the intent, with a "don't use a coupon" row at position 0. Tapping a row sends the
 * chosen coupon id and amount as a local broadcast and closes the screen. couponDataList is
 * shared: onCreate or loadData fills it, CouponAdapter reads it, and pageNum goes up on each
 * scroll load and back down when a load fails.
 */
package com.sytenia.ishare.usercenter.me;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sytenia.ishare.IShareActivity;
import com.sytenia.ishare.IShareContext;
import com.sytenia.ishare.R;
import com.sytenia.ishare.http.HttpCode;
import com.sytenia.ishare.http.HttpDataResponse;
import com.sytenia.ishare.http.HttpTask;
import com.sytenia.ishare.model.CardItem;
import com.sytenia.ishare.model.Coupon;
import com.sytenia.ishare.sharedcard.CardDetailActivity;
import com.sytenia.ishare.sharedcard.PullToRefreshBase;
import com.sytenia.ishare.sharedcard.PullToRefreshListView;
import com.sytenia.ishare.utils.JsonObjectUtil;
import com.sytenia.ishare.utils.WidgetController;
import com.sytenia.ishare.utils.widget.snackbar.SnackController;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 优惠劵页面
 */
public class CouponActivity extends IShareActivity {

    /**
     * Tag for the Log calls in HttpInteract.
     */
    String TAG = "CouponActivity";

    /**
     * 列表更新布件
     */
    PullToRefreshListView couponRefreshView;

    /**
     * 优惠券列表容器
     */
    ListView couponListView;

    /**
     * 数据容器
     */
    FrameLayout couponContainerLayout;

    /**
     * 与后台交互
     */
    HttpInteract httpInteract;

    /**
     * 优惠劵数据存储
     */
    ArrayList<Coupon> couponDataList;

    /**
     * 优惠券展示
     */
    CouponAdapter couponAdapter;

    // 页码
    int pageNum = 1;

    // 页大小
    int pageSize = 12;

    /**
     * Message.what value that getCardDetail sends and the item-click handler checks before it
     * opens CardDetailActivity.
     */
    int GET_CARD_DETAIL_WHAT = 1;

    /**
     * 对应从哪来
     */
    public static String PARAMETER_WHO_COME = "WHO_COME";
    /**
     * The two values of the WHO_COME extra that onCreate acts on; with any other value or none, no
     * title, click listener or data load is set up and the list stays empty.
     */
    public static String ORDER_TO_COUPON_INTENT = "ORDER_TO_COUPON_INTENT", ME_TO_COUPON_INTENT = "ME_TO_COUPON_INTENT";
    /**
     * Order mode must pass a non-null ArrayList of Coupon under this key, because onCreate casts
     * it and inserts into it at once.
     */
    public static String PARAMETER_USABLE_COUPONS = "PARAMETER_USABLE_COUPONS";

    /**
     * 从哪来
     */
    String whoCome;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_coupon);

        // The refresh view is built in code rather than the layout, and is attached to the
        // container only at the end of onCreate.
        couponRefreshView = new PullToRefreshListView(this);

        couponContainerLayout = (FrameLayout) findViewById(R.id.coupon_container_layout);

        // The inner ListView gets the adapter, divider setting and click listeners; the wrapper
        // handles scroll-to-load.
        couponListView = couponRefreshView.getRefreshableView();

        // The scroll listener set here uses httpInteract, which is assigned a few lines later;
        // this works because the listener only fires after onCreate has finished.
        initRefreshView();

        couponDataList = new ArrayList<Coupon>();

        httpInteract = new HttpInteract();

        // The adapter reads couponDataList on each call, not when it is built, so it also sees the
        // list that order mode swaps in below.
        couponAdapter = new CouponAdapter(this);

        WidgetController.getInstance().removeListViewDefaultPressedBackground(couponListView, this);

        couponListView.setDividerHeight(0);

        // 获取对应的数据，来自哪里，确定actionbar标题
        whoCome = getIntent().getStringExtra(PARAMETER_WHO_COME);

        // "Me" mode: the list comes from the server, and tapping a row opens that coupon's card.
        if (ME_TO_COUPON_INTENT.equals(whoCome)) {
            IShareContext.getInstance().createActionbar(this, true, "我的优惠券");
            couponListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The position is checked against the list's current size, so a tap during a
                    // data change cannot index past the end.
                    if (position >= 0 && position < couponDataList.size()) {
                        // A new Handler is made on each tap; it is built on the UI thread, so
                        // handleMessage runs there and may start the activity.
                        Handler handler = new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);
                                if (msg.what == GET_CARD_DETAIL_WHAT) {
                                    Intent intent = new Intent(CouponActivity.this, CardDetailActivity.class);
                                    intent.putExtra("PARAMETER_CARD_ITEM", (CardItem) msg.obj);
                                    startActivity(intent);
                                }
                            }
                        }; // 获取卡片详情后跳转到卡片详情页
                        Coupon c = couponDataList.get(position);
                        // Null entries are skipped, so a tap on them does nothing.
                        if (c != null) {
                            // 获取卡片详情
                            httpInteract.getCardDetail(c.cardId, handler);
                        }
                    }
                }
            });
            // Loads the first page, pageNum 1; later pages come from the scroll listener in
            // initRefreshView.
            httpInteract.loadData();
        } else if (ORDER_TO_COUPON_INTENT.equals(whoCome)) {
            IShareContext.getInstance().createActionbar(this, true, "选择优惠券");
            // Order mode replaces the empty list made above with the coupons handed over by the
            // caller; no server load happens in this mode.
            couponDataList = (ArrayList<Coupon>) getIntent().getSerializableExtra(PARAMETER_USABLE_COUPONS);
            // 增加一项，不使用优惠券
            couponDataList.add(0, new Coupon());
            // The whole list comes in the intent, so scroll loading is turned off here to avoid
            // paging requests.
            couponRefreshView.setScrollLoadEnabled(false);
            couponListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                /**
                 * i==0默认不使用优惠券
                 */
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (position >= 0 && position < couponDataList.size()) {
                        // Zero id and zero amount are what the broadcast carries when the user
                        // picks row 0, or when the picked entry is null.
                        int couponId = 0;
                        double couponPreferential = 0;
                        if (position == 0) {
                            //默认不使用优惠券
                        } else {
                            Coupon coupon = couponDataList.get(position);
                            if (coupon != null) {
                                couponId = coupon.id;
                                couponPreferential = coupon.preferential;
                            }
                        }
                        // Receivers must register for the action "ORDER_CHOOSE_COUPON" and read
                        // the two keys declared at the end of the class.
                        Intent intent = new Intent("ORDER_CHOOSE_COUPON");
                        intent.putExtra(COUPON_ID_INTENT_KEY, couponId);
                        intent.putExtra(COUPON_PREFERENTIAL_INTENT_KEY, couponPreferential);
                        // 发送广播
                        LocalBroadcastManager.getInstance(CouponActivity.this).sendBroadcast(intent);
                        // Finishing right after the broadcast sends the user back to the screen
                        // that opened this one.
                        finish();
                    }
                }
            });
        }

        // The adapter is set only after the mode is chosen, so getViewTypeCount already sees the
        // final whoCome.
        couponListView.setAdapter(couponAdapter);
        // Index 0 puts the list below any other children of the container.
        couponContainerLayout.addView(couponRefreshView, 0);
    }

    /**
     * 初始化刷新布件
     */
    public void initRefreshView() {
        // Pull gestures in both directions are off; only reaching the bottom of the list triggers
        // onPullUpToRefresh.
        couponRefreshView.setPullLoadEnabled(false);
        couponRefreshView.setPullRefreshEnabled(false);
        couponRefreshView.setScrollLoadEnabled(true);

        couponRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The page number goes up before the request; loadFailed steps it back if the
                // request fails.
                pageNum++;
                httpInteract.loadData();
            }
        });
    }

    /**
     * item项viewholder
     */
    class ViewHolder {
        /**
         * One lookup per row for the views of a normal coupon row (layout coupon_item).
         */
        TextView consumeTv, preferentialTv, beginTimeTv, expireTimeTv, dollorTv, titleTv;
        ImageView indicatorIv;
    }


    /**
     * Holder for the single text view of the "don't use" row in order mode.
     */
    class AbandonViewHolder {
        TextView noUserTv;
    }

    /**
     * 优惠券展示adpater
     */
    class CouponAdapter extends BaseAdapter {

        public LayoutInflater layoutInflater;

        /**
         * Indices 0–3 cycle through usable coupons, and index 4 marks used or expired ones.
         */
        private int indicatorRes[] = {
                R.drawable.coupon_item_indicator1,
                R.drawable.coupon_item_indicator2,
                R.drawable.coupon_item_indicator3,
                R.drawable.coupon_item_indicator4,
                R.drawable.coupon_item_indicator5};

        public CouponAdapter(Context context) {
            layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getViewTypeCount() {
            int type = 1;
            if (ORDER_TO_COUPON_INTENT.equals(whoCome)) {
                type = 2;
            }
            return type;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 1 only for position 0 in order mode; every other row is type 0.
            int type = 0;
            if (ORDER_TO_COUPON_INTENT.equals(whoCome)) {
                if (position == 0) {
                    type = 1;
                }
            }
            return type;
        }

        @Override
        public int getCount() {
            return couponDataList.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns the position itself, not the Coupon; callers read couponDataList directly.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            int type = getItemViewType(i);
            ViewHolder viewHolder = null;
            AbandonViewHolder abandonViewHolder = null;

            // A fresh view is inflated with the holder that fits its type. Otherwise the tag is
            // reused, and it matches because ListView recycles views only within one view type.
            if (null == convertView) {
                if (type == 0) {
                    convertView = layoutInflater.inflate(R.layout.coupon_item, null);
                    viewHolder = new ViewHolder();
                    viewHolder.consumeTv = (TextView) convertView.findViewById(R.id.coupon_item_consume_tv);
                    viewHolder.preferentialTv = (TextView) convertView.findViewById(R.id.coupon_item_preferential_tv);
                    viewHolder.beginTimeTv = (TextView) convertView.findViewById(R.id.coupon_item_begin_time_tv);
                    viewHolder.expireTimeTv = (TextView) convertView.findViewById(R.id.coupon_item_expire_time_tv);
                    viewHolder.indicatorIv = (ImageView) convertView.findViewById(R.id.coupon_item_indicator_iv);
                    viewHolder.dollorTv = (TextView) convertView.findViewById(R.id.coupon_dollor_tv);
                    viewHolder.titleTv = (TextView) convertView.findViewById(R.id.coupon_item_title_tv);
                    convertView.setTag(viewHolder);
                } else if (type == 1) {
                    convertView = layoutInflater.inflate(R.layout.abandom_coupon_item, null);
                    abandonViewHolder = new AbandonViewHolder();
                    abandonViewHolder.noUserTv = (TextView) convertView.findViewById(R.id.abandom_tv);
                    convertView.setTag(abandonViewHolder);
                }
            } else {
                if (type == 0) {
                    viewHolder = (ViewHolder) convertView.getTag();
                } else if (type == 1) {
                    abandonViewHolder = (AbandonViewHolder) convertView.getTag();
                }
            }

            // 普通优惠券项
            if (type == 0) {
                Coupon coupon = couponDataList.get(i);
                // Type 1 shows a money amount with the currency sign; type 2 shows a discount with
                // the "折" suffix. Any other type leaves the text of a recycled view as it was.
                if (coupon.type == 1) {
                    viewHolder.preferentialTv.setText(coupon.preferential + "");
                    viewHolder.dollorTv.setVisibility(View.VISIBLE);
                } else if (coupon.type == 2) {
                    viewHolder.preferentialTv.setText(coupon.discount + "折");
                    viewHolder.dollorTv.setVisibility(View.GONE);
                }
                // The minimum spend is shown only when it is more than the discount. For example,
                // consume 100 and preferential 10 show "满100元可用", while consume 0 hides the line.
                if (coupon.consume > coupon.preferential) {
                    viewHolder.consumeTv.setVisibility(View.VISIBLE);
                    viewHolder.consumeTv.setText("满" + coupon.consume + "元可用");
                } else {
                    viewHolder.consumeTv.setVisibility(View.GONE);
                }
                if (coupon.title != null && coupon.title.trim().length() != 0) {
                    viewHolder.titleTv.setText("" + coupon.title);
                } else {
                    viewHolder.titleTv.setText("");
                }
                // Set visible again on every bind, because a recycled view from a used coupon may
                // still have it hidden.
                viewHolder.beginTimeTv.setVisibility(View.VISIBLE);
                // split(" ")[0] keeps the text before the first space, so the time part of "date
                // time" is dropped. A null time would throw here.
                viewHolder.beginTimeTv.setText(coupon.beginDataTime.split(" ")[0] + " - ");
                viewHolder.expireTimeTv.setText(coupon.expireTime.split(" ")[0]);

                // Used coupons turn gray, hide the start date, and show "已使用" instead of the end
                // date.
                if (coupon.status == Coupon.USED_STATUS) { // 已使用
                    viewHolder.indicatorIv.setImageResource(indicatorRes[4]);
                    viewHolder.preferentialTv.setTextColor(getResources().getColor(R.color.gray));
                    viewHolder.dollorTv.setTextColor(getResources().getColor(R.color.gray));
                    viewHolder.consumeTv.setTextColor(getResources().getColor(R.color.gray));
                    viewHolder.beginTimeTv.setVisibility(View.GONE);
                    viewHolder.expireTimeTv.setText("已使用");
                } else {
                    // Expired but unused coupons also turn gray; the two date views together read
                    // "已过期，有效期至" plus the end date.
                    if (coupon.isExpired) {
                        viewHolder.indicatorIv.setImageResource(indicatorRes[4]);
                        viewHolder.preferentialTv.setTextColor(getResources().getColor(R.color.gray));
                        viewHolder.dollorTv.setTextColor(getResources().getColor(R.color.gray));
                        viewHolder.consumeTv.setTextColor(getResources().getColor(R.color.gray));
                        viewHolder.beginTimeTv.setText("已过期，");
                        viewHolder.expireTimeTv.setText("有效期至" + coupon.expireTime.split(" ")[0]);
                    } else {
                        // i % 4 cycles through the first four indicators; for example, position 5
                        // gets indicatorRes[1]. Index 4 is kept for inactive coupons.
                        viewHolder.indicatorIv.setImageResource(indicatorRes[i % 4]);
                        viewHolder.preferentialTv.setTextColor(getResources().getColor(R.color.theme_pink));
                        viewHolder.dollorTv.setTextColor(getResources().getColor(R.color.theme_pink));
                        viewHolder.consumeTv.setTextColor(getResources().getColor(R.color.theme_pink));
                    }
                }
            } else if (type == 1) {
                // The "don't use" row shows fixed underlined text built from an HTML u tag.
                abandonViewHolder.noUserTv.setText(Html.fromHtml("<u>暂不使用优惠劵</u>"));
            }

            return convertView;
        }
    }

    /**
     * 与后台交互
     */
    class HttpInteract {
        /**
         * 获取用户优惠券列表
         */
        public void loadData() {
            // Paging parameters come from the shared pageNum and pageSize fields, so the scroll
            // listener sets the page before this call.
            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair("page_num", "" + pageNum));
            params.add(new BasicNameValuePair("page_size", "" + pageSize));
            HttpTask.startAsyncDataPostRequest("https://www.couponserver.example/coupons/Get_Coupon_C", params, new HttpDataResponse() {
                @Override
                public void onReceiving(HttpRequestBase httpRequestBase, int dataSize, int downloadSize) {

                }

                @Override
                public void onRecvOK(HttpRequestBase httpRequestBase, String result) {
                    try {
                        JSONObject json = new JSONObject(result);
                        Log.v(TAG, "result" + result);

                        int status = json.getInt("status");
                        // Status 0 is success, 2 means not logged in, and any other value is
                        // treated as an unknown error.
                        if (status == 0) {
                            // Each parsed coupon is added to the end of the list, so pages stack
                            // in the order they arrive.
                            if (JsonObjectUtil.isNotEmptyValue("data", json)) {
                                JSONArray jsonArray = json.getJSONArray("data");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject couponJson = jsonArray.getJSONObject(i);
                                    couponDataList.add(JsonObjectUtil.parseJsonToCoupon(couponJson));
                                }
                                // 第一次请求优惠券列表，并没有可用优惠券显示提示信息
                                if (pageNum == 1 && jsonArray.length() == 0) {
                                    new SnackController.Builder(CouponActivity.this)
                                            .withMessage("您还没有优惠劵")
                                            .withDuration((short) 6000)
                                            .isComeInImmediate(true)
                                            .show();
                                } else if (ORDER_TO_COUPON_INTENT.equals(whoCome) && pageNum == 1) {
                                    // 选择优惠券时在首位加入不使用优惠券项
                                    couponDataList.add(0, new Coupon());
                                }

                                couponRefreshView.onPullUpRefreshComplete();
                                // More data is assumed as long as a page returns items. A short
                                // page of, say, 5 out of 12 keeps loading on, and only an empty
                                // page stops it.
                                if (jsonArray.length() > 0) {
                                    couponRefreshView.setHasMoreData(true);
                                } else {
                                    couponRefreshView.setHasMoreData(false);
                                }

                                couponAdapter.notifyDataSetChanged();
                            } else {
                                // When data is missing, the snackbar shows only on the first page.
                                // Paging then stops and the footer's loading state is cleared.
                                if (pageNum == 1) {
                                    new SnackController.Builder(CouponActivity.this)
                                            .withMessage("您还没有优惠劵")
                                            .withDuration((short) 6000)
                                            .isComeInImmediate(true)
                                            .show();
                                }
                                couponRefreshView.onPullUpRefreshComplete();
                                couponRefreshView.setHasMoreData(false);
                                couponAdapter.notifyDataSetChanged();
                            }
                        } else if (status == 2) {
                            Toast.makeText(IShareContext.mContext, R.string.not_login, Toast.LENGTH_LONG).show();
                            // Errors clear the footer state and step back the page, so the user
                            // can scroll again to retry.
                            loadFailed();
                        } else {
                            Toast.makeText(IShareContext.mContext, R.string.unknown_error, Toast.LENGTH_LONG).show();
                            loadFailed();
                        }
                    } catch (JSONException e) {
                        // Malformed JSON or a missing status field is handled the same way as an
                        // error status.
                        e.printStackTrace();
                        loadFailed();
                    }
                }

                @Override
                public void onRecvError(HttpRequestBase httpRequestBase, HttpCode httpCode) {
                    Toast.makeText(CouponActivity.this, "服务器错误", Toast.LENGTH_SHORT).show();
                    loadFailed();
                }

                @Override
                public void onRecvCancelled(HttpRequestBase httpRequestBase) {

                }
            });
        }

        /**
         * A failed page clears the footer's loading state, and the next load-more asks for it again.
         */
        private void loadFailed() {
            // The page number never goes below 1, so a failed first page is retried as page 1.
            if (pageNum > 1) {
                pageNum--;
            }
            // Without this call, the footer would stay in its loading state after a failure.
            couponRefreshView.onPullUpRefreshComplete();
        }

        /**
         * 根据卡片id获取卡片详情
         */
        public void getCardDetail(int cardId, final Handler handler) {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("card_id", "" + cardId));
            // The user's current location is sent with the card id; getCurrentUserLocation is
            // called once for each coordinate.
            params.add(new BasicNameValuePair("longitude", "" + IShareContext.getInstance().getCurrentUserLocation().longitude));
            params.add(new BasicNameValuePair("latitude", "" + IShareContext.getInstance().getCurrentUserLocation().latitude));
            HttpTask.startAsyncDataGetRequset("https://www.couponserver.example/card/Get_Card_Detail_C", params, new HttpDataResponse() {
                @Override
                public void onReceiving(HttpRequestBase httpRequestBase, int dataSize, int downloadSize) {
                }

                @Override
                public void onRecvOK(HttpRequestBase httpRequestBase, String result) {
                    try {
                        JSONObject json = new JSONObject(result);
                        int status = json.getInt("status");
                        // The card is parsed here in the network callback and then passed to the
                        // handler through Message.obj; starting the screen happens in the handler
                        // made in onItemClick.
                        if (status == 0) {
                            Message m = new Message();
                            m.what = GET_CARD_DETAIL_WHAT;
                            JSONObject dataJson = json.getJSONObject("data");
                            CardItem cardItem = JsonObjectUtil.parseJsonObjectToCardItem(dataJson);
                            m.obj = cardItem;
                            handler.sendMessage(m);
                        } else if (status == 2) {
                            Toast.makeText(CouponActivity.this, getString(R.string.not_login), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        Log.v(TAG, e.toString());
                        e.printStackTrace();
                    }
                }

                @Override
                public void onRecvError(HttpRequestBase httpRequestBase, HttpCode httpCode) {
                    Toast.makeText(CouponActivity.this, getString(R.string.unknown_error), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onRecvCancelled(HttpRequestBase httpRequestBase) {

                }
            });
        }
    }

    /**
     * The action bar home button closes the screen, and every other item goes to the superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    // 订单选择优惠券
    public static String COUPON_ID_INTENT_KEY = "COUPON_ID_INTENT_KEY";
    public static String COUPON_PREFERENTIAL_INTENT_KEY = "COUPON_PREFERENTIAL_INTENT_KEY";


}
