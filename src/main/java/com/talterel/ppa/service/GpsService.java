package com.talterel.ppa.service;

import compat.NotificationBuilder;
import compat.PermissionHelper;

import helpers.DiffCallback;
import support.NotificationUtils;


import channels.NotificationChannels;

import runtime.ForegroundServiceHelper;
import runtime.GpsSenderTask;

import status.TrackStatus;

import tracking.TrackingState;

import broadcast.BroadcastHub;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;

import com.talterel.ppa.R;
import com.talterel.ppa.entity.Track;
import com.talterel.ppa.utils.ConfigManager;
import com.talterel.ppa.utils.GpxWriter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Un Servicio en primer plano que rastrea la ubicación GPS.
 */
public class GpsService extends Service implements LocationListener {

    // --- Configuraciones Reutilizables ---
    private static final float LOCATION_REQUEST_MIN_DISTANCE_METERS = 0f; // Distancia mínima para actualizaciones de ubicación. 0 para el mejor esfuerzo.
    /**
     * With the minimum distance at 0, only this 2000 ms interval throttles updates.
     */
    private static final long LOCATION_REQUEST_MIN_TIME_MILLIS = 2000;    // Intervalo mínimo de tiempo para actualizaciones de ubicación (milisegundos).

    public LocationManager locationManager;
    /**
     * GPS updates and recording are tracked separately. The service stops itself only when GPS is
     * off and the state is IDLE.
     */
    public boolean gpsActive = false;                  // GPS location updates
    public TrackingState trackingState = TrackingState.IDLE; // GPX recording state

    // Variables miembro para el seguimiento
    public Location lastLocation = null;
    public float distance = 0.0f;
    public long startTime = 0;

    // Hilos dedicados para la ubicación GPS y el envío de datos GPS
    public HandlerThread locationThread;
    public Handler senderHandler;
    public HandlerThread senderThread;
    public GpsSenderTask gpsSender;

    // Escritor del archivo GPX
    public GpxWriter gpxWriter;

    // Traza en curso y almacén de metadatos
    public String trackUri;
    public String trackFinalName;
    public ConfigManager trackStore;

