/*
 * A plain mutable record that AudioCacheMap stores, copies out and saves field by field.
 */
package com.welladex.ahmed;

/**
 * An entry of an AudioCacheMap: where the file of a uri is, its size and status, and whether it
 * is kept.
 */
public class CacheItem {

	public enum Status {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	public Status status = Status.NONE;
	/**
	 * The path starts empty rather than null, so writeUTF in AudioCacheMap.save and its File-based
	 * getters work before a path is set.
	 */
	public String path = "";
	public int size;
	public boolean keep;

	/**
	 * The item of a uri that has no entry.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}

	CacheItem copy() {
		CacheItem c = new CacheItem();
		c.status = status;
		c.path = path;
		c.size = size;
		c.keep = keep;
		return c;
	}
}
