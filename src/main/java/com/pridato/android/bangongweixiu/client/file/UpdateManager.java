/*
 * Checks a server-side upgrade.xml for a newer app version and, on request, downloads and opens
 * the new package. checkUpdate and autoCheckUpdate load the XML into xmlData and compare its
 * version with the installed versionName, and checkUpdate also shows a prompt. The upgrade button
 * in either dialog calls updateApp, which reads the URL from xmlData, so a check must run first.
 * The download runs on a worker thread and reports back through mHandler, which closes the
 * progress dialog and opens the file unless the user cancelled.
 */
package com.pridato.android.bangongweixiu.client.file;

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

import com.pridato.android.bangongweixiu.R;
import com.pridato.android.bangongweixiu.client.ui.components.Util;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class UpdateManager {
	private Activity context;
	private String updateSite = "";
	private File pkgFile = null;
	private ProgressDialog downloadProgressDlg = null;
	private Handler mHandler = null;
	private Thread mDownloadingThread = null;
	private boolean mDownloadCancelled = false;
	private FileManager fm;
	private UpdateXMLData xmlData = null;
	/**
	 * Base address; the constructor appends the XML path once, so changing this later does not
	 * affect existing instances.
	 */
	public static String UPGRADESITE = "http://appsite.example";

	@SuppressWarnings("unused")
	private static final String TAG = UpdateManager.class.getSimpleName();

	public UpdateManager(Activity ctx) {
		this.context = ctx;
		updateSite = UPGRADESITE + "/apks/upgrade.xml";
		fm = new FileManager(context);
	}

	private String getCurrentVersion() {
		PackageManager pm = context.getPackageManager();
		PackageInfo info = null;
		try {
			info = pm.getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return (info == null) ? "1.0.0" : info.versionName;
	}

	/**
	 * Reads version, url and info from the root element's attributes; a root not named application
	 * gives null without a dialog. Any exception while fetching or parsing shows a warning dialog
	 * that offers system Settings, and also gives null.
	 */
	private UpdateXMLData getUpdateData() {
		String xmlurl = null;
		String desc = null;
		String version = null;
		UpdateXMLData ux = null;

		try {
			URL xmlUrl;
			// 服务器的xml文件
			Log.e("netword is very good", "getUpdateData");
			xmlUrl = new URL(updateSite);
			InputStream inStream = xmlUrl.openStream();
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(inStream);
			Element root = document.getDocumentElement();

			if (root.getNodeName().equals("application")) {
				version = root.getAttribute("version");
				xmlurl = root.getAttribute("url");
				desc = root.getAttribute("info");
				Log.e("*************", desc);
				ux = new UpdateXMLData(version, xmlurl, desc);
			}
		} catch (Exception e) {

			Dialog dlg = new AlertDialog.Builder(this.context)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.warningtitle)
					.setMessage(context.getString(R.string.networkwarning))
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// 显示"系统设定"界面
									UpdateManager.this.context
											.startActivityForResult(new Intent(
													android.provider.Settings.ACTION_SETTINGS),
													0);
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();

								}
							}).create();
			dlg.show();
			return null;
		}

		return ux;
	}

	/**
	 * Message 1 is the one signal for both finish and cancel; the handler tells them apart through
	 * mDownloadCancelled and pkgFile.
	 */
	public void updateApp() {
		// show the downloading progress bar
		downloadProgressDlg = new ProgressDialog(context);
		downloadProgressDlg.setMessage(context.getResources().getString(
				R.string.downloading));
		downloadProgressDlg.setCancelable(true);
		downloadProgressDlg
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						mHandler.sendEmptyMessage(1);
						mDownloadCancelled = true;
						// On Android Thread.stop throws UnsupportedOperationException, which is
						// caught here, so the worker keeps running; the cancelled flag is what
						// keeps its later result from being opened.
						try {
							mDownloadingThread.stop();
						} catch (UnsupportedOperationException e) {
							e.printStackTrace();
						}
					}
				});

		mDownloadingThread = new Thread() {
			public void run() {
				try {
					// A failed download leaves pkgFile as it was and still sends message 1 below,
					// so the progress dialog closes either way.
					pkgFile = fm.downloadFile(xmlData.getUrl());
				} catch (Exception e) {
					e.printStackTrace();
					Log.i("CH", String.valueOf(e.getMessage()));
				}
				mHandler.sendEmptyMessage(1);
			}
		};
		downloadProgressDlg.show();
		// install the package
		// after download is finished, close the progress bar then open the
		// install interface
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					// dismiss the progress dialog
					downloadProgressDlg.dismiss();

					// open the installation of the apk
					if (pkgFile != null && !mDownloadCancelled) {
						fm.openFile(pkgFile);
					}
				}
			}
		};

		// Reset on each run so that a cancel during an earlier download does not block this
		// install.
		mDownloadCancelled = false;
		mDownloadingThread.start();
	}

	/**
	 * Returns true only when the network is up, the XML was read and its version is strictly
	 * newer; it shows no upgrade prompt itself.
	 */
	public boolean autoCheckUpdate() {
		boolean result = false;
		if (Util.checkNetwork(context) == true) {
			xmlData = getUpdateData();

			if (xmlData != null) {
				String currentVersion = getCurrentVersion();
				int cmpValue = compareVersion(xmlData.getVersion(), currentVersion);

				if (cmpValue > 0) {
					result = true;
				}
			}
		}

		return result;
	}

	// compares dotted versions part by part as numbers, so 1.10 is newer than 1.9
	private static int compareVersion(String a, String b) {
		// Missing parts count as 0, so "2.0" against "2.0.1" gives 0 - 1 = -1; callers check only
		// whether the result is above zero. A non-numeric part makes Integer.parseInt throw
		// NumberFormatException.
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = (i < x.length ? Integer.parseInt(x[i]) : 0) - (i < y.length ? Integer.parseInt(y[i]) : 0);
			if (d != 0)
				return d;
		}
		return 0;
	}

	/**
	 * Shows the fixed exist_upgrade message and calls updateApp on confirm, which downloads from
	 * the URL held in xmlData.
	 */
	public void confirm_dialog(Context context, String tip,
			final String downurl) {
		// 显示更新对话框
		Dialog dlg = new AlertDialog.Builder(this.context)

		.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.upgrade)
				.setMessage(R.string.exist_upgrade)
				.setPositiveButton(R.string.upgrade,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								updateApp();
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
							}
						}).create();
		// 显示对话框
		dlg.show();
	}

	/**
	 * Returns false only when there is no network; a failed fetch or an up-to-date version still
	 * returns true. A newer version opens promote_dialog with the server's info text.
	 */
	public boolean checkUpdate() {
		boolean result = true;

		if (Util.checkNetwork(context) == false) {
			Log.e(TAG, "1111111111111111111111");
			result = false;
		} else {

			
			 xmlData = getUpdateData();

			if (null != xmlData) {
				String currentVersion = getCurrentVersion();
				Log.e("TEST", "xmlData.version = "+xmlData.getVersion());
				Log.e("TEST", "currentVersion = "+currentVersion);
				int cmpValue = compareVersion(xmlData.getVersion(), currentVersion);
				Log.e("TEST", "cmpValue = "+cmpValue);
				
				if (cmpValue > 0) {
					Log.e("TEST", "Begin to call promote_dialog");
					promote_dialog(context, xmlData.getInfo(), xmlData.getUrl());
				}
			} else {
				Log.e(TAG, "null----");
			}
			
		
		}

		return result;
	}

	/**
	 * Uses the server-supplied info as the message. AlertDialog buttons dismiss the dialog on
	 * click by default, so the empty cancel handler just closes it.
	 */
	private void promote_dialog(Context context, String info, String url) {
		Log.e(TAG, "***************************");
		Dialog dlg = new AlertDialog.Builder(context)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.upgrade)
				.setMessage(info)
				.setPositiveButton(R.string.upgrade,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								updateApp();
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).create();

		dlg.show();
	}
}
