/*
 * Sets up installed apps and preferences through the package manager and preference shadows, then
 * checks the main screen's sections, row icons, grant requests and background job. Its static
 * helpers (installApp, set, section, row, tap) are shared by the other screens' tests. section
 * switches the pager and idles the main looper so the fragment exists, and row and tap locate an
 * app by package name in that fragment's adapter.
 */
package com.brinorex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Gives the package manager an installed app with a launcher activity. */
    static void installApp(String pkg, String label, boolean system) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        // Only FLAG_SYSTEM decides the section, so flags is either that flag or 0.
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(pm).installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(pm).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(main, filter);
    }

    static void set(String key, boolean value) {
        // commit writes synchronously, so the value is readable at once.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean(key, value).commit();
    }

    /** The fragment of a section, once the pager has shown it. */
    static MyListFragment section(MainActivity activity, int section) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(section, false);
        // Switching without smooth scroll, then idling, lets the pager create the page before the
        // lookup. The tag format is the one FragmentPagerAdapter gives its fragments.
        shadowOf(Looper.getMainLooper()).idle();
        return (MyListFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + section);
    }

    /** The row of the app in the given section's list, with its views as the list shows them. */
    static View row(MainActivity activity, int section, String pkg) {
        ListView list = section(activity, section).getListView();
        int position = position(list, pkg);
        // Returns null when the app is not in the section, which lets a test check absence.
        return position < 0 ? null : list.getAdapter().getView(position, null, list);
    }

    /** A user's tap on the app's row. */
    static void tap(MainActivity activity, int section, String pkg) {
        ListView list = section(activity, section).getListView();
        int position = position(list, pkg);
        // The app must be in the section, or position is -1 and getView fails.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Linear search by package name; the adapter items must be AppInfo, and -1 means not found.
     */
    private static int position(ListView list, String pkg) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((AppInfo) adapter.getItem(i)).getPackageName().equals(pkg)) return i;
        }
        return -1;
    }

    @Test
    public void listsAppsInSectionsMarksConfiguredOneAndOpensSettings() {
        installApp("com.example.user", "User app", false);
        installApp("com.example.system", "System app", true);
        set("wifi_com.example.user", true);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        View user = row(activity, 0, "com.example.user");
        // A configured app's row shows the settings icon; an unconfigured one's icon is INVISIBLE,
        // not GONE.
        assertEquals(View.VISIBLE, user.findViewById(R.id.settings).getVisibility());
        View system = row(activity, 1, "com.example.system");
        assertEquals(View.INVISIBLE, system.findViewById(R.id.settings).getVisibility());
        // The user app with Wi-Fi on appears in section 2; the system app with no override does
        // not.
        assertNotNull(row(activity, 2, "com.example.user"));
        assertEquals(null, row(activity, 2, "com.example.system"));

        // Back on the screen, the lists are built anew and each row shows its own app.
        set("wifi_com.example.user", false);
        set("bluetooth_com.example.system", true);
        // Resume reloads with the changed keys, so section 2 now holds only the system app.
        controller.pause().resume();
        // Builds position 0 with no convertView, so the label comes from the current list, not
        // from a recycled row.
        TextView label = (TextView) section(activity, 2).getListAdapter().getView(0, null, null).findViewById(R.id.label);
        assertEquals("System app", label.getText().toString());

        // The background schedule starts with the app.
        JobScheduler jobs = (JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The broadcast sent on resume has scheduled job id 1.
        assertNotNull(jobs.getPendingJob(1));

        shadowOf(activity).clickMenuItem(R.id.menu_item_settings);
        assertEquals(GlobalPreferencesActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // With the grants in place, no system screen was opened.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void activeSwitchTakesEffectOnReturnToTheMainScreen() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        JobScheduler jobs = (JobScheduler) controller.get().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertNotNull(jobs.getPendingJob(1));
        set("activeService", false);
        controller.pause().resume();
        // Idling lets the resume broadcast reach the receiver before the job is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // With activeService false, the broadcast removes the pending job; turning it back on
        // schedules it again.
        assertNull(jobs.getPendingJob(1));
        set("activeService", true);
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(jobs.getPendingJob(1));
    }

    @Test
    public void missingGrantsOpenTheirSystemScreens() {
        Application app = RuntimeEnvironment.getApplication();
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        for (String op : new String[]{AppOpsManager.OPSTR_WRITE_SETTINGS, AppOpsManager.OPSTR_GET_USAGE_STATS}) {
            // Both ops are set to ignored, so both grant checks in onCreate fail.
            shadowOf(ops).setMode(op, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The host hands back the latest start first.
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // The write-settings screen was started first, so it comes back second.
        Intent write = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, write.getAction());
        assertEquals("package:" + app.getPackageName(), write.getDataString());
    }
}
