/*
 * Builds a per-app settings screen in code: five toggles whose keys end in the package name passed
 * in the launching intent, so each target app keeps its own values in the default shared
 * preferences. onCreate reads the intent extras and a snapshot of all stored values before
 * createPreferenceHierarchy runs, because keys and summary texts depend on both. It then puts a
 * toolbar above the preference list, with separate layout steps for newer and older API levels,
 * and its navigation button finishes the activity. Turning the dimming toggle on opens
 * showSeekBar, which stores a 0–255 level under a "dimmValue_" key for the same package.
 */
package com.brinorex.library;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;

import java.util.Map;

@SuppressWarnings("deprecation")
public class AppPreferencesActivity extends PreferenceActivity {

    @SuppressWarnings("unused")
	private static final int READ_CONTACTS_PERMISSIONS_REQUEST = 1;
	/**
	 * Default shared preferences, set in onCreate and fetched again in showSeekBar; the seek bar
	 * listener writes through this field.
	 */
	private SharedPreferences prefs;
	/**
	 * Snapshot taken once in onCreate and used only to pick summary texts, so it does not follow
	 * changes made while this screen is open.
	 */
	Map<String, ?> keyValuePairs;
	public String appName;
	/**
	 * Suffix for every key on this screen, e.g. packName "com.example.app" gives the key
	 * "wifi_com.example.app".
	 */
	public String packName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both the preferences and the extras must be loaded before createPreferenceHierarchy,
		// which reads keyValuePairs and packName.
		prefs=PreferenceManager.getDefaultSharedPreferences(this);
		keyValuePairs = prefs.getAll();
		Bundle b = getIntent().getExtras();
		appName = b.getString("appName");
		packName = b.getString("packName");
		PreferenceScreen prefScreen = createPreferenceHierarchy();
		Toolbar myToolbar = null;
			
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// The list's third ancestor is cast to LinearLayout; inserting the toolbar at index 0
			// places it above the list, and the same root is then set again as the content view.
			LinearLayout root = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
			myToolbar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, root, false);
			myToolbar.setTitle(getString(R.string.toolbar_title)+" "+appName);
			root.addView(myToolbar, 0);
			setContentView(root);
		} else {
			ViewGroup root = (ViewGroup) findViewById(android.R.id.content);
			ListView content = (ListView) root.getChildAt(0);

			// Older path: the content frame is emptied, the list is re-added with top padding, and
			// the toolbar is added after it so it is drawn over that padded strip.
			root.removeAllViews();
			myToolbar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, root, false);
			myToolbar.setTitle(getString(R.string.toolbar_title)+" "+appName);
			
			int height;
			TypedValue tv = new TypedValue();
			// Padding equals the theme's action bar size in pixels, e.g. 56dp on a display of
			// density 2.0 gives 112 px.
			if (getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
				height = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
			} else {
				height = myToolbar.getHeight();
			}
			content.setPadding(0, height, 0, 0);
			root.addView(content);
			root.addView(myToolbar);
		}
		
		myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		setPreferenceScreen(prefScreen);
	}

	// Create all preference elements of the screen
	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private PreferenceScreen createPreferenceHierarchy() {

		// Root
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(
				this);

		// ScreenOrientation
		final Preference SP_autoRotate;
		// SwitchPreference is used from ICE_CREAM_SANDWICH on and CheckBoxPreference before; both
		// store a boolean under the same key, so the field is typed as Preference to hold either.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			SP_autoRotate = new SwitchPreference(this);
		} else {
			SP_autoRotate = new CheckBoxPreference(this);
		}
		SP_autoRotate.setDefaultValue(false);
		SP_autoRotate.setKey("autoRotate_"+packName);
		SP_autoRotate.setTitle(R.string.settings_rotate);
		// The global list value is stored as a string; only "1" (Constants.ALL) selects the
		// inverted summary, while any other value or a missing key selects the normal one.
		if (keyValuePairs.containsKey("global_preference_rotate") && 1==Integer.parseInt(keyValuePairs.get("global_preference_rotate").toString())) {
			SP_autoRotate.setSummary(R.string.settings_rotate_sum_gl_invert);
		} else {
			SP_autoRotate.setSummary(R.string.settings_rotate_sum_gl_normal);
		}
		root.addPreference(SP_autoRotate);

		// screenDimm
		final Preference SP_screenDimm;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			SP_screenDimm = new SwitchPreference(this);
		} else {
			SP_screenDimm = new CheckBoxPreference(this);
		}
		SP_screenDimm.setDefaultValue(false);
		SP_screenDimm.setKey("screenDimm_"+packName);
		SP_screenDimm.setTitle(R.string.settings_dimm);
		SP_screenDimm.setSummary(R.string.settings_dimm_sum);
		// Only switching on opens the level dialog; switching off shows nothing, and returning
		// true lets the new value be saved.
		SP_screenDimm.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean checked=((Boolean) newValue).booleanValue();	
				if (checked) {
					showSeekBar();
				}	
				return true;
			}
		});
		root.addPreference(SP_screenDimm);

		// screenTimeout
		final Preference SP_screenTimeout;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			SP_screenTimeout = new SwitchPreference(this);
		} else {
			SP_screenTimeout = new CheckBoxPreference(this);
		}
		SP_screenTimeout.setDefaultValue(false);
		SP_screenTimeout.setKey("screenTimeout_"+packName);
		SP_screenTimeout.setTitle(R.string.settings_screen);
		SP_screenTimeout.setSummary(R.string.settings_screen_sum);
		root.addPreference(SP_screenTimeout);

		// Wifi
		final Preference SP_wifi;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			SP_wifi = new SwitchPreference(this);
		} else {
			SP_wifi = new CheckBoxPreference(this);
		}
		SP_wifi.setDefaultValue(false);
		SP_wifi.setKey("wifi_"+packName);
		SP_wifi.setTitle(R.string.settings_wifi);
		// Same summary choice as rotation, driven by the global wifi list value.
		if (keyValuePairs.containsKey("global_preference_wifi") && 1==Integer.parseInt(keyValuePairs.get("global_preference_wifi").toString())) {
			SP_wifi.setSummary(R.string.settings_wifi_sum_gl_invert);
		} else {
			SP_wifi.setSummary(R.string.settings_wifi_sum_gl_normal);
		}
		root.addPreference(SP_wifi);
		
		// Bluetooth
		final Preference SP_bluetooth;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			SP_bluetooth = new SwitchPreference(this);
		} else {
			SP_bluetooth = new CheckBoxPreference(this);
		}
		SP_bluetooth.setDefaultValue(false);
		SP_bluetooth.setKey("bluetooth_"+packName);
		SP_bluetooth.setTitle(R.string.settings_bluetooth);
		// Same summary choice as rotation, driven by the global bluetooth list value.
		if (keyValuePairs.containsKey("global_preference_bluetooth") && 1==Integer.parseInt(keyValuePairs.get("global_preference_bluetooth").toString())) {
			SP_bluetooth.setSummary(R.string.settings_bluetooth_sum_gl_invert);
		} else {
			SP_bluetooth.setSummary(R.string.settings_bluetooth_sum_gl_normal);
		}
		root.addPreference(SP_bluetooth);

		return root;
	}

	/**
	 * These lifecycle overrides only pass through to the superclass.
	 */
	@Override
	public void onRestart() {
		super.onRestart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	// Show seekBar at runtime
	public void showSeekBar() {	
		// The dialog edits "dimmValue_" plus packName directly in shared preferences; it is not a
		// Preference, so nothing on this screen shows the level.
		View dialogLayout = getLayoutInflater().inflate(R.layout.dimmlevel_dialog, null);
		AlertDialog.Builder aDialog = new AlertDialog.Builder(this);

		SeekBar myDimmSeek = (SeekBar)dialogLayout.findViewById(R.id.dimmlevel_seek);
		 
		myDimmSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {			
				// Only moves made by the user are saved; the setProgress call below reports
				// fromUser false and writes nothing here. Each step is committed at once.
				if (fromUser) {
					SharedPreferences.Editor prefEd = prefs.edit();
					prefEd.putInt("dimmValue_"+packName, progressValue);
					prefEd.commit();
				}
			}		 
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		
		// The maximum is set before setProgress so a stored level above the default maximum of 100
		// is not clamped, e.g. 200 stays 200.
		myDimmSeek.setMax(255);
		prefs=PreferenceManager.getDefaultSharedPreferences(this);
		myDimmSeek.setProgress(prefs.getInt("dimmValue_"+packName, 128));
		SharedPreferences.Editor prefEd = prefs.edit();
		// Writes the shown level back, 128 when none is stored, so the key exists even if the user
		// never moves the bar.
		prefEd.putInt("dimmValue_"+packName, prefs.getInt("dimmValue_"+packName, 128));
		prefEd.commit();
		
		myDimmSeek.setKeyProgressIncrement(1);

		aDialog.setTitle(R.string.dialog_brightness_title);
		aDialog.setView(dialogLayout);
		// OK only closes the dialog, since the level was already saved while dragging.
		aDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		aDialog.create();
		aDialog.show();
	}

}
