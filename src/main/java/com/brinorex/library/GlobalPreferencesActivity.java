/*
 * Builds the app-wide settings screen: an active-service switch and update interval, a
 * notification switch, and three list preferences for rotation, wifi and bluetooth whose stored
 * values the per-app screen reads to choose its summaries. onCreate builds the hierarchy, places a
 * toolbar above the list with the same two API-level paths as the per-app screen, fills the
 * toolbar menu by calling onCreateOptionsMenu itself and routes its clicks to
 * onOptionsItemSelected. Choosing help opens a managed dialog through showDialog and
 * onCreateDialog. A footer is added to the list and long presses go to any list item that
 * implements View.OnLongClickListener.
 */
package com.brinorex.library;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.support.v7.widget.Toolbar;
import android.text.method.DigitsKeyListener;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

@SuppressWarnings("deprecation")
public class GlobalPreferencesActivity extends PreferenceActivity {

	Context ctx = this;

    /**
     * Passed to showDialog and matched in onCreateDialog; a managed dialog is created on first
     * request and reused after that.
     */
    static final int DIALOG_HELP_ID = 0;

	@SuppressWarnings("resource")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		PreferenceScreen prefScreen = createPreferenceHierarchy();
		Toolbar myToolbar = null;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// Toolbar goes above the list as a first child; on older levels the list gets top
			// padding equal to the action bar size instead.
			LinearLayout root = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
			myToolbar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, root, false);
			myToolbar.setTitle(getString(R.string.menu_item_settings));
			root.addView(myToolbar, 0);
			setContentView(root);
		} else {
			ViewGroup root = (ViewGroup) findViewById(android.R.id.content);
			ListView content = (ListView) root.getChildAt(0);

			root.removeAllViews();
			myToolbar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, root, false);
			myToolbar.setTitle(getString(R.string.menu_item_settings));
			
			int height;
			TypedValue tv = new TypedValue();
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
		// The toolbar is not set as the action bar, so its menu is filled here by hand, inflating
		// the help item into it.
		onCreateOptionsMenu(myToolbar.getMenu());
		// Toolbar item clicks reuse the activity's own menu handling.
		myToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				return onOptionsItemSelected(item);
			}
		});
		
		setPreferenceScreen(prefScreen);

		// Footer, and long clicks forwarded to items that handle them
		ListView listView = getListView();
		// Footer view is inflated without a parent and appended after the preference rows.
		listView.addFooterView(View.inflate(this, R.layout.footer, null));

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The adapter item is the preference at that row; only items that implement
				// View.OnLongClickListener get the press, and returning false lets the list treat
				// it as unhandled.
				Object item = parent.getAdapter().getItem(position);
				if (item != null && item instanceof View.OnLongClickListener) {
					return ((View.OnLongClickListener) item).onLongClick(view);
				}
				return false;
			}
		});
	}

	// Create all preference elements of the screen
	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private PreferenceScreen createPreferenceHierarchy() {
		// Root
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(
				this);

		// PreferenceCategory Global Settings Title
		PreferenceCategory GlobalSettingsTitle = new PreferenceCategory(this);
		// Each category is added to root before its children so it already belongs to the screen's
		// hierarchy when they join it.
		GlobalSettingsTitle.setTitle(getText(R.string.global_settings_title));
		root.addPreference(GlobalSettingsTitle);

		// GlobalSettingsActive
		final Preference SP_active;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			SP_active = new SwitchPreference(this);
		} else {
			SP_active = new CheckBoxPreference(this);
		}
		// Active service and notifications both default to on.
		SP_active.setDefaultValue(true);
		SP_active.setKey("activeService");
		SP_active.setTitle(R.string.global_settings_active);
		SP_active.setSummary(R.string.global_settings_active_sum);
		GlobalSettingsTitle.addPreference(SP_active);

		// GlobalSettings Update Interval
		final EditTextPreference ETP_update = new EditTextPreference(this);
		ETP_update.setDialogTitle(R.string.global_settings_update);
		ETP_update.setDialogIcon(R.drawable.preferences);
		ETP_update.setKey("global_preference_update");
		// EditTextPreference stores text, so the default is the string "3"; the digits key
		// listener limits typed input to digits with no sign or decimal point, though the field
		// can still be left empty.
		ETP_update.setDefaultValue(3 + "");
		ETP_update.setTitle(R.string.global_settings_update);
		ETP_update.setSummary(R.string.global_settings_update_sum);
		ETP_update.getEditText().setKeyListener(DigitsKeyListener.getInstance());
		GlobalSettingsTitle.addPreference(ETP_update);

		// PreferenceCategory Notification Title
		PreferenceCategory NotifyTitle = new PreferenceCategory(this);
		NotifyTitle.setTitle(getText(R.string.global_settings_notify_title));
		root.addPreference(NotifyTitle);

		// GlobalSettingsNotifiy
		final Preference SP_notify;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			SP_notify = new SwitchPreference(this);
		} else {
			SP_notify = new CheckBoxPreference(this);
		}
		SP_notify.setDefaultValue(true);
		SP_notify.setKey("notify");
		SP_notify.setTitle(R.string.global_settings_notify);
		SP_notify.setSummary(R.string.global_settings_notify_sum);
		NotifyTitle.addPreference(SP_notify);

		// PreferenceCategory Default Settings Title
		PreferenceCategory DefaultSettingsTitle = new PreferenceCategory(this);
		DefaultSettingsTitle
				.setTitle(getText(R.string.global_settings_default_title));
		root.addPreference(DefaultSettingsTitle);

		// GlobalSettingsRotation
		final MyListPreference LP_rotation = new MyListPreference(this,"rotation");
		LP_rotation.setEntries(R.array.listDisplayValues);
		LP_rotation.setEntryValues(R.array.listReturnValues);
		LP_rotation.setDialogTitle(R.string.global_settings_default_rotate_dialog);
		LP_rotation.setDialogIcon(R.drawable.preferences);
		// The per-app screen reads this key and compares the parsed value with 1.
		LP_rotation.setKey("global_preference_rotate");
		// Constants.THIRD + "" gives the string "0", matching the string values a list preference
		// stores.
		LP_rotation.setDefaultValue(Constants.THIRD+"");
		LP_rotation.setTitle(R.string.global_settings_default_rotate);
		LP_rotation.setSummary(R.string.global_settings_default_rotate_sum);
		root.addPreference(LP_rotation);

		// GlobalSettingsWifi
		final MyListPreference LP_wifi = new MyListPreference(this,"wifi");
		LP_wifi.setEntries(R.array.listDisplayValues);
		LP_wifi.setEntryValues(R.array.listReturnValues);
		LP_wifi.setDialogTitle(R.string.global_settings_default_wifi_dialog);
		LP_wifi.setDialogIcon(R.drawable.preferences);
		LP_wifi.setKey("global_preference_wifi");
		LP_wifi.setDefaultValue(Constants.THIRD+"");
		LP_wifi.setTitle(R.string.global_settings_default_wifi);
		LP_wifi.setSummary(R.string.global_settings_default_wifi_sum);
		root.addPreference(LP_wifi);
		
		// GlobalSettingsBluetooth
		final MyListPreference LP_bluetooth = new MyListPreference(this,"bluetooth");
		LP_bluetooth.setEntries(R.array.listDisplayValues);
		LP_bluetooth.setEntryValues(R.array.listReturnValues);
		LP_bluetooth.setDialogTitle(R.string.global_settings_default_bluetooth_dialog);
		LP_bluetooth.setDialogIcon(R.drawable.preferences);
		LP_bluetooth.setKey("global_preference_bluetooth");
		LP_bluetooth.setDefaultValue(Constants.THIRD+"");
		LP_bluetooth.setTitle(R.string.global_settings_default_bluetooth);
		LP_bluetooth.setSummary(R.string.global_settings_default_bluetooth_sum);
		root.addPreference(LP_bluetooth);

		return root;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// Inflates into whatever menu is passed, which here is the toolbar's menu.
		inflater.inflate(R.menu.help, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Only the help item opens a dialog, yet true is returned for every item, so any click
		// counts as handled.
		if (id == R.id.menu_item_help) {
			showDialog(DIALOG_HELP_ID);
		}

		return true;
	}
	
	@Override
    protected Dialog onCreateDialog(int id) {
        switch  (id) {
        case DIALOG_HELP_ID:
        	// Help layout is inflated into a dialog with the settings icon; the OK listener does
        	// nothing beyond the default dismissal of the positive button.
        	LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        	View layout = inflater.inflate( R.layout.help,(ViewGroup) findViewById(R.id.layout_help));
        	return new AlertDialog.Builder(GlobalPreferencesActivity.this)
                .setView(layout)
                .setIcon(R.drawable.preferences)
                .setTitle(R.string.dialog_help_title)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener(){@Override public void onClick(DialogInterface dialog,int which){}})
                .create();
             }
             // Any id other than DIALOG_HELP_ID yields no dialog.
             return null;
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
	
}
