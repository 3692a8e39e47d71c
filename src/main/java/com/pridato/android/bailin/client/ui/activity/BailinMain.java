/*
 * Builds the tab host and then starts the session in a fixed order. First the IMSI is read and one
 * CmdService is registered with SessionManager. Next the five tabs are added, the auto-login
 * thread is launched and the sync loop is started. Last come the location updates from every
 * enabled provider, the update check and the optional floating service. Session state lives in
 * SessionManager's static fields, which the other screens read. Config is written in onStop, and
 * onDestroy undoes the sync and location registrations made in onCreate.
 */
package com.pridato.android.bailin.client.ui.activity;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.pridato.android.bailin.R;
import com.pridato.android.bailin.client.file.UpdateManager;
import com.pridato.android.bailin.client.session.SessionManager;
import com.pridato.android.bailin.client.ui.components.Config;
import com.pridato.android.bailin.parcelableBeans.Profile;
import com.pridato.android.bailin.service.CmdService;
import com.pridato.android.bailin.service.FloatService;

import java.io.IOException;
import java.util.List;

/**
 * 百邻的启动界面: the five tabs (browse, post, my bailin, provide, more). It starts the session:
 * the command service and its sync loop, login by the saved mobile, location fixes, the update
 * check and the floating plugin when it was left on. The settings are saved whenever it leaves
 * the screen; when it ends, the loop stops.
 */
public class BailinMain extends TabActivity {
	private static final String TAG = BailinMain.class.getSimpleName();

	private CmdService cmdService;
	private LocationManager locationManager;

	/** 定位: each fix becomes the session's location and address, and is saved for the next start */
	private LocationListener locationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			// The static coordinates set here are read by the login, request and register calls in
			// the other screens.
			SessionManager.current_latitude_d = location.getLatitude();
			SessionManager.current_longitude_d = location.getLongitude();
			Config.getmInstance().PBool("SavedLocation", true);
			// Coordinates are saved as whole microdegrees: a latitude of 31.5 is stored as
			// 31500000, and the int cast drops any further fraction.
			Config.getmInstance().PInt("SavedLatitude", (int) (location.getLatitude() * 1E6));
			Config.getmInstance().PInt("SavedLongitude", (int) (location.getLongitude() * 1E6));
			boolean addressFound = false;
			try {
				// Asks for at most one address. Only its first line is kept. When the lookup
				// throws or returns nothing, the previous address stays and addressFound stays
				// false.
				List<Address> addresses = new Geocoder(BailinMain.this).getFromLocation(location.getLatitude(),
						location.getLongitude(), 1);
				if (addresses != null && addresses.size() > 0) {
					SessionManager.current_address = addresses.get(0).getAddressLine(0);
					Config.getmInstance().PString("SavedAddress", SessionManager.current_address);
					addressFound = true;
				}
			} catch (IOException e) {
				Log.e(TAG, "no address: " + e.getMessage());
			}
			// The post tab is told of the fix only if it has registered itself with
			// SessionManager; otherwise it is skipped.
			PostRequest postRequest = SessionManager.getInstance().getPostRequestActivity();
			if (postRequest != null) {
				postRequest.updateAddress(addressFound);
			}
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SessionManager.getInstance();
		// The IMSI is set before anything below uses it, since both the auto-login here and
		// Register pass it to the server.
		SessionManager.imsi = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();

		// This single CmdService is the one that the other screens reach through
		// SessionManager.getInstance().getCmdService().
		cmdService = new CmdService(getApplicationContext());
		SessionManager.getInstance().registerCmdService(cmdService);

		TabHost tabHost = getTabHost();
		// The tags and the order of addition fix the tab order: browse, post, my bailin, provide,
		// more.
		addTab(tabHost, "browse", R.string.tab_browseRequests, R.drawable.tab_browse_selector, BrowseRequests.class);
		addTab(tabHost, "post", R.string.tab_post, R.drawable.tab_post_selector, PostRequest.class);
		addTab(tabHost, "mybailin", R.string.tab_myBailin, R.drawable.tab_mybailin_selector, MyBailin.class);
		addTab(tabHost, "provide", R.string.tab_provide, R.drawable.tab_provide_selector, PostProvide.class);
		addTab(tabHost, "more", R.string.tab_more, R.drawable.tab_more_selector, More.class);

		// 自动登陆
		if (SessionManager.mobile != null && SessionManager.isLogined == false) {
			new Thread() {
				public void run() {
					Profile profile = cmdService.login(SessionManager.imsi, SessionManager.mobile, null, null,
							SessionManager.current_latitude_d, SessionManager.current_longitude_d);
					if (profile != null) {
						SessionManager.userProfile = profile;
						SessionManager.mobile = profile.mobile;
						SessionManager.isLogined = true;
					}
					Log.e(TAG, "auto login: " + (profile != null));
				}
			}.start();
		}
		// The sync loop starts right after the login thread is launched, without waiting for that
		// thread to finish.
		cmdService.startSync();

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// getProviders(true) lists only the enabled providers. Each is asked for fixes no more
		// often than every 60000 ms and only after at least 100 m of movement.
		for (String provider : locationManager.getProviders(true)) {
			locationManager.requestLocationUpdates(provider, 60000, 100, locationListener);
		}

		new UpdateManager(this).checkUpdate();

		if (SessionManager.pluginopen) {
			startService(new Intent(this, FloatService.class));
		}
	}

	/**
	 * The indicator view carries the tab's label and icon. The content is an Intent, so the tab
	 * host runs that activity inside the tab.
	 */
	private void addTab(TabHost tabHost, String tag, int label, int icon, Class<?> activity) {
		View indicator = getLayoutInflater().inflate(R.layout.tabs_bg, null);
		((TextView) indicator.findViewById(R.id.tabText)).setText(label);
		((ImageView) indicator.findViewById(R.id.tabImage)).setImageResource(icon);
		tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(indicator).setContent(new Intent(this, activity)));
	}

	@Override
	public void onStop() {
		// Writes the values stored through Config (location, address) each time the screen goes
		// away. A write failure is only logged, and the stop goes on.
		try {
			Config.getmInstance().PWrite();
		} catch (IOException e) {
			Log.e(TAG, "cannot save the settings: " + e.getMessage());
		}
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Stops the loop and removes the listener, so no location fix reaches this activity after
		// it is gone.
		cmdService.stopSync();
		locationManager.removeUpdates(locationListener);
		super.onDestroy();
	}
}
