/*
 * Tests AudioCacheService under Robolectric by starting it, sending commands as intents, and then
 * running by hand each worker it starts, since Robolectric only records started services. One
 * local receiver collects every AudioCache broadcast, and waitFor idles the main looper while
 * worker threads finish. Downloads come from a loopback HttpServer. Static state in
 * LocalBroadcastManager and AudioCacheService is reset around each test so that none leaks between
 * tests.
 */
package com.welladex.ahmed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /** Every AudioCache broadcast; at each FileDownloader PROGRESS, the notification after the service's. */
    private final List<Intent> received = new ArrayList<>();
    private final List<Notification> progressNotifications = new ArrayList<>();
    /**
     * Drives the service's lifecycle; command reuses it for every later start command.
     */
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * Created by the first serve call and stopped in tearDown.
     */
    private HttpServer server;

    @Before
    public void setUp() {
        // A new process: no receivers of earlier tests' services.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // The service is created and started once per test, before the receiver exists, so
        // anything it broadcasts while starting is not collected.
        controller = Robolectric.buildService(AudioCacheService.class,
                new Intent(AudioCacheService.ACTION_START)).create().startCommand(0, 1);
        service = controller.get();
        // One filter covers the downloader's PROGRESS action and nine AudioCache result actions;
        // other actions are not collected.
        IntentFilter f = new IntentFilter("com.welladex.ahmed.FileDownloader.broadcast.PROGRESS");
        for (String a : new String[] {"ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED",
                "ERROR", "STATUS_CHANGE", "SAVED", "CANCELLED", "LOADED"}) {
            f.addAction("com.welladex.ahmed.AudioCache.broadcast." + a);
        }
        // Worker broadcasts carry CATEGORY_DEFAULT, and a filter matches only if it lists every
        // category of the intent.
        f.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // PROGRESS is not stored; instead the receiver snapshots the download notification
                // at that moment, so a test can read the progress it showed.
                if (i.getAction().endsWith("PROGRESS")) {
                    NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                    progressNotifications.add(shadowOf(nm).getNotification(R.id.audio_download_notification));
                } else {
                    received.add(i);
                }
            }
        }, f);
    }

    @After
    public void tearDown() {
        // Cleared so that caches registered in one test can't be found by the next.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "m_caches", null);
        if (server != null) {
            server.stop(0);
        }
    }

    private void command(Intent i) {
        controller.withIntent(i).startCommand(0, 2);
    }

    private Intent download(String uri) {
        return new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
    }

    /** Runs the next service that was started, as Android would, and returns its intent. */
    private Intent runNextStarted(Class<? extends Service> type) {
        // Fails the test if the next recorded start is for another class. The worker's own work
        // may finish later, so callers follow with waitFor.
        Intent i = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), i.getComponent().getClassName());
        Robolectric.buildService(type, i).create().startCommand(0, 1);
        return i;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about five seconds, idling the main looper each time so
        // that posted local broadcasts are delivered.
        for (int n = 0; n < 500 && !condition.getAsBoolean(); n++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A condition still false after the last poll fails the test here.
        assertTrue(condition.getAsBoolean());
    }

    private List<String> received(String broadcast, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent i : received) {
            if (i.getAction().equals("com.welladex.ahmed.AudioCache.broadcast." + broadcast)) {
                // Missing extras show up as null entries, so the list size still counts the
                // broadcasts.
                values.add(i.getStringExtra(extra));
            }
        }
        return values;
    }

    private String cachedFile(String uri, String content) throws IOException {
        // The uri doubles as a file name under filesDir, so callers pass plain names such as
        // "song.mp3".
        File file = new File(app.getFilesDir(), uri);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes());
        }
        // The path is set on the map directly while keep goes through the service, leaving the
        // item cached with a real file behind it.
        service.m_cache.setPath(uri, file.getPath());
        service.setKeep(uri, true);
        return file.getPath();
    }

    private void serve(String path, int code, String type, byte[] body) throws IOException {
        if (server == null) {
            // Port 0 lets the system pick a free port, which url reads back; the one server
            // answers every path a test registers.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void startCreatesChannelAndAnswersWorkers() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Starting must have created the notification channel; the fake downloader broadcast below
        // checks that the service listens for worker results.
        assertNotNull(nm.getNotificationChannel("audio_cache"));
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("com.welladex.ahmed.FileDownloader.broadcast.DOWNLOADING")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, "")
                        .putExtra(AudioCacheService.EXTRA_FROM_URI, "u"));
        // Delivers the posted broadcast to the service's receiver, then the service's own
        // rebroadcast to the test's receiver.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.Status.DOWNLOADING, service.getItem("u").status);
        assertEquals(List.of("u"), received("DOWNLOADING", AudioCacheService.EXTRA_FROM_URI));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientReadsAndSetsItems() {
        // onBind's ServiceBinder returns the very service object, so the calls below act on the
        // running instance.
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(
                new Intent(app, AudioCacheService.class))).getService();
        assertEquals(CacheItem.Status.NONE, bound.getItem("u").status);
        bound.setItemStatus("u", CacheItem.Status.QUEUED);
        bound.setItemSizeStatus("u", 42, CacheItem.Status.READY);
        shadowOf(Looper.getMainLooper()).idle();
        // Each call gives one STATUS_CHANGE, in order; the combined setter sends one carrying the
        // new status.
        assertEquals(List.of("QUEUED", "READY"), received("STATUS_CHANGE", AudioCacheService.EXTRA_STATUS));
        assertEquals(42, bound.getItem("u").size);
        assertTrue(bound.hasEntry("u"));
        // An entry exists but is not cached until it is kept, and with no path set the path reads
        // as empty.
        assertFalse(bound.isCached("u"));
        bound.setKeep("u", true);
        assertTrue(bound.isCached("u"));
        assertEquals("", bound.getFilePath("u"));
        assertEquals(new File(app.getFilesDir(), "audio_cache").getPath(), bound.getCachePath());
    }

    @Test
    public void downloadOfCachedItemOrWhileOffline() throws IOException {
        String path = cachedFile("cached.mp3", "x");
        // A kept item with a file is not downloaded again. The service answers ALREADY_IN_CACHE
        // with the path, marks the item READY and never goes foreground.
        command(download("cached.mp3"));
        assertEquals(List.of(path), received("ALREADY_IN_CACHE", AudioCacheService.EXTRA_TO_PATH));
        assertEquals(CacheItem.Status.READY, service.getItem("cached.mp3").status);
        assertEquals("cached.mp3", service.getFileName("cached.mp3"));
        assertNull(shadowOf(service).getLastForegroundNotification());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network NetworkChecker reports offline, and the download leaves no entry,
        // starts no worker and does not go foreground.
        shadowOf(cm).setActiveNetworkInfo(null);
        command(download("http://127.0.0.1/new.mp3"));
        assertFalse(service.hasEntry("http://127.0.0.1/new.mp3"));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        String path = cachedFile("song.mp3", "x");
        command(new Intent(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.EXTRA_FROM_URI, "song.mp3"));
        // The deletion completes after the command returns, so the test waits for DELETED before
        // checking the file.
        waitFor(() -> !received("DELETED", AudioCacheService.EXTRA_TO_PATH).isEmpty());
        assertEquals(List.of(path), received("DELETED", AudioCacheService.EXTRA_TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached("song.mp3"));

        received.clear();
        // An unknown uri is ignored: no entry is created and nothing is broadcast.
        command(new Intent(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.EXTRA_FROM_URI, "unknown"));
        assertFalse(service.hasEntry("unknown"));
        assertTrue(received.isEmpty());
    }

    @Test
    public void unkeptItemsAreEvictedPastCapacity() throws IOException {
        String kept = cachedFile("kept.mp3", "k");
        String unkept = cachedFile("unkept.mp3", "u");
        service.setKeep("unkept.mp3", false);
        // With size N the loop adds N − 1 items to the two files, making N + 1 entries, so the
        // last insert evicts one. kept.mp3 is the eldest but is kept, so unkept.mp3 goes, together
        // with its file.
        for (int n = 2; n <= AudioCacheService.getDefaultSize(); n++) {
            service.setItemStatus("item" + n, CacheItem.Status.READY);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(unkept), received("DELETED", AudioCacheService.EXTRA_TO_PATH));
        assertFalse(new File(unkept).exists());
        assertFalse(service.hasEntry("unkept.mp3"));
        assertTrue(new File(kept).exists());
        assertTrue(service.isCached("kept.mp3"));
    }

    @Test
    public void downloadWritesFileAndEndsForeground() throws Exception {
        // 200,000 bytes is more than three 64 KiB buffers, so the copy spans several reads and
        // PROGRESS broadcasts.
        byte[] body = new byte[200_000];
        for (int n = 0; n < body.length; n++) {
            body[n] = (byte) n;
        }
        serve("/a.mp3", 200, "audio/mpeg", body);
        String uri = url("/a.mp3");
        command(download(uri));
        // The download command alone puts the service in the foreground, before the worker runs.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        runNextStarted(FileDownloader.class);
        waitFor(() -> !received("DOWNLOADED", AudioCacheService.EXTRA_FROM_URI).isEmpty());
        assertArrayEquals(body, java.nio.file.Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"),
                received("STATUS_CHANGE", AudioCacheService.EXTRA_STATUS));
        assertTrue(service.isCached(uri));
        Notification progress = progressNotifications.get(progressNotifications.size() - 1);
        // The last PROGRESS snapshot must show the whole body.
        assertEquals(body.length, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        // Finishing the download ends the service's foreground state.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void notFoundOrHtmlAnswerIsAnError() throws Exception {
        serve("/missing.mp3", 404, "audio/mpeg", new byte[0]);
        // The second answer is a 200 whose type, before its parameters, is HTML; both downloads
        // must end in ERROR with no file left at the item's path.
        serve("/page.mp3", 200, "text/html; charset=utf-8", "<html></html>".getBytes());
        for (String path : new String[] {"/missing.mp3", "/page.mp3"}) {
            // Cleared for each path so that the ERROR count refers to this download alone.
            received.clear();
            command(download(url(path)));
            runNextStarted(FileDownloader.class);
            waitFor(() -> received("ERROR", AudioCacheService.EXTRA_FILE).size() == 1);
            assertEquals(CacheItem.Status.ERROR, service.getItem(url(path)).status);
            assertFalse(new File(service.getFilePath(url(path))).exists());
        }
    }

    @Test
    public void saveCacheOnlyIfChanged() throws Exception {
        service.setItemStatus("u", CacheItem.Status.READY);
        command(new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "a.cache"));
        Intent saver = shadowOf(app).getNextStartedService();
        // Created but not started: onCreate already posts the saver's foreground notification.
        ServiceController<AudioCacheSaver> worker = Robolectric.buildService(AudioCacheSaver.class, saver).create();
        assertNotNull(shadowOf(worker.get()).getLastForegroundNotification());
        Thread.sleep(5);
        // This change lands after the save was requested and before it runs, so the next
        // only-if-changed request must still save.
        service.setItemStatus("v", CacheItem.Status.READY); // while the save is in flight
        worker.startCommand(0, 1);
        waitFor(() -> !received("SAVED", AudioCacheService.EXTRA_FILENAME).isEmpty());
        assertTrue(app.getFileStreamPath("a.cache").exists());

        Intent onlyIfChanged = new Intent(AudioCacheService.ACTION_SAVE_CACHE)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "a.cache").putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true);
        command(onlyIfChanged);
        runNextStarted(AudioCacheSaver.class);
        waitFor(() -> received("SAVED", AudioCacheService.EXTRA_FILENAME).size() == 2);
        // Nothing has changed since the second save, so this request starts no worker.
        command(onlyIfChanged);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void selectCacheLoadsSavedFileInNewService() throws Exception {
        // Written directly with AudioCacheMap, in the same format the loader reads.
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.setPath("u", "/x/u.mp3");
        saved.setKeep("u", true);
        saved.save(app, "a.cache");
        // Selecting the file starts a loader; after LOADED, the service answers from the loaded
        // map.
        service.selectCache("a.cache", false);
        runNextStarted(AudioCacheLoader.class);
        waitFor(() -> received("LOADED", AudioCacheService.EXTRA_FILENAME).contains("a.cache"));
        assertTrue(service.isCached("u"));
        assertEquals("/x/u.mp3", service.getFilePath("u"));

        service.selectCache("none.cache", false);
        runNextStarted(AudioCacheLoader.class);
        // A missing file comes back as one AudioCache ERROR.
        waitFor(() -> received("ERROR", AudioCacheService.EXTRA_FILE).size() == 1);
    }

    @Test
    public void mergeAndDeleteOfAnotherCacheFile() throws Exception {
        service.setItemStatus("current", CacheItem.Status.READY);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setKeep("other", true);
        other.save(app, "b.cache");
        // Runs the loader directly, without the service starting it, to merge b.cache into the
        // current map; the test then waits for that file to be deleted.
        Robolectric.buildService(AudioCacheLoader.class, new Intent(app, AudioCacheLoader.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "b.cache")
                .putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, true)).create().startCommand(0, 1);
        waitFor(() -> !app.getFileStreamPath("b.cache").exists());
        assertEquals(List.of("b.cache"), received("LOADED", AudioCacheService.EXTRA_FILENAME));
        assertTrue(service.isCached("other"));
        assertTrue(service.hasEntry("current"));
        // Merged items join the current map, which keeps its own, and the source file is no longer
        // registered.
        assertNull(AudioCacheService.findCache("b.cache"));
    }

    @Test
    public void downloadOfAnotherCacheFileIsRecordedByUpdater() throws Exception {
        serve("/b.mp3", 200, "audio/mpeg", "b".getBytes());
        String uri = url("/b.mp3");
        service.selectCache("other.cache", false);
        // Selecting other.cache records a loader start, which is taken off the list but never run.
        shadowOf(app).getNextStartedService(); // its loader
        command(download(uri));
        Intent downloader = shadowOf(app).getNextStartedService();
        // Switches away before the download runs, so the result must go to the cache that was
        // current when the download was queued.
        service.selectCache("current.cache", false);
        shadowOf(app).getNextStartedService();
        Robolectric.buildService(FileDownloader.class, downloader).create().startCommand(0, 1);
        // Waits until the finished download starts another service, which is expected to be the
        // updater.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent updater = runNextStarted(AudioCacheUpdater.class);
        assertEquals("other.cache", updater.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME));
        waitFor(() -> received("DOWNLOADED", AudioCacheService.EXTRA_FROM_URI).contains(uri));
        AudioCacheMap recorded = new AudioCacheMap(10, null);
        // Read back from disk into a fresh map, since other.cache is not the selected cache.
        recorded.load(app, "other.cache");
        assertTrue(recorded.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, recorded.getItem(uri).status);
        assertEquals(downloader.getStringExtra(AudioCacheService.EXTRA_TO_PATH), recorded.getFilePath(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
