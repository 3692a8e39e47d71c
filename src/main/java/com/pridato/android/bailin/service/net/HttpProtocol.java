/*
 * Wraps a PHP backend in static calls: each httpXxx method posts form fields to mStrBaseUrl plus a
 * script name, checks for status 200, and hands the body to a matching jsonParseXxx method. That
 * parser reads the "success" flag and either returns a value or stores lists in static fields that
 * the getters and reset methods expose. A successful login or register parse stores mSessionId and
 * mUserId, which most later calls send as PHPSESSID and fkphp, so one of those two must succeed
 * first. Request lists page by timestamps: a fixed one for older pages, a moving one advanced by
 * each non-empty latest fetch, and mTimestamp for the full sync. Network and parse errors are
 * caught and printed, and the call returns null, false, an empty list or a -1 result.
 */
package com.pridato.android.bailin.service.net;

import android.util.Log;

import com.pridato.android.bailin.parcelableBeans.ChatMessage;
import com.pridato.android.bailin.parcelableBeans.CommitResult;
import com.pridato.android.bailin.parcelableBeans.Label;
import com.pridato.android.bailin.parcelableBeans.Profile;
import com.pridato.android.bailin.parcelableBeans.Provide;
import com.pridato.android.bailin.parcelableBeans.Provider;
import com.pridato.android.bailin.parcelableBeans.Reply;
import com.pridato.android.bailin.parcelableBeans.Request;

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
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Never instantiated in the code shown; every member is static, so all callers share one session,
 * one set of cached lists and one timestamp state.
 */
public class HttpProtocol {
	private static final String TAG = HttpProtocol.class.getSimpleName();
	/**
	 * Every endpoint URL is this prefix joined with a script name, for example mStrBaseUrl +
	 * "login.php"; it is public and mutable, so changing it redirects all later calls at once.
	 */
	public static String mStrBaseUrl = "https://www.neighbor-service.example/controllers/";

	/**
	 * Within this class the field is only read, by getLastError; the ERROR_ constants below are
	 * the values it is compared against.
	 */
	public static int mLastError = 0; // the default value should be 0 which
										// means no error at all
	private static final int CONSTANT_TIME_OUT = 10000;
	public static final int ERROR_DUPLICATE_NAME = -4;
	public static final int ERROR_INCORRECT_NAME_PASSWORD = -1;
	public static final int ERROR_NETWORK_ERROR = -2;
	public static final int ERROR_NETWORK_TIMEOUT = -5;
	public static final int ERROR_NO_NETWORK = -3;
	public static final int ERROR_SUCCESS = 0;
	/**
	 * Replaced only by a successful login or register parse in this class; until then every
	 * PHPSESSID field carries the initial text "dummyid".
	 */
	public static String mSessionId = "dummyid";
	/**
	 * Stays -1 until jsonParseLoginResult or jsonParseRegisterResult stores a server id, and is
	 * sent as the fkphp field by most calls.
	 */
	public static int mUserId = -1;

	/**
	 * Filled by jsonParseLoginResult: an empty string and 0 for a new user, the server's
	 * "provides" and "distance" values otherwise.
	 */
	public static String Uprovides;
	public static int Udistance;

	private static String bailin_platform = "社区服务平台";
	private static String default_phone = "10000000000";
	private static double default_latitude = 32.058623;
	private static double default_longitude = 118.781998;

	/**
	 * Written only by jsonParseAllData, and only when the sync returned at least one item, so an
	 * empty sync keeps the previous value for the next call.
	 */
	private static String mTimestamp; // the latest timestamp
	/**
	 * Seconds since the epoch at class initialisation, computed once; integer division drops the
	 * milliseconds, e.g. 1234567890123 ms gives "1234567890". Older pages are always requested
	 * relative to this fixed point, so page numbers stay stable while new requests arrive.
	 */
	private static final String mStaticTimestamp = (System
			.currentTimeMillis() / 1000) + ""; // this value indicates which
												// range of the requests
												// retrieved in order to get the
												// previous requests
	private static String mDynamicTimestamp; // this value keeps the timestamp
												// which is the latest in order
												// to updtae the latest request
												// list
	private static int retry_times = 0;

	/**
	 * Replaced wholesale by jsonParseProviders; public, so callers may also read or replace it
	 * directly.
	 */
	public static List<Provider> mProviderList;

	/**
	 * Replaced by jsonParseLatestRequestsResult after each successful latest fetch, even when the
	 * fetch found nothing.
	 */
	private static List<Request> mLatestRequests; // latest or updated requests
	/**
	 * Replaced by jsonParsePreviousRequestsResult after each successful page fetch.
	 */
	private static List<Request> mPreviousRequests; // previous requests

	// cache of the user profiles fetched so far, looked up by user id
	private static List<Profile> mUserProfilePool = new ArrayList<Profile>();

	/**
	 * These four lists stay null until the first successful jsonParseAllData, so their getters can
	 * return null before that.
	 */
	private static ArrayList<Request> mMyRequestList = null;
	private static ArrayList<Reply> mMyReplyList = null;
	private static ArrayList<Reply> mOtherReplyList = null;
	private static ArrayList<ChatMessage> mMsgList = null;

	/**
	 * Both are set by the contact upload: the string holds the raw response body, the list the
	 * parsed friend profiles.
	 */
	private static ArrayList<Profile> mFriendProfiles = null;
	private static String mFriendProfilesStr = null;

	// record the friends' requests
	private static FriendsRequestsLists friendsRequestsLists = new FriendsRequestsLists();

	public static int getLastError() {
		return mLastError;
	}

	public static String getmTimestamp() {
		return mTimestamp;
	}

	public static String getmStaticTimestamp() {
		return mStaticTimestamp;
	}

	public static String getmDynamicTimestamp() {
		return mDynamicTimestamp;
	}

	/**
	 * Returns the live list, not a copy; it is null before the first successful page fetch.
	 */
	public static List<Request> getmPreviousRequests() {

		return mPreviousRequests;
	}

	/**
	 * Clears the list in place, so any caller still holding the list from the getter sees it
	 * emptied too; the next fetch assigns a new list instead of refilling this one.
	 */
	public static void resetmPreviousRequests() {
		if (mPreviousRequests != null)
			mPreviousRequests.clear();
	}

	public static List<Request> getmLatestRequests() {
		return mLatestRequests;
	}

	/**
	 * Clears in place rather than assigning null, so holders of the previous reference see an
	 * empty list and later getters return the same empty object until the next fetch.
	 */
	public static void resetmLatestRequests() {
		if (mLatestRequests != null)
			mLatestRequests.clear();
	}

	/**
	 * The three friend getters differ only in the mode constant passed to friendsRequestsLists:
	 * LATEST, PREVIOUS, or BOTH for the combined list.
	 */
	public static List<Request> getFriendLastedRequest(String id) {
		return friendsRequestsLists.getRequestList(id, FriendsRequestsLists.LATEST);
	}

	public static List<Request> getFriendPreviousRequest(String id) {
		return friendsRequestsLists.getRequestList(id, FriendsRequestsLists.PREVIOUS);
	}

	public static List<Request> getFriendTotalRequest(String id) {
		return friendsRequestsLists.getRequestList(id, FriendsRequestsLists.BOTH);
	}

	/**
	 * Returns the live cache that pickUserProfile, getUserProfile and httpGetUserProfile share;
	 * changes made by the caller affect later lookups.
	 */
	public static List<Profile> getUerProfilePool() {
		return mUserProfilePool;
	}

	public static ArrayList<Request> getmMyRequestList() {
		return mMyRequestList;
	}

	/**
	 * Clears in place; the list is assigned again by the next successful jsonParseAllData.
	 */
	public static void resetmMyRequestList() {
		if (mMyRequestList != null)
			mMyRequestList.clear();
	}

	public static ArrayList<Reply> getUpdatedMyReplyList() {
		return mMyReplyList;
	}

	/**
	 * Same in-place clear as the other reset methods, so a caller that copied the list reference
	 * sees the change.
	 */
	public static void resetUpdatedMyReplyList() {
		if (mMyReplyList != null)
			mMyReplyList.clear();
	}

	public static ArrayList<Reply> getUpdatedOtherReplyList() {
		return mOtherReplyList;
	}

	public static void resetUpdatedOtherReplyList() {
		if (mOtherReplyList != null)
			mOtherReplyList.clear();
	}

	public static ArrayList<Profile> getmFriendProfiles() {
		return mFriendProfiles;
	}

	public static String getmFriendProfilesStr() {
		return mFriendProfilesStr;
	}

	public static ArrayList<ChatMessage> getUpdatedMessageList() {
		return mMsgList;
	}

	public static void resetUpdatedMessageList() {
		if (mMsgList != null)
			mMsgList.clear();
	}

	public static List<Provider> getmProviderList() {
		return mProviderList;
	}

	public static void resetmProvierList() {
		if (mProviderList != null)
			mProviderList.clear();
	}

	/**
	 * True when any of the three reply and message lists holds data; mMyRequestList is not
	 * checked. && binds tighter than ||, so each null check guards only its own size call.
	 */
	public static boolean syncAllFinishedWithData() {
		return mMyReplyList != null && mMyReplyList.size() > 0
				|| mOtherReplyList != null && mOtherReplyList.size() > 0
				|| mMsgList != null && mMsgList.size() > 0;
	}

	/**
	 * Set to the server's "msg" text when adding or deleting a provide fails; nothing in this
	 * class clears it, so it keeps the most recent failure.
	 */
	public static String LAST_ERROR = null;

