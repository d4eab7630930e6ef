/*
 * Supplies the site screen's tabs to a ViewPager2 from a set of fragment classes, each mapped to
 * its tab bar icon. addTab adds a class and re-sorts the set into a fixed order, and that order
 * gives each tab's position. Every class has a fixed item id that getItemId and containsItem
 * translate in both directions, so the pager can keep a tab's fragment when tabs are added before
 * it. getFragmentAt uses the id to find the live fragment in the fragment manager.
 */
package app.monitor.views;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import app.selrero.SelreRoFragment;
import app.selrero.HomeAutomationFragment;
import app.selrero.StorageFragment;
import app.webview.SiteLayoutFragment;

import com.evnelio.monitor.ui.SiteDetailFragment;
import com.solaregde.apps.monitoring.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class TabsPagerAdapter extends FragmentStateAdapter {

    /**
     * Insertion order is tab order; the value is the icon drawable for that tab.
     */
    private final Map<Class, Integer> tabClasses;
    private final FragmentManager fragmentManager;

    private OnFragmentCreatedListener tabListener;


    public interface OnFragmentCreatedListener {
        public void onFragmentCreated(Fragment fragment);
    }


    public TabsPagerAdapter(FragmentActivity activity, OnFragmentCreatedListener listener) {
        super(activity);

        tabClasses = new LinkedHashMap<>();

        this.fragmentManager = activity.getSupportFragmentManager();
        tabListener = listener;
    }

    /**
     * Fixed order: dashboard, home automation, storage, SelreRoFragment, layout. Only these five
     * classes are copied, so any other class put in the map is dropped here.
     */
    private void sortTabs() {
        Map<Class, Integer> sorted = new LinkedHashMap<>();

        if (tabClasses.containsKey(SiteDetailFragment.class))
            sorted.put(SiteDetailFragment.class, tabClasses.get(SiteDetailFragment.class));

        if (tabClasses.containsKey(HomeAutomationFragment.class))
            sorted.put(HomeAutomationFragment.class, tabClasses.get(HomeAutomationFragment.class));

        if (tabClasses.containsKey(StorageFragment.class))
            sorted.put(StorageFragment.class, tabClasses.get(StorageFragment.class));

        if (tabClasses.containsKey(SelreRoFragment.class))
            sorted.put(SelreRoFragment.class, tabClasses.get(SelreRoFragment.class));

        if (tabClasses.containsKey(SiteLayoutFragment.class))
            sorted.put(SiteLayoutFragment.class, tabClasses.get(SiteLayoutFragment.class));

        // Refilling the same map keeps the field's reference while the entries take the new order.
        tabClasses.clear();

        tabClasses.putAll(sorted);
    }

    /**
     * The key order matches pager positions, so the class's index is its position; for example,
     * with dashboard and layout tabs, the layout class is at index 1.
     */
    public Fragment findFragment(Class<?> clazz) {
        ArrayList<Class> keys = new ArrayList<>(tabClasses.keySet());

        // The fragment found under an id is checked to be of the requested class.
        if (keys.indexOf(clazz) != -1 && getFragmentAt(keys.indexOf(clazz)) != null && clazz.equals(getFragmentAt(keys.indexOf(clazz)).getClass())) {
            return getFragmentAt(keys.indexOf(clazz));
        }

        return null;
    }

    public Fragment getFragmentAt(int position) {
        if (getItemId(position) == -1L) return null;
        // Builds the tag as "f" plus the item id, the form FragmentStateAdapter uses when it adds
        // its fragments, so a fragment is found only after the pager has created it.
        Fragment f = fragmentManager.findFragmentByTag( "f" + getItemId(position));
        return f;
    }

    public Class getTabClass(int position) {
        // Throws for a position outside the tab list, unlike getTabIcon and getItemId.
        return (Class) tabClasses.keySet().toArray()[position];
    }

    /**
     * Any position past the last tab gets the dashboard icon.
     */
    public int getTabIcon(int position) {
        if (tabClasses.size() > position) {
            return tabClasses.get(tabClasses.keySet().toArray()[position]);
        } else {
            return R.drawable.tabbar_dashboard;
        }
    }

    public boolean hasTab(Class<SiteDetailFragment> clazz) {
        return tabClasses.containsKey(clazz);
    }

    @Override
    public boolean containsItem(long itemId) {
        // The inverse of getItemId: each id is valid only while its class is still a tab, so the
        // pager can discard fragments of removed tabs.
        if (itemId == 0) {
            // test for dashboard tab
            return tabClasses != null && tabClasses.keySet() != null && tabClasses.keySet().contains(SiteDetailFragment.class);
        } else if (itemId == 1) {
            // test for home automation tab
            return tabClasses != null && tabClasses.keySet() != null && tabClasses.keySet().contains(HomeAutomationFragment.class);
        } else if (itemId == 2) {
            // test for layout tab
            return tabClasses != null && tabClasses.keySet() != null && tabClasses.keySet().contains(SiteLayoutFragment.class);
        } else if (itemId == 3) {
            // test for storage tab
            return tabClasses != null && tabClasses.keySet() != null && tabClasses.keySet().contains(StorageFragment.class);
        } else if (itemId == 4) {
            // test for EV charger tab
            return tabClasses != null && tabClasses.keySet() != null && tabClasses.keySet().contains(SelreRoFragment.class);
        } else {
            // unknown fragment id
            return false;
        }
    }

    @Override
    public Fragment createFragment(int position) {

        Fragment fragment = null;
        // The position picks the class from the sorted order, so creating and naming tabs always
        // agree.
        Class tabClass = (Class) tabClasses.keySet().toArray()[position];

        if (tabClass.equals(SiteDetailFragment.class))
            fragment = new SiteDetailFragment();
        else if (tabClass.equals(HomeAutomationFragment.class))
            fragment = new HomeAutomationFragment();
        else if (tabClass.equals(StorageFragment.class))
            fragment = new StorageFragment();
        else if (tabClass.equals(SiteLayoutFragment.class))
            fragment = new SiteLayoutFragment();
        else if (tabClass.equals(SelreRoFragment.class))
            fragment = new SelreRoFragment();

        // The listener sees each new fragment before the pager attaches it.
        if (fragment != null && tabListener != null) {
            tabListener.onFragmentCreated(fragment);
        }

        return fragment;
    }

    @Override
    public int getItemCount() {
        return tabClasses.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids: 0 is the dashboard, 1 is home automation, 3 is storage, 4 is the EV charger, and 2 is
        // any other class. A position out of range gives -1.
        try {
            Class tabClass = (Class) tabClasses.keySet().toArray()[position];
            if (tabClass.equals(SiteDetailFragment.class))
                return 0;
            else if (tabClass.equals(HomeAutomationFragment.class))
                return 1;
            else if (tabClass.equals(StorageFragment.class))
                return 3;
            else if (tabClass.equals(SelreRoFragment.class))
                return 4;
            else
                return 2;
        } catch (ArrayIndexOutOfBoundsException e) {
            // position out of range: invalid id
            return -1;
        }
    }

    public void addTab(Class tabClass) {
        // A class outside the five known ones gets 0 here and is then removed by sortTabs.
        int imageId = 0;

        if (tabClass.equals(SiteDetailFragment.class))
            imageId = R.drawable.tabbar_dashboard;
        else if (tabClass.equals(SiteLayoutFragment.class))
            imageId = R.drawable.tabbar_layout;
        else if (tabClass.equals(HomeAutomationFragment.class))
            imageId = R.drawable.tabbar_load_control;
        else if (tabClass.equals(StorageFragment.class))
            imageId = R.drawable.tabbar_storage;
        else if (tabClass.equals(SelreRoFragment.class))
            imageId = R.drawable.tabbar_selrero;

        // Adding a class that is already present only replaces its icon, so no duplicate tab
        // appears.
        tabClasses.put(tabClass, imageId);

        // Sorting after each add fixes positions; adding the layout tab and then the dashboard
        // puts the dashboard at position 0 with id 0 and the layout tab at position 1 with id 2.
        sortTabs();
    }

}
