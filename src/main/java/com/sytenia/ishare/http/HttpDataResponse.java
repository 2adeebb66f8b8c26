package com.sytenia.ishare.http;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * Result of an HttpTask request, called on the main thread.
 */
public interface HttpDataResponse {
	void onRecvOK(HttpRequestBase request, String result);

	void onRecvError(HttpRequestBase request, HttpCode retCode);

	void onRecvCancelled(HttpRequestBase request);

	void onReceiving(HttpRequestBase request, int dataSize, int downloadSize);
}
