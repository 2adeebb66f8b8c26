package com.sytenia.ishare.sharedcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebViewClient;
import android.widget.AbsListView;

import com.sytenia.ishare.IShareContext;
import com.sytenia.ishare.R;
import com.sytenia.ishare.StubServer;
import com.sytenia.ishare.login.LoginActivity;
import com.sytenia.ishare.model.CardItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdWebViewActivityTest {
	@Rule
	public StubServer server = new StubServer();

	@Test
	public void pageLoadsWithTheUserAndItsBridgeReachesTheApp() throws Exception {
		StubServer.signIn("2", "seed-key-2");
		Intent intent = new Intent().putExtra(AdWebViewActivity.PARAMETER_URL, server.url + "/ad/week.html");
		AdWebViewActivity ad = Robolectric.buildActivity(AdWebViewActivity.class, intent).setup().get();
		// The page URL gets the user id and key of the signed-in user, plus client fields for OS,
		// city, phone type and version, appended as a query.
		assertEquals(server.url + "/ad/week.html?uid=2&key=seed-key-2&ov=android&city_id=1&phone_type=1&v=18",
				shadowOf(ad.adWeb).getLastLoadedUrl());
		WebViewClient client = shadowOf(ad.adWeb).getWebViewClient();
		client.shouldOverrideUrlLoading(ad.adWeb, server.url + "/ad/rules.html");
		assertEquals(server.url + "/ad/rules.html", shadowOf(ad.adWeb).getLastLoadedUrl());
		// A link to another host does not change the WebView's last loaded URL; it starts an
		// activity whose data is that link instead.
		client.shouldOverrideUrlLoading(ad.adWeb, "https://elsewhere.example/");
		assertEquals(server.url + "/ad/rules.html", shadowOf(ad.adWeb).getLastLoadedUrl());
		assertEquals(Uri.parse("https://elsewhere.example/"), shadowOf(ad).getNextStartedActivity().getData());
		// JsInteract is an inner class, so it is created through the activity instance, just as
		// the page's script bridge would reach it.
		AdWebViewActivity.JsInteract bridge = ad.new JsInteract();

		bridge.setTitle("本周好卡");
		// Bridge calls post their work to the main thread, so the looper is drained before each
		// check.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("本周好卡", ad.getActionBar().getTitle());

		bridge.nativeLogin();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(LoginActivity.class.getName(), shadowOf(ad).getNextStartedActivity().getComponent().getClassName());

		bridge.wechatShare("本周好卡", "http://www.cardhub.example/ad/week.html", "好卡一起借");
		shadowOf(Looper.getMainLooper()).idle();
		Dialog share = ShadowDialog.getLatestDialog();
		share.findViewById(R.id.share_to_wechatmoment_layout).performClick();
		// The share goes through ShareSDK, whose first log entry under that tag is expected to
		// name WechatMoments and the shared title.
		assertTrue(ShadowLog.getLogsForTag("ShareSDK").get(0).msg.startsWith("WechatMoments shared: 本周好卡"));

		bridge.schemeJump("ishare://card_detail?card_id=3");
		// card_detail has to fetch card 3 from the server before it starts the detail screen. peek
		// waits without using up the Intent that the next line reads.
		StubServer.waitFor(() -> shadowOf(ad).peekNextStartedActivity() != null);
		assertEquals("Blue Cinema", ((CardItem) shadowOf(ad).getNextStartedActivity().getSerializableExtra("PARAMETER_CARD_ITEM")).shopName);

		bridge.schemeJump("ishare://card_list?promo=tea");
		shadowOf(Looper.getMainLooper()).idle();
		// card_list passes its query, "promo=tea", on to SchemeCardActivity unchanged.
		assertEquals("promo=tea", shadowOf(ad).getNextStartedActivity().getStringExtra(SchemeCardActivity.PARAMETER_SCHEME));
	}

	@Test
	public void promoListPagesUntilAnEmptyPage() throws Exception {
		Intent intent = new Intent().putExtra(SchemeCardActivity.PARAMETER_SCHEME, "promo=sport");
		SchemeCardActivity cards = Robolectric.buildActivity(SchemeCardActivity.class, intent).setup().get();
		// The first page of the sport promo holds 2 cards.
		StubServer.waitFor(() -> cards.dataList.size() == 2);
		assertEquals("精选好卡", cards.getActionBar().getTitle());
		ConnectivityManager connectivity = (ConnectivityManager) IShareContext.mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// Removing the active network makes the next load stop locally with the "network
		// disconnected" toast. The saved NetworkInfo is put back afterwards.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		cards.pullToRefreshListView.onScrollStateChanged(cards.cardListView, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals("网络已经断开", ShadowToast.getTextOfLatestToast());
		shadowOf(connectivity).setActiveNetworkInfo(network);
		System.setProperty("ishare.server", StubServer.closedUrl());
		// Scroll-idle at the bottom triggers the next page load; the closed address makes it fail
		// with "server error".
		cards.pullToRefreshListView.onScrollStateChanged(cards.cardListView, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		StubServer.waitFor(() -> ShadowToast.showedToast("服务器错误"));
		System.setProperty("ishare.server", server.url);
		cards.pullToRefreshListView.onScrollStateChanged(cards.cardListView, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// The failed request never reached the stub, so this logged request for page 2 is the
		// retry. The empty page it returns ends paging with the "no more data" footer and adds no
		// cards.
		StubServer.waitFor(() -> server.log.stream().anyMatch(line -> line.contains("page_num=2")));
		StubServer.waitFor(() -> StubServer.screenText(cards.cardListView).endsWith("没有更多数据了\n"));
		assertEquals(2, cards.dataList.size());
	}
}
