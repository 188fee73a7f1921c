/*
 * Feeds a view pager from a list of placeholder tab fragments built by addItem, using each
 * fragment's stored title as its page title; saveState logs a Crashlytics breadcrumb before
 * delegating to the base class.
 */
package com.quavazo.mynews360.logic;

import android.os.Parcelable;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

public class TabStripAdapter extends FragmentPagerAdapter
{
    /**
     * List order is tab order; getItem returns the same instance for a position each time, and a
     * position outside the list throws IndexOutOfBoundsException.
     */
    List<TabStripFragment> _fragments = new ArrayList<>();

    public TabStripAdapter(FragmentManager fm)
    {
        super(fm);
    }

    public void addItem(String name)
    {
        _fragments.add(TabStripFragment.newInstance(name));
    }

    @Override
    public Fragment getItem(int position)
    {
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
        return _fragments.get(position).getTitle();
    }

    @Override
    public Parcelable saveState()
    {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.log("TabStripAdapter SaveState");

        return super.saveState();
    }
}
