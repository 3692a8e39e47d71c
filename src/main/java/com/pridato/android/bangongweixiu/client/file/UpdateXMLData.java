/*
 * Holds the version, download URL and info text read from the upgrade XML's root attributes and
 * logs the info when built; it has getters only.
 */
package com.pridato.android.bangongweixiu.client.file;

import android.util.Log;

class UpdateXMLData {
	private String version;
	private String url;
	private String info;

	UpdateXMLData(String version, String url, String info) {
		this.version = version;
		this.url = url;
		this.info = info;
		Log.e("***************", "info: " + info);
	}

	public String getVersion() {
		return version;
	}

	public String getUrl() {
		return url;
	}

	public String getInfo() {
		return info;
	}
}
