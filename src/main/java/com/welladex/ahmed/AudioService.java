/*
 * Both callbacks just replace one static reference; volatile lets other threads read the newest
 * playlist without locking.
 */
package com.welladex.ahmed;

/**
 * The app's audio service as the playlist manager tells it of playlists: it keeps the playlist
 * that it was told of last.
 */
public class AudioService {

    static volatile Playlist playlist;

    public static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    public static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
