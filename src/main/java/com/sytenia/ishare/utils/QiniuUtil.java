/*
 * Serves as a singleton helper for the app's Qiniu storage. uploadBytesDefault and
 * uploadFileDefault each build a new UploadManager pointed at the upload host and sign an upload
 * token for the key on the device. They also wrap the caller's handler so it runs through
 * Global.RunOnUiThread. generateKey names stored objects, and getFileUrl and getFileThumbnailUrl
 * build the links that are read back.
 */
package com.sytenia.ishare.utils;

import android.util.Base64;

import com.qiniu.android.common.FixedZone;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.sytenia.ishare.Global;
import com.sytenia.ishare.http.HttpTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Uploads pictures to the app's Qiniu bucket and names their URLs. A key ends in
 * _<width>x<height>, which the chat reads back as the picture's size.
 */
public class QiniuUtil {
	private static final String BUCKET = "ishare";
	private static final String ACCESS_KEY = "ishare-app";
	private static final String SECRET_KEY = "ishare-app-upload";
	private static final String UPLOAD_HOST = "http://upload.cardhub.example";
	private static final String FILE_HOST = "http://img.cardhub.example/";
	private static QiniuUtil instance;
	private final Random random = new Random();

	public static QiniuUtil getInstance() {
		if (instance == null) {
			instance = new QiniuUtil();
		}
		return instance;
	}

	public String generateKey(String prefix, int width, int height) {
		// For example, prefix "avatar", random 437 and a size of 1280x960 give "avatar", then the
		// millis, then "437_1280x960"; there is no separator before the random part, so its length
		// varies.
		return prefix + System.currentTimeMillis() + random.nextInt(1000) + "_" + width + "x" + height;
	}

	public String getFileUrl(String key) {
		// Passed through HttpTask.serverUrl, like the upload host.
		return HttpTask.serverUrl(FILE_HOST + key);
	}

	/**
	 * The same picture scaled to fit width x height.
	 */
	public String getFileThumbnailUrl(String url, int width, int height) {
		// For example, 200 and 200 append "?imageView2/1/w/200/h/200" to the given URL.
		return url + "?imageView2/1/w/" + width + "/h/" + height;
	}

	public void uploadBytesDefault(byte[] bytes, String key, UpCompletionHandler handler) {
		// Sent with no extra upload options.
		uploadManager().put(bytes, key, uploadToken(key), onMainThread(handler), null);
	}

	public void uploadFileDefault(String path, String key, UpCompletionHandler handler) {
		uploadManager().put(path, key, uploadToken(key), onMainThread(handler), null);
	}

	/**
	 * The SDK answers on its own worker thread when an upload fails; callers update views.
	 */
	private UpCompletionHandler onMainThread(final UpCompletionHandler handler) {
		return new UpCompletionHandler() {
			@Override
			public void complete(final String key, final ResponseInfo info, final JSONObject response) {
				// Hands the result to the main thread before the caller's handler runs.
				Global.RunOnUiThread(new Runnable() {
					@Override
					public void run() {
						handler.complete(key, info, response);
					}
				});
			}
		};
	}

	private UploadManager uploadManager() {
		// The scheme is stripped because FixedZone takes bare host names, and useHttps(false) sets
		// the protocol used.
		String host = HttpTask.serverUrl(UPLOAD_HOST).replaceFirst("^https?://", "");
		return new UploadManager(new Configuration.Builder().zone(new FixedZone(new String[]{host})).useHttps(false).build());
	}

	/**
	 * A Qiniu upload token for this key, valid for an hour.
	 */
	private String uploadToken(String key) {
		try {
			JSONObject policy = new JSONObject();
			// The scope bucket:key limits the token to this one object.
			policy.put("scope", BUCKET + ":" + key);
			// Qiniu deadlines are in Unix seconds, so the milliseconds are divided by 1000 before
			// adding an hour.
			policy.put("deadline", System.currentTimeMillis() / 1000 + 3600);
			// URL-safe Base64 with no line breaks, so the token stays a single line.
			int flags = Base64.URL_SAFE | Base64.NO_WRAP;
			String encodedPolicy = Base64.encodeToString(policy.toString().getBytes("UTF-8"), flags);
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(SECRET_KEY.getBytes("UTF-8"), "HmacSHA1"));
			// The HMAC-SHA1 signs the encoded policy, not the raw JSON.
			String sign = Base64.encodeToString(mac.doFinal(encodedPolicy.getBytes("UTF-8")), flags);
			// The token is access key, signature and encoded policy, in that order, joined by
			// colons.
			return ACCESS_KEY + ":" + sign + ":" + encodedPolicy;
		} catch (JSONException | GeneralSecurityException | UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