	/**
	 * Fetches the server's current timestamp into mDynamicTimestamp; on a non-200 status, a false
	 * flag or any exception the field keeps its old value, which may still be null.
	 */
	private static void syncTimestamp(HttpClient httpClient) {
		String serverUrl = HttpProtocol.mStrBaseUrl + "syncTimestamp.php";
		// 建立http Post联机
		HttpPost httppost = new HttpPost(serverUrl);

		try {
			HttpResponse httpResponse = httpClient.execute(httppost);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String strRet = EntityUtils.toString(httpResponse.getEntity(),
						"UTF-8");
				Log.e(HttpProtocol.TAG, "syncTimestamp: " + strRet);
				JSONObject jsonObj = new JSONObject(strRet);
				Boolean success = jsonObj.getBoolean("success");
				if (success == true) {
					mDynamicTimestamp = jsonObj.getString("timestamp");
				}
			}
		} catch (ClientProtocolException cpe) {
			cpe.printStackTrace();
		} catch (UnsupportedEncodingException usee) {
			usee.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// abort runs on every path, including after an exception, releasing the connection the
			// shared HttpClient holds for this request so the next execute is not blocked by it.
			httppost.abort();
		}
	}

	/**
	 * Sends the mobile number and ignores the response entirely, so the caller gets no sign of
	 * whether a code was sent.
	 */
	public static void httpAquireCheckcode(HttpClient httpClient,
			String mobile_number) {
		String strUrl = HttpProtocol.mStrBaseUrl + "sendCheckCode.php";

		// 建立http Post联机
		HttpPost httpRequest = new HttpPost(strUrl);

		// Post运作传送变数必须用NameValuePair[]阵列储存
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("mobile", mobile_number));

		try {
			// 发出HTTP request
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			// 取得HTTP response
			httpClient.execute(httpRequest);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException usee) {
			usee.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpRequest.abort();
		}
	}

	/**
	 * Returns the mobile number the server associates with the given imsi, or null on a non-200
	 * status, a false flag or any exception.
	 */
	public static String httpCheckMobile(HttpClient httpClient,
			String imsi)
	{
		String strUrl = HttpProtocol.mStrBaseUrl + "checkMobile.php";

		HttpPost httpRequest = new HttpPost(strUrl);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("imsi", imsi));
		// 设置参数
		String result = null;

		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse httpResponse = httpClient.execute(httpRequest);

			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				// Reads the body as a raw stream rather than through EntityUtils, so compression
				// must be handled here by hand.
				InputStream instream = httpResponse.getEntity().getContent();
				Header contentEncoding = httpResponse
						.getFirstHeader("Content-Encoding");
				// Wraps the stream in a gzip decoder only when the server marks the body as gzip;
				// any other encoding value is read as plain bytes.
				if (contentEncoding != null
						&& contentEncoding.getValue().equalsIgnoreCase("gzip")) {
					instream = new GZIPInputStream(instream);
				}
				Reader decoder = new InputStreamReader(instream, "UTF-8");
				BufferedReader buffered = new BufferedReader(decoder);

				// Only the first line is parsed, so the JSON answer must arrive on a single line;
				// anything after the first line break is ignored.
				String line = buffered.readLine();
				instream.close();

				result = jsonParseCheckMoblileResult(line);

			}
		}

		catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException usee) {
			usee.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpRequest.abort();
		}

		return result;
	}

	/**
	 * Returns the "mobile" value only when "success" is true; a false flag, bad JSON or a null
	 * input all give null.
	 */
	private static String jsonParseCheckMoblileResult(String strRet) {
		Log.e(TAG, "jasonParseCheckMobileResult: " + strRet);
		String mobile = null;
		try {
			JSONObject jsonObj = new JSONObject(strRet);
			Boolean success = jsonObj.getBoolean("success");
			if (success == true) {
				mobile = jsonObj.getString("mobile");
			}
		}

		catch (JSONException jse) {
			jse.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mobile;
	}

	/**
	 * Returns whatever jsonParseLoginResult builds, or null on a non-200 status or any exception;
	 * the coordinates are sent as decimal text produced by string concatenation.
	 */
	public static LoginResult httpLogin(HttpClient httpClient, String imsi,
			String mobile, String username, String password,
			double latitude, double longitude)
	{
		String strUrl = HttpProtocol.mStrBaseUrl + "login.php";

		// 建立http Post联机
		HttpPost httpRequest = new HttpPost(strUrl);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("imsi", imsi));
		params.add(new BasicNameValuePair("mobile", mobile));
		params.add(new BasicNameValuePair("username", username));
		params.add(new BasicNameValuePair("password", password));
		params.add(new BasicNameValuePair("loclat", latitude + ""));
		params.add(new BasicNameValuePair("loclng", longitude + ""));

		try {
			// 发出HTTP request
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			// 取得HTTP response
			HttpResponse httpResponse = httpClient.execute(httpRequest);

			// 若状态码为200 ok
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// 取出回应字串
				String strRet = EntityUtils.toString(httpResponse.getEntity(),
						"UTF-8");
				// Returning inside the try still runs the finally block, so the request is aborted
				// after the body has been read.
				return jsonParseLoginResult(strRet);
			}

		} catch (ClientProtocolException e) {

			e.printStackTrace();
		} catch (UnsupportedEncodingException usee) {

			usee.printStackTrace();
		} catch (IOException ioe) {

			ioe.printStackTrace();
		} catch (Exception e) {

			e.printStackTrace();
		} finally {

			httpRequest.abort();
		}

		return null;
	}

	/**
	 * Has three outcomes: a full LoginResult with last argument 0 when the server accepts and
	 * gives a positive user id, a LoginResult carrying only the server's reason code when
	 * "success" is false, and null when the id is 0 or negative or the JSON cannot be read.
	 */
	public static LoginResult jsonParseLoginResult(String strRet) {
		// the response carries the session id, so it is not logged
		Log.e(TAG, "jsonParseLoginResult");

		LoginResult loginResult = null;
		try {
			JSONObject jsonObj = new JSONObject(strRet);

			Boolean success = jsonObj.getBoolean("success");

			if (success == true) {

				// The id arrives as a string and is parsed; mUserId is overwritten here even when
				// the id turns out not to be positive.
				int userid = Integer.parseInt(jsonObj.getString("userid"));
				mUserId = userid;
				// Only a positive id replaces the session; with 0 or a negative id loginResult
				// stays null and mSessionId keeps its previous value.
				if (mUserId > 0) {
					mSessionId = jsonObj.getString("PHPSESSID");

					Boolean isNew = jsonObj.getBoolean("is_new");
					String msg = jsonObj.getString("msg");
					String email = jsonObj.getString("email");
					String mobile = jsonObj.getString("mobile");
					String name = jsonObj.getString("nickname");
					String userIconUrl = jsonObj.getString("imgurl");

					// A new user has no saved settings, so the shared fields are reset instead of
					// read from keys the response may not carry.
					if (isNew) {
						Uprovides = "";
						Udistance = 0;
					} else {
						Udistance = jsonObj.getInt("distance");
						Uprovides = jsonObj.getString("provides");
					}

					// The last argument 0 marks success, matching ERROR_SUCCESS.
					loginResult = new LoginResult(mUserId, mSessionId,
							isNew, email, mobile, msg, Udistance,
							Uprovides, name, userIconUrl, 0);
				}
			} else {
				// On a rejected login only the reason is kept, e.g. a reason of -1 matches
				// ERROR_INCORRECT_NAME_PASSWORD; all ids and strings are left empty.
				int reason = jsonObj.getInt("reason");
				loginResult = new LoginResult(0, null, false, null, null, null,
						0, null, null, null, reason);
			}
		} catch (JSONException jse) {
			jse.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return loginResult;
	}

	/**
	 * 上传所有的通信录联系人到服务器
	 */
	public static boolean httpSendAllNumbers(HttpClient httpClient,
			String allnumbers, String mostcontactfriends) {
		// Returns true only when the status is 200 and jsonParseCurrentFriendsNumber accepts the
		// body; the "all" field is always sent as "1".
		String strUrl = HttpProtocol.mStrBaseUrl + "addContacts.php";
		boolean returnValue = false;
		HttpPost httpRequest = new HttpPost(strUrl);

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("contacts", allnumbers));
		params.add(new BasicNameValuePair("latest", mostcontactfriends));
		params.add(new BasicNameValuePair("all", "1"));
		params.add(new BasicNameValuePair("PHPSESSID", HttpProtocol.mSessionId));
		Log.e(TAG, "jsonParseCurrentFriendsNumber:" + mostcontactfriends);
		try {
			Log.e(TAG, "jsonParseCurrentFriendsNumber: h");
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			Log.e(TAG, "jsonParseCurrentFriendsNumber: i");
			HttpResponse httpResponse = httpClient.execute(httpRequest);

			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String strRet = EntityUtils.toString(httpResponse.getEntity(),
						"UTF-8");
				// The raw body is stored before parsing, so mFriendProfilesStr is updated even
				// when the parse then fails.
				mFriendProfilesStr = strRet;
				returnValue = jsonParseCurrentFriendsNumber(strRet);
			}
		} catch (ClientProtocolException cpe) {
			cpe.printStackTrace();
			Log.e(TAG, "jsonParseCurrentFriendsNumber: j");
		} catch (UnsupportedEncodingException usee) {
			usee.printStackTrace();
			Log.e(TAG, "jsonParseCurrentFriendsNumber: k");
		} catch (IOException ioe) {
			ioe.printStackTrace();
			Log.e(TAG, "jsonParseCurrentFriendsNumber: l");
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "jsonParseCurrentFriendsNumber: m");
		} finally {
			httpRequest.abort();
		}
		return returnValue;
	}

	/**
	 * Returns the server's "success" flag, or false when the JSON cannot be read.
	 */
	public static boolean jsonParseCurrentFriendsNumber(String strRet) {
		Log.e(TAG, "jsonParseCurrentFriendsNumber: " + strRet);
		boolean success = false;
		try {
			Log.e(TAG, "jsonParseCurrentFriendsNumber: a");
			JSONObject jsonObj = new JSONObject(strRet);
			Log.e(TAG, "jsonParseCurrentFriendsNumber: b");
			success = jsonObj.getBoolean("success");
			Log.e(TAG, "jsonParseCurrentFriendsNumber: c");
			if (success == true) {
				Log.e(TAG, "jsonParseCurrentFriendsNumber: d");
				JSONArray jsonArray;

				// The list is assigned before the loop, so an exception part-way through leaves
				// mFriendProfiles holding only the profiles parsed up to that point.
				mFriendProfiles = new ArrayList<Profile>();
				Log.e(TAG, "jsonParseCurrentFriendsNumber: e");
				jsonArray = jsonObj.getJSONArray("friends");
				Log.e(TAG, "jsonParseCurrentFriendsNumber: f");

				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonReply = jsonArray.getJSONObject(i);
					// Each array element is turned into a Profile by Profile.parseFromJSONObject,
					// in server order.
					Profile newProfile = Profile.parseFromJSONObject(jsonReply);

					mFriendProfiles.add(newProfile);
				}
				Log.e(TAG, "jsonParseCurrentFriendsNumber: g");
			}
			return success;
		} catch (JSONException jse) {
			jse.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public static void httpAddFriends(HttpClient httpClient, String friends) {
	}

	/**
	 * Looks only in the cache and never touches the network; returns the first profile whose id
	 * matches, or null.
	 */
	public static Profile pickUserProfile(int userid) {
		Profile resProfile = null;
		for (Profile prof : mUserProfilePool) {
			if (prof.id == userid) {
				resProfile = prof;
				break;
			}
		}
		return resProfile;
	}

	/**
	 * Serves from the cache when possible; on a miss it fetches from the server, and that path
	 * also adds the result to the cache.
	 */
	public static Profile getUserProfile(HttpClient httpClient, int userid) {
		for (Profile prof : mUserProfilePool) {
			if (prof.id == userid) {
				return prof;
			}
		}
		return httpGetUserProfile(httpClient, userid);
	}

	/**
	 * Returns the fetched profile and stores it in mUserProfilePool, or null on a non-200 status,
	 * a false flag or any exception.
	 */
	public static Profile httpGetUserProfile(HttpClient httpClient, int fuserid) {
		String strUrl = HttpProtocol.mStrBaseUrl + "getProfile.php";
		HttpPost httpRequest = new HttpPost(strUrl);

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userid", fuserid + ""));
		params.add(new BasicNameValuePair("PHPSESSID", HttpProtocol.mSessionId));

		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

			HttpResponse httpResponse = httpClient.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String strRet = EntityUtils.toString(httpResponse.getEntity(),
						"UTF-8");
				JSONObject object = new JSONObject(strRet);
				boolean success = object.getBoolean("success");

				if (success) {
					// getString returns the "profiles" value as text; cutting off its first and
					// last character turns a one-element array text such as [{...}] into the
					// single object {...} that Profile.parseFromJSONStr reads.
					String reply = object.getString("profiles");
					Profile userProfile = Profile.parseFromJSONStr(reply
							.substring(1, reply.length() - 1));

					if (mUserProfilePool == null) {
						mUserProfilePool = new ArrayList<Profile>();
					} else {
						// drop the cached copy of this user before adding the new one
						Iterator<Profile> iterator = mUserProfilePool.iterator();
						while (iterator.hasNext()) {
							if (iterator.next().id == userProfile.id) {
								iterator.remove();
							}
						}
					}
					// After the removal above the pool holds at most one profile per id, and the
					// fresh copy goes to the end.
					mUserProfilePool.add(userProfile);
					return userProfile;
				}

			}
		}

		catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException usee) {
		} catch (IOException ioe) {
		} catch (Exception e) {
		} finally {
			httpRequest.abort();
		}

		return null;
	}

	/**
	 * Returns the new user id from jsonParseRegisterResult, or -1 on a non-200 status or any
	 * exception.
	 */
	public static int httpRegister(HttpClient httpClient, String checkcode,
			String imsi, String accountName, String passWord, String email,
			String phonenumber, int invitationcode, double latitude,
			double longtitude)
	{
		String strUrl = HttpProtocol.mStrBaseUrl + "register.php";
		int returnValue = -1; // Declare a variable to hold the return value of
								// success or fail

		// 建立http Post联机
		HttpPost httpRequest = new HttpPost(strUrl);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("checkcode", checkcode));
		params.add(new BasicNameValuePair("imsi", imsi));
		params.add(new BasicNameValuePair("name", accountName));
		params.add(new BasicNameValuePair("password", passWord));
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("mobile", phonenumber));
		// An invitation code of 0 means none was given and puts a null value into the pair instead
		// of the text "0".
		params.add(new BasicNameValuePair("invcode",
				invitationcode == 0 ? null : String.valueOf(invitationcode)));
		params.add(new BasicNameValuePair("loclat", latitude + ""));
		params.add(new BasicNameValuePair("loclng", longtitude + ""));

		try {
			// 发出HTTP request
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			// 取得HTTP response
			HttpResponse httpResponse = httpClient.execute(httpRequest);

			// 若状态码为200 ok
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// 取出回应字串
				String strRet = EntityUtils.toString(httpResponse.getEntity(),
						"UTF-8");
				returnValue = jsonParseRegisterResult(strRet);
			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException usee) {
			usee.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			httpRequest.abort();
		}

		return returnValue;
	}

	/**
	 * Returns the server's user id whenever "success" is true, even when it is 0 or negative, but
	 * stores the session and user id only for a positive id; a false flag or bad JSON gives -1.
	 */
	private static int jsonParseRegisterResult(String strRet) {
		// the response carries the session id, so it is not logged
		Log.e(TAG, "jsonParseRegisterResult");
		int returnValue = -1;
		try {
			JSONObject jsonObj = new JSONObject(strRet);

			Boolean success = jsonObj.getBoolean("success");

			if (success) {
				int userid = Integer.parseInt(jsonObj.getString("userid"));
				returnValue = userid;

				if (userid > 0) {
					mSessionId = jsonObj.getString("PHPSESSID");
					mUserId = userid;
				}
			}

		} catch (JSONException jse) {
			jse.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return returnValue;

	}

	/**
	 * Builds the page into a local list and assigns mPreviousRequests only after every posting
	 * parsed, so any parse error leaves the previous list in place and returns false.
	 */
	private static boolean jsonParsePreviousRequestsResult(String strRet) {
		Log.e(TAG, "get previous requests: " + strRet);
		boolean success = false;
		List<Request> previousRequests = new ArrayList<Request>();
		try {
			JSONObject jsonObj = new JSONObject(strRet);

			if (jsonObj.getBoolean("success")) {
				JSONArray jsonArray;

				jsonArray = jsonObj.getJSONArray("postings");

				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonReq = jsonArray.getJSONObject(i);
					String strReqId = jsonReq.getString("id");
					String strName = jsonReq.getString("name");
					String strPay = jsonReq.getString("pay");
					String strTime = jsonReq.getString("time");
					String strFinishTime = jsonReq.getString("timefinish");
					String strExpTime = jsonReq.getString("exptime");
					String strDesc = jsonReq.getString("desc");
					String strUserId = jsonReq.getString("userid");
					double latitude = Double.parseDouble(jsonReq
							.getString("loclat"));
					double longtitude = Double.parseDouble(jsonReq
							.getString("loclng"));
					String strNickName = jsonReq.getString("nickname");
					String strImgUrl = jsonReq.getString("imgurl");
					// Distance is read as a number, while coordinates and ids arrive as strings
					// and are parsed separately below.
					double distance = jsonReq.getDouble("distance");
					int timeleft = jsonReq.getInt("timeleft");

					int reqId = Integer.parseInt(strReqId);
					int userId = Integer.parseInt(strUserId);
					// Only the text "1", in any case, counts as expired; "0", "true" or any other
					// value gives false.
					Boolean expired = jsonReq.getString("expired")
							.equalsIgnoreCase("1") ? true : false;
					int finished = Integer.parseInt(jsonReq
							.getString("finished"));

					// Postings here carry nickname and image url, which are passed through; the
					// last argument is always 0.
					Request p = new Request(reqId, strName, strPay, strTime,
							strExpTime, strDesc, userId, latitude, longtitude,
							expired, finished, strFinishTime, strImgUrl,
							strNickName, distance, timeleft, 0);

					previousRequests.add(p);
				}
				mPreviousRequests = previousRequests;
				success = true;
			}

		} catch (JSONException jse) {
			jse.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return success;
	}

	/**
	 * Returns true when the page was fetched and parsed; the result is read afterwards through
	 * getmPreviousRequests.
	 */
	public static boolean httpGetPreviousRequests(HttpClient httpClient,
			int page, // the page of information you want to retrieve
			double latitude, double longtitude) {

		String strUrl = HttpProtocol.mStrBaseUrl + "getRequestListAll.php";

		boolean returnValue = false;

		// On the first call this also seeds mDynamicTimestamp from the server, so a later
		// httpGetLatestRequests has a starting point; a failed sync leaves it null.
		if (HttpProtocol.mDynamicTimestamp == null) {
			HttpProtocol.syncTimestamp(httpClient);
		}
		// 建立http Post联机
		HttpPost httpRequest = new HttpPost(strUrl);

		// Post运作传送变数必须用NameValuePair[]阵列储存
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("page", page + ""));
		params.add(new BasicNameValuePair("loclat", latitude + ""));
		params.add(new BasicNameValuePair("loclng", longtitude + ""));
		// Sends the fixed class-load timestamp, not the moving one, so page numbering does not
		// shift as new requests are posted.
		params.add(new BasicNameValuePair("timestamp", HttpProtocol.mStaticTimestamp
				+ ""));

		Log.e(TAG, "page: " + page + " loclat: " + latitude + " loclng: "
				+ longtitude + " timestamp: " + HttpProtocol.mStaticTimestamp);

		try {
			// 发出HTTP request
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			// 取得HTTP response
			HttpResponse httpResponse = httpClient.execute(httpRequest);

			// 若状态码为200 ok
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// 取出回应字串
				String strRet = EntityUtils.toString(httpResponse.getEntity(),
						"UTF-8");
				returnValue = jsonParsePreviousRequestsResult(strRet);

			}
		} catch (ClientProtocolException cpe) {
			cpe.printStackTrace();

		} catch (UnsupportedEncodingException usee) {
			usee.printStackTrace();

		} catch (IOException ioe) {
			ioe.printStackTrace();

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			httpRequest.abort();
		}

		return returnValue;
	}

	/**
	 * Parses the same posting fields as the previous-page parser but also reads the response's
	 * "timestamp", which marks how far the latest list now reaches.
	 */
	private static boolean jsonParseLatestRequestsResult(String strRet) {
		Log.e(TAG, "latest request: " + strRet);
		boolean success = false;
		List<Request> latestRequests = new ArrayList<Request>();
		try {
			JSONObject jsonObj = new JSONObject(strRet);
			if (jsonObj.getBoolean("success")) {
				JSONArray jsonArray;
				String timestamp = jsonObj.getString("timestamp");

				jsonArray = jsonObj.getJSONArray("postings");

				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonReq = jsonArray.getJSONObject(i);

					String strReqId = jsonReq.getString("id");
					String strName = jsonReq.getString("name");
					String strPay = jsonReq.getString("pay");
					String strTime = jsonReq.getString("time");
					Log.e(TAG, "name: " + strName + "-------time: " + strTime);
					String strFinishTime = jsonReq.getString("timefinish");
					String strExpTime = jsonReq.getString("exptime");
					String strDesc = jsonReq.getString("desc");
					String strUserId = jsonReq.getString("userid");
					double latitude = Double.parseDouble(jsonReq
							.getString("loclat"));
					double longtitude = Double.parseDouble(jsonReq
							.getString("loclng"));
					String strNickName = jsonReq.getString("nickname");
					String strImgUrl = jsonReq.getString("imgurl");
					double distance = jsonReq.getDouble("distance");
					int timeleft = jsonReq.getInt("timeleft");

					int reqId = Integer.parseInt(strReqId);
					int userId = Integer.parseInt(strUserId);
					Boolean expired = jsonReq.getString("expired")
							.equalsIgnoreCase("1") ? true : false;
					int finished = Integer.parseInt(jsonReq
							.getString("finished"));

					Request p = new Request(reqId, strName, strPay, strTime,
							strExpTime, strDesc, userId, latitude, longtitude,
							expired, finished, strFinishTime, strImgUrl,
							strNickName, distance, timeleft, 0);

					latestRequests.add(p);

				}
				// The moving timestamp advances only when something new arrived; with an empty
				// result the next call asks again from the same point.
				if (latestRequests.size() > 0) {
					HttpProtocol.mDynamicTimestamp = timestamp;
				}
				// Assigned even when the list is empty, so after a fetch with nothing new the
				// getter returns an empty list rather than the old one.
				mLatestRequests = latestRequests;
				success = true;
			}

		} catch (JSONException jse) {
			jse.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return success;
	}

	/**
	 * Returns true when the newer requests were fetched and parsed; the result is read through
	 * getmLatestRequests.
	 */
	public static boolean httpGetLatestRequests(HttpClient httpClient,
			double latitude, double longtitude) {

		String strUrl = HttpProtocol.mStrBaseUrl + "getRequestListAll.php";

		boolean returnValue = false;

		// 建立http Post联机
		HttpPost httpRequest = new HttpPost(strUrl);

		// Post运作传送变数必须用NameValuePair[]阵列储存
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("loclat", latitude + ""));
		params.add(new BasicNameValuePair("loclng", longtitude + ""));
		// String concatenation turns a null mDynamicTimestamp into the four-character text "null",
		// so calling this before any successful sync or non-empty latest fetch sends that text.
		params.add(new BasicNameValuePair("timestamp", HttpProtocol.mDynamicTimestamp
				+ ""));

		try {
			// 发出HTTP request
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			// 取得HTTP response
			HttpResponse httpResponse = httpClient.execute(httpRequest);

			// 若状态码为200 ok
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// 取出回应字串
				String strRet = EntityUtils.toString(httpResponse.getEntity(),
						"UTF-8");
				returnValue = jsonParseLatestRequestsResult(strRet);

			}
		} catch (ClientProtocolException cpe) {
			cpe.printStackTrace();
		} catch (UnsupportedEncodingException usee) {
			usee.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpRequest.abort();
		}

		return returnValue;
	}

	/**
	 * Friend postings carry no nickname or image url, so those Request fields are null; the parsed
	 * list and the response timestamp are handed to friendsRequestsLists under the given mode.
	 */
	private static boolean jsonParseFriendRequestsResult(String strRet,
			String friendId, int queryMode) {
		boolean success = false;
		List<Request> frequests = new ArrayList<Request>();
		try {
			JSONObject jsonObj = new JSONObject(strRet);

			if (jsonObj.getBoolean("success")) {
				JSONArray jsonArray;
				String timestamp = jsonObj.getString("timestamp");

				jsonArray = jsonObj.getJSONArray("requests");

				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonReq = jsonArray.getJSONObject(i);

					String strReqId = jsonReq.getString("id");
					String strName = jsonReq.getString("name");
					String strPay = jsonReq.getString("pay");
					String strTime = jsonReq.getString("time");
					Log.e(TAG, "name: " + strName + "-------time: " + strTime);
					String strFinishTime = jsonReq.getString("timefinish");
					String strExpTime = jsonReq.getString("exptime");
					String strDesc = jsonReq.getString("desc");
					String strUserId = jsonReq.getString("userid");
					double latitude = Double.parseDouble(jsonReq
							.getString("loclat"));
					double longtitude = Double.parseDouble(jsonReq
							.getString("loclng"));

					double distance = jsonReq.getDouble("distance");
					int timeleft = jsonReq.getInt("timeleft");

					int reqId = Integer.parseInt(strReqId);
					int userId = Integer.parseInt(strUserId);
					Boolean expired = jsonReq.getString("expired")
							.equalsIgnoreCase("1") ? true : false;
					int finished = Integer.parseInt(jsonReq
							.getString("finished"));

					Request p = new Request(reqId, strName, strPay, strTime,
							strExpTime, strDesc, userId, latitude, longtitude,
							expired, finished, strFinishTime, null, null,
							distance, timeleft, 0);

					frequests.add(p);

				}
				// Stored only after the whole array parsed, so a parse error leaves that friend's
				// stored lists unchanged.
				friendsRequestsLists.updateFriendList(friendId, timestamp,
						frequests, queryMode);
				success = true;
			}
		} catch (JSONException jse) {
			jse.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return success;
	}

	/**
	 * Page 0 fetches the newest requests in LATEST mode; a positive page sends the page number and
	 * uses PREVIOUS mode with that friend's stored previous timestamp.
	 */
	public static boolean httpGetFriendRequests(HttpClient httpClient,
			String friendId,
			int page, // the page of information you want to retrieve
			double latitude, double longtitude) {

		String strUrl = HttpProtocol.mStrBaseUrl + "getRequestList.php";

		boolean returnValue = false;

		HttpPost httpRequest = new HttpPost(strUrl);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("PHPSESSID", mSessionId));
		params.add(new BasicNameValuePair("loclat", latitude + ""));
		params.add(new BasicNameValuePair("loclng", longtitude + ""));
		params.add(new BasicNameValuePair("friendid", friendId));

		// A negative page also stays in LATEST mode, sends no page field, and, unlike page 0,
		// sends the friend's stored LATEST timestamp.
		int queryMode = FriendsRequestsLists.LATEST;
		// add page parameter
		if (page > 0) {
			params.add(new BasicNameValuePair("page", page + ""));
			queryMode = FriendsRequestsLists.PREVIOUS;
		}

		// get the timestamp; the first load (page 0) sends none, for the newest page
		params.add(new BasicNameValuePair("timestamp", "" + (page == 0 ? null : friendsRequestsLists
				.getTimeStamp(friendId, queryMode))));
		// The log looks up the stored timestamp even for page 0, so it can show a value that
		// differs from the one actually sent.
		Log.e(TAG,
				"latest friend request: "
						+ friendId
						+ "  "
						+ friendsRequestsLists
								.getTimeStamp(friendId, queryMode) + "  "
						+ page);

		try {
			// 发出HTTP request
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			// 取得HTTP response
			HttpResponse httpResponse = httpClient.execute(httpRequest);

			// 若状态码为200 ok
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// 取出回应字串
				String strRet = EntityUtils.toString(httpResponse.getEntity(),
						"UTF-8");
				returnValue = jsonParseFriendRequestsResult(strRet, friendId,
						queryMode);

			}
		} catch (ClientProtocolException cpe) {
			cpe.printStackTrace();
		} catch (UnsupportedEncodingException usee) {
			usee.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpRequest.abort();
		}

		return returnValue;
	}

	/**
	 * Returns a CommitResult whose first value is 0 on success or the server's reason; on a
	 * non-200 status or exception the -1 default built here is returned.
	 */
	public static CommitResult httpReply(HttpClient httpClient, int requestId,
			String strDesc) {

		String strUrl = HttpProtocol.mStrBaseUrl + "reply.php";

		CommitResult postResult = new CommitResult(-1, null, -1, -1);

		// 建立http Post联机
		HttpPost httpRequest = new HttpPost(strUrl);

		// Post运作传送变数必须用NameValuePair[]阵列储存
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("reqid", requestId + ""));
		params.add(new BasicNameValuePair("repdesc", strDesc));
		params.add(new BasicNameValuePair("PHPSESSID", HttpProtocol.mSessionId));
		// The user id is sent alongside the session id, as in most calls made after login.
		params.add(new BasicNameValuePair("fkphp", "" + mUserId));

		try {
			// 发出HTTP request
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			// 取得HTTP response
			HttpResponse httpResponse = httpClient.execute(httpRequest);

			// 若状态码为200 ok
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// 取出回应字串
				String strRet = EntityUtils.toString(httpResponse.getEntity(),
						"UTF-8");
				postResult = jsonParseReplyResult(strRet);
			}
		} catch (ClientProtocolException cpe) {
			cpe.printStackTrace();
		} catch (UnsupportedEncodingException usee) {
			usee.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpRequest.abort();
		}

		return postResult;
	}

	/**
	 * On success the server's reply id goes into the third CommitResult slot; on failure the
	 * reason goes into the first and the ids stay -1.
	 */
	private static CommitResult jsonParseReplyResult(String strRet) {
		Log.e(TAG, "jsonParseReplyResult: " + strRet);
		CommitResult postResult = new CommitResult(-1, null, -1, -1);
		try {
			JSONObject jsonObj = new JSONObject(strRet);

			Boolean success = jsonObj.getBoolean("success");

			if (success) {
				String msg = jsonObj.getString("msg");
				int repId = Integer.parseInt(jsonObj.getString("repid"));
				postResult = new CommitResult(0, msg, repId, -1);
			} else {
				int reason = jsonObj.getInt("reason");
				postResult = new CommitResult(reason, null, -1, -1);
			}
		} catch (JSONException jse) {
			jse.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return postResult;
	}

	/**
	 * Unlike httpReply, the result starts as null, so a non-200 status or an exception makes this
	 * return null instead of a -1 result.
	 */
	public static CommitResult httpAddMessage(HttpClient httpClient, int repid,
			String msg) {

		String strUrl = HttpProtocol.mStrBaseUrl + "addMessage.php";

		CommitResult postResult = null;

		// 建立http Post联机
		HttpPost httpRequest = new HttpPost(strUrl);

		// Post运作传送变数必须用NameValuePair[]阵列储存
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("repid", repid + ""));
		params.add(new BasicNameValuePair("msg", msg));
		params.add(new BasicNameValuePair("PHPSESSID", HttpProtocol.mSessionId));
		params.add(new BasicNameValuePair("fkphp", "" + mUserId));

		try {
			// 发出HTTP request
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			// 取得HTTP response
			HttpResponse httpResponse = httpClient.execute(httpRequest);

			// 若状态码为200 ok
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// 取出回应字串
				String strRet = EntityUtils.toString(httpResponse.getEntity(),
						"UTF-8");
				postResult = jsonParseAddMessageResult(strRet);
			}
		} catch (ClientProtocolException cpe) {
			cpe.printStackTrace();
		} catch (UnsupportedEncodingException usee) {
			usee.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpRequest.abort();
		}

		return postResult;
	}

	/**
	 * On success the new message id goes into the fourth CommitResult slot, the third staying -1.
	 */
	private static CommitResult jsonParseAddMessageResult(String strRet) {
		CommitResult postResult = new CommitResult(-1, null, -1, -1);
		try {
			JSONObject jsonObj = new JSONObject(strRet);

			Boolean success = jsonObj.getBoolean("success");
			if (success) {
				String msg = jsonObj.getString("msg");
				int msgid = Integer.parseInt(jsonObj.getString("msgid"));
				postResult = new CommitResult(0, msg, -1, msgid);
			} else {
				int reason = jsonObj.getInt("reason");
				postResult = new CommitResult(reason, null, -1, -1);
			}
		} catch (JSONException jse) {
			jse.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return postResult;
	}

	/**
	 * The friends' phone numbers are sent as one "mobile" field, as the caller formatted them; a
	 * non-200 status is logged and the -1 default returned.
	 */
	public static CommitResult httpPostRequest(HttpClient httpClient,
			String strTopic, String strPay, int expTime, String strDescription,
			double latitude, double longtitude, String friendsphone) {

		Log.e(TAG, "post request----> reqname: " + strTopic + " reqpay: "
				+ strPay + " exptime: " + expTime + " reqdesc: "
				+ strDescription + " latitude: " + latitude + " longitude: "
				+ longtitude + " phoneNumbers: " + friendsphone);

		String strUrl = HttpProtocol.mStrBaseUrl + "post.php";

		// 建立http Post联机
		HttpPost httpRequest = new HttpPost(strUrl);

		// Post运作传送变数必须用NameValuePair[]阵列储存
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("name", strTopic));
		params.add(new BasicNameValuePair("desc", strDescription));
		params.add(new BasicNameValuePair("pay", strPay));
		params.add(new BasicNameValuePair("exptime", expTime + ""));
		params.add(new BasicNameValuePair("loclng", longtitude + ""));
		params.add(new BasicNameValuePair("loclat", latitude + ""));
		params.add(new BasicNameValuePair("PHPSESSID", HttpProtocol.mSessionId));
		params.add(new BasicNameValuePair("fkphp", mUserId + ""));
		params.add(new BasicNameValuePair("mobile", friendsphone));

		CommitResult postResults = new CommitResult(-1, null, -1, -1);
		try {
			// 发出HTTP request
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			// 取得HTTP response
			HttpResponse httpResponse = httpClient.execute(httpRequest);

			// 若状态码为200 ok
			int statuscode = httpResponse.getStatusLine().getStatusCode();
			if (statuscode == HttpStatus.SC_OK) {
				// 取出回应字串
				String strRet = EntityUtils.toString(httpResponse.getEntity(),
						"UTF-8");
				postResults = jsonParsePostResult(strRet);

			} else {
				Log.e(TAG, "statusCode: " + statuscode);
			}
		} catch (ClientProtocolException cpe) {
			cpe.printStackTrace();
		} catch (UnsupportedEncodingException usee) {
			usee.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpRequest.abort(); // 终止http post链接
		}

		return postResults;
	}

	/**
	 * Also parses the responses of httpPostSetting and httpEmailMobileUpdate; both id slots are 0
	 * on success and on a server rejection alike.
	 */
	private static CommitResult jsonParsePostResult(String strRet) {
		Log.e(TAG, "jsonParsePostResult: " + strRet);
		CommitResult postResult = new CommitResult(-1, null, -1, -1);
		try {
			JSONObject jsonObj = new JSONObject(strRet);

			Boolean success = jsonObj.getBoolean("success");

			if (success) {
				String msg = jsonObj.getString("msg");
				postResult = new CommitResult(0, msg, 0, 0);
			} else {
				int reason = jsonObj.getInt("reason");
				postResult = new CommitResult(reason, null, 0, 0);
			}
		} catch (JSONException jse) {
			jse.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return postResult;
	}

	/**
	 * Differs from httpPostRequest in posting to postshare.php, adding the "show" flag, and
	 * sending the phone numbers as "friends" instead of "mobile".
	 */
	public static CommitResult httpPostConsult(HttpClient httpClient,
			String strTopic, String strPay, int expTime, String strDescription,
			double latitude, double longtitude, int show, String friendsphone) {

		Log.e(TAG, "post consult----> reqname: " + strTopic + " reqpay: "
				+ strPay + " exptime: " + expTime + " reqdesc: "
				+ strDescription + " latitude: " + latitude + " longitude: "
				+ longtitude + "show:" + show + " phoneNumbers: " + friendsphone);

		String strUrl = HttpProtocol.mStrBaseUrl + "postshare.php";

		// 建立http Post联机
		HttpPost httpRequest = new HttpPost(strUrl);

		// Post运作传送变数必须用NameValuePair[]阵列储存
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("name", strTopic));
		params.add(new BasicNameValuePair("desc", strDescription));
		params.add(new BasicNameValuePair("pay", strPay));
		params.add(new BasicNameValuePair("exptime", expTime + ""));
		params.add(new BasicNameValuePair("loclng", longtitude + ""));
		params.add(new BasicNameValuePair("loclat", latitude + ""));
		params.add(new BasicNameValuePair("show", show + ""));
		params.add(new BasicNameValuePair("PHPSESSID", HttpProtocol.mSessionId));
		params.add(new BasicNameValuePair("fkphp", mUserId + ""));
		params.add(new BasicNameValuePair("friends", friendsphone));

		CommitResult postResults = new CommitResult(-1, null, -1, -1);
		try {
			// 发出HTTP request
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			// 取得HTTP response
			HttpResponse httpResponse = httpClient.execute(httpRequest);

			// 若状态码为200 ok
			int statuscode = httpResponse.getStatusLine().getStatusCode();
			if (statuscode == HttpStatus.SC_OK) {
				// 取出回应字串
				String strRet = EntityUtils.toString(httpResponse.getEntity(),
						"UTF-8");
				postResults = jsonParseConsultResult(strRet);

			} else {
				Log.e(TAG, "statusCode: " + statuscode);
			}
		} catch (ClientProtocolException cpe) {
			cpe.printStackTrace();
		} catch (UnsupportedEncodingException usee) {
			usee.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpRequest.abort(); // 终止http post链接
		}

		return postResults;
	}

	/**
	 * Same shape as jsonParsePostResult: 0 plus the message on success, the reason on failure, -1
	 * in every slot when the JSON cannot be read.
	 */
	private static CommitResult jsonParseConsultResult(String strRet) {
		Log.e(TAG, "jsonParseConsultResult: " + strRet);
		CommitResult postResult = new CommitResult(-1, null, -1, -1);
		try {
			JSONObject jsonObj = new JSONObject(strRet);
			Boolean success = jsonObj.getBoolean("success");
			if (success) {
				String msg = jsonObj.getString("msg");
				postResult = new CommitResult(0, msg, 0, 0);
			} else {
				int reason = jsonObj.getInt("reason");
				postResult = new CommitResult(reason, null, 0, 0);
			}
		} catch (JSONException jse) {
			Log.e(TAG, "jsonParseConsultResult: jsonexception");
			jse.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return postResult;
	}

	/**
	 * Returns null on a non-200 status or an exception, because the result here starts as null
	 * rather than the -1 default.
	 */
	public static CommitResult httpPostSetting(HttpClient httpClient,
			int distance, String strLabels) {

		String strUrl = HttpProtocol.mStrBaseUrl + "updateUser.php";

		HttpPost httpRequest = new HttpPost(strUrl);

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("distance", distance + ""));
		params.add(new BasicNameValuePair("provides", strLabels));
		params.add(new BasicNameValuePair("PHPSESSID", HttpProtocol.mSessionId));
		params.add(new BasicNameValuePair("fkphp", mUserId + ""));
		CommitResult postResult = null;

		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse httpResponse = httpClient.execute(httpRequest);

			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String strRet = EntityUtils.toString(httpResponse.getEntity(),
						"UTF-8");
				postResult = jsonParsePostResult(strRet);
			}
		} catch (ClientProtocolException cpe) {
			cpe.printStackTrace();
		} catch (UnsupportedEncodingException usee) {
			usee.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpRequest.abort();
		}
		return postResult;
	}

	/**
	 * Finishes a request: with replyId 0 the request itself is sent, with a
	 * positive replyId the reply is sent instead.
	 */
	public static CommitResult httpRequestFinish(HttpClient httpClient,
			int requestId, int replyId) {

		String strUrl = HttpProtocol.mStrBaseUrl + "finishRequest.php";

		CommitResult postResult = new CommitResult(-1, null, -1, -1);

		// 建立http Post联机
		HttpPost httpRequest = new HttpPost(strUrl);

		// Post运作传送变数必须用NameValuePair[]阵列储存
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// A negative replyId sends neither "reqid" nor "repid", only the session and user id.
		if (replyId == 0) {
			params.add(new BasicNameValuePair("reqid", requestId + ""));
		} else if (replyId > 0) {
			params.add(new BasicNameValuePair("repid", replyId + ""));
		}
		params.add(new BasicNameValuePair("PHPSESSID", HttpProtocol.mSessionId));
		params.add(new BasicNameValuePair("fkphp", "" + mUserId));

		try {
			// 发出HTTP request
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			// 取得HTTP response
			HttpResponse httpResponse = httpClient.execute(httpRequest);

			// 若状态码为200 ok
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// 取出回应字串
				String strRet = EntityUtils.toString(httpResponse.getEntity(),
						"UTF-8");
				postResult = jsonParseRequestFinishResult(strRet);
			}
		} catch (ClientProtocolException cpe) {
			cpe.printStackTrace();
		} catch (UnsupportedEncodingException usee) {
			usee.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpRequest.abort();
		}

		return postResult;
	}

	/**
	 * On failure the id slots are -1, while a success puts 0 in them.
	 */
	private static CommitResult jsonParseRequestFinishResult(String strRet) {
		CommitResult postResult = new CommitResult(-1, null, -1, -1);
		try {
			JSONObject jsonObj = new JSONObject(strRet);

			Boolean success = jsonObj.getBoolean("success");
			if (success) {
				String msg = jsonObj.getString("msg");
				postResult = new CommitResult(0, msg, 0, 0);
			} else {
				int reason = jsonObj.getInt("reason");
				postResult = new CommitResult(reason, null, -1, -1);
			}
		} catch (JSONException jse) {
			jse.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return postResult;
	}

	/**
	 * Returns true when both provider arrays parsed; the list is then read through
	 * getmProviderList. All errors fall into the single catch.
	 */
	public static boolean httpGetProviders(HttpClient httpClient,
			String strTitle, double latitude, double longtitude) {
		String strUrl = HttpProtocol.mStrBaseUrl + "postGetProviders.php";

		HttpPost httpRequest = new HttpPost(strUrl);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("PHPSESSID", HttpProtocol.mSessionId));
		params.add(new BasicNameValuePair("fkphp", mUserId + ""));
		params.add(new BasicNameValuePair("name", strTitle));
		params.add(new BasicNameValuePair("loclat", latitude + ""));
		params.add(new BasicNameValuePair("loclng", longtitude + ""));

		boolean returnValue = false;

		try {
			// 发出HTTP request
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			// 取得HTTP response
			HttpResponse httpResponse = httpClient.execute(httpRequest);

			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String strRet = EntityUtils.toString(httpResponse.getEntity(),
						"UTF-8");
				returnValue = jsonParseProviders(strRet);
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
	 * Appends the "nearby" providers first and the "recommend" ones after them into one list;
	 * every Provider gets 1 as its last argument whichever array it came from.
	 */
	private static boolean jsonParseProviders(String strRet) {
		Log.e(TAG, "jsonParseProviders: " + strRet);

		boolean returnValue = false;
		List<Provider> providerList = new ArrayList<Provider>();

		try {
			JSONObject jsonObj = new JSONObject(strRet);

			Boolean success = jsonObj.getBoolean("success");
			if (success) {
				JSONArray jsonArray;
				jsonArray = jsonObj.getJSONArray("nearby");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonProvider = jsonArray.getJSONObject(i);
					String strName = jsonProvider.getString("name");
					String strMobile = jsonProvider.getString("mobile");
					double latitude = Double.parseDouble(jsonProvider
							.getString("loclat"));
					double longtitude = Double.parseDouble(jsonProvider
							.getString("loclng"));
					String headImgUrl = jsonProvider.getString("imgUrl");
					int online = jsonProvider.getInt("status");
					Provider provider = new Provider(strName, strMobile,
							latitude, longtitude, headImgUrl, online, 1);

					providerList.add(provider);
				}

				jsonArray = jsonObj.getJSONArray("recommend");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonProvider = jsonArray.getJSONObject(i);
					String strName = jsonProvider.getString("name");
					String strMobile = jsonProvider.getString("mobile");
					double latitude = Double.parseDouble(jsonProvider
							.getString("loclat"));
					double longtitude = Double.parseDouble(jsonProvider
							.getString("loclng"));
					String headImgUrl = jsonProvider.getString("imgUrl");
					int online = jsonProvider.getInt("status");
					Provider provider = new Provider(strName, strMobile,
							latitude, longtitude, headImgUrl, online, 1);

					providerList.add(provider);
				}
				returnValue = true;
			}
			// Reached with an empty list when "success" is false, so the shared list is emptied;
			// an exception before this line leaves the old list untouched.
			mProviderList = providerList;

		} catch (Exception e) {
			e.printStackTrace();

		}

		return returnValue;
	}

	/*
	 * 上传头像到服务器
	 */
	public static CommitResult httpUploadHeadPhoto(String filename) {
		// Sends the image as a multipart upload through its own commons-httpclient client created
		// per call, not the HttpClient the other methods receive, so session and user id travel
		// only as form parts.
		Log.e(TAG, "httpUploadHradPhoto: " + filename);
		CommitResult result = new CommitResult(-1, null, -1, -1);

		File targetFile = new File(filename);
		String targetFilename = targetFile.getName();
		String strUrl = HttpProtocol.mStrBaseUrl + "uploadImage.php";

		PostMethod postMethod = new PostMethod(strUrl);

		StringPart strpart = new StringPart("PHPSESSID", mSessionId);
		StringPart strUserId = new StringPart("fkphp", mUserId + "");

		try {
			// Only the file's base name is sent as the part's filename; a missing file makes
			// FilePart throw, which the catch turns into the -1 default result.
			FilePart fp = new FilePart("userimage", targetFilename, targetFile);

			Part[] parts = { strpart, strUserId, fp };

			MultipartRequestEntity mrp = new MultipartRequestEntity(parts,
					postMethod.getParams());
			postMethod.setRequestEntity(mrp);

			int statusCode;

			org.apache.commons.httpclient.HttpClient client = new org.apache.commons.httpclient.HttpClient();
			statusCode = client.executeMethod(postMethod);

			if (statusCode == HttpStatus.SC_OK) {
				result = jsonParseHeadImage(postMethod.getResponseBodyAsString());
			} else {
				Log.e(TAG, "httpStat: " + statusCode);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// releaseConnection runs on every path so the per-call client's connection is returned
			// after the body was read or an error occurred.
			postMethod.releaseConnection();
		}

		return result;
	}

	/**
	 * On success the stored file name goes into the message slot of the result; on failure both
	 * the reason and the server message are kept.
	 */
	private static CommitResult jsonParseHeadImage(String resultString) {

		Log.e(TAG, "CommitResult: " + resultString);
		CommitResult result = new CommitResult(-1, null, -1, -1);

		try {
			JSONObject jsonObj = new JSONObject(resultString);
			Boolean success = jsonObj.getBoolean("success");
			if (success) {
				String filename = jsonObj.getString("filename");
				// The value is discarded, but getString still throws when "msg" is absent, so such
				// a response ends in the -1 default even though "success" was true.
				jsonObj.getString("msg");
				result = new CommitResult(0, filename, 0, 0);
			} else {
				int reason = jsonObj.getInt("reason");
				String message = jsonObj.getString("msg");
				result = new CommitResult(reason, message, 0, 0);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * 获得所有的更新信息，包括请求，回复，消息
	 * 
	 * @param httpClient
	 *            ：与服务器实现连接的对象
	 * @param timestamp
	 *            ：在此时间戳至今的数据（为空时不发送）
	 */

	public static boolean httpSyncAllData(HttpClient httpClient, String timestamp) {
		// Returns true when requests, replies and messages were all fetched and parsed; the
		// results are read through the getters for the four shared lists.
		String strUrl = HttpProtocol.mStrBaseUrl + "getRefreshAll.php";

		HttpPost httpRequest = new HttpPost(strUrl);
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("PHPSESSID", mSessionId));
		params.add(new BasicNameValuePair("fkphp", mUserId + ""));

		// With a null timestamp the field is left out entirely instead of being sent as text.
		if (timestamp != null) {
			params.add(new BasicNameValuePair("timestamp", timestamp));
		}

		boolean returnValue = false;

		try {
			// 发出HTTP request
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			// 取得HTTP response
			HttpResponse httpResponse = httpClient.execute(httpRequest);

			// 若状态码为200 ok
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// 取出回应字串
				String strRet = EntityUtils.toString(httpResponse.getEntity(),
						"UTF-8");
				returnValue = jsonParseAllData(strRet);

			}
		} catch (ClientProtocolException cpe) {
			cpe.printStackTrace();
		} catch (UnsupportedEncodingException usee) {
			usee.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpRequest.abort();
		}

		return returnValue;

	}

	/**
	 * Builds four lists locally and assigns them to the shared fields together only after all four
	 * arrays parsed, so a failure in any array leaves all previous lists in place.
	 */
	private static boolean jsonParseAllData(String strRet) {
		Log.e(TAG, "jsonParseAllData: " + strRet);
		boolean success = false;

		ArrayList<Request> updatedRequestList = new ArrayList<Request>();
		ArrayList<Reply> replyList = new ArrayList<Reply>();
		ArrayList<Reply> replyForOthers = new ArrayList<Reply>();
		ArrayList<ChatMessage> msgList = new ArrayList<ChatMessage>();

		try {
			JSONObject jsonObj = new JSONObject(strRet);

			success = jsonObj.getBoolean("success");
			if (success) {
				String timestamp = jsonObj.getString("timestamp");
				JSONArray jsonArray = jsonObj.getJSONArray("postings");

				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonreq = jsonArray.getJSONObject(i);
					int reqid = Integer.parseInt(jsonreq.getString("id"));
					String name = jsonreq.getString("name");
					String pay = jsonreq.getString("pay");
					String submitTime = jsonreq.getString("time");
					String finishTime = jsonreq.getString("timefinish");
					String expTime = jsonreq.getString("exptime");
					String desc = jsonreq.getString("desc");
					int userid = Integer.parseInt(jsonreq.getString("userid"));
					double loclat = Double.parseDouble(jsonreq
							.getString("loclat"));
					double loclng = Double.parseDouble(jsonreq
							.getString("loclng"));
					int status = Integer.parseInt(jsonreq.getString("status"));
					Boolean expired = jsonreq.getString("expired")
							.equalsIgnoreCase("1") ? true : false;
					int finished = Integer.parseInt(jsonreq
							.getString("finished"));
					int timeleft = Integer.parseInt(jsonreq
							.getString("timeleft"));

					// The sync postings carry no distance, nickname or image url, so 0.00 and
					// nulls are passed; the parsed "status" value is not passed on.
					Request p = new Request(reqid, name, pay, submitTime,
							expTime, desc, userid, loclat, loclng, expired,
							finished, finishTime, null, null, 0.00, timeleft, 0);

					updatedRequestList.add(p);
				}

				jsonArray = jsonObj.getJSONArray("my_replies");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonreq = jsonArray.getJSONObject(i);

					int replyId = Integer.parseInt(jsonreq.getString("id"));
					int userId = Integer.parseInt(jsonreq.getString("userid"));
					int reqId = Integer.parseInt(jsonreq.getString("reqid"));
					String time = jsonreq.getString("time");
					String replyInfo = jsonreq.getString("desc");
					// Replies to the user's own requests get their text wrapped in double quotes,
					// e.g. hello becomes "hello"; replies in other_replies keep the text unquoted.
					replyInfo = "\"" + replyInfo + "\"";
					String nickname = jsonreq.getString("nickname");
					String headimg = jsonreq.getString("imgurl");
					String mobile = jsonreq.getString("mobile");
					Reply r = new Reply(replyId, userId, reqId, time, replyInfo,
							headimg, nickname, mobile);
					replyList.add(r);
				}

				jsonArray = jsonObj.getJSONArray("other_replies");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonreq = jsonArray.getJSONObject(i);

					int replyId = Integer.parseInt(jsonreq.getString("id"));
					int userId = Integer.parseInt(jsonreq.getString("userid"));
					int reqId = Integer.parseInt(jsonreq.getString("reqid"));
					String time = jsonreq.getString("time");
					String replyInfo = jsonreq.getString("desc");
					String nickname = jsonreq.getString("nickname");
					String headimg = jsonreq.getString("imgurl");
					String mobile = jsonreq.getString("mobile");

					Reply r = new Reply(replyId, userId, reqId, time, replyInfo,
							headimg, nickname, mobile);

					replyForOthers.add(r);
				}

				jsonArray = jsonObj.getJSONArray("messages");

				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonreq = jsonArray.getJSONObject(i);

					int userid = Integer.parseInt(jsonreq.getString("userid"));
					int msgid = Integer.parseInt(jsonreq.getString("id"));
					// A message may lack a reply or request link; a missing or non-numeric "repid"
					// or "reqid" falls back to 0 instead of failing the whole sync.
					int repid = 0;
					try
					 {
						repid = Integer.parseInt(jsonreq.getString("repid"));
					} catch (Exception e) {
						repid = 0;
					}
					int reqid = 0;
					try {
						reqid = Integer.parseInt(jsonreq.getString("reqid"));
					} catch (Exception e) {
						reqid = 0;
					}

					// The status is rendered in hexadecimal so its last hex digit can be tested,
					// e.g. 18 gives "12" and 3 gives "3".
					String tmpStatus = Integer.toHexString(jsonreq
							.getInt("status"));

					// charAt yields the character code, not the digit's value: '2' has code 0x32,
					// so 18 ("12") ends in 0x32 while 3 ("3") ends in 0x33.
					int status = tmpStatus.charAt(tmpStatus.length() - 1);

					// a status whose last hex digit is '2' marks the message as unread
					int isRead = ChatMessage.READED;
					if (status == 0x32) {
						isRead = ChatMessage.UNREADED;
					}

					String time = jsonreq.getString("time");

					String msg = jsonreq.getString("msg");

					String nickname = jsonreq.getString("nickname");

					ChatMessage cMessage = new ChatMessage(msgid, userid,
							repid, reqid, time, msg, nickname, isRead);

					msgList.add(cMessage);
				}

				// Replaced even when the lists are empty, so after a sync the getters always
				// return this sync's lists, not a merge with earlier ones.
				mMyRequestList = updatedRequestList;
				mMyReplyList = replyList;
				mOtherReplyList = replyForOthers;
				mMsgList = msgList;
				// The timestamp moves only when something arrived, so a caller passing
				// getmTimestamp() back in asks again from the same point after an empty sync.
				if (mMyRequestList.size() > 0 || mMyReplyList.size() > 0
						|| mOtherReplyList.size() > 0 || mMsgList.size() > 0) {
					mTimestamp = timestamp;
				}
			}
		} catch (JSONException jse) {
			Log.e(TAG, "jsonParseAllData_jsonexception: ");
			jse.printStackTrace();
			// Any parse error returns false even when the server flag was true, and nothing has
			// been assigned yet at that point.
			return false;
		} catch (Exception e) {
			Log.e(TAG, "jsonParseAllData_exception: ");
			e.printStackTrace();
			return false;
		}

		return success;

	}

	/**
	 * Sends the message id with "old" set to "1"; unlike most calls here no fkphp field is sent.
	 */
	public static boolean httpUpdateMessageStatus(HttpClient httpClient,
			int msgId) {

		String strUrl = HttpProtocol.mStrBaseUrl + "updateMessage.php";
		HttpPost httpUpdate = new HttpPost(strUrl);

		List<NameValuePair> pairs = new ArrayList<NameValuePair>();

		pairs.add(new BasicNameValuePair("PHPSESSID", mSessionId));
		pairs.add(new BasicNameValuePair("msgid", msgId + ""));
		pairs.add(new BasicNameValuePair("old", "1"));

		try {
			httpUpdate.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
			HttpResponse httpResponse = httpClient.execute(httpUpdate);

			// Returning inside the try still reaches the finally block, so the request is aborted
			// on this path too.
			if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				return false;
			}

			String strRet = EntityUtils.toString(httpResponse.getEntity(),
					"UTF-8");

			return jsonParseUpdataMessage(strRet);

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			httpUpdate.abort();
		}

		return false;
	}

	/**
	 * Returns the server's "success" flag, or false when the body is not JSON or lacks the flag.
	 */
	private static boolean jsonParseUpdataMessage(String strRet) {
		boolean returnValue = false;
		try {
			JSONObject object = new JSONObject(strRet);

			returnValue = object.getBoolean("success");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return returnValue;
	}

	/**
	 * Returns the parsed Request, or null on a non-200 status, a false flag or any exception.
	 */
	public static Request httpGetRequestById(HttpClient httpClient, int reqId) {
		Request updatedRequest = null;
		String strUrl = HttpProtocol.mStrBaseUrl + "getRequestDetail.php";
		HttpPost httpRequest = new HttpPost(strUrl);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("PHPSESSID", mSessionId));
		params.add(new BasicNameValuePair("fkphp", mUserId + ""));
		params.add(new BasicNameValuePair("reqid", reqId + ""));

		try {
			// 发出HTTP request
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			// 取得HTTP response
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			// 若状态码为200 ok
			if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {

				return updatedRequest;
			}
			// 取出回应字串
			String strRet = EntityUtils
					.toString(httpResponse.getEntity(), "UTF-8");
			updatedRequest = jsonParseRequest(strRet);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpRequest.abort();
		}
		return updatedRequest;
	}

	/**
	 * Here "postings" is read as a single object, not an array; the image url is kept, the
	 * nickname is null and distance is 0.0.
	 */
	private static Request jsonParseRequest(String strRet) {
		Log.e(TAG, "jsonParseRequest: " + strRet);

		Request curRequest = null;
		try {
			JSONObject jsonObj = new JSONObject(strRet);
			if (jsonObj.getBoolean("success")) {
				JSONObject jsonReq = jsonObj.getJSONObject("postings");
				String strReqId = jsonReq.getString("id");
				String strName = jsonReq.getString("name");
				String strPay = jsonReq.getString("pay");
				String strTime = jsonReq.getString("time");
				String strFinishTime = jsonReq.getString("timefinish");
				String strExpTime = jsonReq.getString("exptime");
				String strDesc = jsonReq.getString("desc");
				String strUserId = jsonReq.getString("userid");
				double latitude = Double
						.parseDouble(jsonReq.getString("loclat"));
				double longtitude = Double.parseDouble(jsonReq
						.getString("loclng"));
				int timeleft = jsonReq.getInt("timeleft");

				int reqId = Integer.parseInt(strReqId);
				int userId = Integer.parseInt(strUserId);
				String headImgUrl = jsonReq.getString("imgurl");
				Boolean expired = jsonReq.getString("expired")
						.equalsIgnoreCase("1") ? true : false;
				int finished = Integer
						.parseInt(jsonReq.getString("finished"));

				curRequest = new Request(reqId, strName, strPay, strTime,
						strExpTime, strDesc, userId, latitude, longtitude,
						expired, finished, strFinishTime, headImgUrl, null,
						0.0, timeleft, 0);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return curRequest;
	}

	/**
	 * Posts to the same updateUser.php as httpPostSetting but with account fields and a check
	 * code; a non-200 status or exception returns the -1 default.
	 */
	public static CommitResult httpEmailMobileUpdate(HttpClient httpClient,
			String checkcode, String imsi, String email, String mobile,
			String nickname)
	{
		String strUrl = HttpProtocol.mStrBaseUrl + "updateUser.php";
		CommitResult result = new CommitResult(-1, null, -1, -1);

		HttpPost httpRequest = new HttpPost(strUrl);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("checkcode", checkcode));
		params.add(new BasicNameValuePair("imsi", imsi));
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("mobile", mobile));
		params.add(new BasicNameValuePair("name", nickname));
		params.add(new BasicNameValuePair("PHPSESSID", mSessionId));
		params.add(new BasicNameValuePair("fkphp", mUserId + ""));

		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse httpResponse = httpClient.execute(httpRequest);

			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String strRet = EntityUtils.toString(httpResponse.getEntity(),
						"UTF-8");
				result = jsonParsePostResult(strRet);
			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException usee) {
			usee.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpRequest.abort();
		}

		return result;
	}

	/**
	 * Creates its own commons-httpclient client, like the head photo upload; the name and
	 * description parts are sent as UTF-8, and the whole img_url path is used as the part's file
	 * name.
	 */
	public static Provide httpAddAProvide(String title, String desc,
			String img_url) {

		Provide nProvide = new Provide(-1, -1, null, null, null, null, -1, null);

		File imgfile = null;
		if (img_url != null) {
			imgfile = new File(img_url);
		}
		String posrUrl = mStrBaseUrl + "addProvide.php";

		PostMethod postMethod = new PostMethod(posrUrl);

		StringPart sessionId = new StringPart("PHPSESSID", mSessionId);
		StringPart uid = new StringPart("fkphp", mUserId + "");
		StringPart titlePart = new StringPart("name", title, "UTF-8");
		StringPart descPart = new StringPart("desc", desc, "UTF-8");

		try {
			FilePart fp = new FilePart("provideimage", img_url, imgfile);

			Part[] parts = { sessionId, uid, titlePart, descPart, fp };

			MultipartRequestEntity mrp = new MultipartRequestEntity(parts,
					postMethod.getParams());

			postMethod.setRequestEntity(mrp);

			int statusCode;

			org.apache.commons.httpclient.HttpClient client = new org.apache.commons.httpclient.HttpClient();
			statusCode = client.executeMethod(postMethod);

			if (statusCode == HttpStatus.SC_OK) {
				InputStream instream = postMethod.getResponseBodyAsStream();

				Reader decoder = new InputStreamReader(instream, "UTF-8");
				BufferedReader buffered = new BufferedReader(decoder);

				// Only the first line of the body is parsed, so the JSON must come on one line.
				String line = buffered.readLine();
				instream.close();
				nProvide = jsonParseAddProvideResult(line);
			} else {
				Log.e(TAG, "httpStat: " + statusCode);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			postMethod.releaseConnection();
		}

		return nProvide;
	}

	/**
	 * Reads only the first element of the "provide" array; on a false flag it records the server
	 * message in LAST_ERROR and returns the default Provide with id -1.
	 */
	private static Provide jsonParseAddProvideResult(String resultStr) {
		Log.e(TAG, "jsonParseAddProvideResult: " + resultStr);
		Provide nProvide = new Provide(-1, -1, null, null, null, null, -1, null);
		JSONObject object;
		try {
			object = new JSONObject(resultStr);
			boolean success = object.getBoolean("success");

			if (success) {
				JSONArray jsonArray = object.getJSONArray("provide");

				JSONObject provide = jsonArray.getJSONObject(0);

				int provideId = provide.getInt("id");
				int userId = provide.getInt("userid");
				String title = provide.getString("name");
				String des = provide.getString("desc");
				String imgurl = provide.getString("imgurl");
				String thumbnailurl = provide.getString("thumbnail");
				int distance = provide.getInt("distance");
				String tag = provide.getString("tag");

				nProvide = new Provide(provideId, userId, title, des, imgurl,
						thumbnailurl, distance, tag);
			} else {
				// Stored for the caller to show, because the returned default Provide carries no
				// message.
				LAST_ERROR = object.getString("msg");
			}

		} catch (JSONException jse) {
			jse.printStackTrace();
		}

		return nProvide;
	}

	/**
	 * Returns a CommitResult with 0 on success, -1 on a server rejection or non-200 status; the
	 * status code is only logged.
	 */
	public static CommitResult httpDeleteAProvide(HttpClient httpClient,
			int provideid) {
		CommitResult result = new CommitResult(-1, null, -1, -1);

		String strUrl = HttpProtocol.mStrBaseUrl + "deleteProvide.php";
		HttpPost httpPost = new HttpPost(strUrl);

		List<NameValuePair> pairs = new ArrayList<NameValuePair>();

		pairs.add(new BasicNameValuePair("PHPSESSID", mSessionId));
		pairs.add(new BasicNameValuePair("fkphp", mUserId + ""));
		pairs.add(new BasicNameValuePair("provideid", provideid + ""));

		try {
			httpPost.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
			HttpResponse httpResponse = httpClient.execute(httpPost);

			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String strRet = EntityUtils.toString(httpResponse.getEntity(),
						"UTF-8");
				Log.e(TAG, "strResult: " + strRet);
				result = jsonParseDeleteProvide(strRet);
			} else {
				Log.e(TAG, "status code"
						+ httpResponse.getStatusLine().getStatusCode());
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpPost.abort();
		}

		return result;
	}

	/**
	 * A rejection keeps the server message both in the result and in LAST_ERROR, with -1 in every
	 * numeric slot.
	 */
	private static CommitResult jsonParseDeleteProvide(String resultStr) {
		Log.e(TAG, "jsonParseDeleteProvide: " + resultStr);
		CommitResult result = new CommitResult(-1, null, -1, -1);
		JSONObject jObject;
		try {
			jObject = new JSONObject(resultStr);

			boolean success = jObject.getBoolean("success");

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
	 * Returns an empty list, never null, on a non-200 status or an exception, so callers can
	 * iterate the result directly.
	 */
	public static List<Provide> httpGetProvidesById(HttpClient httpClient,
			int userId) {
		List<Provide> provides = new ArrayList<Provide>();
		String strUrl = HttpProtocol.mStrBaseUrl + "getProvides.php";
		HttpPost httpRequest = new HttpPost(strUrl);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("PHPSESSID", mSessionId));
		params.add(new BasicNameValuePair("userid", userId + ""));

		try {
			// 发出HTTP request
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			// 取得HTTP response
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			// 若状态码为200 ok
			if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				return provides;
			}
			// 取出回应字串
			String strRet = EntityUtils
					.toString(httpResponse.getEntity(), "UTF-8");
			provides = jsonParseGetProvidesById(strRet);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpRequest.abort();
		}
		return provides;
	}

	/**
	 * Reads each element of "provides" into a Provide; an error part-way returns the entries
	 * parsed before it.
	 */
	private static List<Provide> jsonParseGetProvidesById(String stringResult) {
		Log.e(TAG, "jsonParseGetProvidesById: " + stringResult);

		ArrayList<Provide> provides = new ArrayList<Provide>();

		try {
			JSONObject jObject = new JSONObject(stringResult);

			boolean success = jObject.getBoolean("success");
			if (success) {
				JSONArray jsonArray = jObject.getJSONArray("provides");
				int length = jsonArray.length();
				for (int i = 0; i < length; i++) {
					JSONObject provideObject = jsonArray.getJSONObject(i);

					int provideId = provideObject.getInt("id");
					int userId = provideObject.getInt("userid");
					String title = provideObject.getString("name");
					String des = provideObject.getString("desc");
					String imgurl = provideObject.getString("imgurl");
					String thumbnailUrl = provideObject.getString("thumbnail");
					int distance = provideObject.getInt("distance");
					String tag = provideObject.getString("tag");

					Provide nProvide = new Provide(provideId, userId, title,
							des, imgurl, thumbnailUrl, distance, tag);

					provides.add(nProvide);
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return provides;
	}

	/**
	 * Posts an empty form with no session fields; an empty list is returned on any failure.
	 */
	public static List<Label> getHotLabels(HttpClient httpClient) {
		List<Label> labels = new ArrayList<Label>();
		String strUrl = HttpProtocol.mStrBaseUrl + "getHotLabels.php";
		HttpPost httpRequest = new HttpPost(strUrl);
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

			HttpResponse httpResponse = httpClient.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				return labels;
			}
			String strRet = EntityUtils
					.toString(httpResponse.getEntity(), "UTF-8");
			labels = jsonParseGetHotLabels(strRet);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpRequest.abort();
		}
		return labels;
	}

	/**
	 * Each label's text comes from the "tag" key and its weight from "weight"; an error part-way
	 * returns the labels parsed so far.
	 */
	private static List<Label> jsonParseGetHotLabels(String result) {
		Log.e(TAG, "jsonParseGetHotLabels: " + result);
		ArrayList<Label> labels = new ArrayList<Label>();
		try {
			JSONObject jObj = new JSONObject(result);

			boolean success = jObj.getBoolean("success");
			if (success) {
				JSONArray jsonArray = jObj.getJSONArray("labels");
				int length = jsonArray.length();
				for (int i = 0; i < length; i++) {
					JSONObject labelObject = jsonArray.getJSONObject(i);

					String name = labelObject.getString("tag");
					int weight = labelObject.getInt("weight");

					Label nLabel = new Label(name, weight);

					labels.add(nLabel);
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return labels;
	}

}
