/*
 * Runs as a scheduled job that finds the app in front and applies the settings stored for it in
 * the default shared preferences: rotation, screen timeout, brightness, Wi-Fi and Bluetooth.
 * onCreate caches every preference in keyValuePairs and reads the global method ids from it, and a
 * change listener refreshes both whenever a preference changes. onStartJob calls getForegroundApp,
 * which looks up keys of the form "<setting>_<package>", calls the five set methods in turn and
 * then schedules job id 1 again, so runs keep repeating. Rotation, Wi-Fi and Bluetooth are put
 * back after a per-setting delay through handlers, and Wi-Fi and Bluetooth keep their earlier
 * state in "WasOn" preferences so that state can be restored.
 */
package com.brinorex.library;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class SmartSettingsJobService extends JobService {

    /**
     * Method ids start at 0 and are overwritten by getGlobalSettings; the rotate id is passed to
     * ScreenRotationService, while the Wi-Fi and Bluetooth ids are compared with the NORMAL
     * constants (0) to choose between enabling and disabling.
     */
    private int ID_METHOD_ROTATE = 0;
    private int ID_METHOD_WIFI = 0;
    private int ID_METHOD_BLUETOOTH = 0;
    private static final int ID_ROTATION_INVERT = 2 ;
    private static final int ID_ROTATION = 1;
    private static final int ID_BRIGHTNESS = 4;
    private SharedPreferences.OnSharedPreferenceChangeListener listener;
    private NotificationManager nm;

    private static final int ID_METHOD_WIFI_NORMAL = 0;
    private static final int ID_METHOD_BLUETOOTH_NORMAL = 0;
    /**
     * Built with no looper argument, so it posts to the looper of the thread that creates the
     * service, and the rotation runnable runs there.
     */
    private Handler handlerRotation = new Handler();
    // Shared by all instances, since each job run is a new one, so that a run can cancel the
    // restore that an earlier run posted.
    private static Handler handlerWifi = new Handler();
    private static Handler handlerBluetooth = new Handler();
    /**
     * Snapshot of every stored preference, used for the per-app key lookups in getForegroundApp
     * and by getGlobalSettings.
     */
    private Map<String,?> keyValuePairs;
    private SharedPreferences prefs;
    private ContentResolver resolver;
    WifiManager wifi;
    BluetoothAdapter bluetooth;
    private ActivityManager mActivityManager = null;

    /**
     * Stops the rotation service only if the app that wanted rotation has not come back. Example:
     * with delay_rotation 5, rotation set at t=100 gives a deadline of 105; leaving at t=110 posts
     * this for t=115. It stops the service unless a return at t=112 has pushed the deadline to
     * 117.
     */
    private Runnable runnableRotation = new Runnable() {
        @Override
        public void run() {
            // Seconds, matching what setRotation stores; when the key is missing the default
            // equals now, which is not greater than now, so the service is stopped.
            long now = System.currentTimeMillis() / 1000;
            long timeUntilCanceled = readLongPref("rotationTimeUntilCanceled", now);
            if (timeUntilCanceled > now) {
                return;
            } else {
                stopService(new Intent(getBaseContext(), ScreenRotationService.class));
            }
        }
    };

    /**
     * Clears wifiCont first so the next change of the enabling app saves the current state again,
     * then returns Wi-Fi to the state saved before the app forced it.
     */
    private Runnable runnableWifi=new Runnable() {
        @Override
        public void run() {
            writeBooleanPref("wifiCont", false);
            wifi.setWifiEnabled(readBooleanPref("wifiWasOn", false));
        }
    };

    /**
     * Same restore as for Wi-Fi: clears bluetoothCont and turns the adapter on or off to match
     * bluetoothWasOn.
     */
    private Runnable runnableBluetooth=new Runnable() {
        @Override
        public void run() {
            writeBooleanPref("bluetoothCont", false);
            if(readBooleanPref("bluetoothWasOn", false)){
                bluetooth.enable();
            }else{
                bluetooth.disable();
            }

        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The snapshot must exist before getGlobalSettings, which reads only from it.
        keyValuePairs = prefs.getAll();
        getGlobalSettings();
        listener = new SharedPreferences.OnSharedPreferenceChangeListener() {

            @Override
            public void onSharedPreferenceChanged(
                    SharedPreferences sharedPreferences, String key) {
                // Takes a fresh snapshot so per-app settings changed in the preferences take
                // effect on the next run without recreating the service.
                keyValuePairs = sharedPreferences.getAll();
                getGlobalSettings();

            }

        };
        prefs.registerOnSharedPreferenceChangeListener(listener);
        nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so the listener does not outlive the service.
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        getForegroundApp(this);
        // All work happens synchronously inside getForegroundApp, so false tells the scheduler the
        // job is already finished and no jobFinished call is needed.
        return false;

    }

    /**
     * Returns a one-element array holding the package of the top activity of the first task that
     * getRunningTasks reports.
     */
    String[] getActivePackagesCompat() {
        final List<ActivityManager.RunningTaskInfo> taskInfo = mActivityManager.getRunningTasks(1);
        final ComponentName componentName = taskInfo.get(0).topActivity;
        final String[] activePackages = new String[1];
        activePackages[0] = componentName.getPackageName();
        return activePackages;
    }

    /**
     * Gathers the package lists of every process at foreground importance; the set drops packages
     * that several processes share.
     */
    String[] getActivePackages() {
        final Set<String> activePackages = new HashSet<String>();
        final List<ActivityManager.RunningAppProcessInfo> processInfos = mActivityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo processInfo : processInfos) {
            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                activePackages.addAll(Arrays.asList(processInfo.pkgList));
                Log.i("SmartSettings", "getActivePack "+processInfo);

            }
        }
        return activePackages.toArray(new String[activePackages.size()]);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private String getActivePackageLollipop() {
        String topPackageName = "NULL";
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            UsageStatsManager mUsageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
            long time = System.currentTimeMillis();
            // Looks back 1000 * 1000 ms, about 16.7 minutes, from now.
            List<UsageStats> stats = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 1000 * 1000, time);
            if (stats != null && stats.size() > 0) {
                SortedMap<Long, UsageStats> mySortedMap = new TreeMap<>();
                for (UsageStats usageStats : stats) {

                    // System UI and packages ending in "brinorex"/"poetschiepro" are skipped so
                    // they are never taken as the foreground app.
                    if (!usageStats.getPackageName().endsWith("systemui") && !usageStats.getPackageName().endsWith("brinorex") && !usageStats.getPackageName().endsWith("poetschiepro")) {
                        mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);
                    }

                }
                if (!mySortedMap.isEmpty()) {
                    topPackageName = mySortedMap.get(mySortedMap.lastKey()).getPackageName();
                }
            }

        }else{
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            topPackageName = am.getRunningAppProcesses().get(0).processName;
        }
        return topPackageName;
    }

    /**
     * Each setting starts off and turns on only when its "<prefix>_<package>" key holds true for
     * the foreground package, so a package with no stored settings sends every setting down its
     * off path (stop the service or post a delayed restore).
     */
    public void getForegroundApp(Context c) {
        boolean my_rotation_set = false;
        boolean screen_timeout_set = false;
        boolean screen_dimm_set = false;
        boolean wifi_set = false;
        boolean bluetooth_set = false;
        boolean my_rotation = false;
        boolean screen_timeout = false;
        boolean screen_dimm = false;
        int my_dimmValue = 255;
        boolean wifi_on = false;
        boolean bluetooth_on = false;
        // Fetched on each run and kept in fields because setWifi, setBluetooth and the restore
        // runnables use them.
        wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        bluetooth = BluetoothAdapter.getDefaultAdapter();
        mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Without permission to write system settings the run returns before rescheduling, so
            // no further jobs follow from this one.
            if (!Settings.System.canWrite(this)) {
                return;
            }
        }
        String[] activePackages = new String[1];
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activePackages[0] = getActivePackageLollipop();
        } else {
            activePackages = getActivePackagesCompat();
        }

        if (activePackages !=null) {
            for (String activePackageName : activePackages) {
                Log.d("SmartSettings", "active app: " + activePackageName);
                // Comparing toString() with "true" accepts the value whether it was stored as a
                // Boolean or as a String.
                if (keyValuePairs.containsKey("autoRotate_" + activePackageName) && (keyValuePairs.get("autoRotate_" + activePackageName).toString().equals("true"))) {
                    my_rotation = true;
                    my_rotation_set = true;
                }
                if (keyValuePairs.containsKey("screenTimeout_" + activePackageName) && (keyValuePairs.get("screenTimeout_" + activePackageName).toString().equals("true"))) {
                    screen_timeout = true;
                    screen_timeout_set = true;
                }
                if (keyValuePairs.containsKey("screenDimm_" + activePackageName) && (keyValuePairs.get("screenDimm_" + activePackageName).toString().equals("true"))) {
                    // The brightness is stored under dimmValue_<package> and parsed from its text;
                    // 255 stays only when dimming is off for this app.
                    my_dimmValue = Integer.parseInt(keyValuePairs.get("dimmValue_" + activePackageName).toString());
                    screen_dimm = true;
                    screen_dimm_set = true;
                }
                if (keyValuePairs.containsKey("wifi_" + activePackageName) && keyValuePairs.get("wifi_" + activePackageName).toString().equals("true")) {
                    wifi_on = true;
                    wifi_set = true;
                }
                if (keyValuePairs.containsKey("bluetooth_" + activePackageName) && keyValuePairs.get("bluetooth_" + activePackageName).toString().equals("true")) {
                    bluetooth_on = true;
                    bluetooth_set = true;
                }


            }
        }
        // All five calls share one try block, so an exception in one skips the calls after it, but
        // the job is still rescheduled below.
        try {
            setRotation(my_rotation, my_rotation_set);
            setScreenTimeout(screen_timeout, screen_timeout_set);
            setScreenDimm(screen_dimm, my_dimmValue, screen_dimm_set);
            setWifi(wifi_on, wifi_set);
            setBluetooth(bluetooth_on, bluetooth_set);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Seconds, stored as a string. With the default "3" the job runs between 3000 and 6000 ms
        // later. As in StartupIntentReceiver, a string that is not a number gives 99999 seconds.
        int time_update = 99999;
        try {
            time_update = Integer.parseInt(prefs.getString("global_preference_update", "3"));
        } catch (NumberFormatException e) {
            // do nothing
        }
        // Scheduling id 1 again replaces any pending job with that id, so only one next run is
        // queued at a time.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            ComponentName serviceComponent = new ComponentName(this, SmartSettingsJobService.class);
            JobInfo.Builder builder = new JobInfo.Builder(1, serviceComponent);
            // Stays within int range even for the fallback: 99999 * 2 * 1000 = 199,998,000 ms.
            builder.setMinimumLatency(time_update * 1000); // wait at least
            builder.setOverrideDeadline(time_update * 2 * 1000); // maximum delay
            JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.schedule(builder.build());
        }

    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false asks the scheduler not to retry a run it stopped; the next run is
        // already queued by getForegroundApp.
        return false;
    }

    /**
     * Settings are stored as text and parsed to ints; a key that is absent leaves the field at its
     * previous value, initially 0.
     */
    private void getGlobalSettings() {
        if (keyValuePairs.containsKey("global_preference_rotate")) {
            ID_METHOD_ROTATE = Integer.parseInt(keyValuePairs.get("global_preference_rotate").toString());
        }
        if (keyValuePairs.containsKey("global_preference_wifi")) {
            ID_METHOD_WIFI = Integer.parseInt(keyValuePairs.get("global_preference_wifi").toString());
        }
        if (keyValuePairs.containsKey("global_preference_bluetooth")) {
            ID_METHOD_BLUETOOTH = Integer.parseInt(keyValuePairs.get("global_preference_bluetooth").toString());
        }
    }
    
    //Rotation
    public void setRotation(boolean my_rotation, boolean my_rotation_set) throws RuntimeException {
        // Turning rotation on pushes the deadline to now plus delay_rotation seconds, which keeps
        // any stop runnable already posted from firing while this app stays in front.
        if (my_rotation) {
            Intent my_rotation_service = new Intent(getBaseContext(), ScreenRotationService.class);
            my_rotation_service.putExtra("method_rotate", ID_METHOD_ROTATE);
            long ts = System.currentTimeMillis() / 1000;
            writeLongPref("rotationTimeUntilCanceled", ts + prefs.getInt("delay_rotation", 0));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this.startForegroundService(my_rotation_service);
            } else {
                startService(my_rotation_service);
            }
        } else {
            // Each run without rotation posts another copy of the runnable; each copy checks the
            // deadline itself when it fires.
            handlerRotation.postDelayed(runnableRotation, prefs.getInt("delay_rotation", 0) * 1000);
        }
    }

    public void setScreenTimeout(boolean screen_timeout, boolean screen_timeout_set) throws RuntimeException {
        if (screen_timeout) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android O a service started from the background must be started as a
                // foreground service.
                this.startForegroundService(new Intent(getBaseContext(), ScreenTimeoutService.class));
            }else {
                startService(new Intent(getBaseContext(), ScreenTimeoutService.class));
            }
        } else {
            Log.d("SmartSettings", "calling stopService for ScreenTimeout");
            stopService(new Intent(getBaseContext(), ScreenTimeoutService.class));
        }
    }

    //Dimm
    public void setScreenDimm(boolean screen_dimm, int my_dimmValue, boolean screen_dimm_set) throws RuntimeException {

        // The brightness level travels to ScreenBrightnessService as the "brightness" extra.
        if (screen_dimm) {
            Intent my_brightness_service = new Intent(getBaseContext(),  ScreenBrightnessService.class);
            my_brightness_service.putExtra("brightness", my_dimmValue);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this.startForegroundService(my_brightness_service);
            } else {
                startService(my_brightness_service);
            }
        } else {
            stopService(new Intent(getBaseContext(), ScreenBrightnessService.class));
        }


    }

    /**
     * Acts only on transitions, using wifiFirst. Entering an app that wants Wi-Fi saves the
     * current state (unless a restore is still pending, so the original state survives), cancels
     * pending restores and forces Wi-Fi. Later runs in the same app do nothing. Leaving sets
     * wifiFirst back, marks a restore pending with wifiCont and posts it after delay_wifi seconds.
     */
    public void setWifi(boolean wifi_on, boolean wifi_set) {
        if (wifi != null) {
            if (wifi_on) {
                if (readBooleanPref("wifiFirst", true)) {
                    if (!readBooleanPref("wifiCont", false)) {
                        writeBooleanPref("wifiWasOn", wifi.isWifiEnabled());
                    }
                    writeBooleanPref("wifiFirst", false);
                    // The handler is static, so this also cancels restores posted by earlier job
                    // instances.
                    handlerWifi.removeCallbacksAndMessages(null);
                    // Method 0 turns Wi-Fi on for the app; any other value turns it off.
                    if (ID_METHOD_WIFI == ID_METHOD_WIFI_NORMAL) {
                        wifi.setWifiEnabled(true);// true or false to activate/deactivate wifi
                    } else {
                        wifi.setWifiEnabled(false);
                    }
                }
            } else {
                if (!readBooleanPref("wifiFirst", true)) {
                    writeBooleanPref("wifiFirst", true);
                    writeBooleanPref("wifiCont", true);
                    handlerWifi.postDelayed(runnableWifi, prefs.getInt("delay_wifi", 0) * 1000);
                }
            }
        }
    }

    /**
     * Same transition logic as setWifi, using the bluetoothFirst, bluetoothCont and bluetoothWasOn
     * preferences and delay_bluetooth for the restore delay.
     */
    public void setBluetooth(boolean bluetooth_on, boolean bluetooth_set) {
        if (bluetooth != null) {
            if (bluetooth_on) {
                if (readBooleanPref("bluetoothFirst", true)) {
                    if (!readBooleanPref("bluetoothCont", false)) {
                        writeBooleanPref("bluetoothWasOn", bluetooth.isEnabled());
                    }
                    writeBooleanPref("bluetoothFirst", false);
                    // Cancels a restore still waiting from a recent exit, so returning within the
                    // delay keeps the forced state.
                    handlerBluetooth.removeCallbacksAndMessages(null);
                    if (ID_METHOD_BLUETOOTH == ID_METHOD_BLUETOOTH_NORMAL) {
                        bluetooth.enable();
                    } else {
                        bluetooth.disable();
                    }
                }
            } else {
                if (!readBooleanPref("bluetoothFirst", true)) {
                    writeBooleanPref("bluetoothFirst", true);
                    writeBooleanPref("bluetoothCont", true);
                    handlerBluetooth.postDelayed(runnableBluetooth, prefs.getInt("delay_bluetooth", 0) * 1000);
                }
            }
        }
    }

    public void writeBooleanPref(String pref, boolean b) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(pref, b);
        // commit writes synchronously, so a read right afterwards, such as the flag checks in
        // setWifi, sees the new value.
        editor.commit();
    }

    public boolean readBooleanPref(String pref, boolean b) {
        // Reloads the default preferences before reading; a missing key returns the given default.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return prefs.getBoolean(pref, b);
    }

    public void writeIntPref(String pref, int i) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(pref, i);
        editor.commit();
    }

    public int readIntPref(String pref, int i) {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return prefs.getInt(pref, i);
    }

    /**
     * Used for the rotation deadline, stored in seconds since the epoch.
     */
    public void writeLongPref(String pref, long l) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(pref, l);
        editor.commit();
    }

    public long readLongPref(String pref, long l) {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return prefs.getLong(pref, l);
    }
}
