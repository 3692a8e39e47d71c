/*
 * Holds one Weibo client and the request and access tokens for the whole process. getInstance is
 * synchronized, so concurrent first calls share a single instance.
 */
package com.pridato.android.bangongweixiu.client.ui.components;

import weibo4android.Weibo;
import weibo4android.http.AccessToken;
import weibo4android.http.RequestToken;

/**
 * 新浪微博授权的唯一持有者：Weibo对象，以及浏览器授权往返期间的请求令牌和访问令牌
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
	 * Created on first use; the same Weibo object is returned after that.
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
