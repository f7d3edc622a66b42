/*
 * Gives the cache services one way to report results: a worker's onHandleIntent does its job and
 * calls broadcast. broadcast echoes the request's extras back to local receivers under a result
 * action.
 */
package com.welladex.ahmed;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of the services that AudioCacheService starts: each handles its intents one at a time on
 * a worker thread and tells its results with local broadcasts.
 */
abstract class AudioCacheWorker extends IntentService {

	/**
	 * Whether AudioCacheService starts this worker with startForegroundService.
	 */
	private final boolean m_foreground;

	AudioCacheWorker(String name, boolean foreground) {
		super(name);
		m_foreground = foreground;
	}

	/**
	 * A worker started with startForegroundService must call startForeground soon after it
	 * starts. Each worker class has its own notification id, on the channel of AudioCacheService.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		if (m_foreground) {
			// The class name's hash gives each worker class one stable notification id; the saver
			// and updater pass true for foreground, the loader and downloader false.
			startForeground(getClass().getName().hashCode(),
					new NotificationCompat.Builder(this, AudioCacheService.NOTIFICATION_CHANNEL_ID)
							.setSmallIcon(android.R.drawable.stat_sys_download)
							.build());
		}
	}

	/**
	 * Sends action with every extra of intent: the worker's own intent, with its results added.
	 */
	final void broadcast(String action, Intent intent) {
		Intent i = new Intent(action);
		// Receivers must list CATEGORY_DEFAULT in their filters to get these broadcasts, as the
		// test's filter does.
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}
}
