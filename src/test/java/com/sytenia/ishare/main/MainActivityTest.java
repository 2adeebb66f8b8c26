/*
 * Runs MainActivity under Robolectric against the StubServer rule: the visitor's nearby feed and
 * ticker, a signed-in user's own dynamics with polling and refresh failure, and when the feed
 * footer shows. Each feed's ListView sits inside a PullToRefreshListView that is the first child
 * of its container. The adapter counts one more row than there are dynamics, namely the footer.
 */
package com.sytenia.ishare.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.sytenia.ishare.R;
import com.sytenia.ishare.StubServer;
import com.sytenia.ishare.model.Dynamic;
import com.sytenia.ishare.sharedcard.PullToRefreshListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Rule
	public StubServer server = new StubServer();

	private static ListView listIn(View container) {
		// The container's first child is taken to be the PullToRefreshListView, and its inner
		// ListView is the one that holds the adapter.
		return ((PullToRefreshListView) ((android.view.ViewGroup) container).getChildAt(0)).getRefreshableView();
	}

	@Test
	public void visitorStartShowsNearbyDynamicsAndTicker() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		View nearby = activity.findViewById(R.id.order_nearby_pullview_container_layout);
		// A count above 1 means at least one dynamic has arrived beyond the footer row.
		StubServer.waitFor(() -> ((android.view.ViewGroup) nearby).getChildCount() > 0 && listIn(nearby).getAdapter().getCount() > 1);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.order_nearby_container_layout).getVisibility());
		String screen = StubServer.screenText(activity.getWindow().getDecorView());
		assertTrue(screen, screen.contains("Blue Cinema") && screen.contains("Green Tea House"));
		assertTrue(screen, screen.contains("B**正在借"));
	}

	@Test
	public void signedInFeedLoadsOwnDynamicsAndPollBringsNewOneToTop() throws Exception {
		StubServer.signIn("2", "seed-key-2");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		View mine = activity.findViewById(R.id.order_my_activity_container_layout);
		ListView list = listIn(mine);
		StubServer.waitFor(() -> list.getAdapter().getCount() > 2);
		// Subtracting the footer row leaves 2 dynamics for user 2, with card 3 newest at the top.
		assertEquals(2, list.getAdapter().getCount() - 1);
		assertEquals(3, ((Dynamic) list.getAdapter().getItem(0)).cardId);
		assertEquals(1, MainActivity.totalUnReadCount);

		// User 1 sends user 2 a chat about card 2. The app's poll then moves card 2's dynamic to
		// the top with that text and raises the unread total from 1 to 2.
		server.post("/chat/Insert_Chat_C", "1", "seed-key-1", "card_id=2&to_uid=2&content=gym+card+is+free&content_type=1");
		StubServer.waitFor(() -> ((Dynamic) list.getAdapter().getItem(0)).cardId == 2);
		assertEquals(3, list.getAdapter().getCount() - 1);
		assertEquals("gym card is free", ((Dynamic) list.getAdapter().getItem(0)).content);
		assertEquals(2, MainActivity.totalUnReadCount);

		PullToRefreshListView pull = (PullToRefreshListView) list.getParent();
		// Pointing the app at a closed address makes the refresh fail. The wait needs both the
		// "server error" toast and the end of the refreshing state.
		System.setProperty("ishare.server", StubServer.closedUrl());
		pull.doPullRefreshing(true, 0);
		StubServer.waitFor(() -> ShadowToast.showedToast("服务器错误") && !pull.isPullRefreshing());
	}

	/** Starts the app and tells whether the feed's footer shows once the first page is in. */
	private static boolean footerShowsAfterFirstPage() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = listIn(activity.findViewById(R.id.order_my_activity_container_layout));
		StubServer.waitFor(() -> list.getAdapter().getCount() > 2);
		// The last adapter position is the footer, so this reads its visibility.
		return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).getVisibility() == View.VISIBLE;
	}

	@Test
	public void feedFooterShowsOnlyWhenTheFirstPageIsLongerThanTheScreen() throws Exception {
		StubServer.signIn("2", "seed-key-2");
		// With an 800dp-high screen the two dynamics fit and the footer stays hidden. At 300dp
		// they overflow and the footer shows.
		RuntimeEnvironment.setQualifiers("+h800dp");
		assertFalse(footerShowsAfterFirstPage());
		RuntimeEnvironment.setQualifiers("+h300dp");
		assertTrue(footerShowsAfterFirstPage());
	}
}
