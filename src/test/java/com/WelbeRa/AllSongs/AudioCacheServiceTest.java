/*
 * Drives AudioCacheService end to end on Robolectric. Each test calls a service method, then pumps
 * every started companion service, their worker loopers and the main looper until no start request
 * is left, and checks cache item states, files on disk, local broadcasts and the download
 * notification. A loopback HTTP server serves a 40000-byte song, which under "?slow" stalls after
 * its first 1000 bytes until the latch opens. It also serves an HTML page under an .mp3 path.
 * Cache maps live in a static registry keyed by file name, so tearDown clears the entry to keep
 * tests apart.
 */
package com.WelbeRa.AllSongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * AudioCacheService with its real companion services (started by hand, as Robolectric does not
 * run started services) and a loopback HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Name of the map made current in setUp; it is also the registry key that tearDown and keep()
     * use.
     */
    private static final String CACHE = "audio_cache.dat";
    /**
     * Prefix of every action the receiver listens for; actions() strips it so assertions compare
     * short names such as DOWNLOADED.
     */
    private static final String BROADCAST = "com.WelbeRa.AllSongs.AudioCache.broadcast.";
    /**
     * Shared static buffer, refilled with the same pattern in every setUp, so a truncated or
     * reordered download fails the byte comparison.
     */
    private static final byte[] SONG = new byte[40000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class, filled by start(); settle() idles each one's looper, and
     * tearDown destroys them all.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Broadcasts in arrival order; tests clear it after setup steps that broadcast too, so indexes
     * such as get(1) count from the call under test.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Held at 1 so "?slow" responses stall; tearDown counts it down so no handler thread is left
     * waiting out its 10 s timeout.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * Incremented on every start, so each startCommand gets a distinct id.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < SONG.length; i++) {
            // The cast wraps, so the values cycle through all 256 bytes; for example, i = 300
            // stores 44.
            SONG[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Declares the full 40000-byte length up front, so a client that stops early has a
            // short body rather than a complete one.
            exchange.sendResponseHeaders(200, SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SONG, 0, 1000);
                // The flush puts the first 1000 bytes on the wire before any stall, so the
                // download is already under way when a test cancels it.
                out.flush();
                // "/song.mp3?slow" waits here until the test lets it go on
                if (exchange.getRequestURI().getQuery() != null) {
                    // The wait is bounded: if the latch never opens, the rest of the body is still
                    // written after 10 s.
                    release.await(10, TimeUnit.SECONDS);
                }
                out.write(SONG, 1000, SONG.length - 1000);
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
        });
        server.createContext("/page.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // Length 0 sends a chunked body; the text/html type is what refusesHtmlAnswer expects
            // the service to name in its error message.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("<html></html>".getBytes());
            exchange.close();
        });
        server.start();

        // Makes any AsyncTask run inline on the thread that executes it, so its work is finished
        // by the time settle() returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The receiver is registered before the service is created, so broadcasts sent during
        // creation and the first setCurrent are captured as well.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter("DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED",
                "LOADED", "CANCELLED"));
        // The service is only created, never started, and tests drive it through its methods.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        service.setCurrent(CACHE);
        // Lets the loading started by setCurrent finish before any test begins.
        settle();
    }

    @After
    public void tearDown() {
        // Opens the latch before the server stops, so a stalled handler can finish writing and
        // return.
        release.countDown();
        for (ServiceController<? extends Service> c : running.values()) {
            c.destroy();
        }
        controller.destroy();
        server.stop(0);
        AudioCacheService.registerCacheMap(CACHE, null);
    }

    private static IntentFilter filter(String... names) {
        IntentFilter filter = new IntentFilter();
        for (String name : names) {
            filter.addAction(BROADCAST + name);
        }
        // An intent matches only if all of its categories are in the filter, so the default
        // category lets broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Starts a service the way the system would, reusing a running instance of its class. */
    private ServiceController<? extends Service> start(Intent intent) throws Exception {
        // The intent must name an explicit component; an implicit one has no class name to
        // resolve, and the resulting failure surfaces through settle() as an AssertionError.
        Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Service.class);
        ServiceController<? extends Service> c = running.get(cls);
        // create runs once per class; later intents go to the same instance through startCommand.
        if (c == null) {
            c = Robolectric.buildService(cls, intent).create();
            running.put(cls, c);
        }
        c.withIntent(intent).startCommand(0, ++startId);
        return c;
    }

    /** Runs started services and their workers until nothing more is started. */
    private void settle() {
        try {
            // Each pass idles every worker looper, then the main looper, then takes one pending
            // start; it ends only when no start is pending.
            while (true) {
                for (ServiceController<? extends Service> c : running.values()) {
                    // Reads IntentService's private looper by reflection, so every class kept in
                    // running must extend IntentService, or field.get throws.
                    Field field = IntentService.class.getDeclaredField("mServiceLooper");
                    field.setAccessible(true);
                    // Runs all work queued on that worker now, so handled intents have finished
                    // before the main looper delivers what they posted.
                    shadowOf((Looper) field.get(c.get())).idle();
                }
                shadowOf(Looper.getMainLooper()).idle();
                // Each call removes one request from the queue, so every start is handled exactly
                // once.
                Intent next = shadowOf(app).getNextStartedService();
                if (next == null) {
                    return;
                }
                start(next);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private Notification downloadNotification() {
        // Looks the notification up by its fixed id; null means it was never posted or has been
        // cancelled.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            actions.add(intent.getAction().substring(BROADCAST.length()));
        }
        return actions;
    }

    /** A kept file for uri in the current map. */
    private File keep(String uri) throws IOException {
        // Returns the map that setCurrent(CACHE) registered.
        AudioCacheMap map = AudioCacheService.getCacheMap(CACHE);
        File file = new File(app.getFilesDir(), "kept.mp3");
        Files.write(file.toPath(), SONG);
        // A path together with the flag is what the tests treat as an item already in the cache.
        map.setPath(uri, file.getPath());
        service.setItemFlag(uri, true);
        return file;
    }

    @Test
    public void downloadsIntoCacheAndSendsAutoplay() throws IOException {
        String uri = url("/song.mp3");
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0,
                new Intent("com.WelbeRa.AllSongs.audio.action.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        received.clear();

        assertTrue(service.download(uri, false, true, autoplay));
        // The item is only QUEUED here, because the downloader runs when settle() starts it.
        assertEquals(CacheItem.CacheState.QUEUED, service.getCacheItem(uri).state);
        settle();

        CacheItem item = service.getCacheItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(service.isInCache(uri));
        assertArrayEquals(SONG, Files.readAllBytes(new File(item.fileName).toPath()));
        assertEquals(item.fileName, service.getCachePath(item.fileName));
        // SAVED comes last, after the state change that caused the map to be written.
        assertEquals(List.of("DOWNLOADING", "DOWNLOADED", "SAVED"), actions());
        // Index 1 is the DOWNLOADED broadcast, which carries the path of the written file.
        assertEquals(item.fileName, received.get(1).getStringExtra("com.WelbeRa.AllSongs.extra.TO_PATH"));
        // Autoplay is sent as a global broadcast, not a local one, so it appears in the
        // application's broadcast list.
        assertEquals("com.WelbeRa.AllSongs.audio.action.PLAY",
                shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void reportsFileAlreadyInCache() throws IOException {
        String uri = url("/song.mp3");
        File file = keep(uri);
        received.clear();

        assertTrue(service.download(uri, false, false, null));
        settle();

        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(uri).state);
        assertEquals(List.of("ALREADY_IN_CACHE"), actions());
        assertEquals(file.getPath(), received.get(0).getStringExtra("com.WelbeRa.AllSongs.extra.TO_PATH"));
        // No downloader was created, since the kept file satisfied the request.
        assertNull(running.get(FileDownloader.class));
        assertNull(downloadNotification());
    }

    @Test
    public void refusesHtmlAnswer() {
        String uri = url("/page.mp3");
        received.clear();

        assertTrue(service.download(uri, false, false, null));
        settle();

        CacheItem item = service.getCacheItem(uri);
        assertEquals(CacheItem.CacheState.ERROR, item.state);
        assertFalse(item.downloaded);
        // A refused answer leaves no partial file behind.
        assertFalse(new File(item.fileName).exists());
        assertEquals(List.of("DOWNLOADING", "ERROR", "SAVED"), actions());
        Intent error = received.get(1);
        assertEquals(uri, error.getStringExtra(AudioCacheService.EXTRA_FILE));
        assertTrue(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("text/html"));
    }

    @Test
    public void cancelsRunningDownload() throws Exception {
        String uri = url("/song.mp3?slow");
        assertTrue(service.download(uri, false, false, null));
        // Only the downloader's start is taken here, not a settle(), so the cancel below is issued
        // while the download is pending or stalled.
        start(shadowOf(app).getNextStartedService());

        service.cancelDownload(uri);
        // The cancel is a separate start request with its own action.
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals("com.WelbeRa.AllSongs.FileDownloader.action.CANCEL", cancel.getAction());
        start(cancel);
        // The latch opens only after the cancel is delivered, so the response cannot complete
        // first.
        release.countDown();
        settle();

        CacheItem item = service.getCacheItem(uri);
        assertEquals(CacheItem.CacheState.CANCELLED, item.state);
        // The cancelled download's partial file is gone.
        assertFalse(new File(item.fileName).exists());
    }

    @Test
    public void deletesCachedFile() throws IOException {
        String uri = url("/song.mp3");
        File file = keep(uri);
        received.clear();

        assertTrue(service.delete(uri));
        settle();

        assertFalse(file.exists());
        assertFalse(service.isInCache(uri));
        // A deleted item goes back to READY and is no longer in the cache.
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(uri).state);
        assertEquals(BROADCAST + "DELETED", received.get(0).getAction());
    }

    @Test
    public void needsNetworkToDownloadOrDelete() throws IOException {
        String uri = url("/song.mp3");
        File file = keep(uri);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network reads as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        // The file is removed, yet isInCache below stays true, so it follows the map entry, not
        // the disk.
        file.delete();

        assertFalse(service.delete(uri));
        assertFalse(service.download(uri, false, false, null));
        assertTrue(service.isInCache(uri));
        // Neither refused call queued a start request.
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(downloadNotification());
    }

    /** A download cancelled or failed after the current cache changed still ends, so it can be asked for again. */
    @Test
    public void downloadEndingAfterASwitchIsNoLongerActive() throws Exception {
        String slow = url("/song.mp3?slow");
        assertTrue(service.download(slow, false, false, null));
        start(shadowOf(app).getNextStartedService());
        service.cancelDownload(slow);
        Intent cancel = shadowOf(app).getNextStartedService();
        // The switch comes between issuing the cancel and delivering it, so the cancellation ends
        // while a different cache is current.
        service.setCurrent("other_cache.dat");
        start(cancel);
        release.countDown();
        settle();
        String page = url("/page.mp3");
        // This HTML download fails while "other_cache.dat" is current.
        assertTrue(service.download(page, false, false, null));
        service.setCurrent(CACHE);
        settle();

        assertNull(downloadNotification());
        for (String uri : new String[] {slow, page}) {
            // A new FileDownloader request carrying the same URI shows the earlier attempt is no
            // longer counted as active.
            assertTrue(service.download(uri, false, false, null));
            Intent request = shadowOf(app).getNextStartedService();
            assertEquals(FileDownloader.class.getName(), request.getComponent().getClassName());
            assertEquals(uri, request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        }
    }

    @Test
    public void savesMapAndLoadsItAgain() {
        String uri = url("/song.mp3");
        // State and flag can be set without any file; both are expected to survive a save and
        // reload.
        service.setItemStatus(uri, CacheItem.CacheState.PAUSED);
        service.setItemFlag(uri, true);

        service.setCurrent("other_cache.dat");   // saves audio_cache.dat
        settle();
        // Dropping the registry entry forces setCurrent to read the file rather than reuse the map
        // held in memory.
        AudioCacheService.registerCacheMap(CACHE, null);
        service.setCurrent(CACHE);              // loads it again
        settle();

        assertTrue(new File(app.getFilesDir(), CACHE).exists());
        CacheItem item = service.getCacheItem(uri);
        assertEquals(CacheItem.CacheState.PAUSED, item.state);
        assertTrue(item.downloaded);
        assertTrue(actions().contains("LOADED"));
    }

    /** A change made while a save is in flight is not counted as saved, so the save at destroy writes it. */
    @Test
    public void changeDuringASaveIsSavedAtDestroy() throws Exception {
        String uri = url("/song.mp3");
        service.setCurrent("other_cache.dat");   // saves audio_cache.dat
        // Puts a short gap between starting the save and the change below.
        Thread.sleep(5);
        service.setItemStatus(uri, CacheItem.CacheState.PAUSED);
        settle();
        controller.destroy();
        settle();

        try (InputStream in = new FileInputStream(new File(app.getFilesDir(), "other_cache.dat"))) {
            // The file is read directly with readFrom, independent of the service's map in memory.
            assertEquals(CacheItem.CacheState.PAUSED, AudioCacheMap.readFrom(in).getState(uri));
        }
    }

    @Test
    public void requestLoadMergesAndDeletesOldFile() throws IOException {
        // Built and written outside the service, in the format the service reads back.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setState("old-uri", CacheItem.CacheState.DOWNLOADED);
        try (OutputStream out = new FileOutputStream(new File(app.getFilesDir(), "old.dat"))) {
            old.writeTo(out);
        }
        service.setItemStatus("new-uri", CacheItem.CacheState.QUEUED);

        service.requestLoad("old.dat");
        settle();

        // Entries from the old file are merged in, while the current entry survives.
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem("old-uri").state);
        assertEquals(CacheItem.CacheState.QUEUED, service.getCacheItem("new-uri").state);
        assertFalse(new File(app.getFilesDir(), "old.dat").exists());
        // The old file is gone, so asking again starts nothing.
        service.requestLoad("old.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }
}
