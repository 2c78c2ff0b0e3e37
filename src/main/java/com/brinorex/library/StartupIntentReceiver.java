/*
 * Schedules the next run of the settings poll after boot or after each service run, or stops the
 * cycle. When the activeService preference is "false", it cancels the pending job or alarm and
 * returns. Otherwise it reads the interval in seconds and schedules job 1 for
 * SmartSettingsJobService on API 21 and above. On older versions it sets a wake-up alarm that
 * starts SmartSettingsService.
 */
package com.brinorex.library;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.Map;

public class StartupIntentReceiver extends BroadcastReceiver {

    JobScheduler jobScheduler;
    AlarmManager alarmManager;

    @Override
    public void onReceive(Context context, Intent intent) {

        // if boot completed or service alarm start service
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) || intent.getAction().equals("com.brinorex.action.ALARM")) {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            Map<String, ?> keyValuePairs = prefs.getAll();
            // check if service is active, if not skip schedule
            if (keyValuePairs.containsKey("activeService")) {
                if (keyValuePairs.get("activeService").toString().equals("false")) {
                    // cancel everything
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                        // Job id 1 matches the id used when scheduling below. Android creates the
                        // receiver anew for each broadcast, so the scheduler is fetched here.
                        ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancel(1);
                    } else {
                        // The same service intent as the alarm set below, so that alarm is cancelled.
                        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(PendingIntent.getService(context,
                                0, new Intent(context, SmartSettingsService.class), PendingIntent.FLAG_UPDATE_CURRENT));
                    }
                    return;
                }
            }

            // Stays 99999 seconds if the stored string is not an integer; the default "3" applies
            // when the key is absent.
            int interval = 99999;
            try {
                interval = Integer.parseInt(prefs.getString("global_preference_update", "3"));
            } catch (NumberFormatException e) {
                // do nothing
            }

            // schedule service start
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                ComponentName serviceName = new ComponentName(context, SmartSettingsJobService.class);
                // Example: an interval of 3 gives a minimum latency of 3000 ms and a deadline of
                // 6000 ms. Scheduling under id 1 replaces any job already pending with that id.
                JobInfo jobInfo = new JobInfo.Builder(1, serviceName)
                        .setMinimumLatency(interval * 1000)
                        .setOverrideDeadline(interval * 2 * 1000)
                        .build();
                this.jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                this.jobScheduler.schedule(jobInfo);
            } else {
                // Request code 0 and the same service intent give the same PendingIntent each
                // time, so this alarm replaces the one set before.
                PendingIntent pendingIntent = PendingIntent.getService(context,
                        0,
                        new Intent(context,
                                SmartSettingsService.class),
                        PendingIntent.FLAG_UPDATE_CURRENT);
                this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // RTC_WAKEUP fires at wall-clock time and wakes the device if it is asleep.
                this.alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (interval * 1000), pendingIntent);
            }
        }
    }
}
