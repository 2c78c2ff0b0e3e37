/*
 * Drives the per-app settings screen the way a user reaches it: tap the app on the main list,
 * build the screen from the intent that tap started, then click its rows and toolbar. It checks
 * the toolbar title and the five switch keys, and that a switch stores prefix plus package and
 * later puts the app in section 2. It also checks that summaries follow the global method
 * preferences, and that the dimming switch shows a level dialog. The toolbar and back helpers are
 * static so the global settings test can reuse them.
 */
package com.brinorex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppPreferencesActivityTest {
    private static final String PKG = "com.example.user";
    /**
     * The same default preferences file the app reads, so a test can seed values before a screen
     * opens and read what a click stored.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /** Taps the app on the main screen and opens the screen that the tap starts. */
    private AppPreferencesActivity open(ActivityController<MainActivity> main) {
        // The app must be in section 0, which holds user apps. The screen is then built from the
        // very intent the tap started, so it reads the extras the main screen really sends.
        MainActivityTest.tap(main.get(), 0, PKG);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(AppPreferencesActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AppPreferencesActivity.class, intent).setup().get();
    }

    /** A user's tap on a preference row. */
    private static void click(AppPreferencesActivity activity, String key) {
        // Matches the row by identity with the Preference object; a key not on the screen clicks
        // nothing.
        ListView list = activity.getListView();
        Preference preference = activity.findPreference(key);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        // Runs whatever the click posted to the main thread before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The toolbar that the screen puts above its list. */
    static Toolbar toolbar(ListView list) {
        // Goes three parents up from the list to the layout whose first child is the toolbar. The
        // depth mirrors the screen's layout nesting, so changing that nesting breaks this cast.
        return (Toolbar) ((ViewGroup) list.getParent().getParent().getParent()).getChildAt(0);
    }

    /** A tap on the toolbar's back arrow. */
    static void back(Toolbar toolbar) {
        // Clicks every ImageButton child; the navigation arrow is one, so the screen is expected
        // to finish.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
    }

    @Test
    public void tapOpensAppScreenWhoseSwitchesStorePerAppAndMarkTheApp() {
        MainActivityTest.installApp(PKG, "User app", false);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        AppPreferencesActivity activity = open(main);

        // Reads the screen's packName field directly to check the extra arrived.
        assertEquals(PKG, activity.packName);
        Toolbar toolbar = toolbar(activity.getListView());
        assertEquals("Settings for User app", toolbar.getTitle().toString());
        for (String key : new String[]{"autoRotate_", "screenDimm_", "screenTimeout_", "wifi_", "bluetooth_"}) {
            assertNotNull(key, activity.findPreference(key + PKG));
        }
        click(activity, "wifi_" + PKG);
        // The click stored true under prefix plus package; the default is false, so an unwritten
        // key fails.
        assertTrue(prefs.getBoolean("wifi_" + PKG, false));

        back(toolbar);
        assertTrue(activity.isFinishing());

        // Pause and resume runs loadApps again, so the new wifi_ key now puts the app in section
        // 2, whose row shows the settings icon.
        main.pause().resume();
        assertEquals(View.VISIBLE, MainActivityTest.row(main.get(), 2, PKG).findViewById(R.id.settings).getVisibility());
    }

    @Test
    public void summariesFollowTheGlobalMethod() {
        // commit writes synchronously, so the screen sees the values on create. The summaries
        // checked below show "1" as inverted and "0" as normal; Bluetooth has nothing stored and
        // gets the normal one.
        prefs.edit().putString("global_preference_rotate", "1").putString("global_preference_wifi", "0").commit();
        // Built from an intent carrying the packName and appName extras, without the main list.
        AppPreferencesActivity activity = Robolectric.buildActivity(AppPreferencesActivity.class,
                new Intent().putExtra("packName", PKG).putExtra("appName", "User app")).setup().get();

        assertEquals(activity.getString(R.string.settings_rotate_sum_gl_invert), activity.findPreference("autoRotate_" + PKG).getSummary());
        assertEquals(activity.getString(R.string.settings_wifi_sum_gl_normal), activity.findPreference("wifi_" + PKG).getSummary());
        assertEquals(activity.getString(R.string.settings_bluetooth_sum_gl_normal), activity.findPreference("bluetooth_" + PKG).getSummary());
    }

    @Test
    public void dimmingOnOpensTheLevelDialogThatStoresTheLevel() {
        MainActivityTest.installApp(PKG, "User app", false);
        AppPreferencesActivity activity = open(Robolectric.buildActivity(MainActivity.class).setup());

        click(activity, "screenDimm_" + PKG);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        SeekBar seek = (SeekBar) dialog.findViewById(R.id.dimmlevel_seek);
        // The range 0 to 255 is the screen brightness range. Opening the dialog at 128 also stores
        // 128 at once, before any drag.
        assertEquals(255, seek.getMax());
        assertEquals(128, seek.getProgress());
        assertEquals(128, prefs.getInt("dimmValue_" + PKG, -1));
        // Calls the listener as a user drag to 200 would; the level is stored on each change, not
        // when the dialog closes.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 200, true);
        assertEquals(200, prefs.getInt("dimmValue_" + PKG, -1));
        assertTrue(prefs.getBoolean("screenDimm_" + PKG, false));

        // Switching off opens no dialog; switching on again starts at the stored level.
        click(activity, "screenDimm_" + PKG);
        assertFalse(prefs.getBoolean("screenDimm_" + PKG, true));
        // The same dialog object as before means switching off showed no new dialog.
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
        click(activity, "screenDimm_" + PKG);
        // The new dialog opens at the stored 200, not the starting 128.
        assertEquals(200, ((SeekBar) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dimmlevel_seek)).getProgress());
    }
}
