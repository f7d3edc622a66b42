/*
 * Holds playlist metadata and an ordered track list, filled in one of two ways. The public
 * constructor copies what a PlaylistStore has parsed from JSON, and PlaylistExpander fills a
 * private instance track by track. PlaylistStore writes a playlist as one JSON object with a
 * timestamp and a tracks array, and reads that format back. Both helpers keep a volatile state
 * that another thread can poll.
 */
package com.welladex.ahmed;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistStore saves and loads it as JSON in the app's private
 * storage; PlaylistExpander builds one from four parallel arrays.
 */
public class Playlist {

    /**
     * One track of a playlist.
     */
    public static class Track {
        public String file;
        public String title;
        public String description;
        public String type;
    }

    public String id;
    public String title;
    public String artist;
    public String album;
    public String artwork;
    public String genre;
    public final List<Track> tracks = new ArrayList<>();

    private Playlist() {
    }

    /**
     * The playlist that a store has loaded.
     */
    public Playlist(PlaylistStore store, Context context) {
        // Needs a store whose load succeeded; before that, json is null.
        JSONObject json = store.json;
        // Absent keys read back as null, which matches save leaving out null fields.
        id = json.optString("id", null);
        title = json.optString("title", null);
        artist = json.optString("artist", null);
        album = json.optString("album", null);
        artwork = json.optString("artwork", null);
        genre = json.optString("genre", null);
        JSONArray array = json.optJSONArray("tracks");
        // A missing tracks array leaves the track list empty.
        for (int n = 0; array != null && n < array.length(); n++) {
            JSONObject t = array.optJSONObject(n);
            Track track = new Track();
            track.file = t.optString("file", null);
            track.title = t.optString("title", null);
            track.description = t.optString("description", null);
            track.type = t.optString("type", null);
            tracks.add(track);
        }
    }

    /**
     * Saves a playlist to, or loads one from, a file in the app's private storage.
     */
    public static class PlaylistStore {

        public enum StoreState {
            PENDING, RUNNING, DONE, CANCELLED, FAILED
        }

        /**
         * load and save move it to RUNNING, then to DONE or FAILED; CANCELLED can only come from
         * outside, since the field is public.
         */
        public volatile StoreState state = StoreState.PENDING;

        /**
         * When the file was saved, in milliseconds since the epoch.
         */
        public long timestamp;

        /**
         * Null for a store made only to load; save reads tracks and metadata from it.
         */
        private final Playlist playlist;
        /**
         * Set by load and read by the Playlist constructor.
         */
        private JSONObject json;

        public PlaylistStore() {
            this(null);
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException for a missing file and IOException for a bad one.
         */
        public void load(Context context, String filename) throws IOException {
            state = StoreState.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Copies the whole file into memory before parsing; read returns -1 at the end,
                // which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                // A file without a timestamp fails like malformed JSON: the state becomes FAILED
                // and an IOException is thrown.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                state = StoreState.FAILED;
                throw new IOException(e);
            }
            // DONE is set only from RUNNING, so a CANCELLED written by another thread during the
            // read stays.
            if (state == StoreState.RUNNING) {
                state = StoreState.DONE;
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = StoreState.RUNNING;
            try {
                JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                // JSONObject.put with a null value leaves the key out, so the file holds only the
                // non-null fields.
                JSONObject json = new JSONObject().put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id).put("title", playlist.title)
                        .put("artist", playlist.artist).put("album", playlist.album)
                        .put("artwork", playlist.artwork).put("genre", playlist.genre)
                        .put("tracks", tracks);
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
            } catch (JSONException e) {
                state = StoreState.FAILED;
                throw new IOException(e);
            }
            // Unlike load, save sets DONE whatever state was written meanwhile.
            state = StoreState.DONE;
        }
    }

    /**
     * Builds a playlist of one track for each entry of four parallel arrays.
     */
    public static class PlaylistExpander {

        public enum ExpanderState {
            PENDING, RUNNING, DONE, CANCELLED
        }

        /**
         * PENDING until the first expand; cancel may be called from another thread.
         */
        public volatile ExpanderState state = ExpanderState.PENDING;
        public String artist;
        public String album;
        public String artwork;
        public String genre;

        /**
         * build returns this same instance, so tracks added by later expand calls show up in a
         * playlist already handed out.
         */
        private final Playlist playlist = new Playlist();

        public PlaylistExpander(String id, String title) {
            playlist.id = id;
            playlist.title = title;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * Adds the tracks until done or cancelled.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            // A second call after DONE stays DONE and still appends more tracks.
            if (state == ExpanderState.PENDING) {
                state = ExpanderState.RUNNING;
            }
            // files sets the count, so titles, descriptions and trackTypes must be at least as
            // long. Three files with two titles throws ArrayIndexOutOfBoundsException at n = 2,
            // after two tracks were added.
            for (int n = 0; n < files.length && !isCancelled(); n++) {
                Track track = new Track();
                track.file = files[n];
                track.title = titles[n];
                track.description = descriptions[n];
                track.type = trackTypes[n];
                playlist.tracks.add(track);
            }
            // A cancelled expansion stays CANCELLED and keeps the tracks added before the cancel
            // was seen.
            if (state == ExpanderState.RUNNING) {
                state = ExpanderState.DONE;
            }
            return this;
        }

        /**
         * The expanded playlist, with the expander's artist, album, artwork and genre.
         */
        public Playlist build() {
            // Metadata is copied on every build call, so fields set after a build need another
            // build.
            playlist.artist = artist;
            playlist.album = album;
            playlist.artwork = artwork;
            playlist.genre = genre;
            return playlist;
        }
    }
}
