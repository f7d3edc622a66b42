/*
 * Keeps per-uri download records in an access-ordered map, so every get or insert makes an entry
 * the newest, and evict removes from the eldest end. Public state goes through methods
 * synchronized on the map. Setters create entries on demand through entry, which may evict at
 * once. save and load share one binary layout.
 */
package com.welladex.ahmed;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached audio files by uri. Past its size, the least recently used items that are not kept
 * are removed and their files deleted. It is saved to and loaded from a file in the app's private
 * storage.
 */
public class AudioCacheMap {

	/**
	 * Told when the cache deletes the file of an item that it removed.
	 */
	public interface CacheListener {
		void onFileDeleted(String fromUri, String toPath, boolean success);
	}

	/**
	 * The map that stands for no cache.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Told by evict; when null, files are still deleted but nobody hears of it.
	 */
	CacheListener m_cacheListener;
	ItemListener m_itemListener;

	/**
	 * The entry count above which evict starts removing items; kept items can leave the map above
	 * it.
	 */
	private final int m_size;
	/**
	 * In access order, so the eldest entry is the least recently used.
	 */
	private final LinkedHashMap<String, CacheItem> m_items = new LinkedHashMap<>(16, 0.75f, true);

	public AudioCacheMap(int size, CacheListener listener) {
		m_size = size;
		m_cacheListener = listener;
	}

	public synchronized CacheItem getItem(String uri) {
		CacheItem item = m_items.get(uri);
		// A missing uri gets a fresh empty item and no entry is created. A present item is copied,
		// so callers can't change the stored one, and the lookup makes it the most recently used.
		return item != null ? item.copy() : CacheItem.empty();
	}

	public synchronized boolean hasEntry(String uri) {
		// containsKey leaves the access order alone, unlike getItem and isCached.
		return m_items.containsKey(uri);
	}

	/**
	 * An item is cached while it is kept; its path may still be empty.
	 */
	public synchronized boolean isCached(String uri) {
		CacheItem item = m_items.get(uri);
		return item != null && item.keep;
	}

	public synchronized void setKeep(String uri, boolean keep) {
		entry(uri).keep = keep;
	}

	public synchronized void setStatus(String uri, CacheItem.Status status) {
		CacheItem item = entry(uri);
		// Setting the same status twice sends nothing, so listeners see only transitions: READY
		// then READY gives one event.
		if (item.status != status) {
			item.status = status;
			if (m_itemListener != null) {
				m_itemListener.onStatusChanged(uri, status);
			}
		}
	}

	public synchronized void setSize(String uri, int size) {
		entry(uri).size = size;
	}

	public synchronized void setSizeStatus(String uri, int size, CacheItem.Status status) {
		setSize(uri, size);
		setStatus(uri, status);
	}

	public synchronized void setPath(String uri, String path) {
		entry(uri).path = path;
	}

	public synchronized String getFilePath(String uri) {
		CacheItem item = m_items.get(uri);
		return item != null ? item.path : "";
	}

	public String getFileName(String uri) {
		return new File(getFilePath(uri)).getName();
	}

	/**
	 * The path in the cache's directory that a download of uri is written to.
	 */
	public String getTempPath(String uri) {
		String name = Uri.parse(uri).getLastPathSegment();
		// The hex hash keeps apart uris that share a last segment; a uri with no path segment
		// gives just the hex and an underscore.
		return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + (name != null ? name : "")).getPath();
	}

	/**
	 * The folder, in the app's private storage, where the downloads go.
	 */
	public String getDirectory() {
		// Needs AhmedApplication.context, so it fails before the application's onCreate has run.
		return new File(AhmedApplication.context.getFilesDir(), "audio_cache").getPath();
	}

	/**
	 * Puts copies of the other map's items into this one, replacing those of the same uri.
	 */
	public void mergeFrom(AudioCacheMap other) {
		Map<String, CacheItem> items;
		// The other map is snapshotted under its own lock, which is released before this lock is
		// taken, so two maps merging into each other never hold both locks.
		synchronized (other) {
			items = new LinkedHashMap<>(other.m_items);
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> e : items.entrySet()) {
				m_items.put(e.getKey(), e.getValue().copy());
			}
			evict();
		}
	}

	synchronized void save(Context context, String filename) throws IOException {
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
				context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
			// Layout: an int count, then for each entry the uri, path and status name as UTF
			// strings, an int size and a boolean keep, eldest entry first.
			out.writeInt(m_items.size());
			for (Map.Entry<String, CacheItem> e : m_items.entrySet()) {
				CacheItem item = e.getValue();
				out.writeUTF(e.getKey());
				out.writeUTF(item.path);
				out.writeUTF(item.status.name());
				out.writeInt(item.size);
				out.writeBoolean(item.keep);
			}
		}
	}

	/**
	 * Adds the items of a file that save wrote. A bad status name throws IllegalArgumentException.
	 */
	synchronized void load(Context context, String filename) throws IOException {
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(
				context.openFileInput(filename)))) {
			for (int n = in.readInt(); n > 0; n--) {
				// entry inserts items in file order, which rebuilds the saved recency; a file
				// holding more than m_size items evicts while it is read.
				CacheItem item = entry(in.readUTF());
				item.path = in.readUTF();
				item.status = CacheItem.Status.valueOf(in.readUTF());
				item.size = in.readInt();
				item.keep = in.readBoolean();
			}
		}
	}

	private CacheItem entry(String uri) {
		CacheItem item = m_items.get(uri);
		if (item == null) {
			item = new CacheItem();
			m_items.put(uri, item);
			evict();
		}
		return item;
	}

	/**
	 * Past the size, removes the least recently used items that are not kept, the newest aside,
	 * and deletes their files.
	 */
	private void evict() {
		Iterator<Map.Entry<String, CacheItem>> it = m_items.entrySet().iterator();
		// Walks from the eldest entry and stops once the size is back to m_size or the entries run
		// out.
		while (m_items.size() > m_size && it.hasNext()) {
			Map.Entry<String, CacheItem> e = it.next();
			CacheItem item = e.getValue();
			// The last entry is always skipped, so the item entry just added is never the one
			// evicted. With size 2, A kept, B, and new C: A is skipped and B is removed, leaving
			// 2.
			if (item.keep || !it.hasNext()) {
				continue;
			}
			it.remove();
			File file = new File(item.path);
			if (item.path.length() > 0 && file.exists()) {
				boolean deleted = file.delete();
				if (m_cacheListener != null) {
					m_cacheListener.onFileDeleted(e.getKey(), item.path, deleted);
				}
			}
		}
	}
}
