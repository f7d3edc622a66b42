package com.welladex.ahmed;

/**
 * Implemented by AudioCacheService, which keeps the current AudioCacheMap.
 */
public interface AudioCacheListener {
}
