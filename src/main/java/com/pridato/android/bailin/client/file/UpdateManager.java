/*
 * Checks a remote upgrade.xml for a newer app version and, when asked, downloads and opens the new
 * package. getUpdateData fetches and parses the XML into an UpdateXMLData. checkUpdate and
 * autoCheckUpdate store that result in xmlData and compare its version with the installed
 * versionName through compareVersion. updateApp reads xmlData for the package URL, so one of the
 * check methods must have fetched data first. It downloads on a worker thread and hands completion
 * back through a Handler, which closes the progress dialog and opens the file.
 */
package com.pridato.android.bailin.client.file;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.pridato.android.bailin.R;
import com.pridato.android.bailin.client.ui.components.Util;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class UpdateManager {
 	private Activity context;
 	private static final String TAG = UpdateManager.class.getSimpleName();
 	/**
 	 * The constructor reads this once, so a change affects only managers built afterwards.
 	 */
 	public static String UPGRADESITE = "http://apps.example";
 	
 	public UpdateManager(Activity context){
 		super();
 		this.context = context;
 		//upgrade.xml site
 		updateSite = UPGRADESITE + "/apks/upgrade.xml";
 		fm = new FileManager(context);
 	}
 	
 	private String getCurrentVersion(){
 		PackageManager pm = context.getPackageManager();
		PackageInfo pi = null;
		try {
			pi = pm.getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Falls back to 1.0.0 when the package lookup fails, so a server version such as 1.0.1
		// still counts as newer.
		return(pi == null) ? "1.0.0" : pi.versionName;
 	}
 	
 	/**
 	 * Downloads and parses on the calling thread. Returns null when the root element is not
 	 * application or when any exception occurs; only the exception path shows the warning dialog.
 	 */
 	private UpdateXMLData getUpdateData(){
 		try{
 		Log.e("netword is very good", "getUpdateData");
 	
 		URL xmlurl = new URL(updateSite);
 		InputStream in = xmlurl.openStream();
 		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
 		try {
 			// refuse DOCTYPE declarations so no external entities are resolved
 			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
 		} catch (ParserConfigurationException pce) {
 			// parser does not support the feature
 		}
 		DocumentBuilder builder = factory.newDocumentBuilder();
		Document doc = builder.parse(in);
		Element root = doc.getDocumentElement();
		if(root.getNodeName().equals("application")){
			String version = root.getAttribute("version");
			String siteurl = root.getAttribute("url");
			String info = root.getAttribute("info");
			Log.e("*************", info);
			return new UpdateXMLData(version,siteurl,info);
		}
 		}catch (Exception e) {
 			Dialog dialog = new AlertDialog.Builder(context).setIcon(
        			android.R.drawable.ic_dialog_alert).setTitle(R.string.warningtitle).setMessage(context.getString(R.string.networkwarning))
        			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
    							public void onClick(DialogInterface dialog, int whichButton) {
    								// Opens the system settings screen so the user can change the
    								// connection, with request code 0.
    								context.startActivityForResult(new Intent(
											android.provider.Settings.ACTION_SETTINGS),
											0);
    							}}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
    								public void onClick(DialogInterface dialog, int whichButton) {
    									dialog.dismiss();
    		       }}).create();
				dialog.show();
		}
		return null;
 	}
	
    /**
     * Built by updateApp. The handler is created on the thread that calls updateApp and gets
     * message 1 both when the download thread finishes and when the user cancels.
     */
    private ProgressDialog downloadProgressDlg = null;
    private Handler mHandler = null;
   private Thread mDownloadingThread = null;
   /**
    * Set by the cancel listener so that a download which still completes is not opened; cleared
    * before each thread start.
    */
   private boolean mDownloadCancelled = false;
	//upgrade.xml site
	private String updateSite = "";
	/**
	 * Written by checkUpdate and autoCheckUpdate, and read by the download thread for the package
	 * URL.
	 */
	private UpdateXMLData xmlData = null;
	/**
	 * Written on the download thread and read on the handler's thread after message 1.
	 */
	private File pkgFile = null;
	private FileManager fm;
        
    
	private void promote_dialog(Context context,String info,final String url){
		Log.e(TAG,
				"***************************");
		Dialog dialog = new AlertDialog.Builder(context).setIcon(
    			android.R.drawable.ic_dialog_alert).setTitle(R.string.upgrade).setMessage(info)
    			.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Starts the download from the xmlData that the check has just
								// stored.
								updateApp();
							}
    			}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

				}
    			}).create();
		dialog.show();
        
	}
	
    /**
     * Returns false only when Util.checkNetwork reports no network. Otherwise it returns true
     * whether or not data was fetched or a newer version exists. The prompt appears only when the
     * server version compares strictly greater.
     */
    public boolean checkUpdate(){
    if(false == Util.checkNetwork(context)){
    	Log.e(TAG,"1111111111111111111111");
    	return false;
    }
    else{
    xmlData = this.getUpdateData();
	if(xmlData != null){
	String versionOld = this.getCurrentVersion();
	Log.e("TEST", "xmlData.version = " + xmlData.getVersion());
	Log.e("TEST", "currentVersion = " + versionOld);
	// judege whether need update
	int cmpValue = compareVersion(xmlData.getVersion(), versionOld);
	Log.e("TEST", "cmpValue = " + cmpValue);
	if(cmpValue > 0){
		Log.e("TEST", "Begin to call promote_dialog");
		promote_dialog(context,xmlData.getInfo(),xmlData.getUrl());
	}
		}
	else Log.e(TAG,"null----");		
    }
       return true;
   }
    
	// compares dotted versions part by part as numbers, so 1.10 is newer than 1.9
	private static int compareVersion(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = (i < x.length ? Integer.parseInt(x[i]) : 0) - (i < y.length ? Integer.parseInt(y[i]) : 0);
			if (d != 0)
				return d;
		}
		return 0;
	}

	/**
	 * Runs the same check as checkUpdate without a prompt. It returns true only when there is
	 * network, the XML parsed and its version is strictly newer; the warning dialog from
	 * getUpdateData can still appear.
	 */
	public boolean autoCheckUpdate() {
		boolean ret = false;
		if (false == Util.checkNetwork(context)) {

			ret = false;
		} else {
			xmlData = this.getUpdateData();
			if (xmlData != null) {
				String versionOld = this.getCurrentVersion();
				int cmpValue = compareVersion(xmlData.getVersion(), versionOld);
				if (cmpValue > 0)
					ret = true;
			}
		}

		return ret;

	}
	
	public void confirm_dialog(Context ctx,String info,final String url){
		// Shows the fixed exist_upgrade message rather than info, and builds the dialog on the
		// stored activity.
		Dialog dialog = new AlertDialog.Builder(context).setIcon(
    			android.R.drawable.ic_dialog_alert).setTitle(R.string.upgrade).setMessage(R.string.exist_upgrade)
    			.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								updateApp();
							}
    			}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						   
							dialog.dismiss();
				}
    			}).create();
		dialog.show();

	}

	/**
	 * Creates the dialog, thread and handler in that order, then clears the cancel flag and starts
	 * the thread. The handler has to exist before start, because the thread posts to it when done.
	 */
	public void updateApp(){
		downloadProgressDlg = new ProgressDialog(context);
		downloadProgressDlg.setMessage(context.getResources().getString(R.string.downloading));
		downloadProgressDlg.setCancelable(true);
		downloadProgressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
		    @Override
			public void onCancel(DialogInterface dialog)
		    {
		    	//cancel downloading
			mHandler.sendEmptyMessage(1);
			 mDownloadCancelled = true;
			 try{
				 // Android's Thread.stop throws UnsupportedOperationException, so the download
				 // keeps running and only the flag suppresses its result.
				 mDownloadingThread.stop();
			 }catch(UnsupportedOperationException e){
				 e.printStackTrace();
			 }
		    }
		});
		//thread for download
		mDownloadingThread = new Thread(){
			@Override
			public void run(){
				try{
					pkgFile = fm.downloadFile(xmlData.getUrl());
					}catch(Exception ex) {
					    ex.printStackTrace();
					    Log.i("CH", String.valueOf(ex.getMessage()));
					}
					// Sent whether or not the download threw, so the progress dialog always
					// closes.
					mHandler.sendEmptyMessage(1);	
			}
		};
		//show downloading progressbar
		downloadProgressDlg.show();
		
		//hander for view
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg){
				switch (msg.what) {
				case 1:
					{
					downloadProgressDlg.dismiss();
					if (pkgFile != null && !mDownloadCancelled){
					fm.openFile(pkgFile);
					    }
					}
					break;
				default:
					break;
				}
				
			}
		};
		mDownloadCancelled = false;
		mDownloadingThread.start();
		}
}
