/*
 * Stand-in for com.varma.android.aws.app.AppSettings of an outside web-server library that no
 * registry serves: only the call MainMenu makes, which records in the app's preferences whether
 * the web-server service was started.
 */
package com.varma.android.aws.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppSettings {
	private static final String PREF_SERVICE_STARTED = "isServiceStarted";

	public static void setServiceStarted(Context context, boolean isStarted) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putBoolean(PREF_SERVICE_STARTED, isStarted);
		editor.commit();
	}
}
