/*
 * Sends GET and POST requests on a cached thread pool through one shared pooled client, then
 * reports the outcome on the main thread through HttpDataResponse. Both builders pass the URL
 * through serverUrl and the parameters through withUser, which appends uid and key from Global.
 * execute runs the request and maps status 200 to onRecvOK, any other status to HTTP_STATUS_ERROR,
 * and an IOException to NETWORK_ERROR. HTTPS connections are opened by TlsSocketFactory.
 */
package com.sytenia.ishare.http;

import com.sytenia.ishare.Global;

import org.apache.http.Consts;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Sends requests off the main thread with the signed-in user's uid and key, and answers on the
 * main thread. The system property "ishare.server" (for example http://127.0.0.1:8765), when set,
 * takes the place of every URL's scheme and host.
 */
public class HttpTask {
	/**
	 * One client and connection pool serve all requests, so connections to the same host can be
	 * reused across calls.
	 */
	private static final CloseableHttpClient client = HttpClients.custom().setConnectionManager(
			new PoolingHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
					.register("http", PlainConnectionSocketFactory.getSocketFactory())
					.register("https", new TlsSocketFactory()).build())).build();
	/**
	 * A cached pool makes a new thread whenever none is idle, so requests run at once instead of
	 * waiting in a queue.
	 */
	private static final ExecutorService executor = Executors.newCachedThreadPool();

	public static void startAsyncDataPostRequest(String url, List<? extends NameValuePair> params, HttpDataResponse response) {
		HttpPost post = new HttpPost(serverUrl(url));
		// Form body in UTF-8, with uid and key placed after the caller's own parameters.
		post.setEntity(new UrlEncodedFormEntity(withUser(params), Consts.UTF_8));
		execute(post, response);
	}

	public static void startAsyncDataGetRequset(String url, List<? extends NameValuePair> params, HttpDataResponse response) {
		startAsyncDataGetRequset(url, params, "", response);
	}

	/**
	 * scheme is a query string (a=1&b=2) appended to the parameters as it is.
	 */
	public static void startAsyncDataGetRequset(String url, List<? extends NameValuePair> params, String scheme, HttpDataResponse response) {
		// The pairs are escaped by this formatting; scheme is appended afterwards unchanged, so it
		// must already be encoded.
		String query = URLEncodedUtils.format(withUser(params), "UTF-8");
		if (scheme != null && !scheme.equals("")) {
			query += "&" + scheme;
		}
		// Joins with "&" when the URL already holds a query, for example a/b?x=1 becomes
		// a/b?x=1&uid=..., and with "?" otherwise.
		execute(new HttpGet(serverUrl(url) + (url.contains("?") ? "&" : "?") + query), response);
	}

	public static String serverUrl(String url) {
		String server = System.getProperty("ishare.server");
		if (server == null || server.equals("")) {
			return url;
		}
		int pathStart = url.indexOf('/', url.indexOf("://") + 3);
		return server + (pathStart < 0 ? "" : url.substring(pathStart));
	}

	private static List<NameValuePair> withUser(List<? extends NameValuePair> params) {
		// Copies into a new list, so the caller's list is not changed by the two added pairs.
		List<NameValuePair> all = new ArrayList<NameValuePair>(params);
		all.add(new BasicNameValuePair("uid", Global.userId));
		all.add(new BasicNameValuePair("key", Global.key));
		return all;
	}

	private static void execute(final HttpRequestBase request, final HttpDataResponse response) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					HttpResponse httpResponse = client.execute(request);
					// The whole body is read for every status; consuming the entity is what
					// returns the connection to the pool.
					final String body = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
					if (httpResponse.getStatusLine().getStatusCode() == 200) {
						Global.RunOnUiThread(new Runnable() {
							@Override
							public void run() {
								response.onRecvOK(request, body);
							}
						});
					} else {
						fail(request, response, HttpCode.HTTP_STATUS_ERROR);
					}
				} catch (IOException e) {
					fail(request, response, HttpCode.NETWORK_ERROR);
				}
			}
		});
	}

	/**
	 * TLS with the platform's checks of certificate and host name. httpclient's own
	 * SSLConnectionSocketFactory is not used: it needs classes that Android's old bundled copy of
	 * org.apache.http shadows.
	 */
	private static class TlsSocketFactory implements LayeredConnectionSocketFactory {
		public Socket createSocket(HttpContext context) {
			return new Socket();
		}

		public Socket connectSocket(int timeout, Socket socket, HttpHost host, InetSocketAddress remote,
				InetSocketAddress local, HttpContext context) throws IOException {
			// A local address is bound only when the connection manager supplies one.
			if (local != null) {
				socket.bind(local);
			}
			socket.connect(remote, timeout);
			// The plain socket connects first, then TLS is layered on top of it for the requested
			// host name.
			return createLayeredSocket(socket, host.getHostName(), remote.getPort(), context);
		}

		public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
			// autoClose is true, so closing the TLS socket also closes the plain socket under it.
			SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, target, port, true);
			SSLParameters parameters = ssl.getSSLParameters();
			// The algorithm takes effect only once the parameters are set back on the socket in
			// the next line.
			parameters.setEndpointIdentificationAlgorithm("HTTPS");
			ssl.setSSLParameters(parameters);
			// Handshaking here makes any certificate or name failure throw an IOException from
			// connectSocket, which execute reports as NETWORK_ERROR.
			ssl.startHandshake();
			return ssl;
		}
	}

	private static void fail(final HttpRequestBase request, final HttpDataResponse response, final HttpCode code) {
		Global.RunOnUiThread(new Runnable() {
			@Override
			public void run() {
				response.onRecvError(request, code);
			}
		});
	}
}
