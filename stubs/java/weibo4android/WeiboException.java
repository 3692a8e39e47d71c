/*
 * Stand-in for the Sina Weibo SDK's exception (weibo4android.WeiboException).
 */
package weibo4android;

public class WeiboException extends Exception {

    public WeiboException(String message) {
        super(message);
    }
}
