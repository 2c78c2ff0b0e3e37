/*
 * Applies per-app device settings while a chosen app is in the foreground, and restores them
 * afterwards. Each start runs getForegroundApp, which finds the foreground package or packages by
 * one of three API-level paths and looks up that package's keys in a snapshot of the preferences.
 * It then passes the combined result to the rotation, screen-timeout, brightness, Wi-Fi and
 * Bluetooth setters. Those setters share per-feature state: a flag saying whether the override is
 * applied, the value saved before applying it, and a delayed restore posted on a Handler. A run
 * that gets past the write-permission check ends by broadcasting to StartupIntentReceiver, which
 * schedules the next run, so the service polls repeatedly.
 */
package com.brinorex.library;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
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
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class SmartSettingsService extends Service {

    /**
     * Notification ids passed to displayNotification and used as the NotificationManager id, so
     * each of them has one notification that a later call replaces or cancels.
     */
    private static final int ID_ROTATION = 1;
    private static final int ID_ROTATION_INVERT = 2;
    private static final int ID_SCREEN = 3;
    /**
     * Method value meaning "turn the feature on"; any other stored value makes the matching setter
     * turn the feature off instead.
     */
    private static final int ID_METHOD_ROTATE_NORMAL = 0;
    private static final int ID_METHOD_WIFI_NORMAL = 0;
    private static final int ID_METHOD_BLUETOOTH_NORMAL = 0;
    private SharedPreferences prefs;
    private Map<String, ?> keyValuePairs;
    private SharedPreferences.OnSharedPreferenceChangeListener listener;
    private NotificationManager nm;
    private PowerManager pm;
    private PowerManager.WakeLock wl;
    /**
     * Current method per feature, loaded by getGlobalSettings; the normal mode stays when the
     * preference key is absent.
     */
    private int ID_METHOD_ROTATE = ID_METHOD_ROTATE_NORMAL;
    private int ID_METHOD_WIFI = ID_METHOD_WIFI_NORMAL;
    private int ID_METHOD_BLUETOOTH = ID_METHOD_BLUETOOTH_NORMAL;
    private ContentResolver resolver;
    /**
     * Handlers created with the service on its creating thread, so the delayed restore runnables
     * run there and removeCallbacks can cancel them before they fire.
     */
    private Handler handlerRotation = new Handler();
    /**
     * Rotation state: rotateWasOn is the accelerometer setting saved before the override,
     * rotateFirst is true while no override is applied, and rotateCont is true while a delayed
     * restore is posted. The Wi-Fi and Bluetooth fields below follow the same scheme.
     */
    int rotateWasOn = 0;
    boolean rotateFirst = true;
    boolean rotateCont = false;
    WifiManager wifi;
    private Handler handlerWifi = new Handler();
    boolean wifiWasOn = false;
    boolean wifiFirst = true;
    boolean wifiCont = false;
    BluetoothAdapter bluetooth;
    private Handler handlerBluetooth = new Handler();
    boolean bluetoothWasOn = false;
    boolean bluetoothFirst = true;
    boolean bluetoothCont = false;
    /**
     * Brightness value and brightness mode saved before dimming; dimmFirst is true while no
     * dimming is applied.
     */
    int dimmFirstValue;
    int dimmFirstAuto;
    int dimmWasOn;
    boolean dimmFirst = true;
    private ActivityManager mActivityManager = null;
    /**
     * Delayed restore for rotation: clears the pending flag, writes the saved setting back and
     * cancels both rotation notifications.
     */
    private Runnable runnableRotation = new Runnable() {
        @Override
        public void run() {
            rotateCont = false;
            Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, rotateWasOn);
            displayNotification(ID_ROTATION, false, true);
            displayNotification(ID_ROTATION_INVERT, false, true);
        }
    };

    /**
     * Delayed restore that sets Wi-Fi back to the enabled state saved when the override started.
     */
    private Runnable runnableWifi = new Runnable() {
        @Override
        public void run() {
            wifiCont = false;
            wifi.setWifiEnabled(wifiWasOn);
        }
    };

    /**
     * Delayed restore that enables or disables Bluetooth to match the state saved before the
     * override.
     */
    private Runnable runnableBluetooth = new Runnable() {
        @Override
        public void run() {
            bluetoothCont = false;
            if (bluetoothWasOn) {
                bluetooth.enable();
            } else {
                bluetooth.disable();
            }
        }
    };

    /**
     * The method preferences are stored as strings and parsed here, so a non-numeric value throws
     * NumberFormatException.
     */
    private void getGlobalSettings() {

        // get global settings values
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

    /**
     * Used below API 21: returns the package of the top activity of the most recent task, and
     * expects at least one task to be returned.
     */
    @SuppressWarnings("deprecation")
    String[] getActivePackagesCompat() {
        final List<ActivityManager.RunningTaskInfo> taskInfo = mActivityManager.getRunningTasks(1);
        final ComponentName componentName = taskInfo.get(0).topActivity;
        final String[] activePackages = new String[1];
        activePackages[0] = componentName.getPackageName();
        return activePackages;
    }

    /**
     * Used on API 21: collects the package lists of all processes at foreground importance, and
     * the set drops a package that two processes both list.
     */
    String[] getActivePackages() {
        final Set<String> activePackages = new HashSet<String>();
        final List<ActivityManager.RunningAppProcessInfo> processInfos = mActivityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo processInfo : processInfos) {
            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                activePackages.addAll(Arrays.asList(processInfo.pkgList));
                Log.i("SmartSettings", "getActivePack " + processInfo);
            }
        }
        return activePackages.toArray(new String[activePackages.size()]);
    }

    /**
     * Picks the package with the latest last-used time from the daily usage stats of the last
     * 1,000,000 ms, about 16.7 minutes. Packages whose names end in any of the three suffixes
     * below are skipped. It returns "NULL" when no stats remain.
     */
    private String getActivePackageLollipop() {
        String processName = "NULL";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            UsageStatsManager usm = (UsageStatsManager) this.getSystemService(Context.USAGE_STATS_SERVICE);
            long time = System.currentTimeMillis();
            List<UsageStats> appList = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 1000 * 1000, time);
            if (appList != null && appList.size() > 0) {
                // Keyed by last-used time so lastKey() gives the most recent package; of two
                // packages with equal times only the later one in the list is kept.
                SortedMap<Long, UsageStats> mySortedMap = new TreeMap<Long, UsageStats>();
                for (UsageStats usageStats : appList) {
                    // if not systemui or app
                    if(!usageStats.getPackageName().endsWith("systemui") && !usageStats.getPackageName().endsWith("brinorex") && !usageStats.getPackageName().endsWith("poetschiepro")) {
                        mySortedMap.put(usageStats.getLastTimeUsed(),
                                usageStats);
                    }
                }
                if (mySortedMap != null && !mySortedMap.isEmpty()) {
                    processName = mySortedMap.get(mySortedMap.lastKey())
                            .getPackageName();
                }
            }
        } else {
            ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> tasks = mActivityManager.getRunningAppProcesses();
            processName = tasks.get(0).processName;
        }

        return processName;
    }

    /**
     * Runs one polling pass: set up the system handles, check the permission, detect the packages,
     * look up their settings, apply them, then reschedule.
     */
    public void getForegroundApp(Context context) {

        // initialise stuff
        resolver = context.getContentResolver();
        wifi = ((WifiManager) getSystemService(Context.WIFI_SERVICE));
        bluetooth = BluetoothAdapter.getDefaultAdapter();
        mActivityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);

        // only if android M and if we dont have WRITE_SETTINGS permissions return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                return;
            }
        }

        // init vars
        boolean autoRotate = false;
        boolean screenOn = false;
        boolean dimmScreen = false;
        boolean wifiOn = false;
        boolean bluetoothOn = false;
        boolean wifiShow = false;
        boolean bluetoothShow = false;
        boolean screenShow = false;
        boolean autoRotateShow = false;
        // Full brightness by default; it is replaced by the dimmValue of a package that has
        // dimming on.
        int screenDimm = 255;

        String[] activePackages = new String[1];

        // get foreground apps and set list
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            activePackages[0] = getActivePackageLollipop();
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            activePackages = getActivePackages();
        } else {
            activePackages = getActivePackagesCompat();
        }

        // check for all foregound apps and get stored settings if any
        if (activePackages != null) {
            for (String process : activePackages) {
                // autorotate setting set for an active package?
                if (keyValuePairs.containsKey("autoRotate_" + process)) {
                    if (keyValuePairs.get("autoRotate_" + process).toString().equals("true")) {
                        autoRotate = true;
                        autoRotateShow = true;
                    }
                }
                // screenTimeout setting set for an active package?
                if (keyValuePairs.containsKey("screenTimeout_" + process)) {
                    if (keyValuePairs.get("screenTimeout_" + process).toString().equals("true")) {
                        screenOn = true;
                        screenShow = true;
                    }
                }
                // screenDimm setting set for an active package?
                if (keyValuePairs.containsKey("screenDimm_" + process)) {
                    if (keyValuePairs.get("screenDimm_" + process).toString().equals("true")) {
                        // When dimming is on, the matching dimmValue_ key must hold an integer
                        // string, or this throws outside the try below. With two dimming packages,
                        // the one later in the array wins.
                        screenDimm = Integer.parseInt(keyValuePairs.get("dimmValue_" + process).toString());
                        dimmScreen = true;
                        // Dimming shares the screen notification with the timeout setting.
                        screenShow = true;
                    }
                }
                // wifi setting set for an active package?
                if (keyValuePairs.containsKey("wifi_" + process)) {
                    if (keyValuePairs.get("wifi_" + process).toString().equals("true")) {
                        wifiOn = true;
                        wifiShow = true;
                    }
                }
                // bluetooth setting set for an active package?
                if (keyValuePairs.containsKey("bluetooth_" + process)) {
                    if (keyValuePairs.get("bluetooth_" + process).toString().equals("true")) {
                        bluetoothOn = true;
                        bluetoothShow = true;
                    }
                }
            }
        }
        // The setters run in order, and an exception in one skips the ones after it; the broadcast
        // below still runs.
        try {
            setRotation(autoRotate, autoRotateShow);
            setScreenTimeout(screenOn, screenShow);
            setScreenDimm(dimmScreen, screenDimm, screenShow);
            setWifi(wifiOn, wifiShow);
            setBluetooth(bluetoothOn, bluetoothShow);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // let the receiver schedule the next run
        Intent intent = new Intent(this, StartupIntentReceiver.class);
        // The receiver checks for this action together with boot completion before it schedules.
        intent.setAction("com.brinorex.action.ALARM");
        sendBroadcast(intent);
    }

    /**
     * Shows or cancels the notification with the given id. A stored "false" for notify suppresses
     * cancelling as well as showing. An id outside the three cases keeps the rotate icon and empty
     * text. Tapping the notification opens MainActivity.
     */
    private void displayNotification(int id, boolean show, boolean onOff) {
        // notifications should be displayed?
        if (keyValuePairs.containsKey("notify")) {
            if (keyValuePairs.get("notify").toString().equals("false")) return;
        }
        if (show) {
            int iconId = R.drawable.rotate;
            CharSequence text = "";
            switch (id) {
                case ID_ROTATION:
                    text = getText(onOff ? R.string.notify_rotate_on : R.string.notify_rotate_off);
                    iconId = R.drawable.rotate;
                    break;
                case ID_ROTATION_INVERT:
                    text = getText(onOff ? R.string.notify_rotate_on : R.string.notify_rotate_off);
                    iconId = R.drawable.rotate_invert;
                    break;
                case ID_SCREEN:
                    text = getText(R.string.notify_screen);
                    iconId = R.drawable.screen;
                    break;
            }
            final Intent notifyIntent = new Intent(this, MainActivity.class);
            final PendingIntent notifyPendingIntent = PendingIntent.getActivity(
                    this, 0, notifyIntent, 0);
            Notification notification = new NotificationCompat.Builder(this)
                    .setContentText(text)
                    .setAutoCancel(false)
                    .setSmallIcon(iconId)
                    .setContentIntent(notifyPendingIntent)
                    .setWhen(System.currentTimeMillis())
                    .build();
            nm.notify(id, notification);
        } else {
            nm.cancel(id);
        }
    }

    /**
     * Applies the rotation override once while the app stays in front. Example with delay_rotation
     * 5: the app leaves and a restore is posted for 5000 ms later; if it returns within that time,
     * rotateCont is still true, so the saved value is kept and the restore is cancelled before
     * reapplying.
     */
    public void setRotation(final boolean on, boolean show) throws RuntimeException, Settings.SettingNotFoundException {
        if (resolver == null)
            return;
        if (on) {
            if (rotateFirst) {
                // set if this is the first and no delay rotating is running
                if (!rotateCont) {
                    // Skipped while a restore is pending, because the setting then still holds the
                    // override rather than the user's value.
                    rotateWasOn = Settings.System.getInt(resolver, Settings.System.ACCELEROMETER_ROTATION);
                }
                rotateFirst = false;
                // stop delay rotating
                handlerRotation.removeCallbacks(runnableRotation);
                if (ID_METHOD_ROTATE == ID_METHOD_ROTATE_NORMAL) {
                    Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 1);
                    // display notification that rotating is on
                    displayNotification(ID_ROTATION, show, true);
                } else {
                    Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 0);
                    // display notification that rotating is off
                    displayNotification(ID_ROTATION_INVERT, show, false);
                }
            } else {
                // already applied, so display the same notification as the first run
                displayNotification(ID_METHOD_ROTATE == ID_METHOD_ROTATE_NORMAL ? ID_ROTATION : ID_ROTATION_INVERT, show,
                        ID_METHOD_ROTATE == ID_METHOD_ROTATE_NORMAL);
            }
        } else {
            // Only the first "off" call after an override posts a restore; later "off" passes do
            // nothing.
            if (!rotateFirst) {
                rotateFirst = true;
                // start delay rotating
                rotateCont = true;
                // The delay is stored in seconds, so 0 posts the restore with no delay.
                handlerRotation.postDelayed(runnableRotation,
                        prefs.getInt("delay_rotation", 0) * 1000);
            }
        }
    }

    /**
     * The wake lock is not reference counted (set in onCreate), so one release drops it however
     * often it was acquired; the isHeld checks skip redundant calls.
     */
    public void setScreenTimeout(boolean on, boolean show) throws RuntimeException {
        if (on) {
            // keep the screen on
            if (!wl.isHeld()) {
                wl.acquire();
            }
        } else {
            if (wl.isHeld()) {
                wl.release();
            }
        }
        // With show false this cancels the screen notification shared with dimming.
        displayNotification(ID_SCREEN, show, true);
    }

    public void setScreenDimm(boolean on, int dimm, boolean show) throws RuntimeException {
        // if screen is set to dim backup the current values and set to specified dimm value via system settings
        // on off works also as we start dimming only if on and set back values only if off
        if (on) {
            if (dimmFirst) {
                try {
                    // If a setting is missing, the exception is logged and the field keeps its
                    // earlier value, which is 0 before any dimming.
                    dimmFirstValue = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                    dimmFirstAuto = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
                } catch (Settings.SettingNotFoundException e) {
                    e.printStackTrace();
                }
                dimmFirst = false;
                // set new values for dimmed quality
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, dimm);
            }
        } else if (!dimmFirst) {
            // Unlike the other features, brightness is restored at once with no delay.
            dimmFirst = true;
            // reset values
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, dimmFirstValue);
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, dimmFirstAuto);
        }
        displayNotification(ID_SCREEN, show, true);
    }

    /**
     * Same applied, saved and pending scheme as setRotation, restoring the saved Wi-Fi state after
     * delay_wifi seconds; show is not used here.
     */
    public void setWifi(boolean on, boolean show) {
        if (wifi == null)
            return;
        if (on) {
            if (wifiFirst) {
                // set if this is the first and no delay wifi is running
                if (!wifiCont) {
                    wifiWasOn = wifi.isWifiEnabled();
                }
                wifiFirst = false;
                // stop running delay wifis
                handlerWifi.removeCallbacks(runnableWifi);
                if (ID_METHOD_WIFI == ID_METHOD_WIFI_NORMAL) {
                    // normal on
                    wifi.setWifiEnabled(true);
                } else {
                    // advanced off
                    wifi.setWifiEnabled(false);
                }
            }
        } else {
            if (!wifiFirst) {
                wifiFirst = true;
                // start delay wifi
                wifiCont = true;
                handlerWifi.postDelayed(runnableWifi,
                        prefs.getInt("delay_wifi", 0) * 1000);
            }
        }

    }

    /**
     * Same scheme for Bluetooth, restoring the saved adapter state after delay_bluetooth seconds.
     */
    public void setBluetooth(boolean on, boolean show) {
        if (bluetooth == null)
            return;
        if (on) {
            if (bluetoothFirst) {
                if (!bluetoothCont) {
                    bluetoothWasOn = bluetooth.isEnabled();
                }
                bluetoothFirst = false;
                handlerBluetooth.removeCallbacks(runnableBluetooth);
                if (ID_METHOD_BLUETOOTH == ID_METHOD_BLUETOOTH_NORMAL) {
                    // normal on
                    bluetooth.enable();
                } else {
                    // advanced off
                    bluetooth.disable();
                }
            }
        } else {
            if (!bluetoothFirst) {
                bluetoothFirst = true;
                bluetoothCont = true;
                handlerBluetooth.postDelayed(runnableBluetooth,
                        prefs.getInt("delay_bluetooth", 0) * 1000);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The screen-bright wake lock keeps the screen on while held; making it non reference
        // counted lets a single release undo any number of acquires.
        wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "SmartSettingsScreenOn");
        wl.setReferenceCounted(false);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Snapshot of all preferences used for the lookups; the listener below refreshes it and
        // the method values on any change.
        keyValuePairs = prefs.getAll();
        getGlobalSettings();
        // Kept in a field because SharedPreferences holds registered listeners only weakly.
        listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Listen for preference changes
                keyValuePairs = sharedPreferences.getAll();
                getGlobalSettings();
            }
        };
        prefs.registerOnSharedPreferenceChangeListener(listener);
        nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
        // Releases the wake lock so the screen is not kept on after the service ends.
        if (wl.isHeld()) {
            wl.release();
        }
    }

    /**
     * For older platforms that deliver starts through onStart; since onStartCommand is overridden
     * here, a start reaches only one of the two.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onStart(Intent intent, int startId) {
        getForegroundApp(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        getForegroundApp(this);
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Binding is not supported; the service is only started.
        return null;
    }
}
