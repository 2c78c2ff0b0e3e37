/*
 * Shows a list of installed apps with one row per AppInfo, giving each its name and icon, plus a
 * settings marker when the app has any saved per-app option. The base ArrayAdapter holds the items
 * for getItem and getCount, while `apps` holds a second copy that getView reads. add and clear
 * update both lists in the same order, so a position means the same item in each. Rows are reused
 * through a ViewHolder stored as the row's tag, and MyListFragment reads that holder to check the
 * marker.
 */
package com.brinorex.library;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MyArrayAdapter extends ArrayAdapter<AppInfo> {
    private Activity context;
    /**
     * getView indexes this list by the ListView position, so it must hold exactly the base
     * adapter's items in the same order.
     */
    private List<AppInfo> apps;
    private SharedPreferences prefs;

    public MyArrayAdapter(Activity context) {
        super(context, R.layout.rowlayout);
        this.context = context;
        apps = new ArrayList<>();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public void add( AppInfo object) {
        // Appending to both lists keeps index N pointing at the same AppInfo in `apps` and in the
        // base adapter.
        apps.add(object);
        super.add(object);
    }

    @Override
    public void clear() {
        apps.clear();
        super.clear();
    }

    /**
     * Holds the three child views of one row so a reused row needs no new findViewById calls.
     */
    static class ViewHolder {
        public ImageView imageViewIcon;
        public TextView textView;
        public ImageView imageViewSettings;
    }

    @Override
    public View getView(final  int position, View convertView, ViewGroup parent) {
        // reuse views
        ViewHolder viewHolder;
        if (convertView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            // With a null root the layout's own parameters are not applied and the attach flag has
            // no effect.
            convertView = inflater.inflate(R.layout.rowlayout, null, true);
            // configure view holder
            viewHolder = new ViewHolder();
            viewHolder.textView = (TextView) convertView.findViewById(R.id.label);
            viewHolder.imageViewIcon = (ImageView) convertView.findViewById(R.id.icon);
            viewHolder.imageViewSettings = (ImageView) convertView.findViewById(R.id.settings);
            // The else branch reads this tag when the row is reused, and
            // MyListFragment.onListItemClick reads it too.
            convertView.setTag(viewHolder);
        } else {
            // View has already been inflated just populate the views
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // fill data
        viewHolder.textView.setText(apps.get(position).getAppname());
        viewHolder.imageViewIcon.setImageDrawable(apps.get(position).getIcon());
        // Reset first because a reused row may still show the marker from the app it displayed
        // before.
        viewHolder.imageViewSettings.setVisibility(View.INVISIBLE);
        // Each key is a prefix plus the package name, such as "wifi_" followed by the row's
        // package, and a missing key counts as false. If any of the five is true the marker is
        // shown.
        if (prefs.getBoolean("autoRotate_" + apps.get(position).getPackageName(), false) ||
                prefs.getBoolean("screenTimeout_" + apps.get(position).getPackageName(), false) ||
                prefs.getBoolean("screenDimm_" + apps.get(position).getPackageName(), false) ||
                prefs.getBoolean("bluetooth_" + apps.get(position).getPackageName(), false) ||
                prefs.getBoolean("wifi_" + apps.get(position).getPackageName(), false) ) {
            viewHolder.imageViewSettings.setVisibility(View.VISIBLE);
        }

        return convertView;
    }
}
