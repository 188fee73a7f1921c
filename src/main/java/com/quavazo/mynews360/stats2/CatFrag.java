/*
 * Shows one stat category as a sortable table: a header row with a Players column and one column
 * per stat, above a list of roster rows drawn by StatsAdapter. newInstance serializes the
 * arguments, and unbundle restores them. Tapping a header sorts the roster list in place by that
 * column and toggles direction on repeat taps. It also moves the sort arrow and refreshes the
 * list. After the first layout, the table is sorted by the first stat column.
 */
package com.quavazo.mynews360.stats2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ListView;
import android.widget.TextView;

import com.quavazo.mynews360.MyNewsFragment;
import com.quavazo.mynews360.R;
import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.Tracking;
import com.quavazo.mynews360.logic.Utils;
import com.quavazo.mynews360.mtsapi.RosterStatMin;
import com.quavazo.mynews360.mtsapi.Stat;
import com.quavazo.mynews360.mtsapi.StatCategoryMin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CatFrag extends MyNewsFragment
{
    public final static String PLAYERS_HEADER_STRING = "Players";

    private ArrayList<RosterStatMin> _roster;
    private StatCategoryMin _statCat;
    private CatSize _catSize;
    private ListView _statsView;
    private StatsAdapter _statsAdapter;
    private CatFragHeaderView _catHeader;
    private ViewGroup _catHeaderLeft;
    private ViewGroup _catHeaderRight;
    /**
     * Id of the column sorted last, with -1 meaning Players; it starts at 0. _sortAsc holds the
     * direction of that sort.
     */
    private long _sortedCol;
    private boolean _sortAsc;
    /**
     * True when the fragment was built with isBigCat set, as BigCatFrag's tabs are; it silences
     * this fragment's own tracking.
     */
    private boolean _bigCatTracks;

    public CatFrag()
    {
        unbundle(true);
    }

    public static CatFrag newInstance(ArrayList<RosterStatMin> roster, StatCategoryMin statCat, CatSize catSize, boolean isBigCat)
    {
        Bundle b = new Bundle();
        b.putByteArray("roster", Utils.Serialize(roster));
        b.putByteArray("statCategory", Utils.Serialize(statCat));
        b.putByteArray("catSize", Utils.Serialize(catSize));
        b.putBoolean("bigCatTracks", isBigCat);

        CatFrag fragment = new CatFrag();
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
    private void unbundle(boolean essential)
    {
        if (essential == false) {
            throw new IllegalArgumentException("Fragments Bad!");
        }

        try {
            Bundle b = getArguments();
            if (_roster == null) {
                _roster = (ArrayList<RosterStatMin>)Utils.Deserialize(b.getByteArray("roster"));
            }

            if (_statCat == null) {
                _statCat = (StatCategoryMin)Utils.Deserialize(b.getByteArray("statCategory"));
            }

            if (_catSize == null) {
                _catSize = (CatSize)Utils.Deserialize(b.getByteArray("catSize"));
            }

            // Unlike the three objects above, this flag is overwritten on every call, and it
            // defaults to false when the key is absent.
            _bigCatTracks = b.getBoolean("bigCatTracks", false);
        }
        catch (Exception ex) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        View root = inflater.inflate(R.layout.stats2_category_frag, container, false);

        _catHeader = (CatFragHeaderView) root.findViewById(R.id.categoryHeader);
        _catHeaderLeft = (ViewGroup)root.findViewById(R.id.categoryHeaderLeft);
        _catHeaderRight = (ViewGroup)root.findViewById(R.id.categoryHeaderRight);
        _statsView = (ListView)root.findViewById(R.id.stats);

        unbundle(true);

        setupHeader();

        _statsAdapter = new StatsAdapter(getContext(), _roster, _statCat, _catSize);
        _statsView.setAdapter(_statsAdapter);

        return root;
    }

    private void setupHeader()
    {
        View.OnClickListener ocl_headerClick = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                headerClick(v, _roster);
            }
        };

        // Passes -1 as the column id, which is the key headerClick treats as a sort by last name.
        TextView playersHeader = StatsAdapter.createHeaderTextView(this.getContext(), PLAYERS_HEADER_STRING, _catSize.RosterUseWidth, 0, -1, ocl_headerClick);
        _catHeaderLeft.addView(playersHeader);

        for (Stat s : _statCat.getStats()) {
            // Shows the full stat name when its size entry's ColumnName is 1, otherwise the
            // abbreviation. StatSizes must hold an entry for every stat id in the category.
            TextView stat = StatsAdapter.createHeaderTextView(this.getContext(), _catSize.StatSizes.get(s.Id).ColumnName == 1 ? s.Name : s.Abbreviation,
                    _catSize.StatSizes.get(s.Id).UseWidth,
                    5,
                    s.Id, ocl_headerClick);
            _catHeaderRight.addView(stat);
        }

        // once laid out, sort by the first stat column
        _catHeader.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // The listener removes itself first, so the initial sort runs once rather than on
                // every later layout.
                Utils.removeGlobalListener(_catHeader, this);
                headerClick(_catHeaderRight.getChildAt(0), _roster);
            }
        });
    }

    private void headerClick(View v, ArrayList<RosterStatMin> roster)
    {
        // Each header tag holds the sort key and the width, separated by an underscore; for
        // example, "12_80.5" gives sort key 12 and width 80.5.
        String []tagKey = ((String)v.getTag()).split("_");
        long sortKey = Long.parseLong(tagKey[0]);
        float useWidth = Float.parseFloat(tagKey[1]);

        // A repeat tap on the same column flips the direction. A newly chosen column starts
        // ascending only for Players (-1), so names run A to Z while stat columns start with the
        // highest value.
        if (sortKey == _sortedCol) {
            _sortAsc = !_sortAsc;
        }
        else {
            _sortAsc = sortKey == -1;
        }
        _sortedCol = sortKey;

        sortRosterStats(roster, sortKey, _sortAsc);

        if (sortKey == -1) {
            // The Players arrow sits just past that column's width plus CatSize.MARGIN. A stat
            // arrow goes at the column's left edge in header coordinates: with a parent left of
            // 100, a view right of 250 and a width of 80, that is 270.
            _catHeader.drawArrow(useWidth + CatSize.MARGIN, false, _sortAsc);
        }
        else {
            float leftSpacer = ((View)v.getParent()).getLeft();
            _catHeader.drawArrow(leftSpacer + v.getRight() - useWidth, true, _sortAsc);
        }
        if (_statsAdapter != null) {
            _statsAdapter.notifyDataSetChanged();
        }
    }

    private static void sortRosterStats(ArrayList<RosterStatMin> roster, final long statId, final boolean ascending)
    {
        if (statId == -1) {
            Collections.sort(roster, new Comparator<RosterStatMin>() {
                @Override
                public int compare(RosterStatMin r1, RosterStatMin r2)
                {
                    if (ascending) {
                        // Names are ordered by case-sensitive String comparison of last names.
                        return r1.LastName.compareTo(r2.LastName);
                    }
                    else {
                        return -r1.LastName.compareTo(r2.LastName);
                    }
                }
            });
        }
        else {
            Collections.sort(roster, new Comparator<RosterStatMin>() {
                @Override
                public int compare(RosterStatMin r1, RosterStatMin r2)
                {
                    if (ascending) {
                        // 0f is passed to getStat as the fallback value. Rows that compare equal
                        // keep their previous order, because Collections.sort is stable.
                        return r1.getStat(statId, 0f).compareTo(r2.getStat(statId, 0f));
                    }
                    else {
                        return -r1.getStat(statId, 0f).compareTo(r2.getStat(statId, 0f));
                    }
                }
            });
        }
    }

    public String getTitle()
    {
        unbundle(true);
        return _statCat.getName();
    }

    public void dispose()
    {
        // Clears the roster list itself, so any holder of the same list sees it empty. The adapter
        // is then disposed and the category reference dropped.
        if (_roster != null)
            _roster.clear();
        if (_statsAdapter != null)
            _statsAdapter.dispose();
        _statCat = null;
    }

    @Override
    public GTracker getTrackingName()
    {
        unbundle(true);
        if (_bigCatTracks) {
            // Tabs inside a big category return a placeholder tracker, which leaves the category's
            // tracking to BigCatFrag.
            return GTracker.doNotUseThis("NoTracky!");
        }

        Utils.log_d(":Tracking:StatCat:", Tracking.Name360.STATS_CATEGORY + " | " + getTitle(), false);
        return _statCat.createTracker();
    }
}
