/*
 * Answers whether the device has a connected active network, through a ConnectivityManager that
 * init stores once in a static field shared by every caller.
 */
package com.cynelia.antidogbarking;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityChecker {

	private static ConnectivityManager connectivityManager;

	static void init(Context context) {
		connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/** False until init is called. */
	public static boolean isConnected() {
		NetworkInfo info = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}
}
