/*
 * Static helpers used across the client: logging and list dumps, alert dialogs, time formatting,
 * input format checks, network and location-setting checks, a short blocking delay, a notification
 * sound, image download, and great-circle distance.
 */
package com.pridato.android.bangongweixiu.client.ui.components;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.pridato.android.bangongweixiu.R;
import com.pridato.android.bangongweixiu.parcelableBeans.ChatMessage;
import com.pridato.android.bangongweixiu.parcelableBeans.Reply;
import com.pridato.android.bangongweixiu.parcelableBeans.Request;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Util {

	public static void d(String TAG, String msg) {
		// Prefixing with an empty string turns a null msg into the text "null" instead of passing
		// null to Log.
		Log.d(TAG, ""+msg);
	}

	static void e(String TAG, String msg) {
		Log.e(TAG, ""+msg);
	}

	public static void reportFatalError(){
		// Prints the current stack trace without interrupting the caller
		try {
			throw new Exception();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void Trace(String message) {
		Log.d("TEST", message);
	}

	/**
	 * Logs each element with its index, for example "[0] = ...". A null list logs nothing, and an
	 * empty list logs only the DUMP header.
	 */
	public static void dumpYBLRequestList(String TAG, List<Request> reqs) {
		if( reqs != null) {
			Log.d(TAG, "DUMP");
			for(int i=0; i<reqs.size(); i++) {
				Log.d(TAG, "[" + i + "] = " + reqs.get(i).toString());
			}
		}
	}
	
	public static void dumpYBLReplyList(String TAG, List<Reply> replies) {
		if( replies != null) {
			Log.d(TAG, "DUMP");
			for(int i=0; i<replies.size(); i++) {
				Log.d(TAG, "[" + i + "] = " + replies.get(i).toString());
			}
		}
	}

	public static void dumpYBLMessageList(String TAG, List<ChatMessage> replies) {
		if( replies != null) {
			Log.d(TAG, "DUMP");
			for(int i=0; i<replies.size(); i++) {
				Log.d(TAG, "[" + i + "] = " + replies.get(i).toString());
			}
		}
	}
	
	public static int REQNAMELENGTH = 16;

	/**
	 * Non-cancelable, so only the OK button, which has no listener, closes the dialog.
	 */
	public static void AlertDialog(Context context, String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setIcon(android.R.drawable.ic_dialog_alert)

		.setTitle(title)

		.setMessage(message)

		.setPositiveButton(R.string.alert_dialog_ok, null)

		.setCancelable(false);

		AlertDialog dialog = builder.create();

		dialog.show();
	}

	/**
	 * Treats the argument as seconds: time 1 becomes 1000 ms, which is one second after the epoch,
	 * and the result is formatted in the device's default time zone.
	 */
	public static String parseMillisecond(long time){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		String dataStr = sdf.format(new Date(time*1000));//传毫秒值
		return dataStr;
	}
	
	
	public static boolean isEmailAddr(String string) {
		// Needs at least one letter, digit, underscore or dot before "@", then one to three dotted
		// domain labels, then a final label of letters or hyphens.
		String emailRegExp = "[a-zA-Z_.0-9]{1,}[0-9]{0,}@(([a-zA-z0-9]-*){1,}\\.){1,3}[a-zA-z\\-]{1,}";
		
		return match(emailRegExp,string);
	}
	
	public static boolean isUrl(String string) {
		// Only checks for a non-null, non-empty string; the URL syntax is not checked.
		if (string == null || string.length() <= 0) {
			return false;
		}
		return true;
	}
	
	public static boolean isMobileNum(String string) {
		
		// Accepts exactly 11 digits that start with 13x, 15x except 154, 147 or 18x. For example,
		// 13812345678 matches and 15412345678 does not.
		String MobileNumRegExp = "^((13[0-9])|(15[^4,\\D])|(147)|(18[0-9]))\\d{8}$";
		return Pattern.matches(MobileNumRegExp,string);
	}
	
	
	private static boolean match(String regex, String str) {
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(str);
		// matches() needs the whole string to fit the pattern, not just a part of it.
		return matcher.matches();
	}
	
	
	public static  boolean isNetworkEnabled(Context context) {
		boolean result = false;
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		 // a device without a mobile radio (a Wi-Fi-only tablet) has no mobile network info
		 NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		 NetworkInfo.State gprs = (mobile == null) ? NetworkInfo.State.UNKNOWN : mobile.getState();
		  NetworkInfo.State wifi = cm.getNetworkInfo(
		            ConnectivityManager.TYPE_WIFI).getState();
		  // Returns true only when an active network exists and at least one of mobile, Wi-Fi or
		  // the active network reports connected. With no active network the result is false
		  // whatever the per-type states are.
		  NetworkInfo mInfo = cm.getActiveNetworkInfo();

		    if (mInfo != null) {
		        Log.d("State", "mobileState:" + gprs.toString() + ", wifiState:"
		                + wifi.toString() + ",network info:" + mInfo.isConnected());

		        if (gprs == NetworkInfo.State.CONNECTED||wifi == NetworkInfo.State.CONNECTED||mInfo.isConnected()) {
		        	result=true;
		        }
		    }

		return result;
	}
	
	/**
	 * Any exception is logged and turns into false, as does a missing service or an active network
	 * that is absent or not connected.
	 */
	public static boolean checkNetwork(Context ctx) {
        try {
                Log.e("start", "checkNetwork");
                ConnectivityManager connectivity = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivity != null) {
                        NetworkInfo info = connectivity.getActiveNetworkInfo();
                        if (info != null && info.isConnected()) {
                                if (info.getState() == NetworkInfo.State.CONNECTED) {
                                    Log.e("return", "checkNetwork success");
                                        return true;
                                }
                        }
                }
                
        } catch (Exception e) {
                Log.e("UpdateManager", e.getMessage());
        }
        Log.e("return", "checkNetwork fail");
        return false;
	} 
	
	public static void delaySeconds(int time){
		try {
			// Blocks the calling thread for time seconds, for example 3 gives 3000 ms. If
			// interrupted, it logs the exception and returns early.
			Thread.sleep(time * 1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	public static void notifySound(Context context){
		// Creates a new player on every call, and this method does not release it.
		MediaPlayer mNotify = MediaPlayer.create(context, R.raw.noti_sound);
		mNotify.start();
	}
	
	/**
	 * 检查GPS或网络定位是否开启
	 * 
	 * @param context
	 * @return true 已开启GPS或网络定位
	 */
	public static  boolean isGPSSettingEnabled(Context context){
		Log.e("--------", "isGPSSettingEnabled---");
		LocationManager lm = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
		boolean gps_enabled =false;
		boolean network_enabled=false;
		// Each provider is checked in its own try block, so an exception from one provider does
		// not stop the other from being read.
		try{
        	network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);			
		}catch(Exception ex){ 
			ex.printStackTrace();
			Log.e("---------", "NETWORK_PROVIDER EXCEPTION");
		}
		try{
        	gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);			
		}catch(Exception ex){ 
			ex.printStackTrace();
			Log.e("----------", "GPS_PROVIDER EXCEPTION");
		}
		//如果GPS或网络定位开启，则返回true
		if(!gps_enabled && !network_enabled){
			return false;
		}else {
			return true;
		}
	}
	/**
	 * Returns null for a null URL, and also when the stream cannot be decoded. Connection and read
	 * errors are thrown to the caller.
	 */
	public static Bitmap getBitmapFromUrl(String imgUrl) throws IOException {
		Bitmap bmp = null;
		if (imgUrl != null) {
			URL imageURL = new URL(imgUrl);
			BitmapFactory.Options opt = new BitmapFactory.Options();
			// RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888, with no alpha channel.
			opt.inPreferredConfig = Bitmap.Config.RGB_565;
			opt.inPurgeable = true;
			opt.inInputShareable = true;
			InputStream inputStream = imageURL.openConnection()
					.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(inputStream);
			bmp = BitmapFactory.decodeStream(bis, null, opt);
			bis.close();
		}
		return bmp;
	}
	
	/**
	 * Equatorial radius in kilometres, so getDistance returns kilometres.
	 */
	private static double EARTH_RADIUS	= 6378.137;

	private static double rad(double d) {
		return d * Math.PI / 180.0;
	}
	
	/**
	 * Haversine formula on a sphere. Example: points 1 degree of latitude apart at the same
	 * longitude give a = 0.017453 rad, so s = 2·asin(sin(0.0087266)) = 0.017453, and times
	 * 6378.137 that is about 111.32 km.
	 */
	public static Double getDistance(double lat1, double lng1, double lat2,
			double lng2) {
		double radLat1 = rad(lat1);
		double radLat2 = rad(lat2);
		double a = radLat1 - radLat2;
		double b = rad(lng1) - rad(lng2);
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
				+ Math.cos(radLat1) * Math.cos(radLat2)
				* Math.pow(Math.sin(b / 2), 2)));
		s = s * EARTH_RADIUS;
		return s;
	}
}
