/*
 * Holds the fields of one login response in public mutable fields. The constructor only copies its
 * arguments.
 */
package com.pridato.android.bangongweixiu.service.net;

public class LoginResult {

    public int userid;
    public String mSessionId;
    public boolean isNew;
    public String email;
    public String mobile;
    public String nickname;
    public String msg;
    public int distance;
    public String provides;
    public String headImageUrl;
    public int reason;

    /**
     * The argument order differs from the field order: nickName comes after provides, not after
     * mobile. Callers must pass arguments positionally in this order.
     */
    public LoginResult(int userid, String sessionId, boolean isNew, String email,
            String mobile, String msg, int distance, String provides, String nickName, String headImageUrl, int reason) {
        this.userid = userid;
        this.mSessionId = sessionId;
        this.isNew = isNew;
        this.email = email;
        this.mobile = mobile;
        this.msg = msg;
        this.distance = distance;
        this.provides = provides;
        this.nickname = nickName;
        this.headImageUrl = headImageUrl;
        this.reason = reason;
    }
}
