/*
 * Tests how StartupIntentReceiver turns a boot or alarm broadcast into JobScheduler job 1. The
 * interval comes from the "global_preference_update" string preference, and the "activeService"
 * preference decides whether the receiver schedules a job at all.
 */
package com.brinorex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartupIntentReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);

    /**
     * Writes the interval, sends the broadcast and idles the main looper so the receiver has run,
     * then returns job 1, or null if none is pending.
     */
    private JobInfo broadcast(String action, String interval) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("global_preference_update", interval).commit();
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
        return jobs.getPendingJob(1);
    }

    @Test
    public void bootSchedulesTheJobWithTheInterval() {
        JobInfo job = broadcast(Intent.ACTION_BOOT_COMPLETED, "5");
        assertEquals(SmartSettingsJobService.class.getName(), job.getService().getClassName());
        // With interval "5", the minimum latency is 5000 ms and the maximum delay 10000 ms, twice
        // the interval.
        assertEquals(5000, job.getMinLatencyMillis());
        assertEquals(10000, job.getMaxExecutionDelayMillis());
    }

    @Test
    public void anIntervalThatIsNoNumberGives99999Seconds() {
        // "often" cannot be read as a number, so 99999 seconds is used instead, which is 99999000
        // ms.
        assertEquals(99999000, broadcast("com.brinorex.action.ALARM", "often").getMinLatencyMillis());
    }

    @Test
    public void inactiveCancelsThePendingJobAndSchedulesNone() {
        // This first broadcast leaves a job pending, so the null result below proves that the job
        // was cancelled, not merely never scheduled.
        broadcast("com.brinorex.action.ALARM", "5");
        MainActivityTest.set("activeService", false);
        // Android creates the receiver anew for each broadcast.
        new StartupIntentReceiver().onReceive(app, new Intent("com.brinorex.action.ALARM"));
        assertNull(jobs.getPendingJob(1));
    }
}
