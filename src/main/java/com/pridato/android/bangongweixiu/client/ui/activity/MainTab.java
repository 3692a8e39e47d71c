package com.pridato.android.bangongweixiu.client.ui.activity;

import android.app.TabActivity;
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
import android.widget.TabHost;
import android.widget.TextView;

import com.pridato.android.bangongweixiu.R;
import com.pridato.android.bangongweixiu.client.file.UpdateManager;
import com.pridato.android.bangongweixiu.client.session.SessionManager;
import com.pridato.android.bangongweixiu.client.ui.components.Config;
import com.pridato.android.bangongweixiu.parcelableBeans.Profile;
import com.pridato.android.bangongweixiu.service.CmdService;
import com.pridato.android.bangongweixiu.service.FloatService;

import java.io.IOException;
import java.util.List;

/**
 * 启动界面：五个标签页（看需求、我需要、我的、我提供、更多）的宿主。
 * It starts the session: SessionManager, the command service and its sync loop, the login with the
 * saved mobile, the location fixes, the update check and the plugin. Config is saved whenever it
 * leaves the screen; when it ends, the sync loop stops.
 */
public class MainTab extends TabActivity {

	private static final String TAG = MainTab.class.getSimpleName();

	private CmdService cmdService;
	private LocationManager locationManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SessionManager sessionManager = SessionManager.getInstance();
		try {
			SessionManager.imsi = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getSubscriberId();
		} catch (SecurityException e) {
			Log.e(TAG, "cannot read the imsi");
		}
		cmdService = new CmdService(getApplicationContext());
		sessionManager.registerCmdService(cmdService);

		TabHost tabHost = getTabHost();
		addTab(tabHost, R.string.tab_browseRequests, BrowseRequests.class);
		addTab(tabHost, R.string.tab_post, PostRequest.class);
		addTab(tabHost, R.string.tab_myBailin, MyBailin.class);
		addTab(tabHost, R.string.tab_provide, PostProvide.class);
		addTab(tabHost, R.string.tab_more, More.class);

		// 有保存的手机号时自动登录
		if (SessionManager.mobile != null && !SessionManager.isLogined) {
			new Thread() {
				@Override
				public void run() {
					Profile userProfile = cmdService.login(SessionManager.imsi, SessionManager.mobile, null, null,
							SessionManager.current_latitude_d, SessionManager.current_longitude_d);
					if (userProfile != null) {
						SessionManager.mobile = userProfile.mobile;
						SessionManager.userProfile = userProfile;
						SessionManager.isLogined = true;
					}
				}
			}.start();
		}
		cmdService.startSync();

		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		try {
			for (String provider : locationManager.getProviders(true)) {
				locationManager.requestLocationUpdates(provider, 60000, 100, locationListener);
			}
		} catch (SecurityException e) {
			Log.e(TAG, "no location permission");
		}

		new UpdateManager(this).checkUpdate();
		// 上次退出时插件是开着的
		if (SessionManager.pluginopen) {
			startService(new Intent(this, FloatService.class));
		}
	}

	private void addTab(TabHost tabHost, int label, Class<?> activity) {
		View indicator = getLayoutInflater().inflate(R.layout.tabs_bg, null);
		((TextView) indicator.findViewById(R.id.tabText)).setText(label);
		tabHost.addTab(tabHost.newTabSpec(activity.getSimpleName()).setIndicator(indicator)
				.setContent(new Intent(this, activity)));
	}

	/**
	 * Keeps SessionManager's position and address current and saved for the next start, and shows
	 * the address in PostRequest when that screen is registered.
	 */
	private LocationListener locationListener = new LocationListener() {

		public void onLocationChanged(Location location) {
			SessionManager.current_latitude_d = location.getLatitude();
			SessionManager.current_longitude_d = location.getLongitude();
			Config.getmInstance().PBool("SavedLocation", true);
			Config.getmInstance().PInt("SavedLatitude", (int) (location.getLatitude() * 1E6));
			Config.getmInstance().PInt("SavedLongitude", (int) (location.getLongitude() * 1E6));
			boolean addressFound = false;
			try {
				List<Address> addresses = new Geocoder(MainTab.this).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
				if (addresses != null && addresses.size() > 0) {
					SessionManager.current_address = addresses.get(0).getAddressLine(0);
					Config.getmInstance().PString("SavedAddress", SessionManager.current_address);
					addressFound = true;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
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
	public void onStop() {
		// 保存设置
		try {
			Config.getmInstance().PWrite();
		} catch (IOException e) {
			e.printStackTrace();
		}
		super.onStop();
	}

	@Override
	public void onDestroy() {
		cmdService.stopSync();
		locationManager.removeUpdates(locationListener);
		super.onDestroy();
	}
}
