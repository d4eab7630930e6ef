/*
 * Shows a set of comparative chart fragments in a pager and turns a tap on any chart into an
 * animated move to a full chart screen. Fragments are registered with addFragment before the pager
 * asks for them, and both getItem and instantiateItem attach the same click listener, so a chart
 * gets it whether it is newly supplied or restored by the fragment manager. The listener sends the
 * compare data, the tapped position and the site name, animating from the view set through
 * setSharedView.
 */
package app.monitor.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.chart.comparison.ComparativeChartFragment;

import com.evnelio.common.models.ComparetiveChart.EnergyCompare;
import com.evnelio.monitor.ui.ComparativeChartActivity;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class ComparisonPagerAdapter extends FragmentPagerAdapter {

    /**
     * The list index is the pager position; instantiateItem overwrites each entry with the
     * fragment the manager actually shows, which can be a restored instance rather than the one
     * added.
     */
    private List<Fragment> fragments = new ArrayList<>() ;
    private List<String>  titles = new ArrayList<>();
    private EnergyCompare energyCompare;
    private Context context;
    private String siteName;
    private View sharedView;

    /**
     * Shared by every fragment in the pager; the position it receives is passed on unchanged, so
     * the full chart screen opens at the chart that was tapped.
     */
    private ComparativeChartFragment.OnPositionClickListener chartListener = new ComparativeChartFragment.OnPositionClickListener() {
        @Override
        public void onPositionClicked(final int position) {
            if(context!=null){
                Intent intent = new Intent(context, ComparativeChartActivity.class);
                intent.putExtra("comparative_energy", energyCompare);
                intent.putExtra("comparative_fragment_position", position);
                intent.putExtra("site_name", siteName);

                // sharedView has to be set through setSharedView before a tap, since it is the
                // view the scene transition animates from under this transition name.
                Pair<View, String> pair = Pair.create(sharedView, "shared_element_comparative_chart");

                // context is cast to Activity for both the options and the start call, so the
                // adapter needs an Activity context; the result comes back under request code 6.
                androidx.core.app.ActivityOptionsCompat options = androidx.core.app.ActivityOptionsCompat.makeSceneTransitionAnimation((Activity)context, pair);
                ((Activity)context).startActivityForResult(intent, 6, options.toBundle());

            }
        }
    };


    public ComparisonPagerAdapter(FragmentManager fm, EnergyCompare energyCompare, Context context, String siteName) {
        super(fm);
        this.energyCompare = energyCompare;
        this.context = context;
        this.siteName = siteName;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        ComparativeChartFragment fragment = (ComparativeChartFragment) fragments.get(position);
        fragment.setPositionClickListener(chartListener);
        return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ComparativeChartFragment fragment = (ComparativeChartFragment) super.instantiateItem(container, position);
        fragment.setPositionClickListener(chartListener);
        // The pager may hand back an existing fragment, so storing it keeps getFragment pointing
        // at the instance on screen.
        fragments.set(position, fragment);
        return fragment;
    }

    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }

    /**
     * Reads the stored list directly, so it throws for a position that was never added.
     */
    public ComparativeChartFragment getFragment(int position){
        return  (ComparativeChartFragment) fragments.get(position);
    }

    public void setSharedView(View sharedView){
        this.sharedView = sharedView;
    }
}
