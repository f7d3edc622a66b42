/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by each intent's action string. Every step records a status through setStatus,
 * which keeps it in a volatile field and in private shared preferences, so the static helpers can
 * read it from any context. Outcomes go out as local broadcasts carrying the status name, filename
 * and playlist id. A loaded or expanded playlist is kept in a static field that EXPAND and SAVE
 * then work on, so a LOAD or setLoadedPlaylist must come first. CANCEL is caught in
 * onStartCommand, before queued work runs.
 */
package com.welladex.ahmed;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1594769596_bfac19e94d_PlaylistManager extends IntentService {

    /**
     * Status of the playlist manager.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Broadcast manager.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Keep track of the loaded playlist.
     */
    private static Playlist loadedPlaylist;

   /**
    * Store for the current load or save action.
    */
    private volatile Playlist.PlaylistStore store;

    /**
     * Expander for the current expand action.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a CANCEL intent in onStartCommand and checked by the worker thread between
     * steps, so it is volatile like the other shared fields.
     */
    private volatile boolean cancelled;

    /**
     * Creates the playlist manager service.
     */
    public Audioplayer_1594769596_bfac19e94d_PlaylistManager() {
        // IntentService uses this string as the name of its single worker thread.
        super("Audioplayer_1594769596_bfac19e94d_PlaylistManager");
    }

    /**
     * Used to get the action prefix of intents handled by this service.
     */
    public static String getActionPrefix() {
        // Every action constant compared in onHandleIntent begins with this prefix.
        return ("com.example.player.Audioplayer_1594769596_bfac19e94d" + ".PlaylistManager.");
    }

    /**
     * Use to read the last saved status from the shared preferences.
     * @param contextWrapper Context in which the shared preferences live.
     * @return Last saved status, or UNKNOWN if the status is not known.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Falls back to UNKNOWN when the preference file or key is absent; a stored name that
        // matches no constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Same file name as in saveStatus, so this reads what the service last wrote with
        // commit().
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                "com.example.player.Audioplayer_1594769596_bfac19e94d.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Use to just read the loaded playlist object from the service.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Use to explicitly set the loaded playlist.
     * @param playlist
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Use to create an intent that can be used to start the playlist load action.
     * @param context
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(
                "com.example.player.Audioplayer_1594769596_bfac19e94d" + ".PlaylistManager.action.LOAD", null, context,
                Audioplayer_1594769596_bfac19e94d_PlaylistManager.class);
        intent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", filename);
        // A TTL of 0 turns off the age check in loadPlaylist (it only runs when ttlMillis > 0), so
        // a playlist loaded through this intent is never reported STALE.
        long ttlMillis = 0;
        intent.putExtra("com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS", ttlMillis);
        return intent;
    }

    /**
     * Used to check from an arbitrary context if the playlist manager is currently expanding a
     * playlist.
     * @param contextWrapper
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Use to check from an arbitrary context if the playlist manager is currently loading or
     * expanding the playlist.
     * @param contextWrapper
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Use to check from an arbitrary context if the playlist manager is currently saving the
     * playlist or expanding the playlist.
     * @param contextWrapper
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetch the broadcast manager
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Signal stop
        if (status != PlaylistStatus.SAVING) {
            // Set to cancel on loading
            if (store != null) {
                // A running save is left alone so the file write can finish; only a pending or
                // running load is marked cancelled, which the load branch then sees through
                // store.isCancelled().
                if (store.state == Playlist.PlaylistStore.StoreState.PENDING || store
                        .state == Playlist.PlaylistStore.StoreState.RUNNING) {
                    store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
            }
        }
        // Set to cancel on expanding
        if (expander != null) {
            // The expander is cancelled whatever the status, because an expansion never writes to
            // storage itself.
            if (expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING ||
                    expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // IntentService may pass a null intent after the process is restarted; there is nothing to
        // do then.
        if(intent==null) {
            // Invalid
            return;
        }

        final String action = intent.getAction();

        // Delegate to appropriate "work" method
        if (("com.example.player.Audioplayer_1594769596_bfac19e94d" +
                        ".PlaylistManager.action.LOAD").equals(action)) {
            // Status is set before any check because broadcastError copies the current status into
            // its ERROR broadcast.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.example.player.PlaylistManager.extra.FILENAME");
            // When the extra is missing the maximum age defaults to one day; intents from
            // createLoadIntent always carry 0.
            final long ttlMillis = intent.getLongExtra("com.example.player.PlaylistManager" +
                    ".extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if(filename==null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // loadPlaylist sets the final status (FRESH, STALE, NOT_FOUND or ERROR_LOADING) and
            // returns null in every case except FRESH.
            final Playlist playlist = loadPlaylist(filename, ttlMillis);
            // Cancellation is checked before the result, so a cancelled request reports
            // CANCELLED_LOADING rather than a load outcome.
            if(cancelled || (store!=null && store.isCancelled()) ||
                    (expander!=null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Here the status extra is STALE, NOT_FOUND or ERROR_LOADING.
            if(playlist==null) {
                // Intent indicating playlist not loaded
                final Intent notLoaded = new Intent();
                notLoaded.setAction("com.example.player.Audioplayer_1594769596_bfac19e94d" + ".PlaylistManager" +
                        ".broadcast.PLAYLIST_NOT_LOADED");
                notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                // Receivers tell STALE, NOT_FOUND and ERROR_LOADING apart by this status name.
                notLoaded.putExtra("com.example.player.PlaylistManager.extra.STATUS",
                        status.name());
                notLoaded.putExtra("com.example.player.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(notLoaded);
                return;
            } else {
                // Intent indicating playlist loaded
                final Intent loaded = new Intent();
                loaded.setAction("com.example.player.Audioplayer_1594769596_bfac19e94d" +
                        ".PlaylistManager.broadcast.PLAYLIST_LOADED");
                loaded.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before the broadcast is sent, so a receiver calling getLoadedPlaylist
                // already sees the new playlist.
                loadedPlaylist = playlist;
                loaded.putExtra("com.example.player.PlaylistManager.extra.FILENAME", filename);
                loaded.putExtra("com.example.player.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcastManager.sendBroadcast(loaded);
                return;
            }
        } else if(("com.example.player.Audioplayer_1594769596_bfac19e94d" +
                ".PlaylistManager.action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Taken once into a local so a concurrent setLoadedPlaylist cannot change the playlist
            // partway through the expansion.
            final Playlist playlistToExpand = loadedPlaylist;
            if(playlistToExpand==null) {
                // Nothing loaded that could be expanded
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Kept for the error broadcasts so receivers know which playlist failed to expand.
            final String expanderId = playlistToExpand.id;
            final Resources resources;
            final Playlist expandedPlaylist;
            // Each resource id defaults to 0 when its extra is missing; the four ids are expected
            // to name string arrays that expand() reads in parallel.
            final int filesResId = intent.getIntExtra("com.example.player.PlaylistManager.extra" +
                    ".FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra("com.example.player.PlaylistManager" +
                    ".extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra("com.example.player.PlaylistManager" +
                    ".extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra("com.example.player.PlaylistManager" +
                    ".extra.TRACK_TYPES_RES_ID", 0);
            final String filename = intent.getStringExtra("com.example.player.PlaylistManager" +
                    ".extra.FILENAME");
            // Saving needs a non-empty filename and the flag; a null filename passes this test,
            // and savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding = (!"".equals(filename) &&
                    intent.getBooleanExtra("com.example.player.PlaylistManager.extra" +
                    ".SAVE_AFTER_EXPANDING", false));
            if(cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, expanderId);
                return;
            } else if ((resources = getResources()) != null) {
                // Assigned to the field before expansion starts so onDestroy and onStartCommand
                // can cancel it mid-run.
                expander = new Playlist.PlaylistExpander(
                        playlistToExpand.id, playlistToExpand.title);
                final String [] files = resources.getStringArray(filesResId);
                final String [] titles = resources.getStringArray(titlesResId);
                final String [] descriptions = resources.getStringArray(descriptionsResId);
                final String [] trackTypes = resources.getStringArray(trackTypesResId);
                // Playlist-level metadata is copied so the expanded playlist keeps the artist,
                // album, artwork and genre of the one it replaces.
                expander.artist = playlistToExpand.artist;
                expander.album = playlistToExpand.album;
                expander.artwork = playlistToExpand.artwork;
                expander.genre = playlistToExpand.genre;
                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).
                        build();
            } else {
                expandedPlaylist = null;
            }
            // Checked first so a cancelled expansion reports CANCELLED_EXPANDING even if build()
            // still returned a playlist.
            if(expander!=null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, expanderId);
                return;
            } else if(expandedPlaylist==null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, expanderId);
                return;
            } else {
                setStatus(PlaylistStatus.EXPANDED);

                // Let the audio service know about the expanded playlist
                AudioService.onPlaylistExpanded(expandedPlaylist);

                // Intent indicating playlist expanded
                final Intent expanded = new Intent();
                expanded.setAction("com.example.player.Audioplayer_1594769596_bfac19e94d" +
                        ".PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                expanded.addCategory(Intent.CATEGORY_DEFAULT);
                // The expanded playlist replaces the loaded one, so a later SAVE writes the
                // expanded version.
                loadedPlaylist = expandedPlaylist;
                expanded.putExtra("com.example.player.PlaylistManager.extra.PLAYLIST_ID",
                        expandedPlaylist.id);
                broadcastManager.sendBroadcast(expanded);
                // The save runs after the EXPANDED broadcast, so receivers get PLAYLIST_EXPANDED
                // first and then PLAYLIST_SAVED or ERROR.
                if(saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
                return;
            }
        } else if(("com.example.player.Audioplayer_1594769596_bfac19e94d" +
                ".PlaylistManager.action.SAVE").equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // SAVE always writes the static loaded playlist; when it is null, savePlaylist reports
            // ERROR_SAVING.
            final Playlist playlistToSave = loadedPlaylist;
            final String filename = intent.getStringExtra("com.example.player.PlaylistManager.extra.FILENAME");
            savePlaylist(playlistToSave, filename);
            return;
        } else if(("com.example.player.Audioplayer_1594769596_bfac19e94d" +
                ".PlaylistManager.action.CANCEL").equals(action)) {
            // The cancel was already handled in onStartCommand; the queued copy has nothing left
            // to do.
            return;
        } else {
            // Invalid action
            return;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
        // effect at once instead of waiting behind the running request.
        if(intent!=null) {
            if(("com.example.player.Audioplayer_1594769596_bfac19e94d" +
                    ".PlaylistManager.action.CANCEL").equals(intent.getAction())) {
                cancelled = true;
                if(store!=null) {
                    store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
                if(expander!=null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any remaining pending
                // store or expander.
                stopSelf();
            }
        }
        // The base call still queues the intent, CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Both copies are updated together: the field feeds broadcasts in this process, the preference
     * feeds readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.example.player.Audioplayer_1594769596_bfac19e94d.PlaylistManager", Context.MODE_PRIVATE);
        if(sharedPreferences!=null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor!=null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the status is stored before the next step or
                // broadcast happens.
                editor.commit();
            }
        }
    }

    /**
     * Filename and playlist id are attached only when known; the status extra is always present
     * and is read from the field at send time.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent error = new Intent();
        error.setAction(
                "com.example.player.Audioplayer_1594769596_bfac19e94d" + ".PlaylistManager.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.example.player.PlaylistManager.extra.STATUS", status.name());
        if(filename!=null) {
            error.putExtra("com.example.player.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId!=null) {
            error.putExtra("com.example.player.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        broadcastManager.sendBroadcast(error);
    }

    private Playlist loadPlaylist(String filename, long ttlMillis) {
        // Load playlist from storage
        Playlist playlist = null;
        // A new store per load, assigned to the field so a cancel can reach it during store.load.
        store = new Playlist.PlaylistStore();
        if(store!=null) {
            try {
                // The time is taken before loading, so a slow load does not add to the computed
                // age.
                final long now = System.currentTimeMillis();
                store.load(this, filename);
                if(store.isCancelled()) {
                    playlist = null;
                } else if(store.state == Playlist.PlaylistStore.StoreState.FAILED) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    playlist = null;
                } else {
                    final long age = now - store.timestamp;
                    // With a one-day TTL (86,400,000 ms) and a timestamp 90,000,000 ms old, age
                    // exceeds the TTL and the playlist is STALE; a negative age, a timestamp in
                    // the future, is also treated as stale.
                    if(ttlMillis>0 && (age<0 || age>ttlMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        // Only a fresh playlist is built and passed to the audio service; every
                        // other path returns null.
                        playlist = new Playlist(store, this);
                        setStatus(PlaylistStatus.FRESH);
                        // Let the audio service know about the loaded playlist
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch(FileNotFoundException fnfe) {
                // Caught before IOException because FileNotFoundException is its subclass;
                // otherwise a missing file would report ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            } catch(IOException ioe) {
                ioe.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        // Quick checks
        if(playlist==null || filename==null || "".equals(filename)) {
            // The error broadcast carries the filename when it is not null, so the sender can
            // match it to its request.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Create store
        setStatus(PlaylistStatus.SAVING);
        // The store field is replaced with one built from the playlist, which is what onDestroy
        // avoids cancelling while the status is SAVING.
        store = new Playlist.PlaylistStore(playlist);

        // Save the playlist
        try {
            // SAVED is set and broadcast only when save returns without throwing; the early return
            // skips the error steps below.
            store.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only after an IOException, so a failed write always ends as ERROR_SAVING with an
        // ERROR broadcast.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent saved = new Intent();
        saved.setAction("com.example.player.Audioplayer_1594769596_bfac19e94d" +
                ".PlaylistManager.broadcast.PLAYLIST_SAVED");
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra("com.example.player.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(saved);
    }

}
