package com.BraneLix.DogSounds;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of the audio cache's worker services. Each request runs in turn on the IntentService worker
 * thread and is answered with a local broadcast that carries all of the request's extras. A CANCEL
 * request is handled at once in onStartCommand; the job running then, and every later one in this
 * instance, reports CANCELLED instead of its result.
 */
abstract class AudioCacheWorker extends IntentService {
    static final String EXTRA_PREFIX = "com.BraneLix.DogSounds.extra.";
    private static final int NOTIFICATION_ID = 1;

    private final String prefix;
    private final boolean foreground;
    private LocalBroadcastManager broadcaster;
    protected volatile boolean cancelled;

    /**
     * @param foreground true for the workers started with startForegroundService
     */
    AudioCacheWorker(String name, boolean foreground) {
        super(name);
        // Actions and broadcasts are named per worker, e.g.
        // "com.BraneLix.DogSounds.FileDownloader.action.CANCEL".
        this.prefix = "com.BraneLix.DogSounds." + name + ".";
        this.foreground = foreground;
    }

    /**
     * Does the job of a request and returns the name of the answering broadcast; extras of the
     * answer go into reply.
     */
    protected abstract String work(Intent request, Intent reply);

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        if (foreground) {
            // A service started with startForegroundService must call startForeground promptly.
            // This builder constructor needs API 26, and the "audio_cache" channel must already
            // exist.
            startForeground(NOTIFICATION_ID, new Notification.Builder(this, "audio_cache")
                    .setSmallIcon(android.R.drawable.ic_menu_save)
                    .build());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled before the intent is queued, so cancelling reaches a job that is already
        // running. The flag is never reset in this instance.
        if (intent != null && (prefix + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            stopSelf();
        }
        // The CANCEL intent is still queued; onHandleIntent skips it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && !(prefix + "action.CANCEL").equals(intent.getAction())) {
            Intent reply = new Intent();
            // The reply starts with every extra of the request, so a listener can match an answer
            // to its request.
            reply.putExtras(intent);
            // Checked again after work, so a job cancelled midway reports CANCELLED even when its
            // work finished.
            String result = cancelled ? "CANCELLED" : work(intent, reply);
            broadcast(cancelled ? "CANCELLED" : result, reply);
        }
    }

    final void broadcast(String name, Intent extras) {
        Intent intent = new Intent(prefix + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(extras);
        broadcaster.sendBroadcast(intent);
    }
}
