/*
 * Stand-in for the Sina Weibo SDK's OAuth request token (weibo4android.http.RequestToken); see
 * weibo4android.Weibo. The verifier in its authentication URL trades it for an access token.
 */
package weibo4android.http;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import weibo4android.WeiboException;

public class RequestToken {

    private static final Map<String, String> issued = new HashMap<String, String>();

    private final String token;
    private final String callbackUrl;
    private final String verifier = UUID.randomUUID().toString();

    public RequestToken(String token, String callbackUrl) {
        this.token = token;
        this.callbackUrl = callbackUrl;
    }

    public String getAuthenticationURL() {
        return callbackUrl + "?oauth_token=" + token + "&oauth_verifier=" + verifier;
    }

    /**
     * This stub mints the access token locally and records it in issued, unlike the SDK, which
     * obtains it from Weibo's OAuth server.
     */
    public AccessToken getAccessToken(String oauthVerifier) throws WeiboException {
        if (!verifier.equals(oauthVerifier)) {
            throw new WeiboException("wrong verifier");
        }
        AccessToken accessToken = new AccessToken(UUID.randomUUID().toString(),
                UUID.randomUUID().toString());
        synchronized (issued) {
            issued.put(accessToken.getToken(), accessToken.getTokenSecret());
        }
        return accessToken;
    }

    public static boolean isIssued(String token, String tokenSecret) {
        synchronized (issued) {
            return tokenSecret != null && tokenSecret.equals(issued.get(token));
        }
    }
}