    /**
     * Calcula y transmite las estadísticas de seguimiento actuales (distancia y velocidad media).
     */
    public final void broadcastStats() {
        // startTime is 0 whenever no recording is running, because stopTracking resets it. In that
        // case nothing is broadcast.
        if (startTime == 0) return; // No se puede calcular la velocidad si no se ha iniciado el seguimiento

        // Duration is truncated to whole seconds. distanceTo gives meters, so the speed is in m/s.
        // Example: 150 m over 61500 ms gives 61 s, about 2.46 m/s. Under one second, the speed is
        // 0.
        long durationSeconds = (System.currentTimeMillis() - startTime) / 1000;
        // startTime is not moved on pause, so paused time lowers the average speed.
        float averageSpeed = (durationSeconds > 0) ? (distance / durationSeconds) : 0.0f;

        Intent intent = new Intent("com.talterel.ppa.action.STATS_UPDATE");
        intent.putExtra("distance", distance);
        intent.putExtra("avgSpeed", averageSpeed);

        // Enviamos un broadcast con estas estadísticas.
        BroadcastHub.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Envía un broadcast local con el estado de seguimiento actual.
     */
    public final void broadcastTrackingState() {
        Intent intent = new Intent("com.talterel.ppa.action.TRACKING_STATE_UPDATE");
        intent.putExtra("extra_tracking_state", trackingState);
        // In IDLE the URI extra is left out, so receivers must not expect it in that state.
        if (trackingState != TrackingState.IDLE) {
            intent.putExtra("extra_tracking_uri", trackUri);
        }
        BroadcastHub.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Detiene el proceso de seguimiento GPX.
     *
     * @param save Si es true, guarda el archivo; de lo contrario, lo descarta.
     */
    public final synchronized void stopTracking(boolean save) {
        // A second call after stopping is a no-op, which lets onDestroy and ACTION_STOP_TRACKING
        // both call this safely.
        if (trackingState == TrackingState.IDLE) {
            return;
        }

        // Encontrar el objeto Track correspondiente a la traza en curso
        List<Track> allMetadata = trackStore.loadTracks();
        Track currentTrack = null;
        for (Track track : allMetadata) {
            // The lookup needs trackUri, which is cleared further down this method, so it must
            // come first. currentTrack stays null when the metadata has no entry with this URI.
            if (trackUri != null && trackUri.equals(track.getFileUriString())) {
                currentTrack = track;
                break;
            }
        }

        if (save) {
            // Al guardar, cerramos el archivo y le damos su nombre final sin '.tmp'
            if (gpxWriter.writer != null) {
                try {
                    // The footer must be written and flushed before close, or the closing tags
                    // never reach the file.
                    gpxWriter.writeFooter();
                    gpxWriter.writer.flush();
                } catch (IOException e) {
                } finally {
                    gpxWriter.close();
                }
                // From Q the entry gets its final display name, the GPX mime type in place of
                // octet-stream, and is_pending 0 so other apps can see it. Before Q the .tmp file
                // is renamed on disk.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (gpxWriter.uri != null) {
                        try {
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.MediaColumns.DISPLAY_NAME, trackFinalName);
                            values.put(MediaStore.MediaColumns.MIME_TYPE, "application/gpx+xml");
                            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                            gpxWriter.context.getContentResolver().update(gpxWriter.uri, values, null, null);
                        } catch (Exception e) {
                        }
                    }
                } else {
                    File tempFile = gpxWriter.file;
                    if (tempFile != null && tempFile.exists()) {
                        // The final file stays in the same directory as the temporary one.
                        File finalFile = new File(gpxWriter.file.getParent(), trackFinalName);
                        // The stored URI follows the file only when the rename succeeds.
                        if (gpxWriter.file.renameTo(finalFile) && currentTrack != null) {
                            currentTrack.setFileUriString(Uri.fromFile(finalFile).toString());
                        }
                    }
                }
                gpxWriter.reset();
            }

            if (currentTrack != null) {
                currentTrack.setFileName(trackFinalName);
                currentTrack.setStatus(TrackStatus.COMPLETED);
                trackStore.saveTracks(allMetadata);
            }

        } else {
            // Si se descarta, eliminamos el archivo y borramos el metadato
            gpxWriter.close();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (gpxWriter.uri != null) {
                    try {
                        gpxWriter.context.getContentResolver().delete(gpxWriter.uri, null, null);
                    } catch (Exception e) {
                    }
                }
            } else {
                File tempFile = gpxWriter.file;
                if (tempFile != null && tempFile.exists()) {
                    gpxWriter.file.delete();
                }
            }
            gpxWriter.reset();

