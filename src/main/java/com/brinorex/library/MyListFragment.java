/*
 * Hosts the app list, creates MyArrayAdapter once the activity exists and refills it from
 * updateData. A row click opens AppPreferencesActivity for that app. When R.bool.is_pro is false,
 * a row without saved settings is blocked by LimitDialogFragment if MainActivity.appList entry 2
 * already holds one or more items.
 */
package com.brinorex.library;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.List;

public class MyListFragment extends ListFragment {
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Stays null until onActivityCreated, so updateData does nothing before then.
     */
    MyArrayAdapter myAdapter ;
    FragmentManager fm;
    static final int DIALOG_ABOUT_ID = 0;
    static final int DIALOG_HELP_ID = 1;
    static final int DIALOG_BUY_ID = 2;
    Resources res;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        fm = getFragmentManager();
        myAdapter = new MyArrayAdapter(getActivity());
        setListAdapter(myAdapter);
        res = getResources();
    }

    public void updateData(List<AppInfo> ai) {
        // Data passed in before the adapter exists is dropped, not kept for later.
        if (myAdapter == null) {
            return;
        }
        if (ai.isEmpty()) myAdapter.clear();
        else {
            // Clearing first makes the call replace the rows instead of appending to them.
            // Duplicate entries in `ai` are added twice.
            myAdapter.clear();
            for (AppInfo s : ai) {
                myAdapter.add(s);
            }
            myAdapter.notifyDataSetChanged();

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        return rootView;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        AppInfo item = (AppInfo) getListAdapter().getItem(position);

        // start new activity
        Intent intent = new Intent(getActivity(), AppPreferencesActivity.class);
        if(!res.getBoolean(R.bool.is_pro)) {
            // Builds a fresh row with no view to reuse, only to read the marker visibility that
            // getView works out from the preferences.
            View row = getListAdapter().getView(position, null, l);
            MyArrayAdapter.ViewHolder viewHolder = (MyArrayAdapter.ViewHolder) row.getTag();
            // A visible marker means the app already has settings, so the empty branch falls
            // through and the activity opens without the limit check.
            if (viewHolder.imageViewSettings.getVisibility() == View.VISIBLE) {

            } else {
                // If MainActivity.appList entry 2 holds at least one item, the limit dialog is
                // shown and the method returns before starting the activity. With zero items the
                // activity starts.
                int counter = MainActivity.appList.get(2).size();
                if (counter >= 1) {
                    DialogFragment newFragment = new LimitDialogFragment();

                    newFragment.show(fm, "Buy Dialog Fragment");
                    return;
                }
            }
        }
        // AppPreferencesActivity receives the app as the extras "packName" and "appName".
        Bundle b = new Bundle();
        b.putString("packName", item.getPackageName());
        b.putString("appName", item.getAppname());
        intent.putExtras(b);
        startActivity(intent);
    }

}
