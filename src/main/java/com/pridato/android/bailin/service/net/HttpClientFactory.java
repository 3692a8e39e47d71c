/*
 * Hands out two lazily created, shared Apache HTTP clients, each with a 10000 ms connect and read
 * timeout and a thread-safe connection pool, so callers on different threads can reuse one
 * instance.
 */
package com.pridato.android.bailin.service.net;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpClientFactory {
	private static DefaultHttpClient client;
	private static DefaultHttpClient loopClient;
	private static final int CONSTANT_TIME_OUT = 10000;


	/**
	 * Synchronized so two first callers cannot build separate clients. The first DefaultHttpClient
	 * only supplies default params and its scheme registry; it is then replaced by a client on a
	 * ThreadSafeClientConnManager that shares those params.
	 */
	synchronized public static DefaultHttpClient getThreadSafeClient() {

		if (client != null)
			return client;
		client = new DefaultHttpClient();
		ClientConnectionManager mgr = client.getConnectionManager();
		HttpParams params = client.getParams();
		HttpConnectionParams.setConnectionTimeout(params, CONSTANT_TIME_OUT);
		HttpConnectionParams.setSoTimeout(params, CONSTANT_TIME_OUT);

		client = new DefaultHttpClient(new ThreadSafeClientConnManager(params,
				mgr.getSchemeRegistry()), params);

		return client;
	}

	/**
	 * Same setup as getThreadSafeClient, but held in its own field, so it gets a separate
	 * connection pool.
	 */
	synchronized public static DefaultHttpClient getLooPClient() {

		if (loopClient != null)
			return loopClient;
		loopClient = new DefaultHttpClient();
		ClientConnectionManager mgr = loopClient.getConnectionManager();
		HttpParams params = loopClient.getParams();
		HttpConnectionParams.setConnectionTimeout(params, CONSTANT_TIME_OUT);
		HttpConnectionParams.setSoTimeout(params, CONSTANT_TIME_OUT);
		loopClient = new DefaultHttpClient(new ThreadSafeClientConnManager(
				params, mgr.getSchemeRegistry()), params);
		return loopClient;
	}
}
