/*
 * Checks for an update and then hands the user off to a web page. On launch with a network, it
 * logs an analytics hit and runs GetUpdateCheck in the background, which posts the device model to
 * a version-check URL and compares the returned app_version with the installed versionName. If the
 * server's version is higher, a dialog offers to download the APK with DownloadApk, holding a wake
 * lock and showing progress, and then to open the installer. Otherwise, or on Cancel, urlBrowser
 * is opened and the activity finishes. The fields mDownloadComplete and appName carry a finished
 * download over to onResume.
 */
package com.lansavel.migames;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.lansavel.migames.util.CustomHttpClient;
import com.lansavel.migames.util.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

	/**
	 * Created by showDownloadProgress in onPreExecute, updated by onProgressUpdate and dismissed
	 * in onPostExecute.
	 */
	private ProgressDialog mDownloadDialog;
	/**
	 * Set only after a download has been fully written; onResume uses it to rebuild the APK path.
	 */
	String appName = null;
	PowerManager mPowerManager;
	/**
	 * Acquired in downloadUpdatedApk and released in DownloadApk's finally block.
	 */
	WakeLock mPowerWakeLock;
	GetUpdateCheck getUpdateCheck;
	/**
	 * Stays null until the APK has been written; "COMPLETED" marks success for onPostExecute and
	 * onResume.
	 */
	String mDownloadComplete;
	String urlBrowser;
	Dialog settingsDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Opened when no newer version exists or the user cancels the update.
		urlBrowser = "http://portal.example";

		// check for network connection
		if (Utility.getUtilObj().checkNetwork(MainActivity.this) == 1) {

			// google analytics
			gaTracker();

			// The update check runs off the main thread; its onPostExecute picks between the
			// update dialog and the browser.
			getUpdateCheck = new GetUpdateCheck();
			getUpdateCheck.execute();
		} else {

			// custom dialog box for network settings
			settingsDialog = new Dialog(MainActivity.this);
			settingsDialog.setContentView(R.layout.settings);
			settingsDialog.setTitle("Alert");

			settingsDialog.show();

			Button mCancelBtn = settingsDialog
					.findViewById(R.id.button_cancel);
			Button mSettingBtn = settingsDialog
					.findViewById(R.id.button_setting);

			mSettingBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Opens the system settings screen while the dialog stays open underneath it.
					Intent intent = new Intent(Settings.ACTION_SETTINGS);
					intent.addCategory(Intent.CATEGORY_LAUNCHER);
					startActivity(intent);
				}
			});

			mCancelBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Kills the app's whole process rather than only finishing this activity.
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			});
		}

	}

	// method responsible for downloading of apk
	protected void downloadUpdatedApk(String mAppName, String mDownloadURL) {
		mPowerManager = (PowerManager) this
				.getSystemService(Context.POWER_SERVICE);
		// A partial lock keeps the CPU running during the download, and ACQUIRE_CAUSES_WAKEUP
		// turns the screen on when the lock is acquired.
		mPowerWakeLock = this.mPowerManager.newWakeLock(
				PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.PARTIAL_WAKE_LOCK, "");
		// Must be acquired before the task starts, because doInBackground's finally releases it
		// whatever the outcome.
		mPowerWakeLock.acquire();
		new DownloadApk(mAppName, mDownloadURL).execute();
	}

	private class DownloadApk extends AsyncTask<String, String, String> {

		String mAppName;
		String mDownloadURL;

		public DownloadApk(String mAppName, String mDownloadURL) {
			this.mDownloadURL = mDownloadURL;
			this.mAppName = mAppName;
		}

		@Override
		protected void onPreExecute() {
			showDownloadProgress();
		}

		@Override
		protected String doInBackground(String... params) {

			try {
				HttpClient httpclient = CustomHttpClient.getNewHttpClient();
				HttpGet httpget = new HttpGet(mDownloadURL);
				HttpResponse response = httpclient.execute(httpget);
				HttpEntity entity = response.getEntity();
				// getContentLength returns -1 when the server sends no length, which makes the
				// progress calculation below fall back to 0.
				int lengthOfFile = (int) entity.getContentLength();

				String PATH = Environment.getExternalStorageDirectory()
						+ "/download/";

				File file = new File(PATH);
				file.mkdirs();
				// The file name comes from the server's app_name field, and a file of the same
				// name is overwritten.
				File outputFile = new File(file, this.mAppName + ".apk");
				FileOutputStream fileOutputStream = new FileOutputStream(
						outputFile);

				InputStream inputStream = entity.getContent();

				byte[] buffer = new byte[1024];
				int bytesRead = 0;
				long total = 0;

				while ((bytesRead = inputStream.read(buffer)) != -1) {
					total += bytesRead;
					// total is a long and is multiplied before dividing, so 512000 of 1024000
					// bytes gives 50 rather than truncating to 0; a length of 0 or less always
					// reports 0.
					int progress = lengthOfFile > 0 ? (int) (total * 100 / lengthOfFile) : 0;
					// Progress travels as a String to match the AsyncTask type and is parsed back
					// in onProgressUpdate.
					publishProgress("" + progress);
					fileOutputStream.write(buffer, 0, bytesRead);
					}

				fileOutputStream.close();
				inputStream.close();
				// Reached only when no IOException was thrown, so a failed read or write leaves
				// this null and onPostExecute shows the error.
				mDownloadComplete = "COMPLETED";
				appName = mAppName;				
				installApp(mAppName);

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Runs on success and on failure alike, which balances the acquire in
				// downloadUpdatedApk.
				mPowerWakeLock.release();
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			// setting progress percentage
			mDownloadDialog.setProgress(Integer.parseInt(values[0]));
		}

		@Override
		protected void onPostExecute(String result) {
			// dismiss the dialog after the file was downloaded
			mDownloadDialog.dismiss();
			// Null here means the download or file write threw before completion.
			if (mDownloadComplete == null) {
				Utility.getUtilObj().showErrorAlert("Some error occured. Please try again.", MainActivity.this);
			}
		}
	}
	
	//function that shows the progress of app download
	private void showDownloadProgress() {
		mDownloadDialog = new ProgressDialog(
				MainActivity.this);
		mDownloadDialog.setCancelable(false);
		mDownloadDialog.setMessage("Downloading file..");
		mDownloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mDownloadDialog.show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// When the user comes back after a finished download, for example from the installer, the
		// install prompt is shown again and the activity closes.
		if(mDownloadComplete != null && mDownloadComplete.equalsIgnoreCase("COMPLETED"))
		{
			if(appName != null){
				installApp(appName);
			}
			finish();
		}
	}
	
	// method responsible for installing apk
	private void installApp(String mAppName) {
		Intent promptInstall = new Intent(Intent.ACTION_VIEW);
        // This path must match the one DownloadApk writes to: the external download folder plus
        // the app name plus ".apk".
        File file = new File(Environment.getExternalStorageDirectory()
				+ "/download/" + mAppName + ".apk");
        // The APK MIME type routes the intent to the package installer.
        promptInstall.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(promptInstall);
	}
	
	private class GetUpdateCheck extends AsyncTask<String, String, String> {

		List<NameValuePair> nameValuePairs;
		String jsonString;
		PackageInfo pInfo;
		String mAppUpdateURL;
		String mAppName;
		float appUpdateVersion, appInstalledVersion;
		String mUpdateMessage, mUpdateTitle;

		@Override
		protected String doInBackground(String... params) {
			try {
				this.nameValuePairs = new ArrayList<NameValuePair>();

				// A model such as "Nexus 5" is sent as "NEXUS5".
				nameValuePairs.add(new BasicNameValuePair("model_name", Build.MODEL.toUpperCase().replace(" ", "")));
				
				CustomHttpClient mClient = new CustomHttpClient(
						MainActivity.this);
				// A null response skips parsing, so both versions stay 0 and onPostExecute shows
				// the error alert.
				jsonString = mClient.postMethod(Utility.getUtilObj().getVCheckURL(),
						nameValuePairs);
				if (jsonString != null) {
					JSONObject jsonObj = new JSONObject(jsonString);
					// Versions are compared as floats, so "1.10" reads as 1.1 and counts as lower
					// than "1.2".
					appUpdateVersion = Float.parseFloat(jsonObj
							.getString("app_version"));
					mAppName = jsonObj.getString("app_name");
					mAppUpdateURL = jsonObj.getString("app_update_url");
					mUpdateMessage = jsonObj.getString("update_message");
					mUpdateTitle = jsonObj.getString("update_title");
					pInfo = getPackageManager().getPackageInfo(
							getPackageName(), 0);
					// A versionName that is not numeric throws into the generic catch, leaving
					// appInstalledVersion at 0, which is lower than any positive server version.
					appInstalledVersion = Float.parseFloat(pInfo.versionName);
					
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			Log.wtf("jsonString", "jsonString: "+jsonString);
			// The raw response is returned even if parsing failed, so onPostExecute only tests
			// that it is non-empty.
			return jsonString;
		}

		@Override
		protected void onPostExecute(String result) {

			if (result != null && !result.equals("")) {
				// For example, server 2.1 against installed 2.0 shows the dialog, while equal
				// versions go straight to the browser.
				if (appUpdateVersion > appInstalledVersion) {
					new AlertDialog.Builder(MainActivity.this)
							.setTitle(mUpdateTitle)
							.setMessage(mUpdateMessage)
							.setPositiveButton("Update",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// The network is checked again at click time, since it
											// may have dropped while the dialog was open.
											if (Utility.getUtilObj().checkNetwork(
													MainActivity.this) == 1) {
												downloadUpdatedApk(mAppName,
														mAppUpdateURL);
											} else {
												Utility.getUtilObj().showErrorAlert(
														"No Network Available. Please check your network settings",
														MainActivity.this);
											}

										}

									})
							.setNegativeButton("Cancel",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											checkBrowser(urlBrowser);
										}
									}).setCancelable(false).show();
				} else {
					checkBrowser(urlBrowser);
				}
			} else {
				Utility.getUtilObj().showErrorAlert(
						"Some error occured. Please try again.",
						MainActivity.this);
			}
		}
	}
	
	private void checkBrowser(String url){
		// Checks whether the stock browser package is installed; a null launch intent means it is
		// absent.
		Intent browseIntent = getPackageManager().getLaunchIntentForPackage(
				"com.android.browser");
		if (browseIntent != null) {
			hitBrowser(url);
		} else {
			searchBrowser(url);
		}
	}
	
	private void hitBrowser(String mUrl) {
		
		Intent homeIntent = new Intent(Intent.ACTION_VIEW);
		// The explicit component forces the stock browser's activity, and the flag keeps the
		// launched task out of the recents list.
		homeIntent.setComponent(new ComponentName("com.android.browser", "com.android.browser.BrowserActivity"));
		homeIntent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		homeIntent.setData(Uri.parse(mUrl));
		
		startActivity(homeIntent);
		finish();
	}

	private void searchBrowser(String mURL) {
		// Lets any installed app that handles the URL open it.
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mURL));
		startActivity(browserIntent);
		finish();
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();

	}
	/**
	 * Sends one screen view and one "games/open" event; the screen name set on the tracker applies
	 * to the hits that follow.
	 */
	private void gaTracker() {
		// Get a Tracker
		Tracker t =  GoogleAnalytics.getInstance(MainActivity.this).getTracker("UA-XXXXXXXX-X");

		// Set screen name.
		t.set("&cd", "MiGames_To_AppCenter");

		// Send a screen view.
		t.send(MapBuilder.createAppView().build());
		
		t.send(MapBuilder.createEvent("games", "open", "migames/appcenter", null).build());
		

	}

}
