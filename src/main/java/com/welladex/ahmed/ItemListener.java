/*
 * Implemented to follow AudioCacheMap's status transitions, one call per change.
 */
package com.welladex.ahmed;

/**
 * Told of each change of a cache item's status.
 */
public interface ItemListener {
	void onStatusChanged(String file, CacheItem.Status status);
}
