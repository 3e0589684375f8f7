/*
 * Exercises AudioCacheService under Robolectric. Commands go in as intents through onStartCommand,
 * downloads come from an HTTP server on the loopback address, and the service's local broadcasts
 * are recorded. No system runs the services the code starts, so runServices does it: it idles the
 * main looper and builds and handles each queued start intent in turn on the test thread. The
 * broadcast list, the per-path request counts and the server are set up again before each test,
 * and the server is stopped after it.
 */
package com.BraneLix.DogSounds;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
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
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String EXTRA = "com.BraneLix.DogSounds.extra.";
    private static final String AUDIO_CACHE = "com.BraneLix.DogSounds.AudioCache.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver registered in setUp, which the broadcast manager calls on the main
     * looper, so entries show up only once that looper is idled.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Counts server hits by path; a concurrent map because the server handles requests on its own
     * thread while the test reads the counts.
     */
    private final Map<String, Integer> requests = new ConcurrentHashMap<>();
    private HttpServer server;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Serves its own path as the body; 404 for paths naming "missing", HTML for ".html".
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.merge(path, 1, Integer::sum);
            // The body is the path itself, e.g. "/dogs/bark.mp3", so a downloaded file's contents
            // can be compared with its URL's path.
            byte[] body = path.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            // The length is fixed from the body, so even a 404 response carries the path as its
            // body.
            exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADED", "DELETED", "ERROR", "ALREADY_IN_CACHE", "LOADED", "SAVED"}) {
            filter.addAction(AUDIO_CACHE + "broadcast." + name);
        }
        // A filter matches only if it holds every category the intent carries, so this accepts
        // broadcasts tagged with the default category as well as untagged ones.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        // The server was bound to port 0, so the system picked a free port, read here at call
        // time.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * A Boolean goes in as a boolean extra; any other value is cast to String and throws
     * ClassCastException if it is not one. The command runs synchronously with start id 1.
     */
    private void send(String action, String extra, Object value) {
        Intent intent = new Intent(AUDIO_CACHE + "action." + action);
        if (value instanceof Boolean) {
            intent.putExtra(EXTRA + extra, (Boolean) value);
        } else {
            intent.putExtra(EXTRA + extra, (String) value);
        }
        service.onStartCommand(intent, 0, 1);
    }

    /** Plays the system's part: runs each service that the code starts, until none is left. */
    private void runServices() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // After each worker runs, the looper is idled again so its broadcasts arrive and any
        // service it starts joins the queue; the loop ends when the queue is empty.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
            // Each started service must be an AudioCacheWorker, or the cast below throws; it is
            // built with its own start intent.
            Class<? extends Service> worker = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
            ((AudioCacheWorker) Robolectric.buildService(worker, next).create().get()).onHandleIntent(next);
        }
    }

    private List<Intent> received(String name) {
        return broadcasts.stream().filter(b -> b.getAction().equals(AUDIO_CACHE + "broadcast." + name))
                .collect(Collectors.toList());
    }

    private AudioCacheMap readCacheFile(String filename) throws Exception {
        // Reads the file again from app storage on each call, so it shows what the service last
        // wrote.
        AudioCacheMap cache = new AudioCacheMap(10, null);
        cache.read(app, filename);
        return cache;
    }

    @Test
    public void deleteRemovesADownloadedItem() throws Exception {
        String key = url("/bark.mp3");
        File file = new File(service.getCacheDirectory(), "bark.mp3");
        // mkdirs returns false when the folder already exists, so this also checks that the cache
        // folder is absent when the test starts.
        assertTrue(file.getParentFile().mkdirs() && file.createNewFile());
        service.currentCache.setPath(key, file.getPath());
        service.setItemRetained(key, true);

        send("DELETE", "FROM_URI", url("/howl.mp3"));
        send("DELETE", "FROM_URI", key);
        // Waits up to 500 x 10 ms = 5 s for the deletion to report, idling the main looper each
        // round so the broadcast can be delivered.
        for (int i = 0; i < 500 && received("DELETED").isEmpty(); ++i) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(file.exists());
        assertEquals(1, received("DELETED").size());
        assertEquals(key, received("DELETED").get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getPath(), received("DELETED").get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(service.isItemCached(key));
        assertFalse(service.hasItem(url("/howl.mp3")));
    }

    @Test
    public void boundClientGetsTheService() {
        service.currentCache.setPath("key", "/sdcard/bark.mp3");
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) service.onBind(new Intent(app, AudioCacheService.class));
        assertEquals("/sdcard/bark.mp3", binder.getService().getItemPath("key"));
    }

    @Test
    public void downloadsAreCachedAndSaved() throws Exception {
        // Loading "downloads" first makes it the file that the later saves write to, which
        // readCacheFile reads back.
        send("LOAD_CACHE", "FILENAME", "downloads");
        String bark = url("/dogs/bark.mp3");
        String howl = url("/dogs/howl.mp3");
        send("DOWNLOAD", "FROM_URI", bark);
        send("DOWNLOAD", "FROM_URI", howl);
        runServices();
        for (String key : new String[] {bark, howl}) {
            assertTrue(service.isItemCached(key));
            assertEquals(Uri.parse(key).getPath(), Files.readString(new File(service.getItemPath(key)).toPath()));
        }
        assertEquals(2, received("DOWNLOADED").size());
        assertTrue(readCacheFile("downloads").isCached(bark));
        assertTrue(readCacheFile("downloads").isCached(howl));

        // A second download of a cached URL reports ALREADY_IN_CACHE and makes no new request:
        // bark's count stays at 1.
        send("DOWNLOAD", "FROM_URI", bark);
        runServices();
        assertEquals(1, received("ALREADY_IN_CACHE").size());
        assertEquals(1, (int) requests.get("/dogs/bark.mp3"));

        send("DOWNLOAD", "FROM_URI", url("/dogs/yip.mp3"));
        runServices();
        // Counted across all three rounds: two SAVED broadcasts in total, and the service has left
        // the foreground.
        assertEquals(2, received("SAVED").size());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failedDownloadsReportErrorsAndLeaveNoFile() throws Exception {
        // Two ways to fail: the missing path gets a 404, the .html path gets 200 with a text/html
        // content type.
        String missing = url("/missing.mp3");
        String page = url("/page.html");
        send("DOWNLOAD", "FROM_URI", missing);
        send("DOWNLOAD", "FROM_URI", page);
        runServices();
        assertEquals(CacheItem.Status.ERROR, service.getItem(missing).status);
        assertEquals(CacheItem.Status.ERROR, service.getItem(page).status);
        // The folder must exist, or list() returns null, yet hold no file, not even part of a
        // download.
        assertEquals(0, new File(service.getCacheDirectory()).list().length);
        assertEquals(2, received("ERROR").size());
        for (Intent error : received("ERROR")) {
            assertFalse(error.getStringExtra(EXTRA + "FILE").isEmpty());
        }
    }

    @Test
    public void cancelledDownloadReportsCancelled() throws Exception {
        String key = url("/growl.mp3");
        send("DOWNLOAD", "FROM_URI", key);
        // The DOWNLOAD command queues a FileDownloader start; taking it here lets the test run the
        // downloader by hand.
        Intent download = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, download).create().get();
        // CANCEL reaches the downloader before onHandleIntent, so the download sees it;
        // runServices then handles whatever the downloader started.
        downloader.onStartCommand(new Intent("com.BraneLix.DogSounds.FileDownloader.action.CANCEL"), 0, 2);
        downloader.onHandleIntent(download);
        runServices();
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(key).status);
        assertFalse(new File(service.getItemPath(key)).exists());
    }

    @Test
    public void loadCacheMakesASavedFileCurrent() throws Exception {
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.setPath("key", "/sdcard/bark.mp3");
        saved.setRetained("key", true);
        saved.write(app, "saved");
        send("LOAD_CACHE", "FILENAME", "saved");
        runServices();
        assertTrue(service.isItemCached("key"));
        assertEquals("saved", received("LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));

        // Loading a file that does not exist sends ERROR and also drops the items of the cache
        // loaded before.
        send("LOAD_CACHE", "FILENAME", "absent");
        runServices();
        assertEquals(1, received("ERROR").size());
        assertFalse(service.isItemCached("key"));
    }

    @Test
    public void saveOnlyIfChangedWritesAfterAChange() throws Exception {
        // No file named "changes" exists yet, but the name still becomes the target of the saves
        // that follow.
        send("LOAD_CACHE", "FILENAME", "changes");
        runServices();
        send("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        runServices();
        assertFalse(app.getFileStreamPath("changes").exists());

        service.setItemStatus("key", CacheItem.Status.READY);
        send("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        runServices();
        assertEquals(CacheItem.Status.READY, readCacheFile("changes").getItem("key").status);
        send("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        runServices();
        assertEquals(1, received("SAVED").size());
    }

    @Test
    public void downloadForAFormerCacheFileIsWrittenIntoIt() throws Exception {
        send("LOAD_CACHE", "FILENAME", "former");
        runServices();
        String key = url("/whine.mp3");
        send("DOWNLOAD", "FROM_URI", key);
        Intent download = shadowOf(app).getNextStartedService();
        // The download then finishes while "latter" is current; the asserts show its result goes
        // into "former" and not into the current cache.
        send("LOAD_CACHE", "FILENAME", "latter");
        runServices();
        Robolectric.buildService(FileDownloader.class, download).create().get().onHandleIntent(download);
        runServices();
        assertTrue(readCacheFile("former").isCached(key));
        assertFalse(service.hasItem(key));
        assertEquals(key, received("DOWNLOADED").get(0).getStringExtra(EXTRA + "FROM_URI"));
    }
}
