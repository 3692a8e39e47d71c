/*
 * Holds a login reply as public fields; the constructor copies each argument straight into its
 * field, with isnew third in the argument list though it is declared first.
 */
package com.pridato.android.bailin.service.net;

public class LoginResult {
	public boolean isNew;
	public int userid, distance, reason;
	public String mSessionId,  email, mobile, msg, provides, nickname, headImageUrl;

	public LoginResult(int userid, String mSessionId, boolean isnew,
			String email, String mobile, String msg, int distance,
			String provides, String nickname, String headImageUrl, int reason) {
		this.userid = userid;
		this.mSessionId = mSessionId;
		this.isNew = isnew;
		this.email = email;
		this.mobile = mobile;
		this.msg = msg;
		this.distance = distance;
		this.provides = provides;
		this.nickname = nickname;
		this.headImageUrl = headImageUrl;
		this.reason = reason;
	}
	

}
