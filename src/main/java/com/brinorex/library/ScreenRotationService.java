/*
 * Runs as a foreground service that turns accelerometer auto-rotation on or off according to the
 * start intent and writes the saved earlier value back when destroyed. On the first start it saves
 * the current setting unless `rotateCont` is set, then writes the new one. The chosen mode decides
 * the notification icon and text. `running` makes later start commands return at once.
 * Notification id 102 keeps it apart from the brightness and timeout services.
 */
package com.brinorex.library;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

public class ScreenRotationService extends Service {
    /**
     * Passing 0 as "method_rotate" turns rotation on. A missing extra also reads as 0, so it turns
     * rotation on too.
     */
    private static final int ID_METHOD_ROTATE_NORMAL = 0; // rotate normal, not invert
    private ContentResolver resolver;
    boolean running = false;
    /**
     * Holds the rotation setting from before the first change, and onDestroy writes it back. It
     * stays 0 if it was never read.
     */
    int rotateWasOn = 0;
    boolean rotateFirst = true;
    /**
     * When true, the first start changes the setting without saving the earlier value.
     */
    boolean rotateCont = false; // service shall only rotate in DecideService - will not get value back to old state


    @Override
    public void onCreate() {
        resolver = this.getContentResolver();
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) throws RuntimeException {
        String CHANNEL_ID = "";
        // These defaults are used when the first-start branch is skipped, so the notification then
        // shows the rotation-on icon and text.
        int IdImage = R.drawable.rotate;
        String notifyText = getString(R.string.notify_rotate_on);
        if (running) return START_STICKY;
        // `resolver` is set in onCreate. If it is null, nothing is changed, no notification is
        // posted and START_REDELIVER_INTENT is returned.
        if (resolver != null) {
            if (rotateFirst) { // just the first time and on old value when NOT rotateCont
                if (!rotateCont) {
                    try {
                        rotateWasOn = Settings.System.getInt(resolver, Settings.System.ACCELEROMETER_ROTATION);
                    } catch (Settings.SettingNotFoundException e) {
                        e.printStackTrace();
                        // If the setting cannot be read, nothing is changed and the service asks
                        // not to be restarted. `rotateFirst` stays true, so the next start tries
                        // again.
                        return START_NOT_STICKY;
                    }
                }
                rotateFirst = false;
                // For example, a value of 0 sets ACCELEROMETER_ROTATION to 1 with the rotate icon
                // and the "on" text. Any other value, such as 1, sets it to 0 with the
                // rotate_invert icon and the "off" text.
                if (intent.getIntExtra("method_rotate", 0) == ID_METHOD_ROTATE_NORMAL) {
                    Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 1);
                    IdImage = R.drawable.rotate;
                    notifyText = getString(R.string.notify_rotate_on);
                } else {
                    Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 0);
                    IdImage = R.drawable.rotate_invert;
                    notifyText = getString(R.string.notify_rotate_off);
                }
            }
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, MainActivity.class), 0);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CHANNEL_ID = createChannel();
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle(getString(R.string.app_name))
                    .setSmallIcon(IdImage)
                    .setContentIntent(pendingIntent)
                    .setContentText(notifyText)
                    .setAutoCancel(false);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            }
            // Sets the same channel id already passed to the Builder constructor.
            builder.setChannelId(CHANNEL_ID);
            Notification notification = builder.build();
            // ID for this service - see ScreenTimeOutService  and ScreenBrightnessService
            startForeground(102, notification); // rotation 102
            running = true;
        }
        // After killing the process, the system restarts the service with this same intent.
        return START_REDELIVER_INTENT;
    }

    @TargetApi(Build.VERSION_CODES.O)
    @NonNull
    private synchronized String createChannel() {
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Creates a low-importance channel with the id "screenrotation". If the notification
        // manager is missing the service stops itself, but the id is still returned.
        String name = "screenrotation";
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
        rotateCont = false;
        // Writes `rotateWasOn` back whether or not the first start changed anything.
        Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, rotateWasOn);
        running = false;
        stopForeground(true);
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound, so binding returns no binder.
        return null;
    }
}
