/*
 * Stand-in for com.varma.android.aws.service.HTTPService, the service of an outside web-server
 * library that no registry serves. MainMenu starts it, checks serviceRunning and stops it through
 * instance; this stand-in serves nothing and only records that it runs.
 */
package com.varma.android.aws.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HTTPService extends Service {
	public static boolean serviceRunning = false;
	public static HTTPService instance = null;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		serviceRunning = true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		serviceRunning = false;
		instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
