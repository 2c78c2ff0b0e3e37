/*
 * Runs the job service's onStartJob against faked usage stats and checks what it does for the app
 * in front. For a configured app it starts the screen services and switches Wi-Fi and Bluetooth by
 * their methods, then reschedules itself; once the app leaves the front it stops those services
 * and restores the radios, Wi-Fi only after its delay. The state under test persists across job
 * runs, since each run can be a new service instance. All tests start from configureGame, which
 * the setUp method applies before each test.
 */
package com.brinorex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.job.JobScheduler;
import android.app.usage.UsageStatsManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SmartSettingsJobServiceTest {
    /**
     * Package-visible, so other tests can use the same configured package.
     */
    static final String GAME = "com.example.game";
    private final Application app = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    private final BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
    private final JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);

    @Before
    public void setUp() {
        // Each test starts from the same configured game and radio state.
        configureGame();
    }

    /**
     * The game has all five overrides at level 77; rotation and Bluetooth use the inverted method;
     * Wi-Fi comes back after 5 s. Wi-Fi is off and Bluetooth on before.
     */
    static void configureGame() {
        for (String key : new String[]{"autoRotate_", "screenTimeout_", "screenDimm_", "wifi_", "bluetooth_"}) {
            // All five override switches on for the game.
            MainActivityTest.set(key + GAME, true);
        }
        Application app = RuntimeEnvironment.getApplication();
        // Level 77, inverted rotation and Bluetooth methods, and a 5 s Wi-Fi delay; Wi-Fi's method
        // stays at the normal default.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("dimmValue_" + GAME, 77)
                .putString("global_preference_rotate", "1").putString("global_preference_bluetooth", "1")
                .putInt("delay_wifi", 5).commit();
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        BluetoothAdapter.getDefaultAdapter().enable();
    }

    /** Usage stats show the package as the one used last. */
    static void front(String pkg) {
        // Adds a daily bucket whose last use is now, which makes the package the most recently
        // used.
        long now = System.currentTimeMillis();
        UsageStatsManager usage = (UsageStatsManager) RuntimeEnvironment.getApplication().getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usage).addUsageStats(UsageStatsManager.INTERVAL_DAILY, UsageStatsBuilder.newBuilder().setPackageName(pkg)
                .setFirstTimeStamp(now - 1000).setLastTimeStamp(now).setLastTimeUsed(now).build());
        // Advances the main looper by one second of simulated time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void appInFrontGetsItsOverridesThenTheDeviceStateComesBack() {
        SmartSettingsJobService job = Robolectric.buildService(SmartSettingsJobService.class).create().get();
        front(GAME);
        // false tells the scheduler the run finished inside onStartJob.
        assertFalse(job.onStartJob(null));

        // The services start in the order rotation, timeout, brightness, so they are read back in
        // that order.
        Intent rotation = shadowOf(app).getNextStartedService();
        assertEquals(ScreenRotationService.class.getName(), rotation.getComponent().getClassName());
        assertEquals(1, rotation.getIntExtra("method_rotate", -1));
        assertEquals(ScreenTimeoutService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The brightness extra is the game's stored level, 77.
        assertEquals(77, shadowOf(app).getNextStartedService().getIntExtra("brightness", -1));
        // Wi-Fi's normal method turned it on from off; Bluetooth's inverted method turned it off
        // from on.
        assertTrue(wifi.isWifiEnabled());
        assertFalse(bluetooth.isEnabled());
        // The next run is 3000 ms away, the default poll interval of 3 seconds.
        assertEquals(3000, jobs.getPendingJob(1).getMinLatencyMillis());

        front("com.example.other");
        job.onStartJob(null);
        shadowOf(Looper.getMainLooper()).idle();
        Set<String> stopped = new HashSet<>();
        for (Intent stop; (stop = shadowOf(app).getNextStoppedService()) != null; ) {
            stopped.add(stop.getComponent().getClassName());
        }
        // All three screen services were stopped.
        assertEquals(3, stopped.size());
        // Bluetooth, which has no delay here, is back on at once; Wi-Fi stays on until its 5 s
        // delay runs out.
        assertTrue(bluetooth.isEnabled());
        assertTrue(wifi.isWifiEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(wifi.isWifiEnabled());
    }

    @Test
    public void returningWithinTheDelayKeepsTheAppsWifiAndBluetooth() {
        // Gives Bluetooth a 5 s delay as well, so neither radio is restored at once.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("delay_bluetooth", 5).commit();
        // Each job run is a new service instance.
        for (String pkg : new String[]{GAME, "com.example.other", GAME}) {
            front(pkg);
            ServiceController<SmartSettingsJobService> run = Robolectric.buildService(SmartSettingsJobService.class).create();
            run.get().onStartJob(null);
            // Destroying each run makes sure the pending restore does not depend on one service
            // instance.
            run.destroy();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Returning within the delay cancelled both restores, so the game's Wi-Fi on and Bluetooth
        // off remain after 5 s.
        assertTrue(wifi.isWifiEnabled());
        assertFalse(bluetooth.isEnabled());
    }

    @Test
    public void anEmptyPollIntervalSchedulesTheNextRunAsTheReceiverDoes() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("global_preference_update", "").commit();
        Robolectric.buildService(SmartSettingsJobService.class).create().get().onStartJob(null);
        // An empty interval gives 99999 s, scheduled as 99999000 ms.
        assertEquals(99999000, jobs.getPendingJob(1).getMinLatencyMillis());
    }

    @Test
    public void withoutTheWriteSettingsGrantNothingChanges() {
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Without the write-settings op, the job changes nothing.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        front(GAME);
        Robolectric.buildService(SmartSettingsJobService.class).create().get().onStartJob(null);

        // No service was started and Wi-Fi stayed off.
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(wifi.isWifiEnabled());
        // No next run is scheduled either.
        assertNull(jobs.getPendingJob(1));
    }
}
