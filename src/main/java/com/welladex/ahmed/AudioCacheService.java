/*
 * Keeps a registry of audio cache maps, one of which is current, and runs the work around it:
 * downloads through FileDownloader, saves through AudioCacheSaver, loads through AudioCacheLoader,
 * and records downloads for other cache files through AudioCacheUpdater. Requests arrive as
 * onStartCommand intents or as calls on the instance returned by onBind. The four receivers
 * registered in onCreate turn each helper's local broadcasts into status updates and AudioCache
 * broadcasts. The state they share is the static map registry, m_cache with m_filename, the set of
 * tracked download URIs, and m_activeCount, which keeps the service in the foreground until it
 * drops to zero. Change and save timestamps let saves be skipped when nothing changed since the
 * last confirmed save.
 */
package com.welladex.ahmed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Only m_caches is static, so registered maps stay reachable across service instances in the same
 * process, while every other field belongs to one instance.
 */
public class AudioCacheService extends Service implements AudioCacheListener {

	/**
	 * The id for the service's notification.
	 */
	private final static int NOTIFICATION_ID = R.id.audio_download_notification;
	/**
	 * The id for the notification channel.
	 */
	final static String NOTIFICATION_CHANNEL_ID = "audio_cache";

	/**
	 * Assigned in onCreate; all outgoing broadcasts and all four receivers use it, so they stay
	 * within the app process.
	 */
	android.support.v4.content.LocalBroadcastManager m_broadcastManager;

	/**
	 * Assigned in onCreate and used only to post PROGRESS updates under NOTIFICATION_ID.
	 */
	private NotificationManager m_notificationManager;
	/**
	 * Built lazily by getNotificationBuilder and reused, so progress updates change the one
	 * foreground notification instead of making new ones.
	 */
	private NotificationCompat.Builder m_notificationBuilder;
	/**
	 * All caches registered by filename.
	 */
	private static Map<String, AudioCacheMap> m_caches;

	/**
	 * Registers a cache with some filename. This is used to tell the service what caches there are.
	 *
	 * @param filename The filename (or any identifier) of the cache to register.
	 * @param cache The cache, or null to unregister the filename.
	 */
	public static void registerCache(String filename, AudioCacheMap cache) {
		// A null or empty name is ignored, so nothing is ever stored under an empty key.
		if (filename == null || filename.length() <= 0) {
			return;
		}
		// Created on first registration. ConcurrentHashMap rejects null values, which is why a
		// null cache removes the entry instead of storing it.
		if (m_caches == null) {
			m_caches = new ConcurrentHashMap<>();
		}
		// A put replaces any map already registered under the same name.
		if (cache != null) {
			m_caches.put(filename, cache);
		} else {
			m_caches.remove(filename);
		}
	}
	/**
	 * Returns null for an empty name, before any registration, or when the name was never
	 * registered or has been removed.
	 */
	public static AudioCacheMap findCache(String filename) {
		if (filename == null || filename.length() <= 0 || m_caches == null) { // If it's null, it wasn't found
			return null;
		}
		return m_caches.get(filename);
	}
	/**
	 * Sets the flag "notfound_" plus the filename in the private "AudioCacheService" preferences.
	 * apply() writes in the background, so the call returns before the flag reaches disk.
	 */
	private static void markNotFound(Context c, String filename) {
		if (filename == null || filename.length() <= 0) {
			return;
		}
		SharedPreferences p = c.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		if (p == null) {
			return;
		}
		SharedPreferences.Editor e = p.edit();
		if (e == null) {
			return;
		}
		e.putBoolean("notfound_"+filename, true);
		e.apply();
	}

	/**
	 * Handed to every map this service makes current. Deletion results become a DELETED broadcast,
	 * or an ERROR broadcast whose message names the path that could not be removed.
	 */
	private AudioCacheMap.CacheListener m_cacheListener = new AudioCacheMap.CacheListener() {
		@Override
		public void onFileDeleted(String fromUri, String toPath, boolean success) {
			if (success) {
				broadcastDeleted(fromUri, toPath);
			} else {
				broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
			}
		}
	};
	/**
	 * Capacity argument passed to every AudioCacheMap this class creates; getDefaultSize exposes
	 * it.
	 */
	private static int DEFAULT_SIZE = 1024;

	/**
	 * Field initialisers run in textual order, so m_cacheListener above is already set when it is
	 * passed here. Moving this line above it would hand the map a null listener.
	 */
	AudioCacheMap m_cache = new AudioCacheMap(DEFAULT_SIZE, m_cacheListener);
	/**
	 * Optional second receiver of item status changes. It is called after the STATUS_CHANGE
	 * broadcast, and only when non-null.
	 */
	private ItemListener m_listener = null;

	/**
	 * Stamped on every item status change, merge and load. A save is needed whenever this is newer
	 * than m_lastSaveTime.
	 */
	private long m_lastChangeTime;
	/**
	 * Set only when the saver confirms a save, to the time that save was requested, not to the
	 * time it finished.
	 */
	private long m_lastSaveTime;
	/**
	 * Time the last save request was issued. Example: a change at 1000, a save started at 1500 and
	 * a change at 1700 leave m_lastSaveTime at 1500 after SAVED, so the 1700 change is still
	 * pending.
	 */
	private long m_pendingSaveTime;
	/**
	 * Name of the current cache file, empty until selectCache assigns one. It travels with each
	 * download so replies can be matched back to this cache.
	 */
	String m_filename = "";
	/**
	 * Name of the load in flight. loadCache drops a second request for the same name, and the
	 * loader receiver clears it on LOADED, CANCELLED or an error.
	 */
	private String m_loadingName;
	/**
	 * Load to start once the save in flight ends; each saver outcome starts it and then clears it.
	 */
	private String m_pendingLoadName = "";
	/**
	 * Name of the save in flight. saveCache drops repeats for this name, and only saver broadcasts
	 * carrying this name are acted on.
	 */
	private String m_pendingSaveName;
	/**
	 * URIs whose downloads are counted in m_activeCount. The set is set back to null when it
	 * empties, which isDownloading treats the same as empty.
	 */
	private Set<String> m_downloadingUris;

