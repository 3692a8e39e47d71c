/*
 * Keeps session state for the whole process in static fields: login profile, location, phone data
 * and hint flags. A single instance, created lazily, also holds the currently registered chat,
 * post-request and MyBailin screens and the command service. The first getInstance call runs the
 * constructor. It loads saved location, address, hint flags, friend numbers, plugin flag and login
 * mobile from Config, and creates the shared ErrorMessages and ImageDownloader. Until that call,
 * the static fields hold only their declared defaults. Screens register with set methods, clear
 * with reset methods and are fetched with get methods. getCmdService returns null until
 * registerCmdService has stored a service.
 */
package com.pridato.android.bangongweixiu.client.session;

import android.util.Log;

import com.pridato.android.bangongweixiu.client.ui.activity.FirstLevelChat;
import com.pridato.android.bangongweixiu.client.ui.activity.MyBailin;
import com.pridato.android.bangongweixiu.client.ui.activity.PostRequest;
import com.pridato.android.bangongweixiu.client.ui.activity.SecondLevelChat;
import com.pridato.android.bangongweixiu.client.ui.components.Config;
import com.pridato.android.bangongweixiu.client.ui.components.ErrorMessages;
import com.pridato.android.bangongweixiu.client.ui.components.ImageDownloader;
import com.pridato.android.bangongweixiu.parcelableBeans.Profile;
import com.pridato.android.bangongweixiu.service.serviceIpc.ICommand;

public class SessionManager {

	private final static String TAG=SessionManager.class.getSimpleName();
	public static ErrorMessages errorMessages;
	public static ImageDownloader imageDownloader;
	/**
	 * Default coordinates in degrees. The constructor's integer fallbacks 32059768 and 118793561,
	 * divided by 1000000.0, give these same values.
	 */
	public final static double DEFAULT_LATITUDE=32.059768d;
	public final static double DEFAULT_LONGITUDE=118.793561d;
	/**
	 * Fallback for last_address when Config has no SavedAddress entry.
	 */
	public final static String DEFAULT_ADDRESS="无法获取您的位置";
	
	public static boolean fuck_v880=false;
	
	public static boolean isLogined=false;
	public static Profile userProfile=null;
	
    /**
     * Loaded from the Config key SavedLocation. When it is false, any saved integer coordinates
     * are ignored and the fallbacks are used.
     */
    public static boolean hasValidSavedLocation=false;
	public static double current_latitude_d=0;
	public static double current_longitude_d=0;
	/**
	 * Last known coordinates stored as degrees times 1000000. The constructor converts them into
	 * current_latitude_d and current_longitude_d.
	 */
	public static int last_latitude_i=0;
	public static int last_longitude_i=0;
	public static String current_address=null;
	public static String last_address=null;
	
	public static String mobile=null;
	public static String imsi=null;
	/**
	 * Loaded from the Config key Friendnumbers, giving an empty string when the key is absent. The
	 * Friendnumbersgot flag defaults to false.
	 */
	public static String friendnumbers=null;
	public static boolean friendnumbersgot=false;
	
	public static boolean pluginopen;
	
	/**
	 * Each hint flag defaults to true when its Config key is absent.
	 */
	public static boolean showblockhint;
	public static boolean showinputhint;
	public static boolean showtimehint;
	public static boolean showadvancehint;
	
	public void setFirstLevelChatActivity(FirstLevelChat firstLevelChatActivity){
		this.firstLevelChatActivity=firstLevelChatActivity;
	}
	
	public void resetFirstLevelChatActivity(){
		this.firstLevelChatActivity=null;
	}
	
	public FirstLevelChat getFirstLevelChatActivity(){
		return this.firstLevelChatActivity;
	}
	
	public void setSencondLevelChatActivity(SecondLevelChat sencondLevelChatActivity){
		this.sencondLevelChatActivity=sencondLevelChatActivity;
	}
	
