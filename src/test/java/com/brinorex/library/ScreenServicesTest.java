/*
 * Starts each screen service with its extras and checks the system setting it changes, the
 * foreground notification id it uses, and that destroying it puts the prior value back. The shared
 * content resolver holds the Settings.System values, which each test seeds before starting a
 * service. The last test calls onStartCommand directly to read the restart mode it returns.
 */
package com.brinorex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class ScreenServicesTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Creates the service and sends one start command with flags 0 and startId 1. It then checks
     * the foreground id: 100 for timeout, 101 for brightness, 102 for rotation, as the calls below
     * pass.
     */
    private static <T extends android.app.Service> ServiceController<T> start(Class<T> service, Intent intent, int foregroundId) {
        ServiceController<T> controller = Robolectric.buildService(service, intent).create().startCommand(0, 1);
        assertEquals(foregroundId, shadowOf(controller.get()).getLastForegroundNotificationId());
        return controller;
    }

    private int setting(String name) throws Settings.SettingNotFoundException {
        // Throws SettingNotFoundException if the setting was never written, which fails the test.
        return Settings.System.getInt(resolver, name);
    }

    @Test
    public void rotationIsSwitchedByMethodAndWrittenBack() throws Exception {
        Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 0);
        // Method 0 turns auto-rotation on: from 0 it becomes 1, and destroy writes back the 0.
        ServiceController<ScreenRotationService> normal = start(ScreenRotationService.class, new Intent().putExtra("method_rotate", 0), 102);
        assertEquals(1, setting(Settings.System.ACCELEROMETER_ROTATION));
        normal.destroy();
        assertEquals(0, setting(Settings.System.ACCELEROMETER_ROTATION));

        Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 1);
        // Method 1 turns auto-rotation off: from 1 it becomes 0, with the inverted icon, and
        // destroy writes back the 1.
        ServiceController<ScreenRotationService> inverted = start(ScreenRotationService.class, new Intent().putExtra("method_rotate", 1), 102);
        assertEquals(0, setting(Settings.System.ACCELEROMETER_ROTATION));
        assertEquals(R.drawable.rotate_invert, shadowOf(inverted.get()).getLastForegroundNotification().getSmallIcon().getResId());
        inverted.destroy();
        assertEquals(1, setting(Settings.System.ACCELEROMETER_ROTATION));
    }

    @Test
    public void screenTimeoutHoldsAWakeLockUntilDestroyed() {
        ServiceController<ScreenTimeoutService> controller = start(ScreenTimeoutService.class, new Intent(), 100);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // The wake lock is held while the service runs and released on destroy.
        assertTrue(lock.isHeld());
        controller.destroy();
        assertFalse(lock.isHeld());
    }

    @Test
    public void brightnessIsManualAtTheLevelThenRestored() throws Exception {
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 100);
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        // The brightness extra 40 replaces 100 and forces manual mode; destroy restores both the
        // level 100 and automatic mode.
        ServiceController<ScreenBrightnessService> controller = start(ScreenBrightnessService.class, new Intent().putExtra("brightness", 40), 101);
        assertEquals(40, setting(Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, setting(Settings.System.SCREEN_BRIGHTNESS_MODE));
        controller.destroy();
        assertEquals(100, setting(Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, setting(Settings.System.SCREEN_BRIGHTNESS_MODE));
    }

    @Test
    public void aRestartAfterTheProcessDiedGetsTheIntentBack() {
        Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 1);
        // START_REDELIVER_INTENT makes the system start the service again with the same intent and
        // extras after the process is killed.
        assertEquals(Service.START_REDELIVER_INTENT, Robolectric.buildService(ScreenBrightnessService.class).create().get()
                .onStartCommand(new Intent().putExtra("brightness", 40), 0, 1));
        assertEquals(Service.START_REDELIVER_INTENT, Robolectric.buildService(ScreenRotationService.class).create().get()
                .onStartCommand(new Intent().putExtra("method_rotate", 1), 0, 1));
    }
}
