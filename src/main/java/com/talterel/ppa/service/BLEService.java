/*
 * Runs a foreground service that owns the shared BleManager.instance. onCreate posts an ongoing
 * notification and creates the manager if none exists. onDestroy stops the scan, disconnects, ends
 * the write thread, unregisters the location receiver and clears the instance. Both steps lock on
 * the BleManager class so that creation and teardown cannot interleave.
 */
package com.talterel.ppa.service;

import support.NotificationUtils;

import channels.NotificationChannels;

import runtime.ForegroundServiceHelper;

import app.ble.BleManager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.HandlerThread;
import android.os.IBinder;

import broadcast.BroadcastHub;

import com.talterel.ppa.R;

/**
 * Servicio en primer plano que crea y libera la instancia única de {@link BleManager}.
 */
public class BLEService extends Service {

    /**
     * On Android O and later, the channel is registered before the builder is made, because
     * notifications there need an existing channel.
     */
    public final Notification createNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = NotificationChannels.createServiceChannel(getString(R.string.mod_ble_notification_channel_name));
            NotificationManager manager = NotificationUtils.getNotificationManager(this);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }

        Notification.Builder builder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? NotificationChannels.createBuilder(this)
                : new Notification.Builder(this);

        return builder
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.mod_ble_notification_title))
                .setContentText(getString(R.string.mod_ble_text_scanning))
                .setOngoing(true)
                .build();
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // A failure to enter the foreground is swallowed, so the BleManager below is still
        // created.
        try {
            Notification notification = createNotification();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ForegroundServiceHelper.startBleForeground(this, notification);
            } else {
                startForeground(ForegroundServiceHelper.BLE_NOTIFICATION_ID, notification);
            }
        } catch (Exception ignored) {
        }
        Context applicationContext = getApplicationContext();
        synchronized (BleManager.class) {
            // The check under the lock makes a repeated onCreate reuse the existing manager
            // instead of replacing it.
            if (BleManager.instance == null) {
                BleManager.instance = new BleManager(applicationContext);
            }
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        synchronized (BleManager.class) {
            BleManager manager = BleManager.instance;
            if (manager != null) {
                // Scanning and the connection are stopped before the write thread quits;
                // quitSafely lets already-queued writes finish first.
                manager.stopScan();
                manager.disconnect();
                HandlerThread writeThread = manager.writeThread;
                if (writeThread != null) {
                    writeThread.quitSafely();
                }
                try {
                    BroadcastHub.getInstance(manager.context).unregisterReceiver(manager.locationReceiver);
                } catch (Exception ignored) {
                    // Se ignora el fallo al desregistrar el receptor.
                }
                // This is cleared even if unregistering failed, so the next onCreate builds a
                // fresh manager.
                BleManager.instance = null;
            }
        }
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // Intents are not inspected; START_STICKY asks the system to recreate the service after it
        // is killed.
        return START_STICKY;
    }

}
