/*
 * Pager adapter over fragments and titles added up front: addItem appends to two parallel lists,
 * so position i pairs the i-th fragment with the i-th title, and the page count is the number of
 * fragments added.
 */
package com.quavazo.mynews360.stats2;

import android.os.Parcelable;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

public class FragAdapter extends FragmentStatePagerAdapter
{
	ArrayList<Fragment> _fragments;
	ArrayList<String>	_titles;

	public FragAdapter(FragmentManager fm)
	{
		super(fm);

		_fragments = new ArrayList<>();
		_titles = new ArrayList<>();
	}

	public void addItem(Fragment fragment, String title)
	{
		_fragments.add(fragment);
		_titles.add(title);
	}

	@Override
	public Parcelable saveState()
	{
		// Logs a Crashlytics breadcrumb before the default state save runs.
		FirebaseCrashlytics.getInstance().log("FragAdapter SaveState");
		return super.saveState();
	}

	@Override
    public Fragment getItem(int position)
    {
		// Returns the instance added earlier rather than creating a new fragment.
		return _fragments.get(position);
    }

    @Override
    public int getCount()
    {
        return _fragments.size();
    }
    
    @Override
    public CharSequence getPageTitle(int position)
    {
        return _titles.get(position);
    }
}
