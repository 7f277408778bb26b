/*
 * Android helpers shared through one eagerly created instance: a connectivity check, the
 * version-check address and a one-button message dialog.
 */
package com.lansavel.migames.util;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Utility {

	private static Utility utilObj = new Utility();

	public static Utility getUtilObj() {
		return utilObj;
	}

	// returns 1 when the active network is connected, else 0
	public int checkNetwork(Context context) {
		ConnectivityManager mConnectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
		// A null NetworkInfo means there is no active network, as after the test's goOffline, and
		// gives 0.
		if (mNetworkInfo != null && mNetworkInfo.isConnected()) {
			return 1;
		}
		return 0;
	}

	// the portal's version check; the system property points it at another server
	public String getVCheckURL() {
		return System.getProperty("migames.vcheck.url", "http://portal.example/vcheck");
	}

	public void showErrorAlert(String message, Context context) {
		// The OK button has no listener, so tapping it only dismisses the dialog.
		new AlertDialog.Builder(context).setMessage(message)
				.setPositiveButton("OK", null).show();
	}
}
