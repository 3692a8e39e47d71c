/*
 * Client side of the service's HTTP API, with every call a static method. Most public http*
 * methods build a UTF-8 form POST to mStrBaseUrl plus a script name, run it on the caller's
 * HttpClient, hand the body to a matching jsonParse* helper, and either return a result object or
 * store parsed lists in static fields that the get and reset methods expose. Login and
 * registration store the session id and user id that later calls send as PHPSESSID and fkphp, so
 * one of them has to succeed first for those calls to carry a real session. Three timestamp fields
 * drive incremental fetching: one fixed at class load, one advanced by the latest-requests feed,
 * and one advanced by the sync-all call. The http* methods, and the parsers they call, catch and
 * print exceptions, so callers learn of failure only through a null, false, -1 or default result.
 */
package com.pridato.android.bangongweixiu.service.net;

import android.util.Log;

import com.pridato.android.bangongweixiu.parcelableBeans.ChatMessage;
import com.pridato.android.bangongweixiu.parcelableBeans.CommitResult;
import com.pridato.android.bangongweixiu.parcelableBeans.Label;
import com.pridato.android.bangongweixiu.parcelableBeans.Profile;
import com.pridato.android.bangongweixiu.parcelableBeans.Provide;
import com.pridato.android.bangongweixiu.parcelableBeans.Provider;
import com.pridato.android.bangongweixiu.parcelableBeans.Reply;
import com.pridato.android.bangongweixiu.parcelableBeans.Request;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state: every field and method is static, so all callers in the process share
 * one session, one user id and one set of cached lists.
 */
public class HttpProtocol {

	private static final int CONSTANT_TIME_OUT = 10000;

	private static final String TAG = HttpProtocol.class.getSimpleName();

	/**
	 * Every endpoint URL is this prefix plus a script name, so changing it redirects all calls; it
	 * is public and mutable, so it must be set before the first request that should use the new
	 * value.
	 */
	public static String mStrBaseUrl = "https://www.service.example/controllers/";

	public static int mLastError = 0;
	/**
	 * Placeholder until jsonParseLoginResult or jsonParseRegisterResult overwrites it with the
	 * server's PHPSESSID; requests sent before that carry this placeholder.
	 */
	public static String mSessionId = "dummyid";
	/**
	 * Starts at -1 and is overwritten by login (even when the server reports a userid of 0 or
	 * less) and by registration (only when the userid is positive); the value is sent as the
	 * "fkphp" parameter on most calls.
	 */
	public static int mUserId = -1;
	private static String bailin_platform = "百邻服务平台";
	private static String default_phone = "13800000000";
	private static double default_latitude = 32.058623;
	private static double default_longitude = 118.781998;

	/**
	 * These caches start null and are replaced wholesale by jsonParseAllData; callers must check
	 * for null before the first successful sync.
	 */
	private static ArrayList<Request> mMyRequestList = null;
	private static ArrayList<Reply> mMyReplyList = null;
	private static ArrayList<Reply> mOtherReplyList = null;
	private static ArrayList<ChatMessage> mMsgList = null;
	private static ArrayList<Profile> mFriendProfiles = null;
	/**
	 * Raw body of the last addContacts response, stored before parsing, so it is set even when
	 * jsonParseCurrentFriendsNumber then fails.
	 */
	private static String mFriendProfilesStr = null;
	/**
	 * Holds the server's "msg" text from the last failed add-provide or delete-provide response;
	 * successful calls do not clear it.
	 */
	public static String LAST_ERROR = null;
	
	/**
	 * Per-friend store of request lists and their timestamps, keyed by friend id and by the LATEST
	 * or PREVIOUS status that httpGetFriendRequests chooses.
	 */
	private static FriendsRequestsLists friendsRequestsLists = new FriendsRequestsLists();

	/**
	 * Replaced by jsonParseProviders after every parsed response, even an unsuccessful one, in
	 * which case it becomes an empty list.
	 */
	public static List<Provider> mProviderList = null;

	/**
	 * Seconds since the epoch as text, fixed once when the class loads; for example 5,000,999 ms
	 * becomes "5000" through integer division. httpGetPreviousRequests always sends this value, so
	 * paging stays anchored to the same moment for the life of the process.
	 */
	private static final String mStaticTimestamp = ""
			+ System.currentTimeMillis() / 1000;
	/**
	 * Advanced by jsonParseAllData only when a sync returns at least one item, so an empty sync
	 * leaves it unchanged.
	 */
	private static String mTimestamp = null;
	/**
	 * Set by syncTimestamp and then advanced by jsonParseLatestRequestsResult whenever a latest
	 * fetch returns postings; httpGetLatestRequests sends it, and while it is still null the
	 * string concatenation sends the text "null".
	 */
	private static String mDynamicTimestamp = null;

	/**
	 * mPreviousRequests holds the last parsed page of the all-requests listing and mLatestRequests
	 * the last batch newer than mDynamicTimestamp; both are replaced, not appended to, on each
	 * successful parse.
	 */
	private static List<Request> mPreviousRequests = null;
	private static List<Request> mLatestRequests = null;

	private static int retry_times = 0;

	/**
	 * Filled by jsonParseLoginResult: zero and the empty string for a new user, otherwise the
	 * server's "distance" and "provides" values.
	 */
	public static int Udistance;
	public static String Uprovides;
	// cached user profile
	private static List<Profile> mUserProfilePool = new ArrayList<Profile>();

	// return state
	public static final int ERROR_SUCCESS = 0;
	/**
	 * Failure codes are distinct negative values, and ERROR_SUCCESS shares the value 0 with the
	 * initial mLastError.
	 */
	public static final int ERROR_INCORRECT_NAME_PASSWORD = -1;
	public static final int ERROR_NETWORK_ERROR = -2;
	public static final int ERROR_NO_NETWORK = -3;
	public static final int ERROR_DUPLICATE_NAME = -4;
	public static final int ERROR_NETWORK_TIMEOUT = -5;

	/**
	 * Asks the server for its current timestamp and stores it in mDynamicTimestamp only when the
	 * response says success; any failure leaves the field as it was, so a null field stays null.
	 */
	private static void syncTimestamp(HttpClient httpClient) {
		String loginUrl = mStrBaseUrl + "syncTimestamp.php";

		HttpPost httpRequest = new HttpPost(loginUrl);

		try {

			HttpResponse httpResponse = httpClient.execute(httpRequest);

			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				String strResult = EntityUtils.toString(
						httpResponse.getEntity(), HTTP.UTF_8);
				// The full response body goes to the error log so the received timestamp can be
				// seen there.
				Log.e(TAG, "syncTimestamp: " + strResult);
				JSONObject jObject = new JSONObject(strResult);

				Boolean success = jObject.getBoolean("success");
				if (success) {
					mDynamicTimestamp = jObject.getString("timestamp");
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Aborting in finally releases the connection on every path, including after the
			// entity has already been read to a string.
			httpRequest.abort();
		}
	}

	public static int getLastError() {
		return mLastError;
	}

	/**
	 * Exposes the sync-all timestamp so callers can pass it back to httpSyncAllData for the next
	 * incremental sync.
	 */
	public static String getmTimestamp() {
		return HttpProtocol.mTimestamp;
	}

	public static String getmStaticTimestamp() {
		return HttpProtocol.mStaticTimestamp;
	}

	public static String getmDynamicTimestamp() {
		return HttpProtocol.mDynamicTimestamp;
	}

	/**
	 * Returns the field itself rather than a copy, so a later parse that assigns a new list is not
	 * seen through a reference taken earlier.
	 */
	public static List<Request> getmPreviousRequests() {
		return mPreviousRequests;
	}

	/**
	 * Clears the current list in place, so any caller holding the list from the getter also sees
	 * it empty; nothing happens while the field is still null.
	 */
	public static void resetmPreviousRequests() {
		if (mPreviousRequests != null)
			mPreviousRequests.clear();
	}

	public static List<Request> getmLatestRequests() {
		return mLatestRequests;
	}

	public static void resetmLatestRequests() {
		if (mLatestRequests != null)
			mLatestRequests.clear();
	}
	
	/**
	 * The three friend getters read the per-friend store under LATEST, PREVIOUS or BOTH, matching
	 * the status under which httpGetFriendRequests saved each response.
	 */
	public static List<Request> getFriendLastedRequest(String id) {
		return friendsRequestsLists.getRequestList(id, FriendsRequestsLists.LATEST);
	}
	
	public static List<Request> getFriendPreviousRequest(String id) {
		return friendsRequestsLists.getRequestList(id, FriendsRequestsLists.PREVIOUS);
	}
	public static List<Request> getFriendTotalRequest(String id) {
		return friendsRequestsLists.getRequestList
				(id, FriendsRequestsLists.BOTH);
	}
	
	
	

	/**
	 * Returns the live cache itself; getUserProfile and pickUserProfile search this same list, so
	 * changes made through this reference affect them.
	 */
	public static List<Profile> getUerProfilePool() {
		return mUserProfilePool;
	}

	/**
	 * Null until the first successful httpSyncAllData, then the "postings" from the most recent
	 * successful sync.
	 */
	public static ArrayList<Request> getmMyRequestList() {
		return HttpProtocol.mMyRequestList;
	}

	public static void resetmMyRequestList() {
		if (mMyRequestList != null)
			mMyRequestList.clear();
	}

	/**
	 * The get and reset pairs for my replies, other replies and messages act on the lists that
	 * jsonParseAllData assigns together on each successful sync.
	 */
	public static ArrayList<Reply> getUpdatedMyReplyList() {
		return HttpProtocol.mMyReplyList;
	}

	public static void resetUpdatedMyReplyList() {
		if (mMyReplyList != null)
			mMyReplyList.clear();
	}

	public static ArrayList<Reply> getUpdatedOtherReplyList() {
		return HttpProtocol.mOtherReplyList;
	}

	public static void resetUpdatedOtherReplyList() {
		if (mOtherReplyList != null)
			mOtherReplyList.clear();
	}

	/**
	 * Null until a successful addContacts response; each success replaces it with the profiles
	 * parsed from the "friends" array.
	 */
	public static ArrayList<Profile> getmFriendProfiles() {
		return mFriendProfiles;
	}

	public static String getmFriendProfilesStr() {
		return mFriendProfilesStr;
	}

	public static ArrayList<ChatMessage> getUpdatedMessageList() {
		return HttpProtocol.mMsgList;
	}

	public static void resetUpdatedMessageList() {
		if (mMsgList != null)
			mMsgList.clear();
	}

	public static List<Provider> getmProviderList() {
		return mProviderList;
	}

	/**
	 * Clears the provider list in place, keeping the same list object for any holder of a
	 * reference.
	 */
	public static void resetmProvierList() {
		if (mProviderList != null)
			mProviderList.clear();
	}

	/**
	 * True when the last sync left at least one reply of either kind or one message; the user's
	 * own request list is not considered here, so a sync that returned only postings still yields
	 * false.
	 */
	public static boolean syncAllFinishedWithData() {
		return (mMyReplyList != null && mMyReplyList.size() > 0)
				|| (mOtherReplyList != null && mOtherReplyList.size() > 0)
				|| (mMsgList != null && mMsgList.size() > 0);
	}

	/**
	 * Fire-and-forget: the response is never read, so the caller cannot tell whether the server
	 * sent a check code.
	 */
	public static void httpAquireCheckcode(HttpClient httpClient, String mobile) {
		String loginUrl = mStrBaseUrl + "sendCheckCode.php";

		HttpPost httpRequest = new HttpPost(loginUrl);

		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("mobile", mobile));

		try {

			httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

			httpClient.execute(httpRequest);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpRequest.abort();
		}
	}

