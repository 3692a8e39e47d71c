/*
 * Stand-in for the Sina Weibo SDK (weibo4android.Weibo), a sign-in and sharing service that is not
 * rebuilt. Signing in hands out tokens that this process remembers; the authorization page is
 * skipped, so the authentication URL leads straight back to the callback with a verifier. A status
 * is accepted only with a token handed out here, and kept in {@link #statuses} for a run to read.
 */
package weibo4android;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import weibo4android.http.RequestToken;

public class Weibo {

    /** The texts shared so far, oldest first. */
    public static final List<String> statuses = new ArrayList<String>();

    private String token;
    private String tokenSecret;

    public void setToken(String token, String tokenSecret) {
        this.token = token;
        this.tokenSecret = tokenSecret;
    }

    public RequestToken getOAuthRequestToken(String callbackUrl) throws WeiboException {
        if (System.getProperty("weibo4j.oauth.consumerKey") == null) {
            throw new WeiboException("no consumer key");
        }
        return new RequestToken(UUID.randomUUID().toString(), callbackUrl);
    }

    public void updateStatus(String status) throws WeiboException {
        if (token == null || !RequestToken.isIssued(token, tokenSecret)) {
            throw new WeiboException("invalid access token");
        }
        synchronized (statuses) {
            statuses.add(status);
        }
    }
}
