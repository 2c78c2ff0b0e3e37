/*
 * Runs as a foreground service that keeps the screen on and bright by holding a wake lock while it
 * runs. onCreate creates the static lock if there is none, and the first start command posts
 * notification 100 and acquires the lock. onDestroy releases the lock and sets it to null, so the
 * next onCreate builds a new one. `running` makes later start commands log and return without
 * doing anything.
 */
package com.brinorex.library;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

/**
 * Hides the deprecation warning for the SCREEN_BRIGHT_WAKE_LOCK flag.
 */
@SuppressWarnings("deprecation")
public class ScreenTimeoutService extends Service {

    boolean running = false;
    /**
     * Static, so it belongs to the class rather than one instance. It is null between onDestroy
     * and the next onCreate.
     */
    private static WakeLock mWakeLock;

    @Override
    public void onCreate() {
        super.onCreate();
        if (mWakeLock == null) {
            PowerManager mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock =
                    mPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
                            "SmartSettingsScreenOn");
            // Without reference counting, one release frees the lock however many times it was
            // acquired.
            mWakeLock.setReferenceCounted(false);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("SmartSettings", "ScreenTimeoutService: onStartCommand");
        // A repeated start neither posts the notification again nor touches the lock.
        if (running) {
            Log.d("SmartSettings", "ScreenTimeoutService: onStartCommand already running -> return");
            return START_STICKY;
        }
        String CHANNEL_ID = "";
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CHANNEL_ID = createChannel();
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setSmallIcon(R.drawable.screen)
                .setContentIntent(pendingIntent)
                .setContentText(getText(R.string.notify_screen))
                .setOnlyAlertOnce(true)
                .setAutoCancel(false);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        }
        Notification notification = builder.build();
        Log.d("SmartSettings", "ScreenTimeoutService: onStartCommand startForeground and acquire wakelock");
        startForeground(100, notification); // ID for this service - see ScreenBrightnessService and ScreenRotationService
        running = true;

        // Checking isHeld first avoids acquiring a lock that is already held.
        if (!mWakeLock.isHeld()) {
            mWakeLock.acquire();
        }

        // START_STICKY lets the system restart the service, possibly with a null intent. This
        // method never reads the intent, so that does no harm.
        return START_STICKY;
    }

    @TargetApi(Build.VERSION_CODES.O)
    @NonNull
    private synchronized String createChannel() {
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Creates a low-importance channel with the id "screentimeout". If the notification
        // manager is missing the service stops itself, but the id is still returned.
        String name = "screentimeout";
        int importance = NotificationManager.IMPORTANCE_LOW;

        NotificationChannel mChannel =
                new NotificationChannel(name, name + " ", importance);

        mChannel.enableLights(true);
        mChannel.setLightColor(Color.BLUE);
        if (mNotificationManager != null) {
            mNotificationManager.createNotificationChannel(mChannel);
        } else {
            stopSelf();
        }
        return name;
    }

    @Override
    public void onDestroy() {
        Log.d("SmartSettings", "ScreenTimeoutService onDestroy -> stopForeground and release wakelock");
        // Releases only if held, because releasing a lock that is not held throws an exception.
        if (mWakeLock.isHeld()) {
            mWakeLock.release();
        }
        // Set to null so the next onCreate creates a fresh lock instead of reusing this one.
        mWakeLock = null;
        stopForeground(true);
        running = false;
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound, so binding returns no binder.
        return null;
    }

}
