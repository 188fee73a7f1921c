/*
 * Shows one large stat category as tabs, one per stat, each holding a CatFrag built for that stat
 * alone. newInstance serializes the roster, the category and its size into the arguments. unbundle
 * restores them lazily and is called again before each use. onCreateView splits the category stat
 * by stat, filters and sizes each part, and feeds the child fragments to a pager under a tab
 * strip.
 */
package com.quavazo.mynews360.stats2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.quavazo.mynews360.MyNewsFragment;
import com.quavazo.mynews360.R;
import com.quavazo.mynews360.logic.Device;
import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.Tracking;
import com.quavazo.mynews360.logic.Utils;
import com.quavazo.mynews360.mtsapi.RosterStatMin;
import com.quavazo.mynews360.mtsapi.Stat;
import com.quavazo.mynews360.mtsapi.StatCategoryMin;

import java.util.ArrayList;

public class BigCatFrag extends MyNewsFragment
{
    public final static String PLAYERS_HEADER_STRING = "Players";

    private ArrayList<RosterStatMin> _roster;
    private StatCategoryMin _statCat;
    private CatSize _catSize;
    private PagerSlidingTabStrip _tabStrip;
    private ViewPager _tabStripPager;
    private FragAdapter _tabStripAdapter;

    public BigCatFrag()
    {
        unbundle(true);
    }

    public static BigCatFrag newInstance(ArrayList<RosterStatMin> roster, StatCategoryMin statCat, CatSize catSize)
    {
        Bundle b = new Bundle();
        // Each value is stored as bytes so the fragment can be rebuilt from its arguments alone.
        // These keys must match the ones read in unbundle.
        b.putByteArray("roster", Utils.Serialize(roster));
        b.putByteArray("statCategory", Utils.Serialize(statCat));
        b.putByteArray("catSize", Utils.Serialize(catSize));

        BigCatFrag fragment = new BigCatFrag();
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        unbundle(true);
    }

    @SuppressWarnings("unchecked")
    private void unbundle(boolean esssential)
    {
        if (esssential == false) {
            throw new IllegalArgumentException("Fragments Bad!");
        }

        try {
            Bundle b = getArguments();
            // Each field is filled only while it is still null, so repeated calls reuse the
            // objects restored first. Any exception, including absent arguments, leaves the fields
            // as they were.
            if (_roster == null) {
                _roster = (ArrayList<RosterStatMin>)Utils.Deserialize(b.getByteArray("roster"));
            }

            if (_statCat == null) {
                _statCat = (StatCategoryMin)Utils.Deserialize(b.getByteArray("statCategory"));
            }

            if (_catSize == null) {
                _catSize = (CatSize)Utils.Deserialize(b.getByteArray("catSize"));
            }
        }
        catch (Exception ex) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        View root = inflater.inflate(R.layout.stats2_big_category_frag, container, false);

        _tabStrip = (PagerSlidingTabStrip)root.findViewById(R.id.tabStrip);
        _tabStripPager = (ViewPager)root.findViewById(R.id.tabStripPager);
        _tabStripAdapter = new FragAdapter(getChildFragmentManager());

        ArrayList<RosterStatMin> fRos;
        CatFrag newFrag;
        unbundle(true);

        ArrayList<Stat> sl = _statCat.getStats();
        for (Stat s : sl) {
            // repackage the frag
            StatCategoryMin fCat = new StatCategoryMin(s.Id, s.Name, _statCat.getDisplayOrder());
            fCat.addStat(s);
            fRos = RosterStatMin.filterRoster(_roster, fCat);
            // No tab is added for a stat whose filtered roster is empty.
            if (fRos.size() == 0)
                continue;

            CatSize fSize = CatSize.calculateStatWidths(fRos, fCat, PLAYERS_HEADER_STRING, StatsAdapter.createHeaderTextView(this.getContext()), StatsAdapter.createColumnTextView(this.getContext()));
            // Columns too wide for the screen are forced to fit before the child fragment is
            // built.
            if (!fSize.FitsOnScreen)
                fSize.forceFit();
            // The true flag makes the child's own tracking getter return a placeholder tracker
            // instead of the category tracker.
            newFrag = CatFrag.newInstance(fRos, fCat, fSize, true);
            _tabStripAdapter.addItem(newFrag, fCat.getName());
        }

        // Keeps two pages on each side of the current one alive.
        _tabStripPager.setOffscreenPageLimit(2);
        _tabStripPager.setAdapter(_tabStripAdapter);

        _tabStrip.setTextSize(Device.getPxFromSp(12), Device.getPxFromSp(12));
        _tabStrip.setViewPager(_tabStripPager);

        return root;
    }

    public String getTitle()
    {
        unbundle(true);
        return _statCat.getName();
    }

    @Override
    public GTracker getTrackingName()
    {
        unbundle(true);
        Utils.log_d(":Tracking:BigStatCat:", Tracking.Name360.STATS_CATEGORY + " | " + getTitle(), false);
        return _statCat.createTracker();
    }
}
