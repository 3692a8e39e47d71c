/*
 * Shows the installed version after the about label and closes when the back button is tapped. The
 * resume and pause hooks report each visit to MobclickAgent.
 */
package com.pridato.android.bailin.client.ui.activity;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.pridato.android.bailin.R;

/**
 * 关于: the app's name, its version and the rights.
 */
public class About extends Activity {
	private Button backBtn;
	private TextView editionTV;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		editionTV = (TextView) findViewById(R.id.about_edition);
		try {
			// The version name is read from the package manager's record of this package, so it
			// follows the installed build. If the lookup fails, the label keeps the text from its
			// layout.
			String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			editionTV.setText(getString(R.string.about_edition) + " " + version);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		backBtn = (Button) findViewById(R.id.about_back_btn);
		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * MobclickAgent is told of each resume and pause, each call made right after the matching base
	 * call.
	 */
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
