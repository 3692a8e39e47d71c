/*
 * Holds app-wide session state in a lazily created singleton. Location, address, hint flags,
 * friend numbers and the saved login mobile are static fields. The first getInstance call loads
 * them from Config, falling back to fixed defaults, so the other static fields are only filled
 * after that call. The instance tracks the currently shown chat, request and profile activities
 * through set/reset/get trios. It also keeps the ICommand service binding, which screens fetch
 * through getCmdService to make remote calls.
 */
package com.pridato.android.bailin.client.session;

import android.util.Log;

import com.pridato.android.bailin.client.ui.activity.FirstLevelChat;
import com.pridato.android.bailin.client.ui.activity.MyBailin;
import com.pridato.android.bailin.client.ui.activity.PostRequest;
import com.pridato.android.bailin.client.ui.activity.SecondLevelChat;
import com.pridato.android.bailin.client.ui.components.Config;
import com.pridato.android.bailin.client.ui.components.ErrorMessages;
import com.pridato.android.bailin.client.ui.components.ImageDownloader;
import com.pridato.android.bailin.parcelableBeans.Profile;
import com.pridato.android.bailin.service.serviceIpc.ICommand;

public class SessionManager {
	// Some convenient constants
	public static final double DEFAULT_LATITUDE = 32.059768;
	/**
	 * Default coordinates in degrees. The constructor's integer fallbacks 32059768 and 118793561
	 * are these values multiplied by 1E6.
	 */
	public static final double DEFAULT_LONGITUDE = 118.793561;
	public static final String DEFAULT_ADDRESS = "无法获取您的位置";
	
	private static final String TAG = SessionManager.class.getSimpleName();
	public static boolean fuck_v880 = false;
	public static boolean isLogined = false;
	public static ErrorMessages errorMessages;
	public static Profile userProfile = null;
	public static boolean hasValidSavedLocation = false;
	public static double current_latitude_d = 0;
	public static double current_longitude_d = 0;
	/**
	 * Saved coordinates are kept as degrees times 1E6, so 32059768 means 32.059768; the
	 * constructor divides by 1E6 to fill the current_*_d fields.
	 */
	public static int last_latitude_i = 0;
	public static int last_longitude_i = 0;
	public static String current_address = null;
	public static String last_address = null;
	public static String mobile = null;
	public static String imsi = null;
	public static boolean showblockhint;
	public static boolean showinputhint;
	public static boolean showtimehint;
	public static boolean showadvancehint;
	
	public static String friendnumbers = null;
	public static boolean friendnumbersgot = false;
	
	public static ImageDownloader imageDownloader;
	
	public static boolean pluginopen = false;

	/**
	 * Each activity field stays null until its setter runs and returns to null on reset, so
	 * callers of these getters must handle null.
	 */
	private FirstLevelChat firstLevelChatActivity;
	public void setFirstLevelChatActivity(FirstLevelChat activity) {
		firstLevelChatActivity = activity;
	}
	public void resetFirstLevelChatActivity() {
		firstLevelChatActivity = null;
	}
	public FirstLevelChat getFirstLevelChatActivity() {
		return firstLevelChatActivity;
	}

	private SecondLevelChat sencondLevelChatActivity;
	public void setSencondLevelChatActivity(SecondLevelChat activity) {
		sencondLevelChatActivity = activity;
	}
	public void resetSecondLevelChatActivity() {
		sencondLevelChatActivity = null;
	}
	public SecondLevelChat getSencondLevelChatActivity() {
		return sencondLevelChatActivity;
	}
	
	
	private PostRequest postRequestActivity;
	public void setPostRequestActivity(PostRequest activity) {
		postRequestActivity = activity;
	}
	public void resetPostRequestActivity() {
		postRequestActivity = null;
	}
	public PostRequest getPostRequestActivity() {
		return postRequestActivity;
	}

	private MyBailin myBailinActivity;
	public void setMyBailinActivity(MyBailin activity) {
		myBailinActivity = activity;
	}
	public void resetMyBailinActivity() {
		myBailinActivity = null;
	}
	public MyBailin getMyBailinActivity() {
		return myBailinActivity;
	}

	


	/**
	 * Stays null until registerCmdService is called, and getCmdService returns that null as is.
	 */
	private ICommand mCmdService = null;	//服务端绑定的AIDL接口
	
	/********************************
	 * 单例实现
	 ********************************/
	private static SessionManager mInstance = null;
	/**
	 * Private so instances come only from getInstance; reads every persisted value from Config, so
	 * Config.getmInstance() must already work when the first getInstance call happens.
	 */
	private SessionManager () {
		errorMessages = new ErrorMessages();
		
		// Saved latitude and longitude are read only when the SavedLocation flag is true;
		// otherwise the fixed default integers are used even if old values are stored.
		hasValidSavedLocation = Config.getmInstance().GBool("SavedLocation", false);
		if(hasValidSavedLocation){
			last_latitude_i = Config.getmInstance().GInt("SavedLatitude", 32059768);
			last_longitude_i = Config.getmInstance().GInt("SavedLongitude", 118793561);
		}
		else{
			last_latitude_i = 32059768;
			last_longitude_i = 118793561;
		}
		// Read whether or not a saved location exists, defaulting to DEFAULT_ADDRESS.
		last_address = Config.getmInstance().GString("SavedAddress", DEFAULT_ADDRESS);
		
		showblockhint = Config.getmInstance().GBool("ShowBlockHint", true);
		showinputhint = Config.getmInstance().GBool("ShowInputHint", true);
		showtimehint = Config.getmInstance().GBool("ShowTimeHint", true);
		showadvancehint = Config.getmInstance().GBool("ShowAdvanceHint", true);
		
		// Defaults to an empty string here, so after construction friendnumbers is no longer null.
		friendnumbers = Config.getmInstance().GString("Friendnumbers", "");
		friendnumbersgot = Config.getmInstance().GBool("Friendnumbersgot", false);
		
		pluginopen = Config.getmInstance().GBool("Pluginopen", false);
		
		//初始显示的位置为保存的位置
		double latitrude = last_latitude_i / 1E6;
		// The shown position starts at the saved one, e.g. 118793561 / 1E6 gives 118.793561 for
		// longitude.
		double longitude = last_longitude_i / 1E6;
		current_latitude_d = latitrude;
		current_longitude_d = longitude;
		current_address = last_address;
		
		// Null when no login mobile has been saved.
		mobile = Config.getmInstance().GString("SavedLoginMobile", null);
		
		Log.e(TAG, "保存的内容：" + last_latitude_i + " " + last_longitude_i + " " +last_address + " " + mobile);
		
		imageDownloader = new ImageDownloader();
	}
	
	/**
	 * Builds the instance on the first call and returns that same instance on every later call;
	 * the first call also runs the Config loading in the constructor.
	 */
	public static SessionManager getInstance() {
		return mInstance != null ? mInstance : (mInstance = new SessionManager());
	}

	/**
	 * Replaces any earlier binding; passing null clears it.
	 */
	public void registerCmdService(ICommand cmdService) {
		mCmdService = cmdService;
	}
	
	public ICommand getCmdService() {
		return mCmdService;
	}
}
