/*
 * Saves the map registered under the name to the app file of that name on a foreground worker,
 * then broadcasts SAVED or ERROR.
 */
package com.welladex.ahmed;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the cache registered under EXTRA_FILENAME to the app's private file of that name.
 */
public class AudioCacheSaver extends AudioCacheWorker {

	public AudioCacheSaver() {
		super("AudioCacheSaver", true);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap cache = AudioCacheService.findCache(filename);
		String result = "ERROR";
		// With no registered map the result is ERROR, and the file on disk is left as it was.
		if (cache != null) {
			try {
				cache.save(this, filename);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		broadcast("com.welladex.ahmed.AudioCacheSaver.broadcast." + result, intent);
	}
}
