/*
 * Holds the version, download URL and info text read from the update XML's application element,
 * and logs the info on construction.
 */
package com.pridato.android.bailin.client.file;

import android.util.Log;

class UpdateXMLData{
	//variables for update
	private String version;
	private String url;
	private String info;
	
	UpdateXMLData(String version, String url,String info){
		super();
		this.version = version;
		this.url = url;
		this.info = info;
		Log.e("***************", "info: " + info);
	}
	
	public String getVersion(){
		return version;
	}
	
	public String getUrl(){
		return url;
	}
	
	public String getInfo(){
		return info;
	}
}
