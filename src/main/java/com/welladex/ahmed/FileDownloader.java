/*
 * Downloads one file per intent on a worker thread. It broadcasts DOWNLOADING, then PROGRESS after
 * each written chunk, then DOWNLOADED or ERROR.
 */
package com.welladex.ahmed;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads EXTRA_FROM_URI over HTTP(S) to EXTRA_TO_PATH, refusing the MIME types listed in
 * UNACCEPTABLE_MIME_TYPES. Each broadcast carries the extras of its intent.
 */
public class FileDownloader extends AudioCacheWorker {

	private static final String BROADCAST = "com.welladex.ahmed.FileDownloader.broadcast.";

	public FileDownloader() {
		super("FileDownloader", false);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		broadcast(BROADCAST + "DOWNLOADING", intent);
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(
					intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI)).openConnection();
			try {
				c.setRequestProperty("Accept", intent.getStringExtra("com.welladex.ahmed.extra.ACCEPT_HEADER"));
				// Any status other than 200, including other 2xx codes, takes the ERROR path like
				// a network failure.
				if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + c.getResponseCode() + " " + c.getResponseMessage());
				}
				String type = c.getContentType();
				ArrayList<String> unacceptable = intent.getStringArrayListExtra(
						"com.welladex.ahmed.extra.UNACCEPTABLE_MIME_TYPES");
				// Only the media type counts: "text/html; charset=utf-8" becomes "text/html", so
				// the list must hold lowercase types without parameters.
				if (type != null && unacceptable != null
						&& unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
					throw new IOException("Unacceptable MIME type " + type);
				}
				// This is -1 when the server sends no length, and that -1 is what PROGRESS reports
				// as the total.
				long total = c.getContentLengthLong();
				long progress = 0;
				try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(file)) {
					byte[] buffer = new byte[64 * 1024];
					for (int n; (n = in.read(buffer)) > 0; ) {
						out.write(buffer, 0, n);
						progress += n;
						// Written into the incoming intent, so every later broadcast, including
						// DOWNLOADED, carries the latest counts.
						intent.putExtra("com.welladex.ahmed.extra.PROGRESS_BYTES", progress);
						intent.putExtra("com.welladex.ahmed.extra.TOTAL_BYTES", total);
						broadcast(BROADCAST + "PROGRESS", intent);
					}
				}
			} finally {
				c.disconnect();
			}
			broadcast(BROADCAST + "DOWNLOADED", intent);
		} catch (IOException e) {
			// Removes any partial or earlier file at the target path, so an error leaves nothing
			// there.
			file.delete();
			intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.toString());
			broadcast(BROADCAST + "ERROR", intent);
		}
	}
}
