/*
 * Feeds a ViewPager2 with one fragment per registered class. Each page is created by reflection
 * and given its arguments by the host's callback before the pager gets it. Position is the index
 * into the class list, so addFragment order is page order, and titles, lookup and refresh all go
 * by that index. Existing pages are found again through the host's child fragment manager, where
 * FragmentStateAdapter adds them.
 */
package app.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;
import java.util.List;

import app.selrero.LoadControlFragment;
import app.selrero.ScenariosFragment;
import app.selrero.StorageFragment;

/**
 * The inner pager of the smart-home tab. Pages are keyed by fragment class in the order they are
 * added; adding a class again does nothing, so the host may add its pages on every refresh. Each
 * page gets its arguments from the host's ArgumentsCallback when the pager creates it.
 */
public class TabPagerAdapter extends FragmentStateAdapter {

    /**
     * Called from createFragment for every page instance the adapter makes, before that instance
     * is returned to the pager.
     */
    public interface ArgumentsCallback {
        void provideArguments(Fragment fragment);
    }

    /**
     * Insertion order is page order; addFragment keeps duplicates out, so each class appears at
     * most once.
     */
    private final List<Class<? extends Fragment>> fragmentClasses = new ArrayList<>();
    private final FragmentManager fragmentManager;
    private final ArgumentsCallback argumentsCallback;

    public TabPagerAdapter(Fragment host, ArgumentsCallback argumentsCallback) {
        super(host);
        // The host's child manager, because FragmentStateAdapter(Fragment) adds its pages there;
        // getFragment looks their tags up in it.
        this.fragmentManager = host.getChildFragmentManager();
        this.argumentsCallback = argumentsCallback;
    }

    public void addFragment(Class<? extends Fragment> fragmentClass) {
        // List.contains compares Class objects, so adding the same class again keeps its first
        // position.
        if (!fragmentClasses.contains(fragmentClass)) {
            fragmentClasses.add(fragmentClass);
        }
    }

    @Override
    public Fragment createFragment(int position) {
        Fragment fragment;
        try {
            // The class needs a public no-argument constructor; a class without one fails here and
            // is rethrown unchecked.
            fragment = fragmentClasses.get(position).newInstance();
        } catch (IllegalAccessException | InstantiationException e) {
            throw new IllegalStateException(e);
        }
        // With a null callback the fragment is returned without arguments.
        if (argumentsCallback != null) {
            argumentsCallback.provideArguments(fragment);
        }
        return fragment;
    }

    @Override
    public int getItemCount() {
        return fragmentClasses.size();
    }

    public Class<? extends Fragment> getFragmentClass(int position) {
        // Out of range, including any position in an empty pager, gives null, which getPageTitle
        // turns into an empty title.
        if (position < 0 || position >= fragmentClasses.size()) {
            return null;
        }
        return fragmentClasses.get(position);
    }

    /**
     * FragmentStateAdapter tags the fragments it adds "f" + item id; null until the page exists.
     */
    public Fragment getFragment(int position) {
        return fragmentManager.findFragmentByTag("f" + getItemId(position));
    }

    public CharSequence getPageTitle(int position) {
        Class<? extends Fragment> fragmentClass = getFragmentClass(position);
        if (LoadControlFragment.class.equals(fragmentClass)) {
            return "Devices";
        } else if (StorageFragment.class.equals(fragmentClass)) {
            return "Storage";
        } else if (ScenariosFragment.class.equals(fragmentClass)) {
            return "Scenarios";
        }
        return "";
    }

    /**
     * Lets the pages that exist re-read the permissions and access of the site.
     */
    public void refresh() {
        for (int i = 0; i < getItemCount(); i++) {
            Fragment fragment = getFragment(i);
            // Only pages with a live view are told to reload; pages not yet created or without a
            // view are skipped.
            if (fragment == null || fragment.getView() == null) {
                continue;
            }
            // Only these two page kinds have a reload step; StorageFragment and any other class
            // are passed over.
            if (fragment instanceof LoadControlFragment) {
                ((LoadControlFragment) fragment).reloadAccess();
            } else if (fragment instanceof ScenariosFragment) {
                ((ScenariosFragment) fragment).refreshPermissions();
            }
        }
    }
}
