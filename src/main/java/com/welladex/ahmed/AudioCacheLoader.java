/*
 * Runs on an AudioCacheWorker thread: it fills a fresh map from the named file, makes it findable
 * through AudioCacheService, and reports LOADED, FILE_NOT_FOUND or ERROR.
 */
package com.welladex.ahmed;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file named EXTRA_FILENAME into a new AudioCacheMap and registers it
 * under that name.
 */
public class AudioCacheLoader extends AudioCacheWorker {

	public AudioCacheLoader() {
		super("AudioCacheLoader", false);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultSize(), null);
		String result;
		try {
			cache.load(this, filename);
			// The map is registered only after a complete read, so a file that fails halfway never
			// becomes a findable cache.
			AudioCacheService.registerCache(filename, cache);
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException | IllegalArgumentException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		broadcast("com.welladex.ahmed.AudioCacheLoader.broadcast." + result, intent);
	}
}
