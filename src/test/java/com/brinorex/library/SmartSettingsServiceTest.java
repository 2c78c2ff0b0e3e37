/*
 * Robolectric tests for SmartSettingsService, run with a game app in the foreground and known
 * system settings. A first start command is expected to apply the game's settings, hold a wake
 * lock, post notifications 2 and 3 and leave job 1 pending. A second start command, once another
 * package is in front, is expected to put every setting back and drop the notifications, with
 * Wi-Fi switched off only after five seconds. Other tests cover destroying the service, the
 * "notify" preference turned off, and the alarm path on KitKat.
 */
package com.brinorex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SmartSettingsServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    /**
     * Notifications are looked up by id through this shadow, and its size counts what is still
     * posted.
     */
    private final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    @Before
    public void setUp() {
        // The values written here (rotation 1, brightness 100, automatic mode) are the ones the
        // restore run at the end of the first test must bring back, so changing them means
        // changing those assertions.
        SmartSettingsJobServiceTest.configureGame();
        Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 1);
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 100);
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        // The game has to be in the foreground before the first start command, or the service has
        // nothing to apply.
        SmartSettingsJobServiceTest.front(SmartSettingsJobServiceTest.GAME);
    }

    @Test
    public void alarmRunAppliesNotifiesRebroadcastsAndRestores() throws Exception {
        ServiceController<SmartSettingsService> service = Robolectric.buildService(SmartSettingsService.class).create().startCommand(0, 1);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();

        assertEquals(0, Settings.System.getInt(resolver, Settings.System.ACCELEROMETER_ROTATION));
        assertTrue(lock.isHeld());
        assertEquals(77, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertTrue(wifi.isWifiEnabled());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertNotNull(notifications.getNotification(2));
        assertNotNull(notifications.getNotification(3));
        // Job 1 is only asserted after the main looper runs its queued work, so the job is
        // scheduled through posted work rather than inside startCommand itself.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(1));

        // Moving another package to the front before a second start command is what leads the
        // service to restore the saved settings.
        SmartSettingsJobServiceTest.front("com.example.other");
        service.startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Settings.System.getInt(resolver, Settings.System.ACCELEROMETER_ROTATION));
        assertFalse(lock.isHeld());
        assertEquals(100, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals(0, notifications.size());
        // Straight after the restore Wi-Fi is still on; it goes off only after the looper advances
        // five seconds, so the switch-off is delayed work and must not be asserted earlier.
        assertTrue(wifi.isWifiEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(wifi.isWifiEnabled());
    }

    @Test
    public void stoppingTheServiceReleasesTheScreenOnLock() {
        ServiceController<SmartSettingsService> service = Robolectric.buildService(SmartSettingsService.class).create().startCommand(0, 1);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // Destroying the service must release the lock even though no restoring start command came
        // first.
        service.destroy();
        assertFalse(lock.isHeld());
    }

    @Test
    public void notifyOffAppliesWithoutNotifications() throws Exception {
        // With the "notify" preference off, the settings are still applied (rotation becomes 0)
        // but nothing is posted.
        MainActivityTest.set("notify", false);
        Robolectric.buildService(SmartSettingsService.class).create().startCommand(0, 1);
        assertEquals(0, Settings.System.getInt(resolver, Settings.System.ACCELEROMETER_ROTATION));
        assertEquals(0, notifications.size());
    }

    @Test
    public void belowLollipopTheAlarmStartsTheServiceThatAppliesAndSetsTheNextAlarm() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to KitKat so the code takes its pre-Lollipop branch; the finally block
        // puts back the real value so later tests in the same runner see it.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.KITKAT);
        try {
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            task.topActivity = new ComponentName(SmartSettingsJobServiceTest.GAME, "Main");
            // On this path the foreground app is given by the running tasks list, so a task whose
            // top activity is in the game package is installed.
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
            ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
            app.sendBroadcast(new Intent("com.brinorex.action.ALARM"));
            shadowOf(Looper.getMainLooper()).idle();
            // The alarm broadcast must schedule an alarm whose PendingIntent starts
            // SmartSettingsService; its saved intent is read back here.
            Intent start = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
            assertEquals(SmartSettingsService.class.getName(), start.getComponent().getClassName());

            // Starting the service with that very intent checks that the scheduled start really
            // applies the settings.
            Robolectric.buildService(SmartSettingsService.class, start).create().startCommand(0, 1);
            assertEquals(0, Settings.System.getInt(resolver, Settings.System.ACCELEROMETER_ROTATION));
            shadowOf(Looper.getMainLooper()).idle();
            // After the run, the next alarm again targets the service, so the chain of alarms
            // continues on its own.
            assertEquals(SmartSettingsService.class.getName(),
                    shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
