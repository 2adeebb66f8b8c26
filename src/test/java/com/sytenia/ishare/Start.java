package com.sytenia.ishare;

import com.sytenia.ishare.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The README's start: runs MainActivity against the stub server named by ishare.server, as a
 * visitor or, with -Dishare.user=UID:KEY, as that signed-in user, and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		SPManager.instance = null;
		String user = System.getProperty("ishare.user", "");
		if (user.contains(":")) {
			StubServer.signIn(user.split(":")[0], user.split(":")[1]);
		}
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		StubServer.waitFor(() -> StubServer.screenText(controller.get().getWindow().getDecorView()).matches("(?s).*(聊天中|待付款|已付款).*"));
		System.out.println("=== MainActivity (" + (user.isEmpty() ? "visitor" : "user " + user) + ") ===\n"
				+ StubServer.screenText(controller.get().getWindow().getDecorView()));
	}
}
