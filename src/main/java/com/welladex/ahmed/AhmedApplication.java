/*
 * Sets the static context in onCreate, before the process's activities and services are created;
 * it is null until then.
 */
package com.welladex.ahmed;

import android.app.Application;
import android.content.Context;

/**
 * The application. Keeps its context for the classes that have none of their own
 * (NetworkChecker, AudioCacheMap).
 */
public class AhmedApplication extends Application {

	static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
	}
}
