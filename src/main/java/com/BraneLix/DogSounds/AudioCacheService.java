/*
 * Keeps one current audio cache map, tied to a cache file name, and drives downloads, saves and
 * loads of it by starting helper services and listening for their local broadcasts. Requests
 * arrive either as start intents handled in onStartCommand or as direct calls to the public
 * CacheController methods on a bound instance. Every started download raises the foreground
 * notification and bumps activeDownloads and the pending-key set; the downloader and updater
 * receivers count each finish back down, and when the count reaches zero they save the cache if it
 * changed and leave the foreground. Unsaved changes are tracked by comparing lastChangeTime,
 * stamped on every item status change, with lastSaveTime, set from a confirmed save. Cache maps
 * are also kept in a process-wide static registry keyed by file name.
 */
package com.BraneLix.DogSounds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.BraneLix.DogSounds.AudioCacheMap.DeleteListener;
import com.BraneLix.DogSounds.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheController {

    /**
     * Assigned in onCreate; every broadcast and receiver registration goes through it, so none of
     * them can happen before onCreate has run.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Name of the file the current cache belongs to; empty until switchCache sets it. Downloads
     * are tagged with it, so receivers can tell whether a finished download still belongs to the
     * current cache.
     */
    String currentFilename = "";
    /**
     * Map that all item getters and setters act on; replaced by switchCache or by a
     * merge-and-delete load, and set to null in onDestroy, which is why the public methods check
     * it for null.
     */
    AudioCacheMap currentCache;
    /**
     * Static, so the registered maps outlive a single service instance within the process; created
     * lazily on the first registration and null until then.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Keys whose downloads this service started, or saw reported as DOWNLOADING, and that have not
     * finished yet; reset to null whenever it empties, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Name of a cache file to load once the running save has ended; emptied once that load is
     * started.
     */
    private String pendingFilename = "";
    /**
     * Count of downloads that raised the foreground notification and have not yet been reported
     * finished; clamped at zero when decremented.
     */
    private int activeDownloads;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private StatusListener externalStatusListener;
    /**
     * Name of the file whose save is running; saver results for any other name are ignored, and a
     * second save of the same name is not started.
     */
    private String savingFilename;
    /**
     * Name of the file whose load is running; loader CANCELLED and error results for other names
     * are ignored, and the same name is not loaded twice at once.
     */
    private String loadingFilename;
    /**
     * Millisecond times compared by hasUnsavedChanges. Example: a change at 1000 and a confirmed
     * save started at 1200 leave nothing unsaved; a further change at 1300 marks the cache unsaved
     * again.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Capacity given to every map this service creates.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * Each call adds one to the download count; repeated calls reuse the same notification id, so
     * only one notification is shown and it is simply updated. The foreground state ends only when
     * the receivers bring the count back to zero.
     */
    private void showForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Null or empty names are ignored; a null cache removes the entry for that name instead of
     * storing it.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(filename, cache);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Records a "notfound_" flag for the name in the service's private preferences; apply writes
     * it in the background, so the call does not wait for the disk.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, and before any map has been registered.
     */
    public static AudioCacheMap getCache(String filename) {
        return (filename != null && filename.length() > 0 && cacheMaps != null)
                ? cacheMaps.get(filename) : null;
    }

    /**
     * True only when an item status changed after the start time of the last confirmed save; both
     * are zero at first, so a fresh service reports no changes.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The builder is created once and reused, so the first foreground notification and later
     * progress updates share the same settings; callers set the content text on each use because
     * the builder keeps the last one. Its channel id matches the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Field initializers run before this body, so deleteListener is already set here; the status
     * listener is attached later, in onCreate.
     */
    public AudioCacheService() {
        this.currentCache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
    }

    /**
     * Given to every map this service creates or adopts; turns a map's deletion result into a
     * DELETED broadcast, or into an ERROR broadcast whose message names the path.
     */
    private DeleteListener deleteListener = new DeleteListener() {
        @Override
        public void onDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                String message = getString(R.string.unable_to_delete_file, path);
                broadcastErrorMessage(key, message);
            }
        }
    };

    /**
     * Given to every map this service adopts. Each status change stamps lastChangeTime, so the
     * next saveCurrentCache writes the cache; it then broadcasts the key and the status name, and
     * forwards the change to externalStatusListener if one is set.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, Status status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.BraneLix.DogSounds.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.BraneLix.DogSounds.extra.STATUS", status.name());
            intent.putExtra("com.BraneLix.DogSounds.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);

            if (externalStatusListener != null) {
                externalStatusListener.onStatusChanged(key, status);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder holding this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on, and notifications there need one; it
        // is created at low importance, hidden on the lock screen, without badge, lights or
        // vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The map built by the constructor is replaced only when it is missing or is the shared
        // EMPTY instance; either way the status listener is attached here, because the constructor
        // does not set it.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
        }
        currentCache.statusListener = statusListener;

        // Each helper's broadcasts get their own receiver, registered with the local manager, so
        // only broadcasts sent within this process reach them. An intent matches only if every
        // category it carries is in the filter, so adding the default category accepts broadcasts
        // tagged with it.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.BraneLix.DogSounds.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.BraneLix.DogSounds.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.BraneLix.DogSounds.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.BraneLix.DogSounds.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.BraneLix.DogSounds.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.BraneLix.DogSounds.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.BraneLix.DogSounds.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.BraneLix.DogSounds.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.BraneLix.DogSounds.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.BraneLix.DogSounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.BraneLix.DogSounds.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.BraneLix.DogSounds.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.BraneLix.DogSounds.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.BraneLix.DogSounds.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.BraneLix.DogSounds.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Known actions are dispatched by name; any other action is ignored and still returns the
        // same result.
        String action = intent.getAction();

        if (action.equals("com.BraneLix.DogSounds.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.BraneLix.DogSounds.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.BraneLix.DogSounds.extra.FILENAME");
            // Without a name in the extras the current cache file is used; when both are empty,
            // saveCache receives an empty or null name and startSaver ignores it.
            if ((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.BraneLix.DogSounds.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save is skipped unless hasUnsavedChanges holds;
            // without it the cache is always saved.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.BraneLix.DogSounds.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.BraneLix.DogSounds.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // Switching merges the in-memory cache into a map already registered under the target
            // name, or starts loading the file when none is registered.
            switchCache(filename, true);
        } else if (action.equals("com.BraneLix.DogSounds.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.BraneLix.DogSounds.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.BraneLix.DogSounds.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.BraneLix.DogSounds.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.BraneLix.DogSounds.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.BraneLix.DogSounds.extra.AUTOPLAY_INTENT");
            // Autoplay extras are passed through to the downloader so the download can be played
            // once it finishes.
            download(key, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.BraneLix.DogSounds.AudioCache.action.DELETE")) {
            deleteItem(intent.getStringExtra("com.BraneLix.DogSounds.extra.FROM_URI"));
        }

        // The system does not recreate the service after killing it unless a new start request
        // arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so helper results arriving later cannot reach this
        // instance.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Starts a saver for pending changes; the saver's result is no longer observed here, since
        // its receiver has just been removed.
        saveCurrentCache();

        // The map can stay reachable through the static registry, so its listeners are detached to
        // stop it calling back into this destroyed service.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }

        currentCache = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind for later binds instead of onBind.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Reports a finished download with its source key and local path.
     */
    final void broadcastDownloaded(String key, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.BraneLix.DogSounds.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.BraneLix.DogSounds.extra.FROM_URI", key);
        intent.putExtra("com.BraneLix.DogSounds.extra.TO_PATH", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports a removed file with its key and path; sent by both the map's delete listener and
     * deleteItem.
     */
    final void broadcastDeleted(String key, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.BraneLix.DogSounds.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.BraneLix.DogSounds.extra.FROM_URI", key);
        intent.putExtra("com.BraneLix.DogSounds.extra.TO_PATH", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports that the named cache file was loaded into the current cache.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.BraneLix.DogSounds.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.BraneLix.DogSounds.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports a cancelled save or load of the named cache file.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.BraneLix.DogSounds.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.BraneLix.DogSounds.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error without a message; the FILE extra is left empty because the caller has no key to give.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.BraneLix.DogSounds.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.BraneLix.DogSounds.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error that carries a message and the key or file it is about.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.BraneLix.DogSounds.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.BraneLix.DogSounds.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.BraneLix.DogSounds.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by download when the key's file already exists and is not overwritten, instead of
     * starting the downloader.
     */
    private void broadcastAlreadyInCache(String key, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.BraneLix.DogSounds.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.BraneLix.DogSounds.extra.FROM_URI", key);
        intent.putExtra("com.BraneLix.DogSounds.extra.TO_PATH", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * False for a null key or when no download is pending.
     */
    final boolean isPendingDownload(String key) {
        return pendingDownloads != null
                && key != null && pendingDownloads.contains(key);
    }

    /**
     * Adding a key that is already present leaves the set unchanged.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Handles the downloader's broadcasts for keys in the current cache, or for any key when the
     * download was tagged with the current cache file name. Each finish (DOWNLOADED, CANCELLED,
     * ERROR) sets the item's status, clears the pending key and, when the download was counted,
     * lowers activeDownloads.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.BraneLix.DogSounds.extra.AUDIO_CACHE_FILENAME");
            // A broadcast without a cache file name is never treated as current.
            boolean current = (cacheFilename != null && cacheFilename.equals(currentFilename));

            if ("com.BraneLix.DogSounds.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.BraneLix.DogSounds.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (current || currentCache.contains(key)) {
                        String filename = intent.getStringExtra("com.BraneLix.DogSounds.extra.TO_PATH");
                        currentCache.setStatus(key, Status.DOWNLOADING);
                        // Marks the key as pending so its later finish lowers the count even if
                        // the current cache file has changed by then.
                        addPendingDownload(key);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.BraneLix.DogSounds.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.BraneLix.DogSounds.extra.FROM_URI", key);
                        downloadingIntent.putExtra("com.BraneLix.DogSounds.extra.TO_PATH", filename);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            if ("com.BraneLix.DogSounds.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.BraneLix.DogSounds.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (current || currentCache.contains(key)) {
                        String filename = intent.getStringExtra("com.BraneLix.DogSounds.extra.TO_PATH");
                        // A download that the updater below records in another cache file is
                        // announced, and autoplayed, when the updater reports its save.
                        boolean announce = current || cacheFilename == null || cacheFilename.isEmpty()
                                || filename == null || filename.isEmpty();

                        // Retention is set before the status so the status-change listener, which
                        // stamps the change time for the next save, fires with the item already
                        // retained.
                        currentCache.setRetained(key, true);

                        currentCache.setStatus(key, Status.DOWNLOADED);

                        if (announce && intent.getBooleanExtra("com.BraneLix.DogSounds.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(
                                    "com.BraneLix.DogSounds.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // Worked out before the key is removed, because isPendingDownload would
                        // return false afterwards.
                        boolean decrement = (current || isPendingDownload(key));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (announce) {
                            broadcastDownloaded(key, filename);
                        }
                        // Example: two downloads started make the count 2; the first finish leaves
                        // 1 and the notification stays; the second reaches 0, saves the cache if
                        // it changed, and stopForeground(true) removes the notification.
                        if (decrement) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }

                    // A download tagged with another cache file is handed to the updater, with all
                    // original extras plus the cache name, key and path, so it is recorded in that
                    // file; the name, key and path must all be non-empty.
                    if (!current) {
                        String filename = intent.getStringExtra("com.BraneLix.DogSounds.extra.TO_PATH");
                        if (cacheFilename != null && !cacheFilename.isEmpty()
                                && key != null && !key.isEmpty()
                                && filename != null && !filename.isEmpty()) {
                            Intent updaterIntent = new Intent("com.BraneLix.DogSounds.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.BraneLix.DogSounds.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updaterIntent.putExtra("com.BraneLix.DogSounds.extra.KEY", key);
                            updaterIntent.putExtra("com.BraneLix.DogSounds.extra.PATH", filename);
                            // From Android O on, a service started this way must put itself in the
                            // foreground shortly after starting.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.BraneLix.DogSounds.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.BraneLix.DogSounds.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (current || currentCache.contains(key)) {
                        // Missing byte counts default to zero.
                        long progressBytes = intent.getLongExtra("com.BraneLix.DogSounds.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.BraneLix.DogSounds.extra.TOTAL_BYTES", 0);
                        String filename = intent.getStringExtra("com.BraneLix.DogSounds.extra.TO_PATH");
                        // Only the last path segment is shown: "/data/files/a.mp3" becomes
                        // "a.mp3"; '/' is looked for first and '\\' only when no '/' is present,
                        // and a name without either stays whole.
                        if (filename != null) {
                            int pos = filename.lastIndexOf('/');
                            if (pos < 0) {
                                pos = filename.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                filename = filename.substring(pos + 1);
                            }
                        } else {
                            filename = "";
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Reuses the foreground notification's id, so the progress replaces its
                        // content rather than adding a second notification.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.BraneLix.DogSounds.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.BraneLix.DogSounds.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (current || currentCache.contains(key)) {
                        currentCache.setStatus(key, Status.CANCELLED);
                        // Only a download this service counted lowers activeDownloads; a cancel
                        // for any other key just sets its status.
                        if (current || isPendingDownload(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.BraneLix.DogSounds.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.BraneLix.DogSounds.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (current || currentCache.contains(key)) {
                        currentCache.setStatus(key, Status.ERROR);

                        String message = intent.getStringExtra("com.BraneLix.DogSounds.extra.ERROR_MESSAGE");
                        // The downloader's message is passed on when present; otherwise a bare
                        // error is sent.
                        if (message != null && message.length() > 0) {
                            broadcastErrorMessage(key, message);
                        } else {
                            broadcastError();
                        }

                        if (current || isPendingDownload(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles saver results only for the file in savingFilename. Every outcome clears
     * savingFilename, so a later save of that name can start, and then starts any load that was
     * waiting for the save to end.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.BraneLix.DogSounds.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.BraneLix.DogSounds.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a confirmed save moves lastSaveTime forward, to the time the save was
                    // started; CANCELLED and ERROR leave the changes marked as unsaved.
                    lastSaveTime = intent.getLongExtra("com.BraneLix.DogSounds.extra.TIMESTAMP", 0);
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.BraneLix.DogSounds.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.BraneLix.DogSounds.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";

                    // A load queued while saving runs only after the save has ended, so the file
                    // is not read while it is being written.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.BraneLix.DogSounds.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.BraneLix.DogSounds.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.BraneLix.DogSounds.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.BraneLix.DogSounds.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. A normal load completes only for the current file name; a
     * merge-and-delete load folds the loaded map into the current cache and then removes the
     * loaded file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.BraneLix.DogSounds.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.BraneLix.DogSounds.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(
                            "com.BraneLix.DogSounds.extra.MERGE_AND_DELETE", false);
                    // Runs only for a name other than the current file and only if a map is
                    // registered under the loaded name. The current map is merged into the loaded
                    // one, which becomes current and is registered under currentFilename; the
                    // loaded file is then deleted, flagged as not found and dropped from the
                    // registry.
                    if (mergeAndDelete) {
                        boolean canBroadcast = false;
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap cache = AudioCacheService.getCache(filename);
                            if (cache != null) {
                                cache.deleteListener = deleteListener;
                                cache.statusListener = statusListener;

                                if (cache != currentCache && currentCache != null) {
                                    cache.merge(currentCache);
                                }
                                currentCache = cache;
                                AudioCacheService.registerCache(currentFilename, currentCache);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the deletion runs through FileDeleter and its
                                // result is ignored.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleter fileDeleter = new FileDeleter(new FileDeleter.Callback() {
                                        @Override
                                        public void onDeleted(boolean success) {
                                        }
                                    });
                                    fileDeleter.execute(path);
                                }
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);

                                if (filename != null && filename.length() > 0
                                        && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }

                                canBroadcast = true;
                            }
                        }
                        if (canBroadcast) {
                            // Stamps a change so the next save writes the merged cache under the
                            // current file name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        switchCache(filename, true);
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }

                        lastChangeTime = System.currentTimeMillis(); // trigger saving
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.BraneLix.DogSounds.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.BraneLix.DogSounds.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.BraneLix.DogSounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // In merge-and-delete mode a missing file is only flagged as not found; otherwise
                // it counts as a failed load of the file being loaded.
                String filename = intent.getStringExtra("com.BraneLix.DogSounds.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.BraneLix.DogSounds.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.BraneLix.DogSounds.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.BraneLix.DogSounds.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.BraneLix.DogSounds.extra.MERGE_AND_DELETE", false);
                // Errors from merge-and-delete loads are dropped without a broadcast.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results of the updater, which records downloads made for another cache file. A save
     * always announces the download and sends its autoplay intent; a save, cancel or error lowers
     * activeDownloads only for a key still pending here, and only a save broadcasts.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.BraneLix.DogSounds.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.BraneLix.DogSounds.extra.KEY");
                if (key != null && key.length() > 0) {
                    String filename = intent.getStringExtra("com.BraneLix.DogSounds.extra.PATH");

                    // Autoplay runs here rather than in the downloader receiver, because that
                    // receiver skips announcing downloads handed to the updater.
                    if (intent.getBooleanExtra("com.BraneLix.DogSounds.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                                "com.BraneLix.DogSounds.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, filename);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, filename);
                    }
                }
            } else if ("com.BraneLix.DogSounds.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.BraneLix.DogSounds.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.BraneLix.DogSounds.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.BraneLix.DogSounds.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * An unknown name gets a new empty map that is registered, made current and filled by a load;
     * mergeCurrent plays no part in that branch, so the previous map is not merged. A known map
     * gets this service's listeners and optionally absorbs the previous map. currentFilename is
     * set last; the loader's LOADED result is compared with it when it arrives later.
     */
    final void switchCache(String filename, boolean mergeCurrent) {
        AudioCacheMap newCache = getCache(filename);

        if (newCache == null) {
            // create new and empty
            newCache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
            newCache.statusListener = statusListener;
            AudioCacheService.registerCache(filename, newCache);

            // try to load
            currentCache = newCache;
            loadCache(filename);
        } else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusListener;
            if (mergeCurrent && currentCache != null && newCache != currentCache) {
                newCache.merge(currentCache);
            }
            currentCache = newCache;
        }

        currentFilename = filename;
    }

    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0) {
            // A load already running for the same name is not started again.
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra("com.BraneLix.DogSounds.extra.FILENAME", filename);
                loadingFilename = filename;
                // The loader is sent only the file name, so its results come back without the
                // merge-and-delete flag and are read as a normal load.
                startService(intent);

                // A queued load of this file is now running, so the queue entry is dropped.
                if (filename.equals(pendingFilename)) {
                    pendingFilename = "";
                }
            }
        }
    }

    final void saveCache(String filename) {
        // Saves the current map under the given name, which need not be currentFilename.
        startSaver(filename, currentCache);
    }

    private void startSaver(String filename, AudioCacheMap cache) {
        // Ignored for a null or empty name, a null cache, or a name whose save is already running.
        // The map is registered under the name before the saver starts, and the start time sent as
        // TIMESTAMP comes back with SAVED to set lastSaveTime.
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            AudioCacheService.registerCache(filename, cache);
            intent.putExtra("com.BraneLix.DogSounds.extra.FILENAME", filename);
            intent.putExtra("com.BraneLix.DogSounds.extra.TIMESTAMP", System.currentTimeMillis());
            savingFilename = filename;
            ContextCompat.startForegroundService(AudioCacheService.this, intent);
        }
    }

    private void saveCurrentCache() {
        // Nothing is started without unsaved changes; with an empty currentFilename startSaver
        // ignores the request.
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, currentCache);
        }
    }

    public final boolean isItemCached(String key) {
        // Each accessor below reads the current map and, when it is null after onDestroy, returns
        // false, an empty item or an empty string instead.
        return currentCache != null
                ? currentCache.isCached(key)
                : false;
    }

    public final boolean hasItem(String key) {
        return currentCache != null
                ? currentCache.contains(key)
                : false;
    }

    public final CacheItem getItem(String key) {
        return currentCache != null
                ? currentCache.getItem(key)
                : CacheItem.empty();
    }

    public final String getItemPath(String key) {
        return currentCache != null
                ? currentCache.getPath(key)
                : "";
    }

    public final String getItemFileName(String key) {
        return currentCache != null
                ? currentCache.getFileName(key)
                : "";
    }

    public final void setItemProgress(String key, int progress) {
        // Each setter below changes the current map, whose status listener then stamps the change
        // time and broadcasts; with no current map they do nothing.
        if (currentCache != null) {
            currentCache.setProgress(key, progress);
        }
    }

    public final void setItemProgressAndStatus(String key, int progress, Status status) {
        if (currentCache != null) {
            currentCache.setProgressAndStatus(key, progress, status);
        }
    }

    public final void setItemStatus(String key, Status status) {
        if (currentCache != null) {
            currentCache.setStatus(key, status);
        }
    }

    public final void setItemRetained(String key, boolean isRetained) {
        if (currentCache != null) {
            currentCache.setRetained(key, isRetained);
        }
    }

    public final boolean queueDownload(String key) {
        // Starts a download without overwriting or autoplay.
        return download(key, false, false, null);
    }

    /**
     * Returns true when the key is already pending, when its cached file exists, or when a
     * download was started; false for a null cache, a null or empty key, or unavailable storage.
     */
    public final boolean download(
            String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(key)) {
            return true;
        }

        if (currentCache != null && key != null && key.length() > 0) {
            // A cached entry counts only if its file still exists on disk; overwrite skips this
            // shortcut, so the file is fetched again.
            if (!overwrite && currentCache.isCached(key)) {
                String filename = currentCache.getPath(key);
                if (new File(filename).exists()) {
                    currentCache.setStatus(key, Status.READY);
                    broadcastAlreadyInCache(key, filename);
                    return true;
                }
            }

            // With storage unavailable the item's status is left unchanged and the method returns
            // false.
            if (!StorageChecker.isAvailable()) {
                // bad storage
            } else {
                Intent intent;
                currentCache.setStatus(key, Status.QUEUED);
                // The cache directory is created before a file name inside it is generated and
                // stored as the item's path.
                new File(currentCache.getDirectory()).mkdirs();
                String filename = currentCache.generateFileName(key);
                currentCache.setPath(key, filename);

                intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra("com.BraneLix.DogSounds.extra.FROM_URI", key);
                intent.putExtra("com.BraneLix.DogSounds.extra.TO_PATH", currentCache.getPath(key));
                intent.putExtra("com.BraneLix.DogSounds.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.BraneLix.DogSounds.extra.AUTOPLAY", autoplay);
                // The current cache file name tags the download, so the receivers can tell later
                // whether it still belongs to the current cache.
                intent.putExtra("com.BraneLix.DogSounds.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.BraneLix.DogSounds.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.BraneLix.DogSounds.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.BraneLix.DogSounds.extra.OVERWRITE", false);
                // Responses of type text/html are listed as unacceptable for the download.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.BraneLix.DogSounds.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);
                // The foreground notification is raised before the downloader starts; the count
                // added here, and the pending key added next, let the finish broadcast lower it
                // again.
                showForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build());
                AudioCacheService.this.startService(intent);
                addPendingDownload(key);
                return true;
            }
        }

        return false;
    }

    public final String getCacheDirectory() {
        // Empty string when there is no current map.
        return currentCache != null
                ? currentCache.getDirectory()
                : "";
    }

    public final boolean deleteItem(final String key) {
        // Only a cached key with a non-empty path is handled, and only while storage is available;
        // the result is true even if the file was already gone or its deletion is still running.
        if (currentCache != null && key != null && key.length() > 0
                && StorageChecker.isAvailable() && currentCache.isCached(key)) {
            final String path = currentCache.getPath(key);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // The cache that held the file is updated, even if another one is current or
                    // the service is destroyed by the time the deletion ends.
                    final AudioCacheMap cache = currentCache;
                    FileDeleter fileDeleter = new FileDeleter(new FileDeleter.Callback() {
                        @Override
                        public void onDeleted(boolean success) {
                            // On success the item is reset to not retained and READY and the
                            // deletion is announced; on failure an error naming the path is sent.
                            if (success) {
                                cache.setRetained(key, false);
                                cache.setStatus(key, Status.READY);
                                broadcastDeleted(key, path);
                            } else {
                                String message = getString(
                                        R.string.unable_to_delete_file, path);
                                broadcastErrorMessage(key, message);
                            }
                        }
                    });
                    fileDeleter.execute(path);
                } else {
                    // The file is already gone, so the item is reset at once without a deletion or
                    // broadcast.
                    currentCache.setRetained(key, false);
                    currentCache.setStatus(key, Status.READY);
                }
            }
            return true;
        }

        return false;
    }
}
