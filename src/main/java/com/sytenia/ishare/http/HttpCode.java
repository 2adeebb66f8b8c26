package com.sytenia.ishare.http;

/**
 * Why a request failed: no answer from the network, or an HTTP status other than 200.
 */
public enum HttpCode {
	NETWORK_ERROR, HTTP_STATUS_ERROR
}
