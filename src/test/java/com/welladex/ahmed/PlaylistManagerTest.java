/*
 * Tests for Audioplayer_1594769596_bfac19e94d_PlaylistManager, a service that takes SAVE, LOAD,
 * EXPAND and CANCEL intents and reports each outcome as a local broadcast, sometimes with a STATUS
 * extra. It also stores a status that readStatus returns. setUp resets the shared static state
 * (the LocalBroadcastManager instance, the loaded playlist and AudioService.playlist) and
 * registers one receiver that collects every broadcast. run then starts the service with an intent
 * and waits for the expected number of broadcasts, because the work happens on the service's
 * worker thread. The tests check the broadcast names, the stored status, the loaded playlist and
 * the files written to app storage.
 */
package com.welladex.ahmed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Action names are this prefix plus "action." and a name, and broadcast names are this prefix
     * plus "broadcast." and a name. Extra keys use the separate EXTRA prefix.
     */
    private static final String PREFIX = "com.example.player.Audioplayer_1594769596_bfac19e94d.PlaylistManager.";
    private static final String EXTRA = "com.example.player.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the broadcasts in delivery order; run clears it so that a count refers to one job
     * only.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() {
        // Clearing the singleton makes getInstance build a fresh manager for this test's
        // application, so receivers registered by earlier tests cannot add to received.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Tests compare against both static fields with assertSame, so they must start as null in
        // every test.
        Audioplayer_1594769596_bfac19e94d_PlaylistManager.setLoadedPlaylist(null);
        AudioService.playlist = null;
        IntentFilter f = new IntentFilter();
        // Only these five broadcast names are collected; any other name would not count toward the
        // number that run waits for.
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            f.addAction(PREFIX + "broadcast." + b);
        }
        // A filter matches only if it lists every category the intent carries, so adding DEFAULT
        // also lets broadcasts that carry CATEGORY_DEFAULT through.
        f.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                received.add(i);
            }
        }, f);
    }

    /**
     * Builds an explicit intent for the service. For example, intent("SAVE", "p.json") has the
     * action PREFIX + "action.SAVE". A null filename still puts the key in, holding a null String.
     */
    private static Intent intent(String action, String filename) {
        return new Intent(PREFIX + "action." + action, null, RuntimeEnvironment.getApplication(),
                Audioplayer_1594769596_bfac19e94d_PlaylistManager.class).putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * Passes the ids of the four parallel resource arrays and asks for a save afterwards, which is
     * why a successful expand sends two broadcasts.
     */
    private static Intent expandIntent(String filename) {
        return intent("EXPAND", filename).putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Starts the manager with intent, as Android does, and returns the broadcasts that end it. */
    private List<String> run(Intent intent, int broadcasts) throws InterruptedException {
        received.clear();
        // Creates the service and delivers the intent with flags 0 and startId 1, as the system
        // would.
        Robolectric.buildService(Audioplayer_1594769596_bfac19e94d_PlaylistManager.class, intent)
                .create().startCommand(0, 1);
        // Polls until exactly the expected number of broadcasts has arrived from the worker
        // thread.
        AudioCacheServiceTest.waitFor(() -> received.size() == broadcasts);
        List<String> names = new ArrayList<>();
        for (Intent i : received) {
            // Strips the prefix and adds any status. For example, PREFIX + "broadcast.ERROR" with
            // STATUS "ERROR_SAVING" becomes "ERROR ERROR_SAVING".
            names.add(i.getAction().substring(PREFIX.length() + "broadcast.".length())
                    + (i.hasExtra(EXTRA + "STATUS") ? " " + i.getStringExtra(EXTRA + "STATUS") : ""));
        }
        return names;
    }

    private static PlaylistStatus status() {
        return Audioplayer_1594769596_bfac19e94d_PlaylistManager.readStatus(RuntimeEnvironment.getApplication());
    }

    /**
     * The artist is set on the expander before expand, so later checks show that it survives
     * saving, loading and expanding.
     */
    private static Playlist playlist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p1", "Road songs");
        expander.artist = "Ahmed";
        return expander.expand(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"first"},
                new String[] {"audio"}).build();
    }

    @Test
    public void savePlaylist() throws Exception {
        // A save fails with ERROR_SAVING when no playlist is loaded, and again below when the
        // filename is null.
        assertEquals(List.of("ERROR ERROR_SAVING"), run(intent("SAVE", "p.json"), 1));
        Audioplayer_1594769596_bfac19e94d_PlaylistManager.setLoadedPlaylist(playlist());
        assertEquals(List.of("ERROR ERROR_SAVING"), run(intent("SAVE", null), 1));
        assertEquals(List.of("PLAYLIST_SAVED"), run(intent("SAVE", "p.json"), 1));
        assertEquals(PlaylistStatus.SAVED, status());
        assertFalse(Audioplayer_1594769596_bfac19e94d_PlaylistManager.isSavingOrExpanding(app));
        assertTrue(app.getFileStreamPath("p.json").exists());
    }

    @Test
    public void loadPlaylist() throws Exception {
        // Writes the file directly through PlaylistStore, so this test does not depend on the SAVE
        // action.
        new Playlist.PlaylistStore(playlist()).save(app, "p.json");
        Intent load = Audioplayer_1594769596_bfac19e94d_PlaylistManager.createLoadIntent(app, "p.json");
        assertEquals(List.of("PLAYLIST_LOADED"), run(load, 1));
        assertEquals("p1", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist loaded = Audioplayer_1594769596_bfac19e94d_PlaylistManager.getLoadedPlaylist();
        assertEquals("Road songs", loaded.title);
        assertEquals("Ahmed", loaded.artist);
        assertEquals("first", loaded.tracks.get(0).description);
        // A successful load also hands the same instance to AudioService.
        assertSame(loaded, AudioService.playlist);
        assertFalse(Audioplayer_1594769596_bfac19e94d_PlaylistManager.isLoadingOrExpanding(app));

        // The file is now at least 10 ms old, so a maximum age of 5 ms makes the same load report
        // STALE.
        Thread.sleep(10);
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L);
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), run(load, 1));
        // A missing file gives NOT_LOADED with NOT_FOUND, an empty name gives an ERROR broadcast,
        // and a file that is not a playlist gives NOT_LOADED with ERROR_LOADING.
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), run(
                Audioplayer_1594769596_bfac19e94d_PlaylistManager.createLoadIntent(app, "missing.json"), 1));
        assertEquals(List.of("ERROR ERROR_LOADING"), run(
                Audioplayer_1594769596_bfac19e94d_PlaylistManager.createLoadIntent(app, ""), 1));
        try (FileOutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes());
        }
        assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"), run(
                Audioplayer_1594769596_bfac19e94d_PlaylistManager.createLoadIntent(app, "bad.json"), 1));
        // None of the failed loads replaced the playlist that loaded earlier.
        assertSame(loaded, Audioplayer_1594769596_bfac19e94d_PlaylistManager.getLoadedPlaylist());
    }

    @Test
    public void expandPlaylist() throws Exception {
        // Expanding with no loaded playlist fails with ERROR_EXPANDING.
        assertEquals(List.of("ERROR ERROR_EXPANDING"), run(expandIntent("e.json"), 1));
        Audioplayer_1594769596_bfac19e94d_PlaylistManager.setLoadedPlaylist(playlist());
        // EXPANDED must come before SAVED, because the save runs after the expansion.
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expandIntent("e.json"), 2));
        Playlist expanded = Audioplayer_1594769596_bfac19e94d_PlaylistManager.getLoadedPlaylist();
        String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
        // The expanded list has one track per entry in the titles resource, while the artist is
        // kept from the loaded playlist.
        assertEquals(titles.length, expanded.tracks.size());
        assertEquals(titles[1], expanded.tracks.get(1).title);
        assertEquals("Ahmed", expanded.artist);
        assertSame(expanded, AudioService.playlist);
        assertTrue(app.getFileStreamPath("e.json").exists());
        assertEquals(PlaylistStatus.SAVED, status());
        assertFalse(Audioplayer_1594769596_bfac19e94d_PlaylistManager.isExpanding(app));
    }

    @Test
    public void cancelWhileLoadingOrExpanding() throws Exception {
        new Playlist.PlaylistStore(playlist()).save(app, "p.json");
        Audioplayer_1594769596_bfac19e94d_PlaylistManager.setLoadedPlaylist(playlist());
        Intent[] jobs = {Audioplayer_1594769596_bfac19e94d_PlaylistManager.createLoadIntent(app, "p.json"),
                expandIntent("e.json")};
        // The expected end states, given in the same order as jobs.
        PlaylistStatus[] ends = {PlaylistStatus.CANCELLED_LOADING, PlaylistStatus.CANCELLED_EXPANDING};
        for (int n = 0; n < 2; n++) {
            received.clear();
            ServiceController<Audioplayer_1594769596_bfac19e94d_PlaylistManager> c = Robolectric.buildService(
                    Audioplayer_1594769596_bfac19e94d_PlaylistManager.class, jobs[n]).create();
            // The worker thread is held while the CANCEL arrives.
            Looper worker = ReflectionHelpers.getField(c.get(), "mServiceLooper");
            shadowOf(worker).pause();
            c.startCommand(0, 1);
            // withIntent swaps in the CANCEL intent, which reaches the same service instance as a
            // second start with startId 2.
            c.withIntent(intent("CANCEL", null)).startCommand(0, 2);
            shadowOf(worker).unPause();
            AudioCacheServiceTest.waitFor(() -> received.size() == 1);
            // The pause and the idle give any late second broadcast time to arrive, so a count of
            // exactly one shows the cancelled job sent nothing more.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, received.size());
            // The broadcast's STATUS and the stored status must both name the same cancelled
            // state.
            assertEquals(ends[n].name(), received.get(0).getStringExtra(EXTRA + "STATUS"));
            assertEquals(ends[n], status());
        }
    }
}
