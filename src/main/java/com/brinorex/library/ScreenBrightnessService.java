/*
 * Runs as a foreground service that sets the screen brightness to the start intent's "brightness"
 * value in manual mode and puts back the old brightness and mode when destroyed. `dimmFirst` is
 * true until the first start saves the current values and changes the setting, and onDestroy
 * restores only when it is false. `running` makes any later start command return at once.
 * Notification id 101 keeps this service apart from the other two, which use 100 and 102.
 */
package com.brinorex.library;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

public class ScreenBrightnessService extends Service {
    /**
     * True means nothing has been saved or changed yet. It turns false after the first change and
     * back to true after the restore in onDestroy.
     */
    boolean dimmFirst = true;
    int dimmFirstValue;
    int dimmFirstAuto;
    boolean running = false;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A second start while running changes nothing and returns START_STICKY, not the
        // START_REDELIVER_INTENT that the first start returns.
        if (running) return START_STICKY;
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), 0);
        // An empty channel id is used below Android O, where notification channels do not exist.
        String CHANNEL_ID = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CHANNEL_ID = createChannel();
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID )
                .setContentTitle(getString(R.string.app_name))
                .setSmallIcon(R.drawable.brightness)
                .setContentIntent(pendingIntent)
                .setContentText(getText(R.string.notify_brightness))
                .setAutoCancel(false);
        // Below O this priority sets how prominent the notification is. From O on, the channel's
        // low importance sets it instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                builder.setPriority(NotificationCompat.PRIORITY_HIGH);
           }
        Notification notification = builder.build();
        startForeground(101, notification); // ID for this service - see ScreenTimeOutService  and ScreenRotationService
        running = true;
        if (dimmFirst) {
            try {
                // Both values are read before anything is written, so onDestroy can write back
                // exactly what the user had.
                dimmFirstValue = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                dimmFirstAuto = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            dimmFirst = false;
            // Automatic mode is turned off so the explicit brightness takes effect. If the intent
            // has no "brightness" extra, 127 is used.
            Settings.System.putInt(this.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            Settings.System.putInt(this.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, intent.getIntExtra("brightness", 127));
        }

        // After killing the process, the system restarts the service with this same intent.
        return START_REDELIVER_INTENT;
    }

    @TargetApi(Build.VERSION_CODES.O)
    @NonNull
    private synchronized String createChannel() {
        // Creates a low-importance channel with the id "screenbrightness". If the notification
        // manager is missing the service stops itself, but the id is still returned.
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        String name = "screenbrightness";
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
        // Restores only when the first start actually changed the settings.
        if (!dimmFirst) {
            dimmFirst = true; // return to dimm to old value
            Settings.System.putInt(this.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, dimmFirstValue);
            Settings.System.putInt(this.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, dimmFirstAuto);
        }
        running = false;
        // Passing true also removes the notification.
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