	/**
	 * Attached to every map made current. Each status change stamps m_lastChangeTime, broadcasts
	 * STATUS_CHANGE and forwards to m_listener.
	 */
	private ItemListener m_itemListener = new ItemListener() {
		@Override
		public void onStatusChanged(String file, CacheItem.Status status) {
			// Stamping here makes hasPendingChanges true, so the next saveIfChanged writes the
			// map.
			m_lastChangeTime = System.currentTimeMillis();
			m_broadcastManager.sendBroadcast(broadcast_status_change(file, status));
			if (m_listener != null) {
				m_listener.onStatusChanged(file, status);
			}
		}
	};

	/**
	 * Saves the current map under m_filename only if something changed after the last confirmed
	 * save. saveCache ignores an empty name, so this does nothing before a cache is selected.
	 */
	private void saveIfChanged() {
		if (hasPendingChanges()) {
			saveCache(m_filename, m_cache);
		}
	}
	/**
	 * Each broadcast builder adds CATEGORY_DEFAULT, matching the way this class's own intent
	 * filters declare it.
	 */
	final void broadcastDeleted(String uri, String filePath) {
		Intent i = new Intent();
		i.setAction(BROADCAST_DELETED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FROM_URI, uri);
		i.putExtra(EXTRA_TO_PATH, filePath);
		m_broadcastManager.sendBroadcast(i);
	}
	/**
	 * Sent when a download finishes, either from the downloader reply or from the updater reply.
	 */
	final void broadcastDownloaded(String uri, String filePath) {
		Intent i = new Intent();
		i.setAction(BROADCAST_DOWNLOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FROM_URI, uri);
		i.putExtra(EXTRA_TO_PATH, filePath);
		m_broadcastManager.sendBroadcast(i);
	}
	/**
	 * Sent by startDownload when the item's file already exists and no download is started.
	 */
	private void broadcastAlreadyCached(String uri, String filePath) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ALREADY_IN_CACHE);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FROM_URI, uri);
		i.putExtra(EXTRA_TO_PATH, filePath);
		m_broadcastManager.sendBroadcast(i);
	}
	/**
	 * The URI goes in EXTRA_FILE here, not EXTRA_FROM_URI, alongside a readable message.
	 */
	final void broadcastErrorMessage(String uri, String message) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_ERROR_MESSAGE, message);
		i.putExtra(EXTRA_FILE, uri);
		m_broadcastManager.sendBroadcast(i);
	}
	/**
	 * Generic error with an empty EXTRA_FILE and no message. It is used for saver and loader
	 * failures and for download errors that carry no text.
	 */
	final void broadcastError() {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILE, "");
		m_broadcastManager.sendBroadcast(i);
	}
	/**
	 * Carries the cache filename of a save or load that was cancelled.
	 */
	final void broadcastCancelled(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_CANCELLED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		m_broadcastManager.sendBroadcast(i);
	}
	/**
	 * Carries the cache filename whose contents became current or were merged in.
	 */
	final void broadcastLoaded(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		m_broadcastManager.sendBroadcast(i);
	}
	/**
	 * Relays the downloader's DOWNLOADING event with the source URI and target path.
	 */
	private void broadcastDownloading(String uri, String filePath) {
		Intent i = new Intent();
		i.setAction(BROADCAST_DOWNLOADING);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FROM_URI, uri);
		i.putExtra(EXTRA_TO_PATH, filePath);
		m_broadcastManager.sendBroadcast(i);
	}

	/**
	 * Strictly greater: equal stamps count as saved. Both fields start at 0, so a fresh instance
	 * reports no changes.
	 */
	private boolean hasPendingChanges() {
		if (m_lastChangeTime > m_lastSaveTime) {
			return true;
		}
		return false;
	}

	/**
	 * Number of downloads that startDownload started or a DOWNLOADING event began tracking, minus
	 * terminal download events. Foreground ends when it reaches 0.
	 */
	private int m_activeCount;
	/**
	 * Called only from startDownload. Each call adds one to the counter and posts the foreground
	 * notification again under the same id.
	 */
	private void showForeground(Notification notification) {
		m_activeCount += 1; // number of active foreground requests
		startForeground(NOTIFICATION_ID, notification);
	}
	/**
	 * The channel id must exist on API 26 and up before this builder's notifications show, which
	 * onCreate ensures. Ongoing, alert-once and no timestamp keep repeated progress posts quiet.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (m_notificationBuilder == null) {
			m_notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), NOTIFICATION_CHANNEL_ID)
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return m_notificationBuilder;
	}

	/**
	 * Handles FileDownloader broadcasts. An event applies when it names the current cache file or
	 * the current map already holds the URI. The terminal events DOWNLOADED, CANCELLED and ERROR
	 * lower m_activeCount once per counted download, and at zero the service saves if needed and
	 * leaves the foreground.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context c, Intent i) {
			String a = i.getAction();
			String filename = i.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
			// Relevant means the download was started for the cache file that is current now.
			boolean relevant = (filename != null && filename.equals(m_filename));
			if ("com.welladex.ahmed.FileDownloader.broadcast.DOWNLOADING".equals(a)) {
				String fromUri = i.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && (relevant || m_cache.hasEntry(fromUri))) {
					String toPath = i.getStringExtra(EXTRA_TO_PATH);
					m_cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
					// Downloads started elsewhere are tracked and counted too, so their later
					// terminal events lower the counter.
					if (!isDownloading(fromUri)) {
						// Counts a URI only once. After startDownload has tracked it, the
						// DOWNLOADING event adds nothing: startDownload gives 1, DOWNLOADING
						// leaves 1, DOWNLOADED gives 0.
						m_activeCount += 1;
					}
					trackDownload(fromUri);
					broadcastDownloading(fromUri, toPath);
				}
			}
			if ("com.welladex.ahmed.FileDownloader.broadcast.DOWNLOADED".equals(a)) {
				String fromUri = i.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && (relevant || m_cache.hasEntry(fromUri))) {
					String toPath = i.getStringExtra(EXTRA_TO_PATH);
					// Marks the item to be kept, which per setKeep guards it from removal when
					// unused, before the status change goes out.
					m_cache.setKeep(fromUri, true);
					m_cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
					// The autoplay PendingIntent travels with the download and fires here. A
					// cancelled PendingIntent is ignored.
					boolean autoplay = i.getBooleanExtra(EXTRA_AUTOPLAY, false);
					if (autoplay) {
						PendingIntent actual_play = i.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (actual_play != null) {
							try {
								actual_play.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					// Evaluated before the URI is removed from the tracking set, because
					// isDownloading would be false afterwards.
					boolean downloading = relevant || isDownloading(fromUri);
					if (m_downloadingUris != null) {
						m_downloadingUris.remove(fromUri);
						if (m_downloadingUris.isEmpty()) {
							m_downloadingUris = null;
						}
					}
					broadcastDownloaded(fromUri, toPath);
					// Only counted downloads lower the counter. Below zero it is clamped to 0, and
					// the map is saved before stopForeground(true) removes the notification.
					if (downloading) {
						m_activeCount -= 1;
						if (m_activeCount <= 0) {
							m_activeCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				if (!relevant) {
					// The download belongs to another cache file, so let the updater record it there
					String toPath = i.getStringExtra(EXTRA_TO_PATH);
					// All three of cache filename, URI and path must be non-empty before the
					// updater is asked to record the download.
					if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
						Intent updater = new Intent("com.welladex.ahmed.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
						// Copies every downloader extra, so the autoplay flag and intent reach the
						// updater. It then adds the cache name and the KEY and PATH extras that
						// the updater's replies echo back.
						updater.putExtras(i.getExtras());
						updater.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
						updater.putExtra("com.welladex.ahmed.extra.KEY", fromUri);
						updater.putExtra("com.welladex.ahmed.extra.PATH", toPath);
						// The updater's SAVED, CANCELLED or ERROR replies come back to
						// AudioCacheUpdaterReceiver.
						android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updater);
					}
				}
			}
			// PROGRESS only refreshes the notification; it changes no cache state and no counter.
			if ("com.welladex.ahmed.FileDownloader.broadcast.PROGRESS".equals(a)) {
				String fromUri = i.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && (relevant || m_cache.hasEntry(fromUri))) {
					long progressBytes = i.getLongExtra("com.welladex.ahmed.extra.PROGRESS_BYTES", 0);
					long totalBytes = i.getLongExtra("com.welladex.ahmed.extra.TOTAL_BYTES", 0);
					String toPath = i.getStringExtra(EXTRA_TO_PATH);
					// Shows only the last path segment, after '/' or else '\\'. For example
					// "/data/cache/a.mp3" becomes "a.mp3", and a path with no separator is kept
					// whole.
					if (toPath == null) {
						toPath = "";
					} else {
						int slash = toPath.lastIndexOf('/');
						if (slash < 0) {
							slash = toPath.lastIndexOf('\\');
						}
						if (slash >= 0) {
							toPath = toPath.substring(slash + 1);
						}
					}
					// The bar uses raw byte counts, so 300000 of 1200000 bytes shows a
					// quarter-full bar. When both extras are missing they default to 0.
					Notification not = getNotificationBuilder()
							.setContentText(toPath)
							.setProgress((int) totalBytes, (int) progressBytes, false)
							.build();
					// send the progress message
					m_notificationManager.notify(NOTIFICATION_ID, not);
				}
			}
			// The CANCELLED status is set for any matching item, but the counter drops only for
			// relevant or tracked downloads.
			if ("com.welladex.ahmed.FileDownloader.broadcast.CANCELLED".equals(a)) {
				String fromUri = i.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && (relevant || m_cache.hasEntry(fromUri))) {
					m_cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
					if (relevant || isDownloading(fromUri)) {
						if (m_downloadingUris != null) {
							m_downloadingUris.remove(fromUri);
							if (m_downloadingUris.isEmpty()) {
								m_downloadingUris = null;
							}
						}
						m_activeCount -= 1;
						if (m_activeCount <= 0) {
							m_activeCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			// Marks the item ERROR and rebroadcasts the downloader's message with the URI, or a
			// generic error when the message is empty.
			if ("com.welladex.ahmed.FileDownloader.broadcast.ERROR".equals(a)) {
				String fromUri = i.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && (relevant || m_cache.hasEntry(fromUri))) {
					m_cache.setStatus(fromUri, CacheItem.Status.ERROR);
					String msg = i.getStringExtra(EXTRA_ERROR_MESSAGE);
					if (msg != null && msg.length() > 0) {
						Intent error = new Intent();
						error.setAction(BROADCAST_ERROR);
						error.addCategory(Intent.CATEGORY_DEFAULT);
						error.putExtra(EXTRA_ERROR_MESSAGE, msg);
						error.putExtra(EXTRA_FILE, fromUri);
						m_broadcastManager.sendBroadcast(error);
					} else {
						broadcastError();
					}
					// Error termination releases the foreground slot exactly as DOWNLOADED and
					// CANCELLED do.
					if (relevant || isDownloading(fromUri)) {
						if (m_downloadingUris != null) {
							m_downloadingUris.remove(fromUri);
							if (m_downloadingUris.isEmpty()) {
								m_downloadingUris = null;
							}
						}
						m_activeCount -= 1;
						if (m_activeCount <= 0) {
							m_activeCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	private FileDownloaderReceiver m_downloaderReceiver;

	/**
	 * Acts only on results for m_pendingSaveName. Every outcome clears it and then starts any
	 * queued load, so a load waits for the running save to end.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context c, Intent i) {
			String a = i.getAction();
			if ("com.welladex.ahmed.AudioCacheSaver.broadcast.SAVED".equals(a)) {
				String filename = i.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(m_pendingSaveName)) {
					// Changes stamped after this save started stay pending.
					m_lastSaveTime = m_pendingSaveTime;
					// Announces the save only after the save time has been advanced.
					m_broadcastManager.sendBroadcast(broadcast_saved(filename));
					m_pendingSaveName = "";
					if (m_pendingLoadName != null && m_pendingLoadName.length() > 0) {
						loadCache(m_pendingLoadName);
						m_pendingLoadName = "";
					}
				}
			}
			// On cancellation the save time stays unchanged, so the changes remain pending for the
			// next saveIfChanged.
			if ("com.welladex.ahmed.AudioCacheSaver.broadcast.CANCELLED".equals(a)) {
				String filename = i.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(m_pendingSaveName)) {
					broadcastCancelled(filename);
					m_pendingSaveName = "";
					if (m_pendingLoadName != null && m_pendingLoadName.length() > 0) {
						loadCache(m_pendingLoadName);
						m_pendingLoadName = "";
					}
				}
			}
			// A failed save also leaves changes pending and only sends the generic error.
			if ("com.welladex.ahmed.AudioCacheSaver.broadcast.ERROR".equals(a)) {
				String filename = i.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(m_pendingSaveName)) {
					broadcastError();
					m_pendingSaveName = "";
					if (m_pendingLoadName != null && m_pendingLoadName.length() > 0) {
						loadCache(m_pendingLoadName);
						m_pendingLoadName = "";
					}
				}
			}
		}
	}
	private AudioCacheSaverReceiver m_saverReceiver;

	/**
	 * Handles AudioCacheLoader results. Plain loads apply only to the current file, and
	 * merge-and-delete loads fold another file's map into the current one.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context c, Intent i) {
			String a = i.getAction();
			if ("com.welladex.ahmed.AudioCacheLoader.broadcast.LOADED".equals(a)) {
				String filename = i.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.length() > 0) {
					// In the merge path, the map registered under the loaded name becomes current.
					// It first absorbs the current map, then is registered under m_filename. Its
					// own file is then deleted, flagged not found and unregistered.
					if (i.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
						// Merge the loaded cache into the current one, then delete its file in a background task
						if (!filename.equals(m_filename)) { // Don't merge the currently loaded file
							AudioCacheMap map = findCache(filename);
							if (map != null) {
								// Reattaches this service's listeners so status changes in the
								// adopted map reach it.
								map.m_cacheListener = m_cacheListener;
								map.m_itemListener = m_itemListener;
								if (map != m_cache && m_cache != null) {
									// Merges current contents into the loaded map, not the other
									// way round. The merge is skipped when both are the same
									// object.
									map.mergeFrom(m_cache);
								}
								m_cache = map;
								registerCache(m_filename, m_cache);
								File f = getFileStreamPath(filename);
								final String path = f.getAbsolutePath();
								if (f.exists()) {
									// The result of deleting the merged file is not acted on.
									new FileDeleteTask(new FileDeleteTask.Callback() {
										@Override
										public void onResult(boolean result) {

										}
									}).execute(path);
								}
								markNotFound(AudioCacheService.this, filename);
								if (m_caches != null) {
									m_caches.remove(filename);
								}
								// Stamps a change so the merged map is written under m_filename on
								// the next save.
								m_lastChangeTime = System.currentTimeMillis();
								broadcastLoaded(filename);
							}
						}
					} else {
						if (filename.equals(m_filename)) {
							// m_loadingName still equals this name here. So if no map is
							// registered, the loadCache call inside selectCache returns early
							// instead of starting another load. merge=true folds the previous map
							// into the loaded one.
							selectCache(filename, true);
							if (filename.equals(m_pendingLoadName)) {
								m_pendingLoadName = "";
							}
							m_lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							m_loadingName = "";
						} else if (filename.equals(m_loadingName)) {
							m_loadingName = "";
						}
					}
				}
			}
			// Only the load in flight is reported as cancelled.
			if ("com.welladex.ahmed.AudioCacheLoader.broadcast.CANCELLED".equals(a)) {
				String filename = i.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(m_loadingName)) {
					broadcastCancelled(filename);
					m_loadingName = "";
				}
			}
			// For merge loads a missing file is only flagged in preferences. For the load in
			// flight it becomes a generic error.
			if ("com.welladex.ahmed.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(a)) {
				String filename = i.getStringExtra(EXTRA_FILENAME);
				if (i.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(m_loadingName)) {
						broadcastError();
						m_loadingName = "";
					}
				}
			}
			// Ends the in-flight load with a generic error; merge loads are filtered out first.
			if ("com.welladex.ahmed.AudioCacheLoader.broadcast.ERROR".equals(a)) {
				String filename = i.getStringExtra(EXTRA_FILENAME);
				if (!i.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
					// Errors of merge-and-delete loads are not announced
					if (filename != null && filename.equals(m_loadingName)) {
						broadcastError();
						m_loadingName = "";
					}
				}
			}
		}
	}
	private AudioCacheLoaderReceiver m_loaderReceiver;

	/**
	 * Handles replies from the AudioCacheUpdater requests sent for downloads that belong to other
	 * cache files. The KEY extra is the download URI and PATH is its file.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context c, Intent i) {
			String a = i.getAction();
			if ("com.welladex.ahmed.AudioCacheUpdater.broadcast.SAVED".equals(a)) {
				String uri = i.getStringExtra("com.welladex.ahmed.extra.KEY");
				if (uri != null && uri.length() > 0) {
					String filePath = i.getStringExtra("com.welladex.ahmed.extra.PATH");
					// Autoplay fires here for updater-handled downloads, because their DOWNLOADED
					// event skipped the current-cache branch that would otherwise send it.
					boolean autoplay = i.getBooleanExtra(EXTRA_AUTOPLAY, false);
					if (autoplay) {
						PendingIntent actual_play = i.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (actual_play != null) {
							try {
								actual_play.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					if (isDownloading(uri)) { // only for downloads tracked by this service
						if (m_downloadingUris != null) {
							m_downloadingUris.remove(uri);
							if (m_downloadingUris.isEmpty()) {
								m_downloadingUris = null;
							}
						}
						// DOWNLOADED is broadcast in both branches; only tracked downloads also
						// change the counter.
						broadcastDownloaded(uri, filePath);
						m_activeCount -= 1;
						if (m_activeCount <= 0) {
							m_activeCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(uri, filePath);
					}
				}
			}
			// Cancellation from the updater only releases the tracking and counter; nothing is
			// broadcast.
			if ("com.welladex.ahmed.AudioCacheUpdater.broadcast.CANCELLED".equals(a)) {
				String uri = i.getStringExtra("com.welladex.ahmed.extra.KEY");
				if (uri != null && uri.length() > 0) {
					if (isDownloading(uri)) { // only for downloads tracked by this service
						if (m_downloadingUris != null) {
							m_downloadingUris.remove(uri);
							if (m_downloadingUris.isEmpty()) {
								m_downloadingUris = null;
							}
						}
						m_activeCount -= 1;
						if (m_activeCount <= 0) {
							m_activeCount = 0;
							saveIfChanged();
							stopForeground(true); // finished
						}
					}
				}
			}
			// Updater errors likewise only release the tracking and counter.
			if ("com.welladex.ahmed.AudioCacheUpdater.broadcast.ERROR".equals(a)) {
				String uri = i.getStringExtra("com.welladex.ahmed.extra.KEY");
				if (uri != null && uri.length() > 0) {
					if (isDownloading(uri)) { // only for downloads tracked by this service
						if (m_downloadingUris != null) {
							m_downloadingUris.remove(uri);
							if (m_downloadingUris.isEmpty()) {
								m_downloadingUris = null;
							}
						}
						m_activeCount -= 1;
						if (m_activeCount <= 0) {
							m_activeCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	private AudioCacheUpdaterReceiver m_updaterReceiver;

	/**
	 * Lets other classes create maps with the same capacity as this service.
	 */
	static int getDefaultSize() {
		return DEFAULT_SIZE;
	}
	/**
	 * ACTION_* values are onStartCommand actions, EXTRA_* are intent extra keys and BROADCAST_*
	 * are actions sent through the local broadcast manager.
	 */
	public final static String ACTION_START = "com.welladex.ahmed.AudioCache.action.START";
	public final static String ACTION_SAVE_CACHE = "com.welladex.ahmed.AudioCache.action.SAVE_CACHE";
	public final static String ACTION_LOAD_CACHE = "com.welladex.ahmed.AudioCache.action.LOAD_CACHE";
	public final static String ACTION_SET_ITEM = "com.welladex.ahmed.AudioCache.action.SET_ITEM";
	public final static String ACTION_DELETE = "com.welladex.ahmed.AudioCache.action.DELETE";
	public final static String ACTION_DOWNLOAD = "com.welladex.ahmed.AudioCache.action.DOWNLOAD";
	public final static String EXTRA_FILENAME = "com.welladex.ahmed.extra.FILENAME";
	public final static String EXTRA_ONLY_IF_CHANGED = "com.welladex.ahmed.extra.ONLY_IF_CHANGED";
	public final static String EXTRA_MERGE_AND_DELETE = "com.welladex.ahmed.extra.MERGE_AND_DELETE";
	public final static String EXTRA_FROM_URI = "com.welladex.ahmed.extra.FROM_URI";
	public final static String EXTRA_TO_PATH = "com.welladex.ahmed.extra.TO_PATH";
	public final static String BROADCAST_ALREADY_IN_CACHE = "com.welladex.ahmed.AudioCache.broadcast.ALREADY_IN_CACHE";
	public final static String BROADCAST_DOWNLOADING = "com.welladex.ahmed.AudioCache.broadcast.DOWNLOADING";
	public final static String BROADCAST_DOWNLOADED = "com.welladex.ahmed.AudioCache.broadcast.DOWNLOADED";
	public final static String BROADCAST_DELETED = "com.welladex.ahmed.AudioCache.broadcast.DELETED";
	public final static String BROADCAST_ERROR = "com.welladex.ahmed.AudioCache.broadcast.ERROR";
	public final static String BROADCAST_STATUS_CHANGE = "com.welladex.ahmed.AudioCache.broadcast.STATUS_CHANGE";
	public final static String EXTRA_STATUS = "com.welladex.ahmed.extra.STATUS";
	public final static String EXTRA_AUTOPLAY = "com.welladex.ahmed.extra.AUTOPLAY";
	public final static String EXTRA_AUTOPLAY_INTENT = "com.welladex.ahmed.extra.AUTOPLAY_INTENT";
	public final static String EXTRA_OVERWRITE = "com.welladex.ahmed.extra.OVERWRITE";
	public final static String EXTRA_TIMESTAMP = "com.welladex.ahmed.extra.TIMESTAMP";
	public final static String EXTRA_AUDIO_CACHE_FILENAME = "com.welladex.ahmed.extra.AUDIO_CACHE_FILENAME";
	public final static String EXTRA_FILE = "com.welladex.ahmed.extra.FILE";
	public final static String EXTRA_ERROR_MESSAGE = "com.welladex.ahmed.extra.ERROR_MESSAGE";
	public final static String BROADCAST_SAVED = "com.welladex.ahmed.AudioCache.broadcast.SAVED";
	public final static String BROADCAST_CANCELLED = "com.welladex.ahmed.AudioCache.broadcast.CANCELLED";
	public final static String BROADCAST_LOADED = "com.welladex.ahmed.AudioCache.broadcast.LOADED";

	/**
	 * The status travels as its enum name string in EXTRA_STATUS, with the item URI in EXTRA_FILE.
	 */
	private Intent broadcast_status_change(String file, CacheItem.Status status) {
		Intent i = new Intent();
		i.setAction(BROADCAST_STATUS_CHANGE);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		i.putExtra(EXTRA_FILE, file);
		return i;
	}
	/**
	 * Sent only after the saver confirms the save that was in flight.
	 */
	private Intent broadcast_saved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		return i;
	}

	/**
	 * Dispatches on the intent action. ACTION_START and ACTION_SET_ITEM do nothing beyond starting
	 * or creating the service.
	 */
	@Override
	public int onStartCommand(Intent i, int flags, int startId) {
		String a = i.getAction();
		if (a.equals(ACTION_START)) {
		} else if (a.equals(ACTION_SAVE_CACHE)) {
			String filename = i.getStringExtra(EXTRA_FILENAME);
			// A missing name falls back to the current file. When both are empty, saveCache
			// ignores the request.
			if (filename == null || filename.length() == 0) {
				if (m_filename != null && m_filename.length() > 0) {
					filename = m_filename;
				}
			}
			boolean only_if_changed = i.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
			// With ONLY_IF_CHANGED set, the save is skipped unless a change is newer than the last
			// confirmed save.
			if (!only_if_changed || hasPendingChanges()) {
				saveCache(filename);
			}
		} else if (a.equals(ACTION_LOAD_CACHE)) {
			String filename = i.getStringExtra(EXTRA_FILENAME);
			// Same fallback to the current file; loadCache ignores a name that is still empty.
			if (filename == null || filename.length() == 0) {
				if (m_filename != null && m_filename.length() > 0) {
					filename = m_filename;
				}
			}
			loadCache(filename);
		} else if (a.equals(ACTION_SET_ITEM)) {

		} else if (a.equals(ACTION_DOWNLOAD)) {
			String uri = i.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = i.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoplay = i.getBooleanExtra(EXTRA_AUTOPLAY, false);
			// The autoplay PendingIntent may be absent, and startDownload then adds no extra.
			PendingIntent actual_play = i.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
			startDownload(uri, overwrite, autoplay, actual_play);
		} else if (a.equals(ACTION_DELETE)) {
			String uri = i.getStringExtra(EXTRA_FROM_URI);
			deleteCache(uri);
		}
		// START_NOT_STICKY: the system does not recreate the service after killing it unless new
		// start intents arrive.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks Android to call onRebind, not onBind, when clients bind again.
		return true;
	}
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new ServiceBinder constructed around this instance.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcast manager is fetched first because every receiver below registers with it.
		m_broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		m_notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// On API 26 and up, a low-importance channel hidden from the lock screen, with no badge,
		// lights or vibration, must exist before notifications using its id appear.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel c = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			c.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			c.setShowBadge(false);
			c.enableLights(false);
			c.enableVibration(false);
			m_notificationManager.createNotificationChannel(c);
		}
		// Replaces a missing map or the shared EMPTY map with a fresh one, so statuses set through
		// this service have somewhere to go.
		if (m_cache == null || m_cache == AudioCacheMap.EMPTY) {
			m_cache = new AudioCacheMap(DEFAULT_SIZE, m_cacheListener);
		}
		// Attaches the item listener so status changes on the current map are stamped and
		// broadcast.
		m_cache.m_itemListener = m_itemListener;
		// Each receiver is registered at most once, guarded by its null check; its related
		// in-flight name is reset alongside.
		if (m_downloaderReceiver == null) {
			IntentFilter f = new IntentFilter("com.welladex.ahmed.FileDownloader.broadcast.DOWNLOADED");
			f.addAction("com.welladex.ahmed.FileDownloader.broadcast.DOWNLOADING");
			f.addAction("com.welladex.ahmed.FileDownloader.broadcast.PROGRESS");
			f.addAction("com.welladex.ahmed.FileDownloader.broadcast.CANCELLED");
			f.addAction("com.welladex.ahmed.FileDownloader.broadcast.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			m_downloaderReceiver = new FileDownloaderReceiver();
			m_broadcastManager.registerReceiver(m_downloaderReceiver, f);
		}
		if (m_saverReceiver == null) {
			IntentFilter f = new IntentFilter("com.welladex.ahmed.AudioCacheSaver.broadcast.SAVED");
			f.addAction("com.welladex.ahmed.AudioCacheSaver.broadcast.CANCELLED");
			f.addAction("com.welladex.ahmed.AudioCacheSaver.broadcast.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			m_saverReceiver = new AudioCacheSaverReceiver();
			m_broadcastManager.registerReceiver(m_saverReceiver, f);
			m_pendingSaveName = "";
		}
		if (m_loaderReceiver == null) {
			IntentFilter f = new IntentFilter("com.welladex.ahmed.AudioCacheLoader.broadcast.LOADED");
			f.addAction("com.welladex.ahmed.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			f.addAction("com.welladex.ahmed.AudioCacheLoader.broadcast.CANCELLED");
			f.addAction("com.welladex.ahmed.AudioCacheLoader.broadcast.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			m_loaderReceiver = new AudioCacheLoaderReceiver();
			m_broadcastManager.registerReceiver(m_loaderReceiver, f);
			m_loadingName = "";
		}
		if (m_updaterReceiver == null) {
			IntentFilter f = new IntentFilter("com.welladex.ahmed.AudioCacheUpdater.broadcast.SAVED");
			f.addAction("com.welladex.ahmed.AudioCacheUpdater.broadcast.CANCELLED");
			f.addAction("com.welladex.ahmed.AudioCacheUpdater.broadcast.ERROR");
			f.addCategory(Intent.CATEGORY_DEFAULT);
			m_updaterReceiver = new AudioCacheUpdaterReceiver();
			m_broadcastManager.registerReceiver(m_updaterReceiver, f);
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered before the final save, so no helper reply can change state
		// during teardown.
		if (m_downloaderReceiver != null) {
			m_broadcastManager.unregisterReceiver(m_downloaderReceiver);
			m_downloaderReceiver = null;
		}
		if (m_saverReceiver != null) {
			m_broadcastManager.unregisterReceiver(m_saverReceiver);
			m_saverReceiver = null;
			m_pendingSaveName = "";
		}
		if (m_loaderReceiver != null) {
			m_broadcastManager.unregisterReceiver(m_loaderReceiver);
			m_loaderReceiver = null;
			m_loadingName = "";
		}
		if (m_updaterReceiver != null) {
			m_broadcastManager.unregisterReceiver(m_updaterReceiver);
			m_updaterReceiver = null;
		}
		// Must run while m_cache is still set, because the map is detached and cleared just below.
		saveIfChanged(); // last chance!
		if (m_cache != null) {
			// Maps stay in the static registry after the service ends. Clearing their listeners
			// stops them from keeping this instance reachable.
			m_cache.m_itemListener = null;
			m_cache.m_cacheListener = null;
		}
		m_cache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Gets a cache item identified by the specified url.
	 * @param uri The identifier (url)
	 * @return The item or an empty item if none exists
	 */
	public final CacheItem getItem(String uri) {
		// m_cache becomes null in onDestroy; callers then get the empty item.
		if (m_cache != null) {
			return m_cache.getItem(uri);
		}
		return CacheItem.empty();
	}
	/**
	 * Determines whether or not the cache contains an entry with the specified url.
	 * @param uri The entry's url
	 * @return Whether or not an entry exists
	 */
	public final boolean hasEntry(String uri) {
		if (m_cache != null) {
			// Reports false when no current map exists.
			return m_cache.hasEntry(uri);
		}
		return false;
	}
	/**
	 * Attempts to keep an item in the cache as long as possible, i.e., to prevent it from being
	 * removed when unused.
	 * @param uri The url identifying the item
	 * @param keep Whether or not to prevent the item from being removed when unused
	 */
	public final void setKeep(String uri, boolean keep) {
		if (m_cache != null) {
			// Does nothing when no current map exists.
			m_cache.setKeep(uri, keep);
		}
	}
	/**
	 * Determines whether or not an item with the specified url has been cached.
	 * @param uri The url identifying the item
	 * @return Whether or not an item has been cached
	 */
	public final boolean isCached(String uri) {
		if (m_cache != null) {
			// Reports false when no current map exists.
			return m_cache.isCached(uri);
		}
		return false;
	}
	/**
	 * Gets the path to an item whose URL is uri.
	 *
	 * @param uri The item's url.
	 * @return The path, or the empty string if there is no cache.
	 */
	public final String getFilePath(String uri) {
		if (m_cache != null) {
			// Returns the empty string when no current map exists.
			return m_cache.getFilePath(uri);
		}
		return "";
	}
	/**
	 * Gets the filename of the item whose url is uri.
	 * @param uri The item's uri
	 * @return The filename, or the empty string if there is no cache.
	 */
	public final String getFileName(String uri) {
		if (m_cache != null) {
			// Returns the empty string when no current map exists.
			return m_cache.getFileName(uri);
		}
		return "";
	}

	final boolean isDownloading(String uri) {
		// Null-safe: a null set or a null URI both report not downloading.
		if (m_downloadingUris == null || uri == null) {
			return false;
		}
		return m_downloadingUris.contains(uri);
	}
	private void trackDownload(String uri) {
		if (m_downloadingUris == null) {
			// ArraySet is created on demand and discarded again when emptied by the receivers.
			m_downloadingUris = new android.support.v4.util.ArraySet<>();
		}
		m_downloadingUris.add(uri);
	}

	public final boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent actual_play) {
		// A second call for a tracked URI succeeds without counting or starting anything again.
		if (isDownloading(uri)) { // startDownload was called twice with the same item
			return true; // don't fail because it has already been called
		}
		if (m_cache == null || uri == null || uri.length() <= 0) {
			return false; // invalid arguments
		}
		// Unless overwrite is set, a cached item whose file still exists is marked READY and
		// announced, and no download starts. A cached entry whose file is gone falls through to a
		// fresh download.
		if (!overwrite) {
			if (m_cache.isCached(uri)) {
				String to = m_cache.getFilePath(uri);
				File f = new File(to);
				if (f.exists()) {
					m_cache.setStatus(uri, CacheItem.Status.READY);
					broadcastAlreadyCached(uri, to);
					return true; // handled
				}
			}
		}
		// Failing here, before showForeground, leaves the counter unchanged.
		if (!NetworkChecker.isConnected()) {
			return false; // failure
		}
		// Raises the counter and enters the foreground before the downloader starts. The terminal
		// event for this URI later lowers it again.
		showForeground(getNotificationBuilder().setContentText("").build());
		m_cache.setStatus(uri, CacheItem.Status.QUEUED);
		File dir = new File(m_cache.getDirectory());
		dir.mkdirs();
		// The item's path is set to the temp path first, and that stored path is read back as the
		// downloader's target.
		String to = m_cache.getTempPath(uri);
		m_cache.setPath(uri, to);
		Intent i = new Intent(this, FileDownloader.class);
		i.putExtra(EXTRA_FROM_URI, uri);
		i.putExtra(EXTRA_TO_PATH, m_cache.getFilePath(uri));
		i.putExtra("com.welladex.ahmed.extra.ACCEPT_HEADER", "audio/*");
		i.putExtra(EXTRA_AUTOPLAY, autoplay);
		// The current cache name lets the receivers mark replies as relevant, or route them to the
		// updater if the current file has changed since.
		i.putExtra(EXTRA_AUDIO_CACHE_FILENAME, m_filename);
		i.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
		if (actual_play != null) {
			i.putExtra(EXTRA_AUTOPLAY_INTENT, actual_play);
		}
		// The downloader always receives overwrite false; the caller's flag only decides whether
		// the cached-file shortcut above is skipped.
		i.putExtra(EXTRA_OVERWRITE, false);
		ArrayList<String> m = new ArrayList<>();
		// Responses typed text/html are listed as unacceptable, so an HTML page is not accepted as
		// audio.
		m.add("text/html"); // not audio
		i.putStringArrayListExtra("com.welladex.ahmed.extra.UNACCEPTABLE_MIME_TYPES", m);
		startService(i);
		// Tracking happens after startService. The DOWNLOADING event is delivered later, so it
		// finds the URI tracked and does not count it a second time.
		trackDownload(uri);
		return true;
	}
	/**
	 * Attempts to download an item if it's not already downloading.
	 * @param uri The remote url of the item to be downloaded
	 * @return Whether or not the item is queued for download (on success)
	 */
	public final boolean requestDownload(String uri) {
		// Plain download with no overwrite and no autoplay.
		return startDownload(uri, false, false, null);
	}
	/**
	 * Deletes a cached item's file and marks the item not to be kept.
	 * @param uri The item's url
	 * @return Whether or not the deletion was started
	 */
	public final boolean deleteCache(String uri) {
		// Deletion is refused while NetworkChecker reports no connection, and for items not
		// cached.
		if (m_cache != null && uri != null && uri.length() > 0) {
			if (!NetworkChecker.isConnected()) {
				return false;
			}
			if (m_cache.isCached(uri)) {
				final String path = m_cache.getFilePath(uri);
				if (path != null && path.length() > 0) {
					File file = new File(path);
					if (file.exists()) {
						// The file is deleted in the background. On success the item is unkept,
						// set READY and announced; on failure an error naming the path is
						// broadcast.
						new FileDeleteTask(new FileDeleteTask.Callback() {
							@Override
							public void onResult(boolean result) {
								if (result) {
									m_cache.setKeep(uri, false);
									m_cache.setStatus(uri, CacheItem.Status.READY);
									broadcastDeleted(uri, path);
								} else {
									broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
								}
							}
						}).execute(path);
					} else {
						// The file is already gone
						m_cache.setKeep(uri, false);
						m_cache.setStatus(uri, CacheItem.Status.READY);
					}
				}
				// Returns true once the item is cached, even when its path is empty and nothing
				// was deleted.
				return true; // started deletion
			}
		}
		return false; // no file, nothing to delete
	}
	/**
	 * Attempts to set an item's status, update the listener, and notify users.
	 * @param uri The item's uri
	 * @param status The status to set
	 */
	public final void setItemStatus(String uri, CacheItem.Status status) {
		if (m_cache != null) {
			// Does nothing when no current map exists.
			m_cache.setStatus(uri, status);
		}
	}
	/**
	 * Attempts to set an item's size and status.
	 * @param uri The item's name
	 * @param size The size in bytes
	 * @param status The status to set
	 */
	public final void setItemSizeStatus(String uri, int size, CacheItem.Status status) {
		if (m_cache != null) {
			m_cache.setSizeStatus(uri, size, status);
		}
	}
	/**
	 * Attempts to set an item's size.
	 * @param uri The item's name.
	 * @param size The size in bytes.
	 */
	public final void setItemSize(String uri, int size) {
		if (m_cache != null) {
			m_cache.setSize(uri, size);
		}
	}
	/**
	 * Makes the cache registered under filename the current one, or creates and loads it.
	 * @param filename The filename.
	 * @param merge Whether or not to merge the previous cache into the selected one.
	 */
	final void selectCache(String filename, boolean merge) {
		// Switches the current map to the one registered under filename, or creates, registers and
		// loads a new one. m_filename is updated in both cases.
		AudioCacheMap map = findCache(filename);
		if (map == null) {
			// The fresh map gets both listeners, so the loader's later changes are stamped and
			// broadcast.
			m_cache = new AudioCacheMap(getDefaultSize(), m_cacheListener);
			m_cache.m_itemListener = m_itemListener;
			// Register it before loading
			registerCache(filename, m_cache);
			loadCache(filename);
		} else {
			map.m_cacheListener = m_cacheListener;
			map.m_itemListener = m_itemListener;
			// The previous map is merged only when asked to and only when it is a different
			// object.
			if (merge && (m_cache != null && map != m_cache)) {
				map.mergeFrom(m_cache);
			}
			m_cache = map;
		}
		// Set after the map switch, so loader replies arriving later compare against the new name.
		m_filename = filename;
	}
	final void saveCache(String filename) {
		// Saves the current map under the given name.
		saveCache(filename, m_cache);
	}
	private void saveCache(String filename, AudioCacheMap cache) {
		if (filename == null || filename.length() <= 0 || cache == null) {
			return;
		}
		// One save per name at a time; a repeat request while that save runs is dropped, not
		// queued.
		if (filename.equals(m_pendingSaveName)) {
			return;
		}
		Intent i = new Intent(this, AudioCacheSaver.class);
		// The map is registered under the name before the saver starts.
		registerCache(filename, cache);
		i.putExtra(EXTRA_FILENAME, filename);
		m_pendingSaveName = filename;
		// The request time is stamped before the saver starts. Changes stamped after this stay
		// pending once SAVED arrives.
		m_pendingSaveTime = System.currentTimeMillis();
		android.support.v4.content.ContextCompat.startForegroundService(this, i);
	}
	final void loadCache(String filename) {
		if (filename == null || filename.length() <= 0) {
			return;
		}
		// A repeat request for the load in flight is dropped.
		if (filename.equals(m_loadingName)) {
			return;
		}
		Intent i = new Intent(this, AudioCacheLoader.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// Set before startService, so replies for this name are recognised by the loader receiver.
		m_loadingName = filename;
		startService(i);
		// A queued load of the same name is now running, so it is cleared to avoid a second start
		// after the next save.
		if (filename.equals(m_pendingLoadName)) {
			m_pendingLoadName = "";
		}
	}

	public final String getCachePath() {
		// Empty string when no current map exists.
		return m_cache != null ? m_cache.getDirectory() : "";
	}
}
