/*
 * Checks what a tap on the main list does when another app already has an override. The configured
 * app still opens its settings screen, while a second app gets the dialog tagged "Buy Dialog
 * Fragment" and no screen. The dialog's negative button opens a view intent whose scheme depends
 * on which installed apps answer it, with the same id query parameter either way.
 */
package com.brinorex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LimitDialogFragmentTest {
    private MainActivity main;

    @Before
    public void oneAppConfigured() {
        // Two user apps; only the first gets an override, set before the main screen loads its
        // lists.
        MainActivityTest.installApp("com.example.configured", "Configured app", false);
        MainActivityTest.installApp("com.example.other", "Other app", false);
        MainActivityTest.set("autoRotate_com.example.configured", true);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Lets an installed app answer ACTION_VIEW for the scheme, as a store app or browser does. */
    private static void answer(String pkg, String scheme) {
        // Installs the package with a launcher filter first, then adds a view filter for the
        // scheme on the same activity.
        MainActivityTest.installApp(pkg, pkg, false);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).addIntentFilterForActivity(new ComponentName(pkg, pkg + ".Main"), filter);
    }

    private Uri storeButton() {
        // Taps the unconfigured app, presses the negative button of the dialog that the tap shows,
        // and returns the data of the activity that button started.
        MainActivityTest.tap(main, 0, "com.example.other");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(main).getNextStartedActivity().getData();
    }

    @Test
    public void anotherAppShowsTheLimitTheConfiguredOneOpens() {
        MainActivityTest.tap(main, 0, "com.example.other");
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("Buy Dialog Fragment"));
        // No screen is started for the unconfigured app; only the dialog appears.
        assertNull(shadowOf(main).getNextStartedActivity());

        MainActivityTest.tap(main, 0, "com.example.configured");
        assertEquals("com.example.configured", shadowOf(main).getNextStartedActivity().getStringExtra("packName"));
    }

    @Test
    public void storeButtonOpensTheStoreListingElseTheWebPage() {
        // With activity checks on, starting an intent that no activity answers fails, so the
        // button can only succeed with a scheme some app answers.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        answer("com.example.browser", "http");
        Uri web = storeButton();
        // With only an http handler installed, the button opens the web page.
        assertEquals("http", web.getScheme());

        answer("com.example.store", "market");
        Uri market = storeButton();
        // Once a market handler exists, it is preferred over the web page.
        assertEquals("market", market.getScheme());
        assertEquals(web.getQueryParameter("id"), market.getQueryParameter("id"));
    }
}
