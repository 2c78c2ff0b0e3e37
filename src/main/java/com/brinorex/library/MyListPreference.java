/*
 * Adds a long-click action to a ListPreference that edits one whole number. The number is stored
 * under "delay_" plus `setting` in the default shared preferences. The dialog's field starts with
 * the stored number, or 0 if none is stored. OK saves the field and Cancel leaves the stored value
 * unchanged.
 */
package com.brinorex.library;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

public class MyListPreference extends ListPreference implements View.OnLongClickListener {
    AlertDialog.Builder builder;
    Context context;
    SharedPreferences prefs;
    String setting;

    public MyListPreference(Context context, String setting) {
        super(context);
        this.context = context;
        this.setting = setting;
    }

    @Override
    public boolean onLongClick(View v) {
        // The preferences are loaded on each long click because the constructor does not set them.
        prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        builder = new AlertDialog.Builder(context);
        final EditText delayValue = new EditText(context);
        // The number class without the signed flag gives a digits-only keyboard.
        delayValue.setInputType(InputType.TYPE_CLASS_NUMBER);
        delayValue.setText(String.valueOf(prefs.getInt("delay_" + setting, 0)));

        // setCancelable(false) keeps Back or an outside tap from closing the dialog, so only OK or
        // Cancel closes it.
        builder.setMessage(R.string.dialog_delay_text).setCancelable(false).setTitle(R.string.dialog_delay_title).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // save delay value in key destination
                // A number past the int range is not saved, like an empty field.
                if (delayValue.getText().length() != 0) {
                    try {
                        SharedPreferences.Editor prefsEdit = prefs.edit();
                        prefsEdit.putInt("delay_" + setting, Integer.parseInt(delayValue.getText().toString()));
                        // commit writes to storage before returning, so the new delay is readable
                        // as soon as the dialog closes.
                        prefsEdit.commit();
                    } catch (NumberFormatException e) {
                        // do nothing
                    }
                }
            }
        }).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        // The field is attached to the built dialog before show, so it appears under the message.
        alert.setView(delayValue);
        alert.show();
        // Returning true consumes the long press so no normal click follows it.
        return true;
    }
}
