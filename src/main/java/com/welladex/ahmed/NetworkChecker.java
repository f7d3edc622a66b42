/*
 * Reads connectivity through the application context, so callers need no context argument.
 */
package com.welladex.ahmed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device is connected, as its ConnectivityManager says.
 */
public class NetworkChecker {

	public static boolean isConnected() {
		ConnectivityManager cm = (ConnectivityManager) AhmedApplication.context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No manager and no active network both count as offline.
		NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}
}