	/**
	 * Posts the device IMSI and returns the mobile number the server has on record for it, or null
	 * on any HTTP, network or parse failure.
	 */
	public static String httpCheckMobile(HttpClient httpClient, String imsi) {
		String loginUrl = mStrBaseUrl + "checkMobile.php";

		HttpPost httpRequest = new HttpPost(loginUrl);

		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("imsi", imsi));
		String returnMobile = null;
		try {

			httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

			HttpResponse httpResponse = httpClient.execute(httpRequest);

			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				InputStream instream = httpResponse.getEntity().getContent();
				// The body is unwrapped from gzip only when the server marks it so; any other
				// encoding value is read as plain UTF-8 text.
				Header contentEncoding = httpResponse
						.getFirstHeader("Content-Encoding");
				if (contentEncoding != null
						&& contentEncoding.getValue().equalsIgnoreCase("gzip")) {
					instream = new GZIPInputStream(instream);
				}

				Reader decoder = new InputStreamReader(instream, HTTP.UTF_8);
				BufferedReader buffered = new BufferedReader(decoder);
				// Only the first line of the body is read, so this endpoint's JSON must arrive on
				// a single line or the parse fails and null is returned.
				String strResult = buffered.readLine();
				instream.close();
				returnMobile = jsonParseCheckMoblileResult(strResult);

			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpRequest.abort();
		}
		return returnMobile;
	}

	/**
	 * Returns the "mobile" field when "success" is true; a false success, malformed JSON or a null
	 * body all give null.
	 */
	private static String jsonParseCheckMoblileResult(String str) {
		String mobile = null;
		Log.e(TAG, "jasonParseCheckMobileResult: " + str);
		try {
			JSONObject jObject = new JSONObject(str);

			Boolean success = jObject.getBoolean("success");
			if (success)
				mobile = jObject.getString("mobile");

		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return mobile;
	}

	/**
	 * Sends the login form with the location as plain decimal text, such as "32.5" for a latitude
	 * of 32.5, and returns null on a non-200 status or any exception.
	 */
	public static LoginResult httpLogin(HttpClient httpClient, String imsi,
			String mobile, String username, String password, double latitude,
			double longitude) {
		String loginUrl = mStrBaseUrl + "login.php";
		HttpPost httpRequest = new HttpPost(loginUrl);

		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("imsi", imsi));
		params.add(new BasicNameValuePair("mobile", mobile));
		params.add(new BasicNameValuePair("username", username));
		params.add(new BasicNameValuePair("password", password));
		params.add(new BasicNameValuePair("loclat", latitude + ""));
		params.add(new BasicNameValuePair("loclng", longitude + ""));

		try {

			httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

			HttpResponse httpResponse = httpClient.execute(httpRequest);

			if ((httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK)) {
				return null;
			}
			String strResult = EntityUtils.toString(httpResponse.getEntity(),
					HTTP.UTF_8);
			return jsonParseLoginResult(strResult);

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpRequest.abort();
		}

		return null;
	}

	/**
	 * Parses a login response into a LoginResult, storing the session id, user id and settings in
	 * the static fields as side effects; returns null on malformed JSON or when a successful
	 * response carries a userid of 0 or less.
	 */
	public static LoginResult jsonParseLoginResult(String str) {
		LoginResult result = null;

		// the response carries the session id, so it is not logged
		Log.e(TAG, "jsonParseLoginResult");
		try {
			JSONObject jObject = new JSONObject(str);
			if (Boolean.valueOf(jObject.getBoolean("success"))) {
				// Android's getString also turns a JSON number into text, so "userid" parses
				// whether the server sends 7 or "7".
				int userid = Integer.parseInt(jObject.getString("userid"));
				// The user id is stored before the positive check, so a successful response with
				// userid 0 still overwrites mUserId while the session id keeps its old value.
				HttpProtocol.mUserId = userid;
				if (userid > 0) {
					HttpProtocol.mSessionId = jObject.getString("PHPSESSID");
					Boolean is_new = jObject.getBoolean("is_new");
					String msg = jObject.getString("msg");
					String email = jObject.getString("email");
					String mobile = jObject.getString("mobile");
					String nickname = jObject.getString("nickname");
					String imgurl = jObject.getString("imgurl");
					// New users get no distance or provides fields from the server, so defaults
					// are set instead of reading keys that would throw.
					if (is_new) {
						Udistance = 0;
						Uprovides = "";
					} else {
						Udistance = jObject.getInt("distance");
						Uprovides = jObject.getString("provides");
					}
					result = new LoginResult(userid, mSessionId, is_new, email,
							mobile, msg, Udistance, Uprovides, nickname,
							imgurl, 0);
				}
			} else {
				// Failed logins return userid 0 and null strings, with the server's numeric reason
				// in the last slot so the caller can tell this case from a network failure, which
				// returns null.
				int reason = jObject.getInt("reason");
				result = new LoginResult(0, null, false, null, null, null, 0,
						null, null, null, reason);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		return result;
	}

	/**
	 * Uploads the contact numbers with "all" fixed to "1" and returns true only when the response
	 * parses with success true, in which case mFriendProfiles holds the matched friends.
	 */
	public static boolean httpSendAllNumbers(HttpClient httpClient,
			String allnumbers, String mostcontactfriends) {
		String loginUrl = mStrBaseUrl + "addContacts.php";
		HttpPost httpRequest = new HttpPost(loginUrl);

		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("contacts", allnumbers));
		params.add(new BasicNameValuePair("latest", mostcontactfriends));
		params.add(new BasicNameValuePair("all", "1"));
		params.add(new BasicNameValuePair("PHPSESSID", mSessionId));
		Log.e(TAG, "jsonParseCurrentFriendsNumber:" + mostcontactfriends);
		try {
			Log.e(TAG, "jsonParseCurrentFriendsNumber: h");
			httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			Log.e(TAG, "jsonParseCurrentFriendsNumber: i");
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			if ((httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK)) {
				return false;
			}

			String strResult = EntityUtils.toString(httpResponse.getEntity(),
					HTTP.UTF_8);
			// The raw body is cached before parsing so the string is available even if parsing
			// later fails.
			mFriendProfilesStr = strResult;
			return jsonParseCurrentFriendsNumber(strResult);

		} catch (ClientProtocolException e) {
			e.printStackTrace();
			Log.e(TAG, "jsonParseCurrentFriendsNumber: j");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Log.e(TAG, "jsonParseCurrentFriendsNumber: k");
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(TAG, "jsonParseCurrentFriendsNumber: l");
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "jsonParseCurrentFriendsNumber: m");
		} finally {
			httpRequest.abort();
		}

		return false;
	}

	/**
	 * Parses the addContacts response; a false success returns false and leaves mFriendProfiles
	 * unchanged.
	 */
	public static boolean jsonParseCurrentFriendsNumber(String str) {
		Log.e(TAG, "jsonParseCurrentFriendsNumber: " + str);
		try {
			Log.e(TAG, "jsonParseCurrentFriendsNumber: a");
			JSONObject jObject = new JSONObject(str);
			Log.e(TAG, "jsonParseCurrentFriendsNumber: b");
			Boolean success = jObject.getBoolean("success");
			Log.e(TAG, "jsonParseCurrentFriendsNumber: c");
			if (success) {
				Log.e(TAG, "jsonParseCurrentFriendsNumber: d");
				// A new list is assigned before the loop, so if one friend entry fails to parse,
				// mFriendProfiles keeps the entries read so far and the method returns false.
				mFriendProfiles = new ArrayList<Profile>();
				Log.e(TAG, "jsonParseCurrentFriendsNumber: e");
				JSONArray jArray = jObject.getJSONArray("friends");
				Log.e(TAG, "jsonParseCurrentFriendsNumber: f");
				for (int i = 0; i < jArray.length(); i++) {
					JSONObject reqObject = jArray.getJSONObject(i);
					Profile profile = Profile.parseFromJSONObject(reqObject);
					mFriendProfiles.add(profile);
				}
				Log.e(TAG, "jsonParseCurrentFriendsNumber: g");
				return success;
			} else {
				return success;
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return false;
	}

	public static void httpAddFriends(HttpClient httpClient, String friends) {

	}

	/**
	 * Looks up the cached profile only and never touches the network; null means the id is not
	 * cached yet.
	 */
	public static Profile pickUserProfile(int uid) {
		for (Profile tmpUser : mUserProfilePool) {
			if (tmpUser.id == uid) {
				return tmpUser;
			}
		}

		return null;
	}

	/**
	 * Serves from the cache when possible; on a miss it falls through to httpGetUserProfile, which
	 * fetches and caches, so a second call for the same uid needs no request.
	 */
	public static Profile getUserProfile(HttpClient httpClient, int uid) {
		for (Profile tmpUser : mUserProfilePool) {
			if (tmpUser.id == uid) {
				return tmpUser;
			}
		}
		return httpGetUserProfile(httpClient, uid);
	}

	/**
	 * Fetches one profile, replaces any cached entries with the same id by the new one and returns
	 * it; returns null on a non-200 status, a false success or any exception.
	 */
	public static Profile httpGetUserProfile(HttpClient httpClient, int uid) {

		String loginUrl = mStrBaseUrl + "getProfile.php";
		HttpPost httpRequest = new HttpPost(loginUrl);

		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("userid", uid + ""));
		params.add(new BasicNameValuePair("PHPSESSID", mSessionId));

		try {

			httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

			HttpResponse httpResponse = httpClient.execute(httpRequest);

			if ((httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)) {

				String strResult = EntityUtils.toString(
						httpResponse.getEntity(), HTTP.UTF_8);
				JSONObject obj = new JSONObject(strResult);
				if (obj.getBoolean("success")) {
					String profile = obj.getString("profiles");
					// "profiles" arrives as a one-element JSON array, and cutting the first and
					// last characters leaves the object, for example [{"id":5}] becomes {"id":5}.
					profile = profile.substring(1, profile.length() - 1);
					Profile user = Profile.parseFromJSONStr(profile);
					// The pool starts non-null; when it is null a fresh list is created, and in
					// that case there is nothing to remove.
					if (mUserProfilePool == null)
						mUserProfilePool = new ArrayList<Profile>();
					else {
						// Removing through the iterator avoids the ConcurrentModificationException
						// a for-each loop would throw, and it clears every duplicate, not only the
						// first.
						Iterator<Profile> iterator = mUserProfilePool.iterator();
						while (iterator.hasNext()) {
							if (iterator.next().id == user.id) {
								iterator.remove();
							}
						}
					}
					// Appended after the removal, so the pool holds exactly one entry for this id
					// and the newest copy sits at the end.
					mUserProfilePool.add(user);
					return user;
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
		} catch (IOException e) {
		} catch (Exception e) {
		} finally {
			httpRequest.abort();
		}

		return null;
	}

	/**
	 * Returns the new user id from jsonParseRegisterResult, or -1 when the status is not 200 or
	 * the request throws.
	 */
	public static int httpRegister(HttpClient httpClient, String checkcode,
			String imsi, String accountname, String password, String email,
			String mobile, int invcode, double latitude, double longitude) {
		String registerUrl = mStrBaseUrl + "register.php";
		int returnValue = -1;
		HttpPost httpRequest = new HttpPost(registerUrl);

		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("checkcode", checkcode));
		params.add(new BasicNameValuePair("imsi", imsi));
		params.add(new BasicNameValuePair("name", accountname));
		params.add(new BasicNameValuePair("password", password));
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("mobile", mobile));
		// An invitation code of 0 is sent with a null value instead of the text "0".
		params.add(new BasicNameValuePair("invcode", invcode == 0 ? null : String.valueOf(invcode)));
		params.add(new BasicNameValuePair("loclat", latitude + ""));
		params.add(new BasicNameValuePair("loclng", longitude + ""));

		try {

			httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

			HttpResponse httpResponse = httpClient.execute(httpRequest);

			if ((httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)) {

				String strResult = EntityUtils.toString(
						httpResponse.getEntity(), HTTP.UTF_8);
				returnValue = jsonParseRegisterResult(strResult);

			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpRequest.abort();
		}
		return returnValue;
	}

	/**
	 * Returns the server's userid, which may be 0 or negative, or -1 on a false success or a parse
	 * failure; the session and user id are stored only for a positive id.
	 */
	private static int jsonParseRegisterResult(String str) {
		int userid = -1;
		// the response carries the session id, so it is not logged
		Log.e(TAG, "jsonParseRegisterResult");
		try {
			JSONObject jObject = new JSONObject(str);

			Boolean success = jObject.getBoolean("success");
			if (success) {
				userid = Integer.parseInt(jObject.getString("userid"));
				if (userid > 0) {
					mSessionId = jObject.getString("PHPSESSID");
					mUserId = userid;
				}
			}

		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		return (userid);
	}

	/**
	 * Loads one page of the full request listing around the given location, anchored to
	 * mStaticTimestamp so every page is cut at the same moment; true means mPreviousRequests now
	 * holds that page.
	 */
	public static boolean httpGetPreviousRequests(HttpClient httpClient,
			int page, double latitude, double longitude) {
		String requestUrl = mStrBaseUrl + "getRequestListAll.php";
		boolean boolValue = false;

		// Seeds mDynamicTimestamp the first time round, so httpGetLatestRequests called afterwards
		// sends a real server timestamp.
		if (mDynamicTimestamp == null) {
			syncTimestamp(httpClient);
		}

		HttpPost httpRequest = new HttpPost(requestUrl);

		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("page", page + ""));
		params.add(new BasicNameValuePair("loclat", latitude + ""));
		params.add(new BasicNameValuePair("loclng", longitude + ""));
		params.add(new BasicNameValuePair("timestamp", mStaticTimestamp + ""));

		Log.e(TAG, "page: " + page + " loclat: " + latitude + " loclng: "
				+ longitude + " timestamp: " + mStaticTimestamp);
		try {

			httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

			HttpResponse httpResponse = httpClient.execute(httpRequest);

			if ((httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)) {

				String strResult = EntityUtils.toString(
						httpResponse.getEntity(), HTTP.UTF_8);
				boolValue = jsonParsePreviousRequestsResult(strResult);

			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpRequest.abort();
		}

		return (boolValue);
	}

	/**
	 * Builds the page list locally and assigns mPreviousRequests only after every entry parsed, so
	 * a bad entry leaves the previous page in place and returns false.
	 */
	private static boolean jsonParsePreviousRequestsResult(String str) {

		Log.e(TAG, "get previous requests: " + str);
		List<Request> list = new ArrayList<Request>();
		boolean boolValue = false;
		try {
			JSONObject jObject = new JSONObject(str);
			if (Boolean.valueOf(jObject.getBoolean("success"))) {
				JSONArray jArray = jObject.getJSONArray("postings");

				for (int i = 0; i < jArray.length(); i++) {
					JSONObject reqObject = jArray.getJSONObject(i);
					String ids = reqObject.getString("id");
					String name = reqObject.getString("name");
					String pay = reqObject.getString("pay");
					String time = reqObject.getString("time");
					String finishTime = reqObject.getString("timefinish");
					String validTime = reqObject.getString("exptime");
					String description = reqObject.getString("desc");
					// Numeric fields are read with getString and then parsed, so they work whether
					// the server sends numbers or numeric strings; a non-numeric value throws and
					// fails the whole page.
					int userid = Integer.parseInt(reqObject.getString("userid"));
					double latitude = Double.parseDouble(reqObject.getString("loclat"));
					double longitude = Double.parseDouble(reqObject.getString("loclng"));
					String nickname = reqObject.getString("nickname");
					String headImgUrl = reqObject.getString("imgurl");
					double distance = reqObject.getDouble("distance");
					int timeLeft = reqObject.getInt("timeleft");
					int id = Integer.parseInt(ids);
					// Only "1" (in any case) counts as expired; "0", "true" or any other text is
					// read as not expired.
					boolean outDate = reqObject.getString("expired")
							.equalsIgnoreCase("1");
					int requestFinished = Integer.parseInt(reqObject
							.getString("finished"));

					list.add(new Request(id, name, pay, time, validTime,
							description, userid, latitude, longitude, outDate,
							requestFinished, finishTime, headImgUrl, nickname,
							distance, timeLeft, 0));
				}
				mPreviousRequests = list;
				boolValue = true;
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		return boolValue;
	}


	/**
	 * Fetches requests newer than mDynamicTimestamp near the location; true means mLatestRequests
	 * was replaced, possibly with an empty list.
	 */
	public static boolean httpGetLatestRequests(HttpClient httpClient,
			double latitude, double longitude) {
		String requestUrl = mStrBaseUrl + "getRequestListAll.php";
		boolean boolValue = false;

		HttpPost httpRequest = new HttpPost(requestUrl);

		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("loclat", latitude + ""));
		params.add(new BasicNameValuePair("loclng", longitude + ""));
		// No page is sent, unlike httpGetPreviousRequests, so the server returns everything after
		// the timestamp.
		params.add(new BasicNameValuePair("timestamp", mDynamicTimestamp + ""));

		try {

			httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

			HttpResponse httpResponse = httpClient.execute(httpRequest);

			if ((httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)) {

				String strResult = EntityUtils.toString(
						httpResponse.getEntity(), HTTP.UTF_8);
				boolValue = jsonParseLatestRequestsResult(strResult);

			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpRequest.abort();
		}

		return (boolValue);
	}

	/**
	 * Parses the latest-requests feed the same way as the previous-page feed, but also reads the
	 * server timestamp for advancing the dynamic cursor.
	 */
	private static boolean jsonParseLatestRequestsResult(String str) {

		Log.e(TAG, "latest request: " + str);
		List<Request> list = new ArrayList<Request>();
		boolean boolValue = false;
		try {
			JSONObject jObject = new JSONObject(str);
			if (Boolean.valueOf(jObject.getBoolean("success"))) {
				String latestTimestamp = jObject.getString("timestamp");
				JSONArray jArray = jObject.getJSONArray("postings");

				for (int i = 0; i < jArray.length(); i++) {
					JSONObject reqObject = jArray.getJSONObject(i);
					String ids = reqObject.getString("id");
					String name = reqObject.getString("name");
					String pay = reqObject.getString("pay");
					String time = reqObject.getString("time");
					Log.e(TAG, "name: " + name + "-------time: " + time);
					String finishTime = reqObject.getString("timefinish");
					String validTime = reqObject.getString("exptime");
					String description = reqObject.getString("desc");
					int userid = Integer.parseInt(reqObject.getString("userid"));
					double latitude = Double.parseDouble(reqObject
							.getString("loclat"));
					double longitude = Double.parseDouble(reqObject
							.getString("loclng"));
					String nickname = reqObject.getString("nickname");
					String headImgUrl = reqObject.getString("imgurl");
					double distance = reqObject.getDouble("distance");
					int timeLeft = reqObject.getInt("timeleft");

					int id = Integer.parseInt(ids);
					boolean outDate = reqObject.getString("expired")
							.equalsIgnoreCase("1");
					int requestFinished = Integer.parseInt(reqObject
							.getString("finished"));

					list.add(new Request(id, name, pay, time, validTime,
							description, userid, latitude, longitude, outDate,
							requestFinished, finishTime, headImgUrl, nickname,
							distance, timeLeft, 0));
				}
				// The cursor moves only when something new arrived, so an empty poll does not skip
				// past postings the server has not yet published.
				if (list.size() > 0) {
					mDynamicTimestamp = latestTimestamp;
				}
				// Assigned even when empty, so after a poll with no new postings the getter
				// returns an empty list, not the previous batch.
				mLatestRequests = list;
				boolValue = true;
			} else {

			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		return boolValue;
	}

	/**
	 * A page above 0 requests an older page and files the result under PREVIOUS; page 0 or below
	 * files it under LATEST. Because the chosen value is concatenated with "", page 0 sends the
	 * literal text "null" as its timestamp.
	 */
	public static boolean httpGetFriendRequests(HttpClient httpClient,
			final String id, final int page, final double latitude,
			final double longitude) {
		String requestUrl = mStrBaseUrl + "getRequestList.php";
		boolean boolValue = false;

		HttpPost httpRequest = new HttpPost(requestUrl);

		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("PHPSESSID", mSessionId));
		params.add(new BasicNameValuePair("loclat", latitude + ""));
		params.add(new BasicNameValuePair("loclng", longitude + ""));
		params.add(new BasicNameValuePair("friendid", id));
		// 1 = latest requests, 2 = previous page
		int status;
		if (page > 0){
			params.add(new BasicNameValuePair("page", page + ""));
			status = FriendsRequestsLists.PREVIOUS;
		} else{
			status = FriendsRequestsLists.LATEST;
		}
		// The timestamp is looked up under the same status that decides whether a page number is
		// sent; the first load (page 0) sends none, for the newest page. The response is later
		// stored under that same status.
		params.add(new BasicNameValuePair("timestamp", (page == 0 ? null : friendsRequestsLists.getTimeStamp(id, status)) + ""));

		// Logs the stored timestamp for this friend and status, even on page 0 where that value is
		// not the one sent.
		Log.e(TAG, "latest friend request: " + id + "  " + friendsRequestsLists.getTimeStamp(id, status) + "  " + page);
		
		try {

			httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

			HttpResponse httpResponse = httpClient.execute(httpRequest);

			if ((httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)) {

				String strResult = EntityUtils.toString(
						httpResponse.getEntity(), HTTP.UTF_8);
				// The status chosen above is passed on so the parsed list and its timestamp are
				// stored in the matching slot of the per-friend store.
				boolValue = jsonParseFriendRequestsResult(strResult, id, status);
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpRequest.abort();
		}

		return (boolValue);
	}

	/**
	 * Reads the "requests" array, not "postings", and saves it with the server timestamp under the
	 * given friend id and status; only a complete parse updates the store.
	 */
	private static boolean jsonParseFriendRequestsResult(String str, final String fid, int status) {

		List<Request> list = new ArrayList<Request>();
		boolean boolValue = false;
		try {
			JSONObject jObject = new JSONObject(str);
			if (Boolean.valueOf(jObject.getBoolean("success"))) {
				String latestTimestamp = jObject.getString("timestamp");
				JSONArray jArray = jObject.getJSONArray("requests");

				for (int i = 0; i < jArray.length(); i++) {
					JSONObject reqObject = jArray.getJSONObject(i);
					String ids = reqObject.getString("id");
					String name = reqObject.getString("name");
					String pay = reqObject.getString("pay");
					String time = reqObject.getString("time");
					Log.e(TAG, "name: " + name + "-------time: " + time);
					String finishTime = reqObject.getString("timefinish");
					String validTime = reqObject.getString("exptime");
					String description = reqObject.getString("desc");
					int userid = Integer.parseInt(reqObject.getString("userid"));
					double latitude = Double.parseDouble(reqObject
							.getString("loclat"));
					double longitude = Double.parseDouble(reqObject
							.getString("loclng"));
					double distance = reqObject.getDouble("distance");
					int timeLeft = reqObject.getInt("timeleft");

					int id = Integer.parseInt(ids);
					boolean outDate = reqObject.getString("expired")
							.equalsIgnoreCase("1");
					int requestFinished = Integer.parseInt(reqObject
							.getString("finished"));

					// The nickname and head image are null here, since the request entries in this
					// feed are not read for them.
					list.add(new Request(id, name, pay, time, validTime,
							description, userid, latitude, longitude, outDate,
							requestFinished, finishTime, null, null, distance,
							timeLeft, 0));
				}
				friendsRequestsLists.updateFriendList(fid, latestTimestamp, list, status);
				boolValue = true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return boolValue;
	}

	/**
	 * Returns a CommitResult with 0 and the new reply id on success, the server's reason on
	 * refusal, or the default of -1 with a null message on HTTP or network failure.
	 */
	public static CommitResult httpReply(HttpClient httpClient, int reqId,
			String content) {
		String replyUrl = mStrBaseUrl + "reply.php";
		CommitResult result = new CommitResult(-1, null, -1, -1);
		HttpPost httpRequest = new HttpPost(replyUrl);

		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("reqid", reqId + ""));
		params.add(new BasicNameValuePair("repdesc", content));
		params.add(new BasicNameValuePair("PHPSESSID", mSessionId));
		params.add(new BasicNameValuePair("fkphp", mUserId + ""));

		try {

			httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

			HttpResponse httpResponse = httpClient.execute(httpRequest);

			if ((httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)) {

				String strResult = EntityUtils.toString(
						httpResponse.getEntity(), HTTP.UTF_8);
				result = jsonParseReplyResult(strResult);

			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpRequest.abort();
		}

		return result;
	}

	/**
	 * Slot use here: the first slot is 0 or the server reason, the second the message, the third
	 * the new reply id.
	 */
	private static CommitResult jsonParseReplyResult(String str) {
		Log.e(TAG, "jsonParseReplyResult: " + str);
		CommitResult result = new CommitResult(-1, null, -1, -1);

		try {
			JSONObject jObject = new JSONObject(str);

			Boolean success = jObject.getBoolean("success");
			if (success) {
				String msg = jObject.getString("msg");
				int repid = Integer.parseInt(jObject.getString("repid"));

				result = new CommitResult(0, msg, repid, -1);
			} else {
				int reason = jObject.getInt("reason");

				result = new CommitResult(reason, null, -1, -1);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		return result;
	}

	/**
	 * Unlike httpReply, the result starts as null, so a non-200 status or an exception returns
	 * null instead of a default CommitResult.
	 */
	public static CommitResult httpAddMessage(HttpClient httpClient, int repId,
			String content) {
		String replyUrl = mStrBaseUrl + "addMessage.php";
		CommitResult result = null;

		HttpPost httpRequest = new HttpPost(replyUrl);

		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("repid", repId + ""));
		params.add(new BasicNameValuePair("msg", content));
		params.add(new BasicNameValuePair("PHPSESSID", mSessionId));
		params.add(new BasicNameValuePair("fkphp", mUserId + ""));

		try {

			httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

			HttpResponse httpResponse = httpClient.execute(httpRequest);

			if ((httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)) {

				String strResult = EntityUtils.toString(
						httpResponse.getEntity(), HTTP.UTF_8);
				result = jsonParseAddMessageResult(strResult);

			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpRequest.abort();
		}

		return result;
	}

	/**
	 * On success the new message id goes in the fourth slot and the reply id slot stays -1.
	 */
	private static CommitResult jsonParseAddMessageResult(String str) {
		CommitResult result = new CommitResult(-1, null, -1, -1);

		try {
			JSONObject jObject = new JSONObject(str);

			Boolean success = jObject.getBoolean("success");
			if (success) {
				String msg = jObject.getString("msg");
				int msgid = Integer.parseInt(jObject.getString("msgid"));

				result = new CommitResult(0, msg, -1, msgid);
			} else {
				int reason = jObject.getInt("reason");

				result = new CommitResult(reason, null, -1, -1);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Posts a new request; exptime is sent as its decimal text and phoneNumbers goes in the
	 * "mobile" parameter unchanged.
	 */
	public static CommitResult httpPostRequest(HttpClient httpClient,
			String reqname, String reqpay, int exptime, String reqdesc,
			double latitude, double longitude, String phoneNumbers) {
		Log.e(TAG, "post request----> reqname: " + reqname + " reqpay: "
				+ reqpay + " exptime: " + exptime + " reqdesc: " + reqdesc
				+ " latitude: " + latitude + " longitude: " + longitude
				+ " phoneNumbers: " + phoneNumbers);
		String postUrl = mStrBaseUrl + "post.php";

		HttpPost httpRequest = new HttpPost(postUrl);

		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("name", reqname));
		params.add(new BasicNameValuePair("desc", reqdesc));
		params.add(new BasicNameValuePair("pay", reqpay));
		params.add(new BasicNameValuePair("exptime", exptime + ""));
		params.add(new BasicNameValuePair("loclng", longitude + ""));
		params.add(new BasicNameValuePair("loclat", latitude + ""));
		params.add(new BasicNameValuePair("PHPSESSID", mSessionId));
		params.add(new BasicNameValuePair("fkphp", mUserId + ""));
		params.add(new BasicNameValuePair("mobile", phoneNumbers));
		// The default result with code -1 is what the caller gets when the status is not 200 or
		// anything throws.
		CommitResult result = new CommitResult(-1, null, -1, -1);
		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

			HttpResponse httpResponse = httpClient.execute(httpRequest);
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {
				String strResult = EntityUtils.toString(
						httpResponse.getEntity(), HTTP.UTF_8);
				result = jsonParsePostResult(strResult);
			} else {
				Log.e(TAG, "statusCode: " + statusCode);
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpRequest.abort();
		}

		return result;
	}

	/**
	 * Shared by several calls that only need success, message and reason; success puts 0 in both
	 * id slots, and refusal carries the reason with zeros too.
	 */
	private static CommitResult jsonParsePostResult(String str) {
		Log.e(TAG, "jsonParsePostResult: " + str);
		CommitResult result = new CommitResult(-1, null, -1, -1);
		try {
			JSONObject jObject = new JSONObject(str);

			Boolean success = jObject.getBoolean("success");
			if (success) {
				String msg = jObject.getString("msg");
				result = new CommitResult(0, msg, 0, 0);
			} else {
				int reason = jObject.getInt("reason");

				result = new CommitResult(reason, null, 0, 0);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		return result;
	}

	/**
	 * Like httpPostRequest but posts to the share script, adds a "show" flag, and sends the phone
	 * numbers under "friends" instead of "mobile".
	 */
	public static CommitResult httpPostConsult(HttpClient httpClient,
			String reqname, String reqpay, int exptime, String reqdesc,
			double latitude, double longitude, int show, String phoneNumbers) {
		Log.e(TAG, "post consult----> reqname: " + reqname + " reqpay: "
				+ reqpay + " exptime: " + exptime + " reqdesc: " + reqdesc
				+ " latitude: " + latitude + " longitude: " + longitude
				+"show:"+show
				+ " phoneNumbers: " + phoneNumbers);
		String postUrl = mStrBaseUrl + "postshare.php";

		HttpPost httpRequest = new HttpPost(postUrl);

		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("name", reqname));
		params.add(new BasicNameValuePair("desc", reqdesc));
		params.add(new BasicNameValuePair("pay", reqpay));
		params.add(new BasicNameValuePair("exptime", exptime + ""));
		params.add(new BasicNameValuePair("loclng", longitude + ""));
		params.add(new BasicNameValuePair("loclat", latitude + ""));
		params.add(new BasicNameValuePair("show", show + ""));
		params.add(new BasicNameValuePair("PHPSESSID", mSessionId));
		params.add(new BasicNameValuePair("fkphp", mUserId + ""));
		params.add(new BasicNameValuePair("friends", phoneNumbers));
		CommitResult result = new CommitResult(-1, null, -1, -1);
		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

			HttpResponse httpResponse = httpClient.execute(httpRequest);
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {
				String strResult = EntityUtils.toString(
						httpResponse.getEntity(), HTTP.UTF_8);
				result = jsonParseConsultResult(strResult);
			} else {
				Log.e(TAG, "statusCode: " + statusCode);
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpRequest.abort();
		}

		return result;
	}

	/**
	 * Same shape as jsonParsePostResult, with an extra log line when the body is not valid JSON.
	 */
	private static CommitResult jsonParseConsultResult(String str) {
		Log.e(TAG, "jsonParseConsultResult: " + str);
		CommitResult result = new CommitResult(-1, null, -1, -1);
		try {
			JSONObject jObject = new JSONObject(str);

			Boolean success = jObject.getBoolean("success");
			if (success) {
				String msg = jObject.getString("msg");
				result = new CommitResult(0, msg, 0, 0);
			} else {
				int reason = jObject.getInt("reason");

				result = new CommitResult(reason, null, 0, 0);
			}
		} catch (JSONException e1) {
			Log.e(TAG, "jsonParseConsultResult: jsonexception");
			e1.printStackTrace();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		return result;
	}

	/**
	 * Saves the service distance and provides text; returns null, not a default result, on a
	 * non-200 status or an exception, because the result starts as null.
	 */
	public static CommitResult httpPostSetting(HttpClient httpClient,
			int distance, String provides) {
		String postUrl = mStrBaseUrl + "updateUser.php";

		HttpPost httpRequest = new HttpPost(postUrl);

		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("distance", distance + ""));
		params.add(new BasicNameValuePair("provides", provides));
		params.add(new BasicNameValuePair("PHPSESSID", mSessionId));
		params.add(new BasicNameValuePair("fkphp", mUserId + ""));

		CommitResult result = null;
		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

			HttpResponse httpResponse = httpClient.execute(httpRequest);

			if ((httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)) {

				String strResult = EntityUtils.toString(
						httpResponse.getEntity(), HTTP.UTF_8);
				// The settings response has the same success, msg and reason shape, so the generic
				// post parser is reused.
				result = jsonParsePostResult(strResult);

			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpRequest.abort();
		}

		return result;
	}

	/**
	 * A repId of 0 finishes the request by reqId; a positive repId finishes it through that reply;
	 * a negative repId sends neither id, only the session fields.
	 */
	public static CommitResult httpRequestFinish(HttpClient httpClient,
			int reqId, int repId) {
		String loginUrl = mStrBaseUrl + "finishRequest.php";

		CommitResult result = new CommitResult(-1, null, -1, -1);
		HttpPost httpRequest = new HttpPost(loginUrl);

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		if (repId == 0) {
			params.add(new BasicNameValuePair("reqid", reqId + ""));
		} else if (repId > 0) {
			params.add(new BasicNameValuePair("repid", repId + ""));
		}
		params.add(new BasicNameValuePair("PHPSESSID", mSessionId));
		params.add(new BasicNameValuePair("fkphp", mUserId + ""));

		try {

			httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

			HttpResponse httpResponse = httpClient.execute(httpRequest);

			if ((httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)) {

				String strResult = EntityUtils.toString(
						httpResponse.getEntity(), HTTP.UTF_8);
				result = jsonParseRequestFinishResult(strResult);
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpRequest.abort();
		}

		return result;
	}

	/**
	 * Refusal uses -1 in the id slots, unlike jsonParsePostResult, which uses 0.
	 */
	private static CommitResult jsonParseRequestFinishResult(String str) {
		CommitResult result = new CommitResult(-1, null, -1, -1);

		try {
			JSONObject jObject = new JSONObject(str);

			Boolean success = jObject.getBoolean("success");
			if (success) {
				String msg = jObject.getString("msg");
				result = new CommitResult(0, msg, 0, 0);
			} else {
				int reason = jObject.getInt("reason");

				result = new CommitResult(reason, null, -1, -1);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Asks for providers matching the request name near the location; true means mProviderList now
	 * holds the nearby and then the recommended providers, in that order.
	 */
	public static boolean httpGetProviders(HttpClient httpClient,
			String requestName, final double latitude, final double longitude) {
		String postUrl = mStrBaseUrl + "postGetProviders.php";
		HttpPost httpRequest = new HttpPost(postUrl);

		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("PHPSESSID", mSessionId));
		params.add(new BasicNameValuePair("fkphp", mUserId + ""));
		params.add(new BasicNameValuePair("name", requestName));
		params.add(new BasicNameValuePair("loclat", latitude + ""));
		params.add(new BasicNameValuePair("loclng", longitude + ""));

		boolean returnValue = false;
		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String strResult = EntityUtils.toString(
						httpResponse.getEntity(), HTTP.UTF_8);
				returnValue = jsonParseProviders(strResult);
			} else {
				Log.e(TAG,
						"Error Response"
								+ httpResponse.getStatusLine().toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpRequest.abort();
		}

		return returnValue;
	}

	/**
	 * Assigns mProviderList after any body that parses as JSON, even with success false (then an
	 * empty list), but not when parsing throws, which leaves the old list and returns false.
	 */
	private static boolean jsonParseProviders(String str) {
		Log.e(TAG, "jsonParseProviders: " + str);
		List<Provider> list = new ArrayList<Provider>();
		boolean booleanValue = false;
		try {
			JSONObject jsonObject = new JSONObject(str);
			Boolean success = jsonObject.getBoolean("success");
			if (success) {
				JSONArray jArray = jsonObject.getJSONArray("nearby");
				for (int i = 0; i < jArray.length(); i++) {
					JSONObject providerObject = jArray.getJSONObject(i);
					String name = providerObject.getString("name");
					String mobile = providerObject.getString("mobile");
					double latitude = Double.parseDouble(providerObject
							.getString("loclat"));
					double longitude = Double.parseDouble(providerObject
							.getString("loclng"));
					String headImg = providerObject.getString("imgUrl");
					int status = providerObject.getInt("status");
					// The last argument is 1 for every provider, in both the nearby and the
					// recommended loops, so that value does not tell the two groups apart.
					Provider provider = new Provider(name, mobile, latitude,
							longitude, headImg, status, 1);
					list.add(provider);
				}
				jArray = jsonObject.getJSONArray("recommend");
				for (int i = 0; i < jArray.length(); i++) {
					JSONObject providerObject = jArray.getJSONObject(i);
					String name = providerObject.getString("name");
					String mobile = providerObject.getString("mobile");
					double latitude = Double.parseDouble(providerObject
							.getString("loclat"));
					double longitude = Double.parseDouble(providerObject
							.getString("loclng"));
					String headImg = providerObject.getString("imgUrl");
					int status = providerObject.getInt("status");
					Provider provider = new Provider(name, mobile, latitude,
							longitude, headImg, status, 1);
					list.add(provider);
				}
			}
			mProviderList = list;
			booleanValue = success;
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return booleanValue;
	}

	/**
	 * Uploads a head photo with commons-httpclient multipart instead of the caller's client, since
	 * the form needs a file part; a missing file throws inside the try and returns the default
	 * result.
	 */
	public static CommitResult httpUploadHeadPhoto(String filename) {
		Log.e(TAG, "httpUploadHradPhoto: " + filename);
		CommitResult result = new CommitResult(-1, null, -1, -1);

		File file = new File(filename);
		String fileName = file.getName();

		String posrUrl = mStrBaseUrl + "uploadImage.php";
		PostMethod postMethod = new PostMethod(posrUrl);
		StringPart sp = new StringPart("PHPSESSID", mSessionId);
		StringPart userid = new StringPart("fkphp", mUserId + "");
		try {
			// 通过以下方法可以模拟页面参数提交
			FilePart fp = new FilePart("userimage", fileName, file);
			Part[] parts = { sp, userid, fp };
			// 对于MIME类型的请求，httpclient建议全用MulitPartRequestEntity进行包装
			MultipartRequestEntity mrp = new MultipartRequestEntity(parts,
					postMethod.getParams());
			postMethod.setRequestEntity(mrp);
			// A new commons client is created for each upload; releaseConnection in finally frees
			// its connection on every path.
			org.apache.commons.httpclient.HttpClient httpClient = new org.apache.commons.httpclient.HttpClient();
			int httpStat = httpClient.executeMethod(postMethod);
			if (httpStat == HttpStatus.SC_OK) {
				result = jsonParseHeadImage(postMethod
						.getResponseBodyAsString());
			} else {
				Log.e(TAG, "httpStat: " + httpStat);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			postMethod.releaseConnection();
		}
		return result;
	}

	/**
	 * On success the second slot holds the server's stored file name rather than the message; on
	 * refusal it holds the server's "msg" with the reason code.
	 */
	private static CommitResult jsonParseHeadImage(String resultString) {
		Log.e(TAG, "CommitResult: " + resultString);
		CommitResult result = new CommitResult(-1, null, -1, -1);

		try {
			JSONObject jObject = new JSONObject(resultString);
			Boolean success = jObject.getBoolean("success");
			if (success) {
				String filename = jObject.getString("filename");
				String message = jObject.getString("msg");
				result = new CommitResult(0, filename, 0, 0);
			} else {
				int reason = jObject.getInt("reason");
				String message = jObject.getString("msg");
				result = new CommitResult(reason, message, 0, 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Incremental sync of the user's postings, replies and messages; a null timestamp leaves the
	 * parameter out, so the server sends everything, and otherwise only changes after it.
	 */
	public static boolean httpSyncAllData(HttpClient httpClient, String timestamp) {
		String postUrl = mStrBaseUrl + "getRefreshAll.php";
		HttpPost httpRequest = new HttpPost(postUrl);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("PHPSESSID", mSessionId));
		params.add(new BasicNameValuePair("fkphp", mUserId + ""));
		if (timestamp != null) {
			params.add(new BasicNameValuePair("timestamp", timestamp));
		}
		boolean returnValue = false;
		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String strResult = EntityUtils.toString(
						httpResponse.getEntity(), HTTP.UTF_8);
				returnValue = jsonParseAllData(strResult);
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpRequest.abort();
		}
		return returnValue;
	}

	/**
	 * All four lists are built locally and assigned together only after every array parsed, so a
	 * failure leaves the previous lists untouched and returns false.
	 */
	private static boolean jsonParseAllData(String str) {
		Log.e(TAG, "jsonParseAllData: " + str);
		ArrayList<Request> myRequestList = new ArrayList<Request>();
		ArrayList<Reply> myReplyList = new ArrayList<Reply>();
		ArrayList<Reply> otherReplyList = new ArrayList<Reply>();
		ArrayList<ChatMessage> msgList = new ArrayList<ChatMessage>();

		try {
			JSONObject jObject = new JSONObject(str);
			Boolean success = jObject.getBoolean("success");
			if (success) {
				String tempTimestamp = jObject.getString("timestamp");

				JSONArray jArray = jObject.getJSONArray("postings");

				for (int i = 0; i < jArray.length(); i++) {
					JSONObject reqObject = jArray.getJSONObject(i);
					int id = Integer.parseInt(reqObject.getString("id"));
					String name = reqObject.getString("name");
					String pay = reqObject.getString("pay");
					String time = reqObject.getString("time");
					String finishTime = reqObject.getString("timefinish");
					String validTime = reqObject.getString("exptime");
					String description = reqObject.getString("desc");
					int userid = Integer.parseInt(reqObject.getString("userid"));
					double latitude = Double.parseDouble(reqObject
							.getString("loclat"));
					double longitude = Double.parseDouble(reqObject
							.getString("loclng"));

					int status = Integer.parseInt(reqObject
							.getString("status"));
					boolean outDate = reqObject.getString("expired")
							.equalsIgnoreCase("1");
					int requestFinished = Integer.parseInt(reqObject
							.getString("finished"));
					int timeLeft = Integer.parseInt(reqObject
							.getString("timeleft"));
					// The distance is fixed at 0.0 and the nickname and image are null for the
					// user's own postings.
					myRequestList.add(new Request(id, name, pay, time, validTime,
							description, userid, latitude, longitude, outDate,
							requestFinished, finishTime, null, null, 0.0,
							timeLeft, 0));
				}

				jArray = jObject.getJSONArray("my_replies");
				for (int i = 0; i < jArray.length(); i++) {
					JSONObject repObject = jArray.getJSONObject(i);
					int repId = Integer.parseInt(repObject.getString("id"));
					int uid = Integer.parseInt(repObject.getString("userid"));
					int reqId = Integer.parseInt(repObject.getString("reqid"));
					String repTime = repObject.getString("time");
					String repDec = repObject.getString("desc");
					// Only the user's own replies have their text wrapped in double quotes, so
					// "ok" is stored as "\"ok\""; other replies keep the raw text.
					repDec = "\"" + repDec + "\"";
					String nickname = repObject.getString("nickname");
					String imgUrl = repObject.getString("imgurl");
					String mobile = repObject.getString("mobile");
					myReplyList.add(new Reply(repId, uid, reqId, repTime, repDec,
							imgUrl, nickname, mobile));
				}
				jArray = jObject.getJSONArray("other_replies");
				for (int i = 0; i < jArray.length(); i++) {
					JSONObject repObject = jArray.getJSONObject(i);
					int repId = Integer.parseInt(repObject.getString("id"));
					int uid = Integer.parseInt(repObject.getString("userid"));
					int reqId = Integer.parseInt(repObject.getString("reqid"));
					String repTime = repObject.getString("time");
					String repDec = repObject.getString("desc");
					String nickname = repObject.getString("nickname");
					String imgUrl = repObject.getString("imgurl");
					String mobile = repObject.getString("mobile");
					otherReplyList.add(new Reply(repId, uid, reqId, repTime, repDec,
							imgUrl, nickname, mobile));
				}
				jArray = jObject.getJSONArray("messages");
				for (int i = 0; i < jArray.length(); i++) {
					JSONObject msgObject = jArray.getJSONObject(i);
					int uid = Integer.parseInt(msgObject.getString("userid"));
					int msgId = Integer.parseInt(msgObject.getString("id"));
					// repid and reqid are optional per message; a missing or non-numeric value
					// leaves the id at 0 instead of failing the sync.
					int repId = 0;
					try {
						repId = Integer
								.parseInt(msgObject.getString("repid"));
					} catch (Exception e) {
					}
					int reqId = 0;
					try {
						reqId = Integer.parseInt(msgObject.getString("reqid"));
					} catch (Exception e) {
					}
					// The status reduces to a flag from its last hex digit: 18 is "12" and ends in
					// '2', giving 0; 3 is "3", giving 1; -1 is "ffffffff", giving 1.
					String msgStatus = Integer.toHexString(msgObject
							.getInt("status"));
					int status = 0;
					if (msgStatus.charAt(msgStatus.length() - 1) == '2')
						status = 0;
					else
						status = 1;
					String msgTime = msgObject.getString("time");
					String msgContent = msgObject.getString("msg");
					String nickname = msgObject.getString("nickname");
					msgList.add(new ChatMessage(msgId, uid, repId, reqId, msgTime,
							msgContent, nickname, status));
				}

				mMyRequestList = myRequestList;
				mMyReplyList = myReplyList;
				mOtherReplyList = otherReplyList;
				mMsgList = msgList;
				// The sync timestamp advances only if at least one list is non-empty, so an empty
				// sync keeps asking from the same point.
				if (mMyRequestList.size() > 0 || mMyReplyList.size() > 0
						|| mOtherReplyList.size() > 0 || mMsgList.size() > 0)
					mTimestamp = tempTimestamp;
			}
			// Reached only after a complete parse; success false returns false without touching
			// the lists.
			return success;
		} catch (JSONException e1) {
			Log.e(TAG, "jsonParseAllData_jsonexception: ");
			e1.printStackTrace();
		} catch (Exception e1) {
			Log.e(TAG, "jsonParseAllData_exception: ");
			e1.printStackTrace();
		}
		return false;
	}

	/**
	 * Posts "old" as "1" for one message id and returns the server's success flag, or false on a
	 * non-200 status or any exception.
	 */
	public static boolean httpUpdateMessageStatus(HttpClient httpClient, int id) {
		String postUrl = mStrBaseUrl + "updateMessage.php";
		HttpPost httpUpdate = new HttpPost(postUrl);

		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("PHPSESSID", mSessionId));
		params.add(new BasicNameValuePair("msgid", id + ""));
		params.add(new BasicNameValuePair("old", "1"));

		try {
			httpUpdate.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

			HttpResponse httpResponse = httpClient.execute(httpUpdate);

			if ((httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)) {
				String strResult = EntityUtils.toString(
						httpResponse.getEntity(), HTTP.UTF_8);
				return jsonParseUpdataMessage(strResult);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		} finally {
			httpUpdate.abort();
		}
		return false;
	}

	/**
	 * Returns false for a body that is not JSON or lacks "success"; only JSONException is caught
	 * here.
	 */
	private static boolean jsonParseUpdataMessage(String str) {
		boolean success = false;
		try {
			JSONObject jsonObject = new JSONObject(str);
			success = jsonObject.getBoolean("success");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return success;
	}

	/**
	 * Fetches one request's detail; returns null on a non-200 status, a false success or any parse
	 * failure.
	 */
	public static Request httpGetRequestById(HttpClient httpClient, int reqId) {
		Request request = null;
		String postUrl = mStrBaseUrl + "getRequestDetail.php";
		HttpPost httpRequest = new HttpPost(postUrl);

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("PHPSESSID", mSessionId));
		params.add(new BasicNameValuePair("fkphp", mUserId + ""));
		params.add(new BasicNameValuePair("reqid", reqId + ""));

		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			HttpResponse httpResponse = httpClient.execute(httpRequest);

			if ((httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)) {
				String strResult = EntityUtils.toString(
						httpResponse.getEntity(), HTTP.UTF_8);
				request = jsonParseRequest(strResult);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpRequest.abort();
		}
		return request;
	}

	private static Request jsonParseRequest(String strResult) {
		Log.e(TAG, "jsonParseRequest: " + strResult);
		Request request = null;
		try {
			JSONObject jObject = new JSONObject(strResult);

			if (Boolean.valueOf(jObject.getBoolean("success"))) {
				// Here "postings" is a single object, not an array as in the list feeds, and the
				// reply has no nickname or distance, so those are null and 0.0.
				JSONObject reqObject = jObject.getJSONObject("postings");
				String ids = reqObject.getString("id");
				String name = reqObject.getString("name");
				String pay = reqObject.getString("pay");
				String time = reqObject.getString("time");
				String finishTime = reqObject.getString("timefinish");
				String validTime = reqObject.getString("exptime");
				String description = reqObject.getString("desc");
				int userid = Integer.parseInt(reqObject.getString("userid"));
				double latitude = Double.parseDouble(reqObject
						.getString("loclat"));
				double longitude = Double.parseDouble(reqObject
						.getString("loclng"));
				int timeLeft = reqObject.getInt("timeleft");
				int id = Integer.parseInt(ids);
				String headImgUrl = reqObject.getString("imgurl");
				boolean outDate = reqObject.getString("expired")
						.equalsIgnoreCase("1");
				int requestFinished = Integer.parseInt(reqObject
						.getString("finished"));

				request = new Request(id, name, pay, time, validTime,
						description, userid, latitude, longitude, outDate,
						requestFinished, finishTime, headImgUrl, null, 0.0,
						timeLeft, 0);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return request;
	}

	/**
	 * Sends the check code and the new email, mobile and nickname to the same update script as
	 * httpPostSetting, and reads the reply with the generic post parser.
	 */
	public static CommitResult httpEmailMobileUpdate(HttpClient httpClient,
			String checkcode, String imsi, String email, String mobile,
			String nickname) {
		String updataUrl = mStrBaseUrl + "updateUser.php";
		CommitResult result = new CommitResult(-1, null, -1, -1);
		HttpPost httpRequest = new HttpPost(updataUrl);

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("checkcode", checkcode));
		params.add(new BasicNameValuePair("imsi", imsi));
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("mobile", mobile));
		params.add(new BasicNameValuePair("name", nickname));
		params.add(new BasicNameValuePair("PHPSESSID", mSessionId));
		params.add(new BasicNameValuePair("fkphp", mUserId + ""));

		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

			HttpResponse httpResponse = httpClient.execute(httpRequest);

			if ((httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)) {

				String strResult = EntityUtils.toString(
						httpResponse.getEntity(), HTTP.UTF_8);
				result = jsonParsePostResult(strResult);

			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpRequest.abort();
		}

		return result;
	}

	/**
	 * Adds a provide with a name, description and image through a multipart upload and returns the
	 * parsed Provide, or a placeholder with id -1 and null text on any failure.
	 */
	public static Provide httpAddAProvide(String name, String description,
			String filename) {
		Provide provide = new Provide(-1, -1, null, null, null, null, -1, null);
		File file = null;
		if (filename != null)
			file = new File(filename);
		String posrUrl = mStrBaseUrl + "addProvide.php";
		PostMethod postMethod = new PostMethod(posrUrl);
		StringPart phpsessidPart = new StringPart("PHPSESSID", mSessionId);
		StringPart useridPart = new StringPart("fkphp", mUserId + "");
		// The name and description parts are declared UTF-8 so non-ASCII text arrives intact; the
		// session and user id parts use the part's default charset.
		StringPart namePart = new StringPart("name", name, "UTF-8");
		StringPart descPart = new StringPart("desc", description, "UTF-8");
		try {
			// 通过以下方法可以模拟页面参数提交
			FilePart fp = new FilePart("provideimage", filename, file);
			Part[] parts = { phpsessidPart, useridPart, namePart, descPart, fp };
			// 对于MIME类型的请求，httpclient建议全用MulitPartRequestEntity进行包装
			MultipartRequestEntity mrp = new MultipartRequestEntity(parts,
					postMethod.getParams());
			postMethod.setRequestEntity(mrp);
			org.apache.commons.httpclient.HttpClient httpClient = new org.apache.commons.httpclient.HttpClient();
			int httpStat = httpClient.executeMethod(postMethod);
			if (httpStat == HttpStatus.SC_OK) {
				InputStream instream = postMethod.getResponseBodyAsStream();
				Reader decoder = new InputStreamReader(instream, HTTP.UTF_8);
				BufferedReader buffered = new BufferedReader(decoder);
				// Only the first line of the body is read, so the JSON reply must fit on one line.
				String strResult = buffered.readLine();
				instream.close();
				provide = jsonParseAddProvideResult(strResult);
			} else {
				Log.e(TAG, "httpStat: " + httpStat);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			postMethod.releaseConnection();
		}
		return provide;
	}

	/**
	 * Reads only the first element of the "provide" array; a false success stores the server's
	 * message in LAST_ERROR and returns the placeholder.
	 */
	private static Provide jsonParseAddProvideResult(String resultStr) {
		Log.e(TAG, "jsonParseAddProvideResult: " + resultStr);
		Provide provide = new Provide(-1, -1, null, null, null, null, -1, null);
		try {
			JSONObject jObject = new JSONObject(resultStr);
			Boolean success = jObject.getBoolean("success");
			if (success) {
				JSONArray jArray = jObject.getJSONArray("provide");
				JSONObject provideObject = jArray.getJSONObject(0);
				int id = provideObject.getInt("id");
				int userid = provideObject.getInt("userid");
				String name = provideObject.getString("name");
				String description = provideObject.getString("desc");
				String imgUrl = provideObject.getString("imgurl");
				String thumbnail = provideObject.getString("thumbnail");
				int distance = provideObject.getInt("distance");
				String tag = provideObject.getString("tag");
				provide = new Provide(id, userid, name, description, imgUrl,
						thumbnail, distance, tag);
			} else {
				LAST_ERROR = jObject.getString("msg");
			}
		} catch (JSONException jse) {
			jse.printStackTrace();
		}
		return provide;
	}

	/**
	 * Deletes a provide by id and returns 0 with the server message on success; refusal and
	 * transport failure both give -1, and only refusal has a message.
	 */
	public static CommitResult httpDeleteAProvide(HttpClient httpClient,
			int provideid) {
		CommitResult result = new CommitResult(-1, null, -1, -1);
		String postUrl = mStrBaseUrl + "deleteProvide.php";
		HttpPost httpRequest = new HttpPost(postUrl);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("PHPSESSID", mSessionId));
		params.add(new BasicNameValuePair("fkphp", mUserId + ""));
		params.add(new BasicNameValuePair("provideid", provideid + ""));
		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String strResult = EntityUtils.toString(
						httpResponse.getEntity(), "UTF-8");
				Log.e(TAG, "strResult: " + strResult);
				result = jsonParseDeleteProvide(strResult);
			} else {
				Log.e(TAG, "status code"
						+ httpResponse.getStatusLine().getStatusCode());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpRequest.abort();
		}
		return result;
	}

	/**
	 * Refusal records the message in LAST_ERROR as well as returning it, so callers can read it
	 * from either place.
	 */
	private static CommitResult jsonParseDeleteProvide(String resultStr) {
		Log.e(TAG, "jsonParseDeleteProvide: " + resultStr);
		CommitResult result = new CommitResult(-1, null, -1, -1);
		try {
			JSONObject jObject = new JSONObject(resultStr);
			Boolean success = jObject.getBoolean("success");
			if (success) {
				String msg = jObject.getString("msg");
				result = new CommitResult(0, msg, 0, 0);
			} else {
				String msg = jObject.getString("msg");
				LAST_ERROR = msg;
				result = new CommitResult(-1, msg, -1, -1);
			}
		} catch (JSONException jse) {
			jse.printStackTrace();
		}
		return result;
	}

	/**
	 * Never returns null: any failure gives an empty list, and a parse error partway through gives
	 * the entries read before it.
	 */
	public static List<Provide> httpGetProvidesById(HttpClient httpClient,
			int userid) {
		List<Provide> provides = new ArrayList<Provide>();
		String postUrl = mStrBaseUrl + "getProvides.php";
		HttpPost httpRequest = new HttpPost(postUrl);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("PHPSESSID", mSessionId));
		params.add(new BasicNameValuePair("userid", userid + ""));

		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String strResult = EntityUtils.toString(
						httpResponse.getEntity(), "UTF-8");
				provides = jsonParseGetProvidesById(strResult);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpRequest.abort();
		}
		return provides;
	}

	/**
	 * Builds one Provide per element of "provides"; a false success returns an empty list.
	 */
	private static List<Provide> jsonParseGetProvidesById(String stringResult) {
		Log.e(TAG, "jsonParseGetProvidesById: " + stringResult);
		ArrayList<Provide> provides = new ArrayList<Provide>();
		try {
			JSONObject jObject = new JSONObject(stringResult);
			Boolean success = jObject.getBoolean("success");
			if (success) {
				JSONArray jArray = jObject.getJSONArray("provides");
				int length = jArray.length();
				for (int i = 0; i < length; i++) {
					JSONObject provideObject = jArray.getJSONObject(i);
					int id = provideObject.getInt("id");
					int userid = provideObject.getInt("userid");
					String name = provideObject.getString("name");
					String description = provideObject.getString("desc");
					String imgUrl = provideObject.getString("imgurl");
					String thumbnail = provideObject.getString("thumbnail");
					int distance = provideObject.getInt("distance");
					String tag = provideObject.getString("tag");
					Provide provide = new Provide(id, userid, name,
							description, imgUrl, thumbnail, distance, tag);
					provides.add(provide);
				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return provides;
	}

	/**
	 * Posts an empty form, since the hot-labels script takes no parameters and no session; returns
	 * an empty list on any failure.
	 */
	public static List<Label> getHotLabels(HttpClient httpClient) {
		List<Label> labels = new ArrayList<Label>();
		String postUrl = mStrBaseUrl + "getHotLabels.php";
		HttpPost httpRequest = new HttpPost(postUrl);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String strResult = EntityUtils.toString(
						httpResponse.getEntity(), "UTF-8");
				labels = jsonParseGetHotLabels(strResult);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpRequest.abort();
		}
		return labels;
	}

	/**
	 * Each label takes its name from "tag" and its weight from "weight"; an entry missing either
	 * ends the parse, keeping the labels read so far.
	 */
	private static List<Label> jsonParseGetHotLabels(String result) {
		Log.e(TAG, "jsonParseGetHotLabels: " + result);
		ArrayList<Label> labels = new ArrayList<Label>();
		try {
			JSONObject jsonObject = new JSONObject(result);
			Boolean success = jsonObject.getBoolean("success");
			if (success) {
				JSONArray jsonArray = jsonObject.getJSONArray("labels");
				int length = jsonArray.length();
				for (int i = 0; i < length; i++) {
					JSONObject labelObject = jsonArray.getJSONObject(i);
					String name = labelObject.getString("tag");
					int weight = labelObject.getInt("weight");
					Label label = new Label(name, weight);
					labels.add(label);
				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return labels;
	}

}
