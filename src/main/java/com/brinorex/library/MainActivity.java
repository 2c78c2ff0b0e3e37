/*
 * Builds the app lists from the launcher activities the package manager reports and shows them on
 * a three-page pager, one list per section. loadApps refills the static appList on each resume,
 * and showLists hands each list to the page fragments created so far. The pager's finishUpdate
 * also calls showLists, so pages created after the load still get their lists. onCreate opens the
 * system screens for the write-settings and usage-access grants when they are missing, and each
 * resume sends the alarm broadcast to StartupIntentReceiver.
 */
package com.brinorex.library;

import android.app.AppOpsManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Launcher screen: the apps with a launcher activity in three sections, 0 the user's apps, 1 the
 * system apps, 2 the apps with at least one override on.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Indexed by section: 0 user apps, 1 system apps, 2 apps with an override on. It is static, so
     * other classes of the package can read it. Each loadApps puts in new inner lists, so an inner
     * list fetched before a reload keeps the old apps.
     */
    static final List<List<AppInfo>> appList = new ArrayList<>();
    /**
     * Prefixes of the per-app boolean preferences; the full key is prefix plus package name, e.g.
     * wifi_com.example.user.
     */
    private static final String[] OVERRIDES = {"autoRotate_", "screenTimeout_", "screenDimm_", "wifi_", "bluetooth_"};
    /**
     * Filled by instantiateItem. A slot stays null until the pager creates that page, and
     * showLists skips null slots.
     */
    private final MyListFragment[] sections = new MyListFragment[3];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        final String[] titles = getResources().getStringArray(R.array.sections);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return new MyListFragment();
            }

            @Override
            public int getCount() {
                // The titles array must have at least this many entries, or getPageTitle throws
                // for the last pages.
                return sections.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Keeps what super returns rather than a fresh getItem result. After the fragment
                // manager restores the old fragments, the slot then points at the live one.
                sections[position] = (MyListFragment) super.instantiateItem(container, position);
                return sections[position];
            }

            // The fragments are added here, so each one can show its list from now on.
            @Override
            public void finishUpdate(ViewGroup container) {
                super.finishUpdate(container);
                showLists();
            }
        });
        // The background work needs two special grants that only the system screens give.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this)) {
            // Settings.System.canWrite exists from API 23 on, hence the version check; the package
            // URI opens this app's own grant page.
            startActivity(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName())));
        }
        // Any mode other than MODE_ALLOWED opens the usage-access screen. When both grants are
        // missing, both screens are started, this one last.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && ((AppOpsManager) getSystemService(APP_OPS_SERVICE))
                .checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), getPackageName()) != AppOpsManager.MODE_ALLOWED) {
            startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading before showLists on each resume moves apps into or out of section 2 when their
        // switches were changed on the settings screens.
        loadApps();
        showLists();
        // Starts the background schedule without waiting for a reboot. Sent on each return to
        // this screen, it also lets a changed Active switch or poll interval take effect.
        sendBroadcast(new Intent(this, StartupIntentReceiver.class).setAction("com.brinorex.action.ALARM"));
    }

    /**
     * Files each launcher app into section 0 or 1 and, if any override is on, also into section 2.
     * Sorting comes before filing, so each section keeps the sorted order.
     */
    private void loadApps() {
        PackageManager pm = getPackageManager();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        List<ResolveInfo> launchables = pm.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);
        // Sorts by each launcher activity's label, which may differ from the application label
        // that the row shows.
        Collections.sort(launchables, new ResolveInfo.DisplayNameComparator(pm));
        // Three fresh inner lists keep indexes 0 to 2 valid for showLists, even when no app is
        // found.
        appList.clear();
        for (int i = 0; i < sections.length; i++) {
            appList.add(new ArrayList<AppInfo>());
        }
        Set<String> seen = new HashSet<>();
        for (ResolveInfo launchable : launchables) {
            ApplicationInfo app = launchable.activityInfo.applicationInfo;
            // An app with several launcher activities is filed once, at its first activity in
            // sorted order; without this check it would be listed twice.
            if (!seen.add(app.packageName)) continue;
            AppInfo info = new AppInfo(app.loadLabel(pm).toString(), app.loadIcon(pm), app.packageName);
            // When FLAG_SYSTEM is set the app goes to section 1, otherwise to section 0; a user
            // app with flags 0 goes to 0.
            appList.get((app.flags & ApplicationInfo.FLAG_SYSTEM) == 0 ? 0 : 1).add(info);
            // The break adds the app to section 2 at most once, on the first prefix found true; a
            // key that is absent reads as false.
            for (String key : OVERRIDES) {
                if (prefs.getBoolean(key + app.packageName, false)) {
                    appList.get(2).add(info);
                    break;
                }
            }
        }
    }

    private void showLists() {
        for (int i = 0; i < sections.length; i++) {
            // A page created later gets its list from the next finishUpdate.
            if (sections[i] != null) sections[i].updateData(appList.get(i));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the settings item is handled here; every other id goes to the superclass.
        if (item.getItemId() == R.id.menu_item_settings) {
            startActivity(new Intent(this, GlobalPreferencesActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
