/*
 * Stand-in for the support library's LocalBroadcastManager, which no registry here serves: an
 * in-process broadcast bus that delivers each intent, on the main looper, to every registered
 * receiver whose IntentFilter matches it.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LocalBroadcastManager {

    private static LocalBroadcastManager instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<BroadcastReceiver, IntentFilter> receivers = new LinkedHashMap<>();

    private LocalBroadcastManager(Context context) {
        this.context = context;
    }

    /** One instance per application. */
    public static synchronized LocalBroadcastManager getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new LocalBroadcastManager(application);
        }
        return instance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // This replaces the receiver's earlier filter; the support library keeps both.
        receivers.put(receiver, filter);
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        receivers.remove(receiver);
    }

    /** May be called from any thread; the matching receivers run later on the main looper. */
    public void sendBroadcast(final Intent intent) {
        final List<BroadcastReceiver> matches = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<BroadcastReceiver, IntentFilter> entry : receivers.entrySet()) {
                if (entry.getValue().match(context.getContentResolver(), intent, false, "LocalBroadcastManager") >= 0) {
                    matches.add(entry.getKey());
                }
            }
        }
        if (!matches.isEmpty()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (BroadcastReceiver receiver : matches) {
                        receiver.onReceive(context, intent);
                    }
                }
            });
        }
    }
}
