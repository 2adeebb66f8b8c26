package com.sytenia.ishare;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sytenia.ishare.http.HttpTask;

import org.junit.rules.ExternalResource;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * Runs stubs/server with its seed data for one test and points the app at it (ishare.server);
 * helpers to act as another user, to sign in as a seeded user and to wait on the main looper.
 */
public class StubServer extends ExternalResource {
	private Process process;
	public String url;
	/** What the server has logged: one line per request, and the SMS codes it sends. */
	public final List<String> log = new CopyOnWriteArrayList<>();

	@Override
	protected void before() throws Exception {
		process = new ProcessBuilder("python3", new File("stubs/server/server.py").getAbsolutePath(), "--port", "0").start();
		Thread logReader = new Thread(() -> new BufferedReader(new InputStreamReader(process.getErrorStream())).lines().forEach(log::add));
		logReader.setDaemon(true);
		logReader.start();
		String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
		url = "http://127.0.0.1:" + line.replace("listening on ", "");
		System.setProperty("ishare.server", url);
		SPManager.instance = null;
		// statics that a fresh process starts without
		com.sytenia.ishare.chat.CardChatActivity.cardId = 0;
		com.sytenia.ishare.chat.CardChatActivity.oppositeUid = 0;
		com.sytenia.ishare.chat.CSAChatActivity.isChatingCSA = false;
		// and the listeners that earlier tests' screens registered
		com.sytenia.ishare.chat.Dispatcher.getInstance().updateViewHashMap = null;
		Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
		broadcasts.setAccessible(true);
		broadcasts.set(null, null);
	}

	@Override
	protected void after() {
		settle();
		process.destroy();
		System.clearProperty("ishare.server");
		SPManager.instance = null;
	}

	/**
	 * Lets the requests that the screens still have in flight finish and handles their answers,
	 * which would otherwise arrive in the next test's setup.
	 */
	private static void settle() {
		try {
			Field field = HttpTask.class.getDeclaredField("executor");
			field.setAccessible(true);
			ThreadPoolExecutor executor = (ThreadPoolExecutor) field.get(null);
			for (int i = 0; i < 200 && (executor.getActiveCount() > 0 || !shadowOf(Looper.getMainLooper()).isIdle()); i++) {
				Thread.sleep(25);
				shadowOf(Looper.getMainLooper()).idle();
			}
		} catch (ReflectiveOperationException | InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A URL on this machine where nothing listens, for requests that fail. */
	public static String closedUrl() throws java.io.IOException {
		try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
			return "http://127.0.0.1:" + socket.getLocalPort();
		}
	}

	/** Signs in as a seeded user, as a stored login does before the app starts. */
	public static void signIn(String uid, String key) {
		SPManager.getInstance().saveUserId(uid);
		SPManager.getInstance().saveUserKey(key);
		Global.key = key;
	}

	/** The last SMS code the server sent to the phone, waiting for it to be logged. */
	public String smsCode(String phone) throws InterruptedException {
		String prefix = "stub server: SMS code for " + phone + ": ";
		waitFor(() -> log.stream().anyMatch(line -> line.startsWith(prefix)));
		return log.stream().filter(line -> line.startsWith(prefix)).reduce((a, b) -> b).get().substring(prefix.length());
	}

	/** Posts form data to the server as the given user and returns its answer. */
	public String post(String path, String uid, String key, String form) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url + path).openConnection();
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(("uid=" + uid + "&key=" + key + "&" + form).getBytes(StandardCharsets.UTF_8));
		}
		try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
			return in.useDelimiter("\\A").next();
		}
	}

	/** Runs the main looper (its clock too) until the condition holds; fails after 20 s. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("condition not met");
	}

	/** The texts that the view shows, one line each. */
	public static String screenText(View view) {
		StringBuilder text = new StringBuilder();
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			text.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				text.append(screenText(((ViewGroup) view).getChildAt(i)));
			}
		}
		return text.toString();
	}
}
