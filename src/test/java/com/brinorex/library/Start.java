package com.brinorex.library;

import android.support.v4.view.ViewPager;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start in its host: Robolectric launches MainActivity as the launcher would, and the
 * rows of each section are printed. Run it with: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        for (int section = 0; section < pager.getAdapter().getCount(); section++) {
            MyListFragment fragment = MainActivityTest.section(activity, section);
            System.out.println("[" + pager.getAdapter().getPageTitle(section) + "]");
            ListAdapter rows = fragment.getListAdapter();
            for (int i = 0; i < rows.getCount(); i++) {
                TextView label = (TextView) rows.getView(i, null, pager).findViewById(R.id.label);
                System.out.println("  " + label.getText() + "  (" + ((AppInfo) rows.getItem(i)).getPackageName() + ")");
            }
        }
    }
}