            if (currentTrack != null) {
                // Removal matches by URI through Track.equals.
                allMetadata.remove(currentTrack);
                trackStore.saveTracks(allMetadata);
            }
        }

        // Limpiar los datos de la traza actual
        trackStore.prefs.edit()
                .remove("current_tracking_uri")
                .remove("current_tracking_final_name")
                .apply();
        // Both the persisted keys above and these fields are cleared, so the next
        // ACTION_START_TRACKING finds the state IDLE.
        trackUri = null;
        trackFinalName = null;
        trackingState = TrackingState.IDLE;
        lastLocation = null;
        distance = 0.0f;
        startTime = 0;

        // Si el GPS sigue activo, actualizamos la notificación para que refleje dicho estado
        if (gpsActive) {
            // Only when GPS stays on; the foreground notification with id 2 then drops the
            // recording text.
            showNotification(getString(R.string.mod_gps_text_active));
        } else {
            // GPS was turned off during the recording, so the service stops as ACTION_STOP_GPS
            // does when idle.
            stopForeground(true);
            stopSelf();
        }

        // Notificar a la UI del cambio a detenido
        broadcastTrackingState();
    }

    /**
     * Crea y muestra una notificación dinámica para el servicio GPS.
     *
     * @param contentText El mensaje a mostrar en la notificación.
     */
    public final void showNotification(String contentText) {
        // This posts with id 2, the same id used for startForeground below Q, so it replaces the
        // text of the service notification instead of adding a second one.
        NotificationBuilder builder = new NotificationBuilder(this);
        builder.contentTitle = NotificationBuilder.limitLength(getString(R.string.mod_gps_notification_title));
        builder.contentText = NotificationBuilder.limitLength(contentText);
        builder.notification.icon = android.R.drawable.ic_menu_mylocation;
        Notification notification = builder.build();

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.notify(ForegroundServiceHelper.GPS_NOTIFICATION_ID, notification);
        }
    }

    /**
     * Este método deja el servicio sin enlace.
     */
    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Inicializa los componentes del servicio (Localization, Storage y Handlers).
     */
    @Override
    public final void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        trackStore = new ConfigManager(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = NotificationChannels.createTrackingChannel(getString(R.string.mod_gps_notification_channel_name));
            NotificationUtils.requireNotificationManager(this).createNotificationChannel(channel);
        }

        // Inicializar el colaborador de escritura GPX.
        // No se crea el archivo aquí: solo se creará al recibir ACTION_START_TRACKING.
        gpxWriter = new GpxWriter(this);

        // Location callbacks are delivered on this thread's looper, not on the main thread.
        locationThread = new HandlerThread("GpsLocationThread");
        locationThread.start();

        senderThread = new HandlerThread("GpsSenderThread");
        senderThread.start();
        // GpsSenderTask runs are posted to this handler, so they also stay off the main thread.
        senderHandler = new Handler(senderThread.getLooper());
    }

    /**
     * Cuando el servicio es destruido, finaliza la grabación en curso (guardándola)
     * y detiene los hilos de ubicación y de envío.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        // An unfinished recording is saved, not discarded, when the service is destroyed.
        if (trackingState != TrackingState.IDLE) {
            stopTracking(true);
        }
        // The listener is removed before its looper quits.
        locationManager.removeUpdates(this);
        if (locationThread != null) locationThread.quitSafely();
        if (senderThread != null) senderThread.quitSafely();
    }

    /**
     * Un consolidador central para las actualizaciones de ubicación.
     * Emite la posición del usuario mediante un broadcast local
     * y gestiona el registro de datos GPX cuando el seguimiento está activo.
     *
     * @param location El objeto de Ubicación de Android recibido.
     */
    @Override
    public final synchronized void onLocationChanged(Location location) {
        location.getAccuracy();

        // Broadcast this location locally.
        Intent broadcastIntent = new Intent("com.talterel.ppa.action.LOCATION_BROADCAST");
        broadcastIntent.putExtra("extra_location", location);
        BroadcastHub.getInstance(this).sendBroadcast(broadcastIntent);

        // si la traza ha sido iniciada
        if (trackingState == TrackingState.RECORDING) {
            // A reading counts as a fix only with accuracy under 20 m. Example: 19.9 counts, 20.0
            // does not.
            boolean has3DFix = location.getAccuracy() < 20.0f;

            // Escribir siempre el punto en el archivo GPX
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            double altitude = location.getAltitude();
            float accuracy = location.getAccuracy();
            // Every point is written while RECORDING, with or without a fix. Nothing is written
            // while PAUSED.
            Writer output = gpxWriter.writer;
            if (output != null) {
                try {
                    output.write("\t\t<trkpt lat=\"" + latitude + "\" lon=\"" + longitude + "\">\n");
                    gpxWriter.writer.write("\t\t\t<ele>" + altitude + "</ele>\n");
                    gpxWriter.writer.write("\t\t\t<time>" + gpxWriter.dateFormat.format(new Date()) + "</time>\n");
                    gpxWriter.writer.write("\t\t\t<extensions>\n");
                    gpxWriter.writer.write("\t\t\t\t<fix>" + (has3DFix ? 1 : 0) + "</fix>\n");
                    gpxWriter.writer.write("\t\t\t\t<accuracy>" + accuracy + "</accuracy>\n");
                    gpxWriter.writer.write("\t\t\t</extensions>\n");
                    gpxWriter.writer.write("\t\t</trkpt>\n");
                    // Vaciar el búfer cada 5 puntos
                    if (++gpxWriter.pointCount % 5 == 0) {
                        gpxWriter.writer.flush();
                    }
                } catch (IOException e) {
                }
            }

            // Solo acumular distancia/velocidad con 3D fix confiable
            if (has3DFix) {
                // The first accurate point after a start only sets lastLocation. Distance then
                // grows by the meters between consecutive accurate points.
                if (lastLocation != null) {
                    distance += location.distanceTo(lastLocation);
                }
                lastLocation = location;
                broadcastStats();
            }
        }
    }

    @Override
    public final void onProviderDisabled(String provider) {
        // Método sobrescrito para manejar el caso en que el proveedor de localización se desactiva.
    }

    @Override
    public final void onProviderEnabled(String provider) {
        // Método sobrescrito para manejar el caso en que el proveedor de localización se activa.
    }

    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * El punto de entrada central. Resuelve comandos para activar/desactivar GPS, iniciar/detener traza o descartar traza.
     */
    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent. Nothing is restored from the persisted keys
        // here.
        if (intent == null || intent.getAction() == null) {
            return START_STICKY;
        }

        switch (intent.getAction()) {
            case "ACTION_START_GPS":
                if (!gpsActive) {
                    // Without fine location permission the service stops itself instead of going
                    // foreground.
                    if (PermissionHelper.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        try {
                            NotificationBuilder builder = new NotificationBuilder(this);
                            builder.contentTitle = NotificationBuilder.limitLength(getString(R.string.mod_gps_notification_title));
                            builder.contentText = NotificationBuilder.limitLength(getString(R.string.mod_gps_text_active));
                            builder.notification.icon = android.R.drawable.ic_menu_mylocation;
                            Notification notification = builder.build();

                            // Promover el servicio a primer plano
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                ForegroundServiceHelper.startGpsForeground(this, notification);
                            } else {
                                startForeground(ForegroundServiceHelper.GPS_NOTIFICATION_ID, notification);
                            }

                            Looper looper = locationThread.getLooper();

                            // Registrar ambos proveedores por separado
                            locationManager.requestLocationUpdates(
                                    LocationManager.GPS_PROVIDER,
                                    LOCATION_REQUEST_MIN_TIME_MILLIS,
                                    LOCATION_REQUEST_MIN_DISTANCE_METERS,
                                    this,
                                    looper);

                            // Both providers feed the same listener on the same looper. The 20 m
                            // threshold in onLocationChanged decides which readings count toward
                            // distance.
                            locationManager.requestLocationUpdates(
                                    LocationManager.NETWORK_PROVIDER,
                                    LOCATION_REQUEST_MIN_TIME_MILLIS,
                                    LOCATION_REQUEST_MIN_DISTANCE_METERS,
                                    this,
                                    looper);

                            gpsActive = true;
                        } catch (Exception e) {
                            // Any failure stops the service, and gpsActive stays false.
                            stopSelf();
                        }
                    } else {
                        stopSelf();
                    }
                }
                break;

            case "ACTION_STOP_GPS":
                if (gpsActive) {
                    gpsActive = false;
                    locationManager.removeUpdates(this);
                    // Si no hay traza grabando, detener completamente el servicio
                    if (trackingState == TrackingState.IDLE) {
                        stopForeground(true);
                        stopSelf();
                    }
                }
                break;

            case "ACTION_START_TRACKING":
                // Only one recording at a time; repeated starts are ignored.
                if (trackingState != TrackingState.IDLE) {
                    break;
                }

                // Crear el archivo temporal de la traza
                gpxWriter.reset();
                gpxWriter.pointCount = 0;
                // Locale.US keeps the 14-digit timestamp in ASCII digits. The temporary and final
                // names are built from the same timestamp.
                String timestamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
                String tempName = timestamp + ".gpx.tmp";
                String finalName = timestamp + ".gpx";
                DiffCallback tracking;
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        ContentResolver contentResolver = gpxWriter.context.getContentResolver();
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.MediaColumns.DISPLAY_NAME, tempName);
                        values.put(MediaStore.MediaColumns.MIME_TYPE, "application/octet-stream");
                        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOCUMENTS + "/PraziSnap/Tracks");
                        // is_pending 1 keeps the entry hidden until stopTracking clears it. Until
                        // then the entry is stored as octet-stream.
                        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                        Uri uri = contentResolver.insert(MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL), values);
                        // A null URI or stream is turned into an IOException, so it reaches the
                        // same catch that resets the writer.
                        if (uri == null) {
                            throw new IOException("MediaStore.insert() returned null for temp file.");
                        }
                        gpxWriter.uri = uri;
                        if ((gpxWriter.outputStream = contentResolver.openOutputStream(uri)) == null) {
                            throw new IOException("resolver.openOutputStream() returned null for temp file.");
                        }
                        gpxWriter.writer = new BufferedWriter(new OutputStreamWriter(gpxWriter.outputStream, StandardCharsets.UTF_8));
                        gpxWriter.writeHeader();
                        tracking = new DiffCallback(uri.toString(), 13, finalName);
                    } else {
                        File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                                "PraziSnap/Tracks");
                        // If the subfolder cannot be created, the file goes straight into the
                        // Documents directory.
                        if (!directory.exists() && !directory.mkdirs()) {
                            directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
                        }
                        File tempFile = new File(directory, tempName);
                        gpxWriter.file = tempFile;
                        gpxWriter.writer = new BufferedWriter(new FileWriter(tempFile));
                        gpxWriter.writeHeader();
                        tracking = new DiffCallback(Uri.fromFile(tempFile).toString(), 13, finalName);
                    }
                } catch (IOException e) {
                    // On failure the state stays IDLE. No metadata is written and nothing is
                    // broadcast.
                    gpxWriter.reset();
                    tracking = null;
                }

                if (tracking != null) {
                    // The same URI string is stored in the Track, which is how stopTracking finds
                    // the entry later.
                    trackUri = (String) tracking.first;
                    trackFinalName = (String) tracking.second;

                    // Registrar la nueva traza como "RECORDING" en metadata
                    Track currentTrackInProgress = new Track(trackUri, trackFinalName);
                    List<Track> allMetadata = trackStore.loadTracks();
                    // Newest track first.
                    allMetadata.add(0, currentTrackInProgress);
                    trackStore.saveTracks(allMetadata);

                    // Persistir la traza activa
                    trackStore.prefs.edit()
                            .putString("current_tracking_uri", trackUri)
                            .putString("current_tracking_final_name", trackFinalName)
                            .apply();

                    trackingState = TrackingState.RECORDING;
                    lastLocation = null;
                    distance = 0.0f;
                    // startTime is set only here. Pause and resume leave it unchanged.
                    startTime = System.currentTimeMillis();

                    showNotification(getString(R.string.mod_gps_text_recording));
                    broadcastTrackingState();
                }
                break;

            case "ACTION_STOP_TRACKING":
                stopTracking(true);
                break;

            case "com.talterel.ppa.action.PAUSE_TRACKING":
                if (trackingState == TrackingState.RECORDING) {
                    trackingState = TrackingState.PAUSED;
                    showNotification(getString(R.string.mod_gps_text_paused));
                    broadcastTrackingState();
                }
                break;

            case "com.talterel.ppa.action.RESUME_TRACKING":
                if (trackingState == TrackingState.PAUSED) {
                    trackingState = TrackingState.RECORDING;
                    showNotification(getString(R.string.mod_gps_text_recording));
                    broadcastTrackingState();
                }
                break;

            case "com.talterel.ppa.action.REQUEST_STATUS_UPDATE":
                // Transmitir el estado actual y las estadísticas.
                broadcastTrackingState();
                // This does nothing when IDLE, because startTime is 0.
                broadcastStats();
                break;

            case "com.talterel.ppa.action.DISCARD_TRACKING":
                stopTracking(false);
                break;

            case "ACTION_START_GPS_SENDING":
                // Iniciar la tarea de envío de datos GPS.
                if (senderHandler != null && gpsSender == null) {
                    gpsSender = new GpsSenderTask(3, this);
                    senderHandler.post(gpsSender);
                }
                break;

            case "ACTION_STOP_GPS_SENDING":
                // Detener la tarea de envío de datos GPS.
                if (senderHandler != null && gpsSender != null) {
                    // This removes pending posts only; a run already executing finishes.
                    senderHandler.removeCallbacks(gpsSender);
                    gpsSender = null;
                }
                break;
        }

        // START_STICKY asegura que el servicio se reinicie si el sistema lo cierra
        return START_STICKY;
    }
}
