package com.pridato.android.bailin.client.ui.components;

import weibo4android.Weibo;
import weibo4android.http.AccessToken;
import weibo4android.http.RequestToken;

/**
 * Holds the Weibo and its OAuth tokens while the user signs in through the browser.
 */
public class OAuthConstant {
	private static OAuthConstant mInstance = null;
	private Weibo weibo = null;
	private RequestToken requestToken;
	private AccessToken accessToken;

	public static synchronized OAuthConstant getInstance() {
		if (mInstance == null) {
			mInstance = new OAuthConstant();
		}
		return mInstance;
	}

	/**
	 * Created on first use, after PostRequest has set the consumer key and secret.
	 */
	public Weibo getWeibo() {
		if (weibo == null) {
			weibo = new Weibo();
		}
		return weibo;
	}

	public RequestToken getRequestToken() {
		return requestToken;
	}

	public void setRequestToken(RequestToken requestToken) {
		this.requestToken = requestToken;
	}

	public void setAccessToken(AccessToken accessToken) {
		this.accessToken = accessToken;
	}
}
