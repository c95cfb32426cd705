package com.melnoria.session;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

/**
 * Foreground service that keeps the game session alive in the background.
 * It holds an ongoing notification and a partial wake lock for as long as it
 * runs. The notification opens the app on tap.
 */
public final class SroSessionService extends Service {

    private static final String TAG = "SroSessionService";
    private static final String CHANNEL_ID = "sro_session";
    private static final int NOTIFICATION_ID = 24149;

    private static final Object LOCK = new Object(); // guards the two flags below
    private static boolean starting;   // start() started, foreground not yet promoted
    private static boolean stopPending; // stop() arrived during that pending start

    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_TEXT = "text";

    private PowerManager.WakeLock wakeLock;

    // ---- Static API --------------------------------------------------------

    /**
     * Start the foreground service with the given status text. Returns false
     * if the start was refused, so the caller can log it.
     */
    public static boolean start(Context context, String title, String text) {
        // A null context is refused without logging.
        if (context == null) return false;
        try {
            Context app = context.getApplicationContext();
            Intent intent = new Intent(app, SroSessionService.class);
            intent.putExtra(EXTRA_TITLE, title);
            intent.putExtra(EXTRA_TEXT, text);
            // The call and the flag update share one lock, so stop() never sees the service
            // requested but starting still false. If the call throws, the flags stay unchanged and
            // false is returned.
            synchronized (LOCK) {
                app.startForegroundService(intent);
                starting = true;
                stopPending = false; // a newer start supersedes any stale stop
            }
            return true;
        } catch (Exception e) {
            Log.w(TAG, "start refused: " + e);
            return false;
        }
    }

    /**
     * Drop the foreground service. A stop that lands before the service has
     * finished its own startForeground is deferred to onStartCommand, which
     * promotes and then immediately tears down.
     */
    public static void stop(Context context) {
        if (context == null) return;
        try {
            Context app = context.getApplicationContext();
            synchronized (LOCK) {
                // Only onStartCommand or onDestroy clears starting, so until one of them runs,
                // every stop() is deferred.
                if (starting) {  // promotion still pending in onStartCommand
                    stopPending = true;
                    return;
                }
            }
            // Not starting: a plain stopService, which does nothing if the service is not running.
            app.stopService(new Intent(app, SroSessionService.class));
        } catch (Exception e) {
            Log.w(TAG, "stop: " + e);
        }
    }

    // ---- Service lifecycle ------------------------------------------------

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent falls back to the default title and text.
        String title = (intent != null) ? intent.getStringExtra(EXTRA_TITLE) : null;
        String text = (intent != null) ? intent.getStringExtra(EXTRA_TEXT) : null;
        try {
            Notification notification = buildNotification(title, text);
            // API 34+ requires a foreground service type, so the three-argument form is used there
            // and the two-argument form below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(NOTIFICATION_ID, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
        } catch (Exception e) {
            Log.w(TAG, "startForeground failed: " + e);
            // Clearing both flags here keeps a later stop() from being deferred to a promotion
            // that never comes.
            synchronized (LOCK) { starting = false; stopPending = false; }
            stopSelf();
            return START_NOT_STICKY;
        }
        // Promotion landed. If stop() arrived while it was pending, tear down
        // now instead of acquiring a wake lock.
        boolean abandon;
        // Read and clear happen in one locked step. A racing stop() either sets stopPending before
        // it is read or sees starting=false and calls stopService itself.
        synchronized (LOCK) {
            abandon = stopPending;
            starting = false;
            stopPending = false;
        }
        if (abandon) {
            stopSelf();
            return START_NOT_STICKY;
        }
        acquireWakeLock();
        // Not sticky: the system does not restart the service on its own after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Start-only service; binding is not supported.
     */
    @Override
    public IBinder onBind(Intent intent) { return null; }

    /** The task was swiped from Recents: stop the service along with it. */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // onDestroy follows and releases the wake lock.
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // A destroy during a pending start clears the flags so later stop() calls go straight to
        // stopService.
        synchronized (LOCK) { starting = false; stopPending = false; }
        releaseWakeLock();
        super.onDestroy();
    }

    // ---- Notification -----------------------------------------------------

    private Notification buildNotification(String title, String text) {
        NotificationManager nm = (NotificationManager)
            getSystemService(Context.NOTIFICATION_SERVICE);
        // Low importance: a persistent but silent, non-badging status entry.
        // The channel is only created if it does not exist yet.
        if (nm != null && nm.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID, "Game connection",
                NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            nm.createNotificationChannel(channel);
        }

        // Null or empty title and text fall back to fixed defaults.
        Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID)
            .setContentTitle((title == null || title.isEmpty())
                ? "Silkroad Mobile" : title)
            .setContentText((text == null || text.isEmpty())
                ? "Silkroad Mobile is running" : text)
            .setSmallIcon(getApplicationInfo().icon)
            .setOngoing(true).setShowWhen(false)
            .setCategory(Notification.CATEGORY_SERVICE);

        // Without a launch intent the notification has no tap action.
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across builds;
            // FLAG_IMMUTABLE is required when targeting API 31+.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, launch,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Show the notification immediately rather than after the
            // system's foreground-service notification delay.
            builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        }
        return builder.build();
    }

    // ---- Wake lock --------------------------------------------------------

    private void acquireWakeLock() {
        // A repeated start() runs onStartCommand again; this keeps a second lock from being
        // created.
        if (wakeLock != null) return;
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm == null) return;
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SilkroadMobile:session");
            // Not reference-counted: one release() frees it however often acquire() ran.
            wakeLock.setReferenceCounted(false);
            // No timeout, so the lock stays held until releaseWakeLock in onDestroy.
            wakeLock.acquire();
        } catch (Exception e) {
            Log.w(TAG, "wake lock: " + e);
            wakeLock = null;
        }
    }

    private void releaseWakeLock() {
        try {
            // The isHeld check avoids releasing an unheld lock, which throws.
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        } catch (Exception e) {
            Log.w(TAG, "wake lock release: " + e);
        }
        wakeLock = null;
    }
}
