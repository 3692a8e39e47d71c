/*
 * Static helpers for the client UI: logging wrappers and list dumps, an alert dialog, timestamp
 * formatting, input checks by regular expression, network and location checks, a blocking sleep, a
 * notification sound, bitmap download, and great-circle distance between two coordinates. The
 * methods share no state except the two static constants, so they can be called in any order.
 */
package com.pridato.android.bailin.client.ui.components;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.pridato.android.bailin.R;
import com.pridato.android.bailin.parcelableBeans.ChatMessage;
import com.pridato.android.bailin.parcelableBeans.Reply;
import com.pridato.android.bailin.parcelableBeans.Request;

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
	public static void d(String tag, String info) {
		Log.d(tag, "" + info);
	}

	static void e(String tag, String info) {
		Log.e(tag, "" + info);
	}

	/**
	 * Throwing and catching a new exception prints the current call stack to standard error
	 * without stopping the caller.
	 */
	public static void reportFatalError() {
		try {
			throw new Exception();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static int REQNAMELENGTH = 16;

	public static void Trace(String message) {
		Log.d("TEST", message);
	}

	/**
	 * A null list logs nothing, and each element is logged with its index through toString.
	 */
	public static void dumpYBLRequestList(String tag, List<Request> list) {
		if (list != null) {
			Log.d(tag, "DUMP");
			for (int i = 0; i < list.size(); i++) {
				Log.d(tag, "[" + i + "] = " + list.get(i).toString());
			}
		}

	}

	public static void dumpYBLReplyList(String tag, List<Reply> list) {
		if (list != null) {
			Log.d(tag, "DUMP");
			for (int i = 0; i < list.size(); i++) {
				Log.d(tag, "[" + i + "] = " + list.get(i).toString());
			}
		}
	}

	public static void dumpYBLMessageList(String tag, List<ChatMessage> list) {
		if (list != null) {
			Log.d(tag, "DUMP");
			for (int i = 0; i < list.size(); i++) {
				Log.d(tag, "[" + i + "] = " + list.get(i).toString());
			}
		}

	}

	/**
	 * The dialog has one OK button with no listener, and it cannot be cancelled with the back key,
	 * so the user must press OK to close it.
	 */
	public static void AlertDialog(Context context, String title, String content) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(title).setMessage(content)
				.setPositiveButton(R.string.alert_dialog_ok, null)
				.setCancelable(false);
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * The argument is multiplied by 1000, so it is read as seconds: 1,000,000,000 becomes
	 * 1,000,000,000,000 ms. It is formatted in the device's default time zone.
	 */
	public static String parseMillisecond(long millisecond) {
		String time;
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		Date date = new Date(millisecond * 1000);
		time = format.format(date);
		return time;
	}

	public static boolean isEmailAddr(String email) {
		// Allows letters, digits, underscore and dot before the @, then one to three
		// dot-terminated domain labels and a final label.
		String emailRegExp = "[a-zA-Z_.0-9]{1,}[0-9]{0,}@(([a-zA-z0-9]-*){1,}\\.){1,3}[a-zA-z\\-]{1,}";
		return match(emailRegExp, email);
	}

	public static boolean isUrl(String url) {

		// Only checks for a non-null, non-empty string and does not parse it.
		return (url != null && url.length() > 0);
	}

	public static boolean isMobileNum(String phoneNum) {
		// Accepts exactly 11 digits starting with 130–139, 150–159 except 154, 147, or 180–189;
		// for example 13812345678 matches and 15412345678 does not.
		String phoneRegExp = "^((13[0-9])|(15[^4,\\D])|(147)|(18[0-9]))\\d{8}$";
		return match(phoneRegExp, phoneNum);
	}

	private static boolean match(String regex, String input) {
		Pattern pattern = Pattern.compile(regex);
		// matches() must consume the whole input, so partial hits fail, and a null input throws
		// NullPointerException.
		Matcher matcher = pattern.matcher(input);

		return matcher.matches();
	}

	/**
	 * True only when there is an active network and the mobile or Wi-Fi state is CONNECTED or the
	 * active network reports connected; with no active network it returns false without checking
	 * the states.
	 */
	public static boolean isNetworkEnabled(Context context) {
		boolean flag = false;
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// a device without a mobile radio (a Wi-Fi-only tablet) has no mobile network info
		NetworkInfo mobileInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo.State mobile = mobileInfo == null ? NetworkInfo.State.UNKNOWN : mobileInfo.getState();
		NetworkInfo.State wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
		NetworkInfo ni = connManager.getActiveNetworkInfo();
		if (ni != null) {
			Log.d("State", "mobileState:" + mobile.toString() + ", wifiState:" + wifi.toString() + ",network info:" + ni.isConnected());
			if (mobile == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTED || ni.isConnected()) {
				flag = true;
			}
		}
		return flag;
	}

	/**
	 * Stricter than isNetworkEnabled: the active network must report connected and be in the
	 * CONNECTED state. Any exception is logged and counts as no network.
	 */
	public static boolean checkNetwork(Context context) {
		try {
			Log.e("start", "checkNetwork");
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm != null) {
				NetworkInfo ni = cm.getActiveNetworkInfo();
				if (ni != null && ni.isConnected() && ni.getState() == NetworkInfo.State.CONNECTED) {
					Log.e("return", "checkNetwork success");
					return true;
				}
			}
		} catch (Exception e) {
			Log.e("UpdateManager", e.getMessage());
		}
		Log.e("return", "checkNetwork fail");
		return false;
	}

	public static void delaySeconds(int sec) {
		try {
			// The product is computed in int, so sec must stay at or below 2,147,483 to fit. This
			// blocks the calling thread, and an interrupt ends the wait early after printing the
			// trace.
			Thread.sleep(sec * 1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public static void notifySound(Context context) {
		MediaPlayer mNotify;
		mNotify = MediaPlayer.create(context, R.raw.noti_sound);
		mNotify.start();
	}

	/**
	 * Each provider is checked in its own try block, so an exception from one still leaves the
	 * other's result; true if either is enabled.
	 */
	public static boolean isGPSSettingEnabled(Context context) {
		Log.e("--------", "isGPSSettingEnabled---");
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		boolean gps_enabled = false;
		boolean network_enabled = false;
		try {
			network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e("---------", "NETWORK_PROVIDER EXCEPTION");
		}

		try {
			gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e("----------", "GPS_PROVIDER EXCEPTION");
		}

		return gps_enabled || network_enabled;
	}

	/**
	 * Downloads and decodes on the calling thread. Returns null for a null URL or for data
	 * BitmapFactory cannot decode.
	 */
	public static Bitmap getBitmapFromUrl(String imgUrl) throws IOException {
		Bitmap bitmap = null;
		if (imgUrl != null) {
			BitmapFactory.Options opt;
			URL url = new URL(imgUrl);
			opt = new BitmapFactory.Options();
			// RGB_565 uses two bytes per pixel and no alpha, half the memory of ARGB_8888.
			opt.inPreferredConfig = Bitmap.Config.RGB_565;
			opt.inPurgeable = true;
			opt.inInputShareable = true;
			InputStream is = url.openConnection().getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			bitmap = BitmapFactory.decodeStream(bis, null, opt);
			bis.close();
		}
		return bitmap;
	}

	/**
	 * Earth's equatorial radius in kilometres, so getDistance returns kilometres.
	 */
	private static double EARTH_RADIUS = 6378.137;

	// 计算两经纬度坐标间的距离
	public static Double getDistance(double lat1, double lng1, double lat2, double lng2) {
		double radLat1 = rad(lat1);
		double radLat2 = rad(lat2);
		double a = radLat1 - radLat2;
		double b = rad(lng1) - rad(lng2);
		// Haversine central angle: for (0,0) to (0,1), a is 0 and b is 0.017453 rad, so s is about
		// 0.017453 and the distance about 111.32 km.
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
		s = s * EARTH_RADIUS;
		return s;
	}

	/**
	 * 角度转换成弧度
	 */
	private static double rad(double d) {
		// Degrees to radians, for example 180 to π.
		return d * Math.PI / 180.0;
	}

}
