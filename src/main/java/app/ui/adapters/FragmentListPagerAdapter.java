/*
 * A pager adapter backed by a list of fragments added in order through addFragment. The page count
 * is the list size, and each position returns the fragment at that index.
 */
package app.ui.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FragmentListPagerAdapter extends FragmentPagerAdapter
{
	private final List<Fragment> fragments = new ArrayList<Fragment>();

	public FragmentListPagerAdapter(FragmentManager fm, int behavior)
	{
		super(fm, behavior);
		new HashMap<>();
	}

	@Override
	public int getCount()
	{
		return fragments.size();
	}

	@Override
	public Fragment getItem(int position)
	{
		return fragments.get(position);
	}

	public void addFragment(Fragment f)
	{
		fragments.add(f);
	}

}