	public void resetSecondLevelChatActivity(){
		this.sencondLevelChatActivity=null;
	}
	
	public SecondLevelChat getSencondLevelChatActivity(){
		return this.sencondLevelChatActivity;
	}
	
	public void setPostRequestActivity(PostRequest postRequestActivity){
		this.postRequestActivity=postRequestActivity;
	}
	
	public void resetPostRequestActivity(){
		this.postRequestActivity=null;
	}
	
	public PostRequest getPostRequestActivity(){
		return this.postRequestActivity;
	}
	
	public void setMyBailinActivity(MyBailin myBailinActivity){
		this.myBailinActivity=myBailinActivity;
	}
	
	public void resetMyBailinActivity(){
		this.myBailinActivity=null;
	}
	
	public MyBailin getMyBailinActivity(){
		return this.myBailinActivity;
	}
		
	
	/**
	 * Each registered screen is null until it is set and again after its reset, so callers of the
	 * getters must handle null.
	 */
	private FirstLevelChat firstLevelChatActivity;
	private SecondLevelChat sencondLevelChatActivity;
	private PostRequest postRequestActivity;
	private MyBailin myBailinActivity;
	private ICommand mCmdService = null;
	
	/**
	 * Created on the first getInstance call; the constructor fills the static fields as a side
	 * effect.
	 */
	private static SessionManager mInstance=null;
	
	/**
	 * Order matters: last_latitude_i, last_longitude_i and last_address must be loaded before they
	 * are copied into the current_* fields below.
	 */
	private SessionManager(){
		errorMessages=new ErrorMessages();
		
		hasValidSavedLocation=Config.getmInstance().GBool("SavedLocation", false);
		if(hasValidSavedLocation){
			// The Config defaults here equal the hard-coded fallbacks, so a missing key gives the
			// same result as having no saved location.
			last_latitude_i=Config.getmInstance().GInt("SavedLatitude", 32059768);
			last_longitude_i=Config.getmInstance().GInt("SavedLongitude", 118793561);			
		}else {
			last_latitude_i=32059768;
			last_longitude_i=118793561;
		}
		last_address=Config.getmInstance().GString("SavedAddress", DEFAULT_ADDRESS);
		
		showblockhint=Config.getmInstance().GBool("ShowBlockHint", true);
		showinputhint=Config.getmInstance().GBool("ShowInputHint", true);
		showtimehint=Config.getmInstance().GBool("ShowTimeHint", true);
		showadvancehint=Config.getmInstance().GBool("ShowAdvanceHint", true);
		friendnumbers=Config.getmInstance().GString("Friendnumbers", "");
		friendnumbersgot=Config.getmInstance().GBool("Friendnumbersgot", false);
		
		pluginopen=Config.getmInstance().GBool("Pluginopen", false);
		
		// For example, 32059768 / 1000000.0 = 32.059768 degrees, which matches DEFAULT_LATITUDE.
		current_latitude_d=(double)last_latitude_i/1000000.0;
		current_longitude_d=(double)last_longitude_i/1000000.0;
		current_address=last_address;
		// Null when no login mobile has been saved.
		mobile = Config.getmInstance().GString("SavedLoginMobile",null);
		Log.e(TAG,"保存的内容："+last_latitude_i+" "+last_longitude_i+" "+last_address+" "+mobile);
		
		imageDownloader=new ImageDownloader();
	}
	
	/**
	 * Builds the instance only when mInstance is null; later calls return the same object, so
	 * Config is read only once.
	 */
	public static SessionManager getInstance(){
		if(mInstance!=null){
			return mInstance;
		}
		mInstance=new SessionManager();
		return mInstance;
	}
	
	/**
	 * Replaces any earlier service. Screens such as AddProvide reach it through getCmdService.
	 */
	public void registerCmdService(ICommand iCmd){
		
		this.mCmdService = iCmd;
	}
	
	public ICommand getCmdService(){
		return this.mCmdService;
	}
}
