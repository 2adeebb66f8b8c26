/*
 * Shows an ad web page whose URL arrives as an intent extra, with user, session, city and version
 * query parameters appended, and lets the page call back into the app through the "jsInteract"
 * JavaScript bridge. Bridge methods run on a WebView background thread, so each one posts its work
 * to mHandler to run on the main thread. For card-detail links, schemeJump asks HttpInteract to
 * fetch the card. The response callback stores it in adCardItem and then sends GET_CARD_WHAT to a
 * handler, which opens CardDetailActivity. Card-list links open SchemeCardActivity directly.
 */
package com.sytenia.ishare.sharedcard;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;

import com.afollestad.materialdialogs.MaterialDialog;
import com.sytenia.ishare.Global;
import com.sytenia.ishare.IShareActivity;
import com.sytenia.ishare.IShareContext;
import com.sytenia.ishare.R;
import com.sytenia.ishare.http.HttpCode;
import com.sytenia.ishare.http.HttpDataResponse;
import com.sytenia.ishare.http.HttpTask;
import com.sytenia.ishare.login.LoginActivity;
import com.sytenia.ishare.model.CardItem;
import com.sytenia.ishare.utils.AdAppLinkParse;
import com.sytenia.ishare.utils.DeviceUtil;
import com.sytenia.ishare.utils.JsonObjectUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class AdWebViewActivity extends IShareActivity {

    public final String TAG = "AdWebViewActivity";
    /**
     * Intent extra key for the ad link; onCreate loads the page only when this extra is present.
     */
    public static final String PARAMETER_URL = "LinkUri";
    public WebView adWeb;
    /**
     * Holds the URL after the query parameters are appended; its host is also the reference host
     * for in-page navigation.
     */
    public String uri;

    /**
     * Written by the card-detail response callback just before GET_CARD_WHAT is sent, and read by
     * schemeJump's handler when it builds the detail intent.
     */
    public CardItem adCardItem;
    /**
     * Message code that tells the schemeJump handler the card has been fetched and stored.
     */
    public int GET_CARD_WHAT = 1;

    /**
     * Reassigned from the dialog's custom view each time wechatShare shows the share dialog.
     */
    LinearLayout wechatLayout;
    LinearLayout wechatMomentsLayout;

    //主线程Handler
    public Handler mHandler;
    /**
     * Sends the card-detail request for schemeJump.
     */
    public HttpInteract httpInteract;

    @Override
    @SuppressLint("JavascriptInterface")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_webview);
        mHandler = new Handler();
        httpInteract = new HttpInteract();

        // Starts with an empty action bar title; the page may set one later through
        // jsInteract.setTitle.
        IShareContext.getInstance().createActionbar(AdWebViewActivity.this, true, "");
        adWeb = new WebView(this);
        adWeb = (WebView) findViewById(R.id.activity_ad_webview);
        // JavaScript must stay enabled for the page to reach the bridge; saving passwords and form
        // data is turned off.
        WebSettings webSettings = adWeb.getSettings();
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);

        //绑定接口
        adWeb.addJavascriptInterface(new JsInteract(), "jsInteract");
        // WebView reports progress from 0 to 100, while Activity.setProgress takes 0 to 10000, so
        // the value is scaled; for example, 45 becomes 4500.
        adWeb.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                AdWebViewActivity.this.setProgress(progress * 100);
            }
        });

        adWeb.setWebViewClient(new WebViewClient() {

            // Returns true in both branches, so the WebView never navigates on its own: a link on
            // the same host is loaded explicitly, and any other link goes out through an
            // ACTION_VIEW intent.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only the ad's own site opens here, where its pages reach jsInteract; others open in the browser.
                if (TextUtils.equals(Uri.parse(uri).getHost(), Uri.parse(url).getHost())) {
                    view.loadUrl(url);
                } else {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
                return true;
            }

            // These page callbacks are empty, so page start, finish and load errors show nothing
            // extra.
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }

            public void onPageFinished(WebView view, String url) {

            }

            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }

        });

        // Without the extra, no page is loaded and uri stays unset.
        if (getIntent().hasExtra(PARAMETER_URL)) {
            uri = getIntent().getStringExtra(PARAMETER_URL);

            // Picks the joiner so the parameters stay well formed; for example, "page" becomes
            // "page?uid=…" and "page?a=1" becomes "page?a=1&uid=…".
            String connectStr = "?";
            if (uri.contains("?"))
                connectStr = "&";

            // Values come from Global at the moment of creation, so the page sees the user and
            // city that were current when the activity opened.
            uri = uri + connectStr + "uid=" + Global.userId + "&key=" + Global.key + "&ov=android&city_id=" + Global.cityId + "&phone_type=1&v=" + DeviceUtil.VERSION_CODE;

            if (!"".equals(uri)) {
                adWeb.loadUrl(uri);
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) button closes this screen, and the event is still passed to super.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds webpage-type share data with the page's title, link and text and a fixed icon URL
     * from resources; both share buttons use it.
     */
    private Platform.ShareParams getShareParams(String title, String link, String description) {
        Platform.ShareParams sp = new Platform.ShareParams();
        sp.setTitle(title);
        sp.setShareType(Platform.SHARE_WEBPAGE);
        sp.setUrl(link);
        sp.setText(description);
        sp.setImageUrl(getString(R.string.wechat_share_icon));
        return sp;
    }

    //接口对象
    class JsInteract {

        public JsInteract() {
        }

        @JavascriptInterface
        public void nativeLogin() {
            mHandler.post(new Runnable() {

                public void run() {

                    Intent toLoginActivity = new Intent(AdWebViewActivity.this, LoginActivity.class);
                    startActivity(toLoginActivity);
                }

            });
        }

        @JavascriptInterface
        public void setTitle(final String title) {
            mHandler.post(new Runnable() {

                public void run() {
                    IShareContext.getInstance().createActionbar(AdWebViewActivity.this, true, title);
                }

            });
        }

        @JavascriptInterface
        public void wechatShare(final String title, final String link, final String description) {
            mHandler.post(new Runnable() {

                public void run() {
                    // The second customView argument is false, so the custom layout is not wrapped
                    // in a scroll view.
                    MaterialDialog shareDialog = new MaterialDialog.Builder(
                            AdWebViewActivity.this).title("分享到").customView(R.layout.share_to_wechat,
                            false).show();

                    wechatLayout = (LinearLayout) shareDialog.getCustomView()
                            .findViewById(R.id.share_to_wechat_layout);
                    wechatMomentsLayout = (LinearLayout) shareDialog.getCustomView()
                            .findViewById(R.id.share_to_wechatmoment_layout);
                    wechatLayout.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View v) {
                            Platform.ShareParams sp = getShareParams(title, link, description);
                            Platform wechat = ShareSDK.getPlatform("Wechat");
                            wechat.share(sp);
                        }

                    });
                    wechatMomentsLayout.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View v) {
                            Platform.ShareParams sp = getShareParams(title, link, description);
                            Platform moments = ShareSDK.getPlatform("WechatMoments");
                            moments.share(sp);
                        }

                    });
                }

            });
        }

        @JavascriptInterface
        public void schemeJump(final String url) {
            mHandler.post(new Runnable() {

                public void run() {
                    //解析URL
                    AdAppLinkParse adAppLinkParse = AdAppLinkParse.getInstance();
                    // parseLink returns the link type and leaves the card id or list parameters on
                    // the same parser instance, and the branches below read them from there.
                    AdAppLinkParse.LINK_TYPE category = adAppLinkParse.parseLink(url);

                    // A null result or any other link type does nothing.
                    if (category != null && category == AdAppLinkParse.LINK_TYPE.CARD_DETAIL) {
                        // Created inside the posted runnable, so the handler is bound to the main
                        // thread's looper and starts the activity there.
                        Handler handler = new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);

                                if (msg.what == GET_CARD_WHAT) {
                                    Intent intent = new Intent(IShareContext.mContext, CardDetailActivity.class);
                                    intent.putExtra("PARAMETER_CARD_ITEM", adCardItem);
                                    intent.putExtra("PARAMETER_WHO_SEND", "INTENT_ITEM_TO_DETAIL");
                                    startActivity(intent);
                                }
                            }
                        };

                        // Passes the handler along so the response can trigger the detail screen
                        // only after adCardItem has been filled.
                        httpInteract.getCardDetail(adAppLinkParse.cardId, handler);
                    } else if (category != null && category == AdAppLinkParse.LINK_TYPE.CARD_LIST) {
                        // List links need no request; the parsed parameters are passed straight to
                        // SchemeCardActivity.
                        Intent intent = new Intent(IShareContext.mContext, SchemeCardActivity.class);
                        intent.putExtra(SchemeCardActivity.PARAMETER_SCHEME, adAppLinkParse.cardListParams);
                        startActivity(intent);
                    }
                }
            });
        }
    }


    class HttpInteract {

        /**
         * Sends the card id together with the user's current longitude and latitude, and reports
         * success only through a GET_CARD_WHAT message on the given handler.
         */
        public void getCardDetail(int cardId, final Handler handler) {

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("card_id", cardId + ""));
            params.add(new BasicNameValuePair("longitude", IShareContext.getInstance().getCurrentUserLocation().longitude + ""));
            params.add(new BasicNameValuePair("latitude", IShareContext.getInstance().getCurrentUserLocation().latitude + ""));

            HttpTask.startAsyncDataGetRequset("https://service.example/card/Get_Card_Detail_C", params, new HttpDataResponse() {

                @Override
                public void onRecvOK(HttpRequestBase req, String result) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        int status = jsonObject.getInt("status");
                        // Status 0 carries the card under "data", status 2 shows the not-logged-in
                        // message, and any other status shows a generic error.
                        if (status == 0) {
                            JSONObject dataObject = jsonObject.getJSONObject("data");
                            // Stored before the message is sent, so the handler reads the new card
                            // rather than an earlier one.
                            adCardItem = JsonObjectUtil
                                    .parseJsonObjectToCardItem(dataObject);

                            handler.sendEmptyMessage(GET_CARD_WHAT);
                        } else if (status == 2) {
                            Toast.makeText(IShareContext.mContext, R.string.not_login, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(IShareContext.mContext, R.string.unknown_error, Toast.LENGTH_LONG).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(IShareContext.mContext, R.string.unknown_error, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onRecvError(HttpRequestBase req, HttpCode code) {
                    Toast.makeText(IShareContext.mContext, "服务器错误", Toast.LENGTH_LONG).show();
                }

                @Override
                public void onRecvCancelled(HttpRequestBase req) {

                }

                @Override
                public void onReceiving(HttpRequestBase req, int totalSize, int currentSize) {

                }

            });
        }
    }
}
