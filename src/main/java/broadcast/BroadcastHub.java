/*
 * Keeps one hub per application in a static field, and a map from each receiver to its filters.
 * sendBroadcast picks targets under the map's lock on the sending thread, then posts one runnable
 * to the main looper that calls them in registration order. Each target is checked again at
 * delivery, which is how unregistering also stops broadcasts already posted.
 */
package broadcast;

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

/**
 * In-process broadcasts between the services and the screens. Intents never leave the app;
 * receivers are matched by action and called on the main thread, whatever thread sent them.
 */
public final class BroadcastHub {

    /**
     * Guarded by the class lock through the synchronized getInstance.
     */
    private static BroadcastHub instance;

    public final Context context;
    public final Handler handler;
    /** Each registered receiver with the filters it was registered with. */
    public final Map<BroadcastReceiver, List<IntentFilter>> receivers = new LinkedHashMap<>();

    private BroadcastHub(Context context) {
        this.context = context;
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * The hub of the application that owns the given context. A new application (as in a fresh
     * test run) gets a new hub.
     */
    public static synchronized BroadcastHub getInstance(Context context) {
        // The application context is stored rather than the caller's, so an activity passed in is
        // not kept alive; when getApplicationContext returns null the given context is used.
        Context app = context.getApplicationContext();
        if (app == null) app = context;
        // Compared by reference: another application object replaces the hub, and receivers
        // registered on the old one are no longer reached.
        if (instance == null || instance.context != app) {
            instance = new BroadcastHub(app);
        }
        return instance;
    }

    /**
     * Registers the receiver for the filter's actions. Registering again adds the new filter.
     */
    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // Every access to the map locks on the map itself, so registering from a service thread
        // and delivering on the main thread never overlap.
        synchronized (receivers) {
            List<IntentFilter> filters = receivers.get(receiver);
            if (filters == null) {
                filters = new ArrayList<>();
                receivers.put(receiver, filters);
            }
            // Filters accumulate; a receiver whose several filters name the same action is still
            // picked once, since matching stops at its first hit.
            filters.add(filter);
        }
    }

    /**
     * Removes the receiver with all its filters. Broadcasts already posted for it are not
     * delivered.
     */
    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (receivers) {
            receivers.remove(receiver);
        }
    }

    /**
     * Posts the intent to the main thread for every receiver with a filter naming its action.
     */
    public void sendBroadcast(Intent intent) {
        String action = intent.getAction();
        // Intents without an action reach nobody.
        if (action == null) return;
        // Targets are copied under the lock so the callbacks run without holding it, which lets a
        // receiver register or unregister from onReceive.
        final List<BroadcastReceiver> targets = new ArrayList<>();
        synchronized (receivers) {
            for (Map.Entry<BroadcastReceiver, List<IntentFilter>> entry : receivers.entrySet()) {
                for (IntentFilter filter : entry.getValue()) {
                    if (filter.hasAction(action)) {
                        targets.add(entry.getKey());
                        break;
                    }
                }
            }
        }
        if (targets.isEmpty()) return;
        handler.post(() -> {
            for (BroadcastReceiver receiver : targets) {
                boolean registered;
                // Checked for each receiver at delivery time: one unregistered after sending, even
                // by an earlier receiver in this loop, is skipped.
                synchronized (receivers) {
                    registered = receivers.containsKey(receiver);
                }
                if (registered) {
                    // Every receiver gets the same Intent object and the application context.
                    receiver.onReceive(context, intent);
                }
            }
        });
    }
}
