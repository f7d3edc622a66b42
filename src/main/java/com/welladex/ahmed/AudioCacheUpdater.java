/*
 * Records a finished download in a cache file that need not be the current one. It writes to the
 * registered map if there is one, otherwise to the file's contents or to an empty map.
 */
package com.welladex.ahmed;

import android.content.Intent;

import java.io.IOException;

/**
 * SET_DOWNLOADED: records, in the cache file named by EXTRA_AUDIO_CACHE_FILENAME, that KEY is
 * downloaded to PATH and kept, and saves that file.
 */
public class AudioCacheUpdater extends AudioCacheWorker {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater", true);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra("com.welladex.ahmed.extra.KEY");
		// A registered cache is updated in place, others are read from their file, if any.
		AudioCacheMap cache = AudioCacheService.findCache(filename);
		String result = "ERROR";
		try {
			if (cache == null) {
				cache = new AudioCacheMap(AudioCacheService.getDefaultSize(), null);
				// A missing file starts an empty map instead of failing, so the first download for
				// a cache creates its file.
				if (getFileStreamPath(filename).exists()) {
					cache.load(this, filename);
				}
			}
			cache.setPath(key, intent.getStringExtra("com.welladex.ahmed.extra.PATH"));
			cache.setKeep(key, true);
			// The status is set last, so any item listener of a registered map sees the path and
			// keep already in place.
			cache.setStatus(key, CacheItem.Status.DOWNLOADED);
			cache.save(this, filename);
			result = "SAVED";
		} catch (IOException | IllegalArgumentException e) {
			e.printStackTrace();
		}
		broadcast("com.welladex.ahmed.AudioCacheUpdater.broadcast." + result, intent);
	}
}
