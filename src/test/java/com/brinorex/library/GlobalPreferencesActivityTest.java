/*
 * Opens the global settings screen through the main screen's menu, then checks the defaults it
 * writes, the help item and the long-press delay dialog. Rows are found by identity with their
 * Preference object, as in the per-app test, whose toolbar and back helpers it reuses. A dialog is
 * read back with ShadowAlertDialog.getLatestAlertDialog, so each helper returns the dialog opened
 * most recently.
 */
package com.brinorex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.method.DigitsKeyListener;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GlobalPreferencesActivityTest {
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /** Opens the screen the way the main screen's menu item does. */
    private static GlobalPreferencesActivity open() {
        // Clicking the menu item and building from the started intent checks the intent the menu
        // really builds.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_item_settings);
        return Robolectric.buildActivity(GlobalPreferencesActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** A long press on the row of the method list; returns the delay dialog it opens. */
    private static AlertDialog longPress(GlobalPreferencesActivity activity, String key) {
        // Calls the list's long-click listener directly, so the screen must have set one;
        // otherwise the listener is null and this throws.
        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == activity.findPreference(key)) {
                list.getOnItemLongClickListener().onItemLongClick(list, adapter.getView(i, null, list), i, i);
            }
        }
        // If the long press opened no dialog, this returns an older dialog or null.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static EditText delay(AlertDialog dialog) {
        // The dialog's view is the EditText itself, not a layout holding it.
        return (EditText) shadowOf(dialog).getView();
    }

    @Test
    public void menuOpensTheSettingsWithTheirKeysAndDefaults() {
        GlobalPreferencesActivity activity = open();

        Toolbar toolbar = AppPreferencesActivityTest.toolbar(activity.getListView());
        assertEquals("Settings", toolbar.getTitle().toString());
        ListView list = activity.getListView();
        // One footer view below the preference list.
        assertEquals(1, list.getFooterViewsCount());
        // The defaults are in the file before any user action, because the screen writes them as
        // it loads: activeService true and the poll interval the string "3".
        assertTrue(prefs.getBoolean("activeService", false));
        assertEquals("3", prefs.getString("global_preference_update", null));
        EditTextPreference update = (EditTextPreference) activity.findPreference("global_preference_update");
        // A digits key listener limits the poll interval field to digit input.
        assertTrue(update.getEditText().getKeyListener() instanceof DigitsKeyListener);
        assertTrue(prefs.getBoolean("notify", false));
        for (String setting : new String[]{"rotate", "wifi", "bluetooth"}) {
            ListPreference method = (ListPreference) activity.findPreference("global_preference_" + setting);
            // Each of the three method lists offers exactly "0" and "1", with "0" stored as the
            // default.
            assertEquals(Arrays.asList("0", "1"), Arrays.asList(method.getEntryValues()));
            assertEquals("0", prefs.getString("global_preference_" + setting, null));
        }

        AppPreferencesActivityTest.back(toolbar);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void helpItemShowsTheHelpDialog() {
        GlobalPreferencesActivity activity = open();
        Menu menu = AppPreferencesActivityTest.toolbar(activity.getListView()).getMenu();
        assertEquals("Help", menu.findItem(R.id.menu_item_help).getTitle().toString());
        // performIdentifierAction returns true only when the item was handled.
        assertTrue(menu.performIdentifierAction(R.id.menu_item_help, 0));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.help_text),
                ((TextView) ((android.view.ViewGroup) dialog.findViewById(R.id.layout_help)).getChildAt(0)).getText().toString());
    }

    @Test
    public void longPressOnAMethodStoresItsDelayUnlessEmptyOrCancelled() {
        GlobalPreferencesActivity activity = open();

        AlertDialog dialog = longPress(activity, "global_preference_wifi");
        // With no delay stored, the field shows "0".
        assertEquals("0", delay(dialog).getText().toString());
        delay(dialog).setText("15");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // The text "15" is stored as the int 15 under delay_wifi.
        assertEquals(15, prefs.getInt("delay_wifi", -1));

        dialog = longPress(activity, "global_preference_rotate");
        delay(dialog).setText("");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // Rotation's key is delay_rotation, not delay_rotate. An empty field stores nothing, so
        // the key stays absent.
        assertFalse(prefs.contains("delay_rotation"));

        dialog = longPress(activity, "global_preference_wifi");
        // Reopening shows the stored 15 rather than the default.
        assertEquals("15", delay(dialog).getText().toString());
        delay(dialog).setText("20");
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        // The negative button discards the typed 20 and keeps 15.
        assertEquals(15, prefs.getInt("delay_wifi", -1));
    }
}
