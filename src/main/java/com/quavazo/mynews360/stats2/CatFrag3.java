/*
 * Shows one stat category as a two-part table: a fixed list of player names on the left and a list
 * of stat columns on the right, with clickable column headers that sort both. newInstance
 * serializes the roster, the category and a precomputed CatSize into the arguments, unbundle
 * restores them when needed, and onCreateView builds the headers, the two adapters and the scroll
 * listeners. Both adapters receive the same _roster list, so sorting it in place and notifying
 * both keeps each row aligned across the two lists. After the header first lays out, the first
 * stat column is clicked in code to apply an initial sort.
 */
package com.quavazo.mynews360.stats2;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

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
import java.util.Collections;
import java.util.Comparator;

@SuppressWarnings("StatementWithEmptyBody")
public class CatFrag3
extends MyNewsFragment
{
	/**
	 * The objects travel as byte arrays through Utils.Serialize, so the roster, the category and
	 * CatSize must all be serializable; bigCatTracks is stored as a plain boolean and later
	 * decides what getTrackingName returns.
	 */
	public static CatFrag3 newInstance(ArrayList<RosterStatMin> rosterStats, StatCategoryMin statCat, CatSize catSize, boolean bigCatTracks)
	{
		Bundle bundle = new Bundle();

		bundle.putByteArray("roster", Utils.Serialize(rosterStats));
		bundle.putByteArray("statCategory", Utils.Serialize(statCat));
		bundle.putByteArray("catSize", Utils.Serialize(catSize));
		bundle.putBoolean("bigCatTracks", bigCatTracks);

		CatFrag3 frag = new CatFrag3();
		frag.setArguments(bundle);
		return frag;
	}

	//region Member Variables

	private ListView        _fixedPanel;
	private ListView  		_horizontalPanel;
	private View            _horizontalPanelScroller;
	private ViewGroup       _catHeaderLeft;
	private ViewGroup       _catHeaderRight;
	/**
	 * These wrappers draw the sort arrow over the left (player) and right (stat) header rows.
	 */
	private CatFragHeaderView _catHeaderLeftWrapper, _catHeaderRightWrapper;
	private Stats3PlayerAdapter _statsPlayerAdapter;
	private Stats3Adapter   _statsAdapter;

	private ArrayList<RosterStatMin>    _roster;
	private StatCategoryMin     _statCat;
	private CatSize             _catSize;
	/**
	 * Direction of the current sort; it only has meaning together with _sortedCol.
	 */
	private boolean             _sortAsc;
	private boolean             _bigCatTracks;
	/**
	 * Set through disablePlayerHeader before the view is built; it blanks the player column header
	 * and makes clicks on it do nothing.
	 */
	private boolean             _headerDisabled;
	//endregion

	//region Constructor
	public CatFrag3()
	{
		// No arguments exist yet when the constructor runs, so reading them fails inside
		// unbundle's try block and the fields stay null until a call made after setArguments.
		unbundle(true);
	}
	//endregion

	public CatFrag3 disablePlayerHeader()
	{
		_headerDisabled = true;
		return this;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		unbundle(true);
	}

	/**
	 * Each object field is loaded only while it is null, so values already held are kept, and a
	 * field that dispose cleared is reloaded from the arguments on the next call; _bigCatTracks is
	 * read again on every call. An exception stops the loading and leaves the fields after it
	 * unchanged.
	 */
	private void unbundle(boolean valid)
	{
		if (!valid)
		{
			throw new IllegalArgumentException("Fragments Bad!");
		}

		try
		{
			Bundle args = getArguments();

			if (_roster == null)
			{
				//noinspection unchecked
				_roster = (ArrayList<RosterStatMin>) Utils.Deserialize(args.getByteArray("roster"));
			}
			if (_statCat == null)
			{
				_statCat = (StatCategoryMin) Utils.Deserialize(args.getByteArray("statCategory"));
			}
			if (_catSize == null)
			{
				_catSize = (CatSize) Utils.Deserialize(args.getByteArray("catSize"));
			}
			_bigCatTracks = args.getBoolean("bigCatTracks", false);
		}
		catch (Exception ex) { }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		View v = inflater.inflate(R.layout.stats3_category_frag, container, false);

		_catHeaderLeftWrapper = v.findViewById(R.id.categoryHeaderLeftWrapper);
		_catHeaderRightWrapper = v.findViewById(R.id.categoryHeaderRightWrapper);
		_catHeaderLeft = v.findViewById(R.id.categoryHeaderLeft);
		_catHeaderRight = v.findViewById(R.id.categoryHeaderRight);
		_fixedPanel = v.findViewById(R.id.fixedPanel);
		_horizontalPanel = v.findViewById(R.id.horizontalPanel);
		_horizontalPanelScroller = v.findViewById(R.id.horizontalPanelScroller);
		View lw = v.findViewById(R.id.leftWrapper);

		// The fields are reloaded here so they are filled even when the constructor's call ran
		// before the arguments existed; setupHeader and the adapters below read them.
		unbundle(true);

		setupHeader();

		_statsAdapter = new Stats3Adapter(getContext(), _roster, _statCat, _catSize);
		_horizontalPanel.setAdapter(_statsAdapter);
		_statsPlayerAdapter = new Stats3PlayerAdapter(getContext(), _roster, _catSize);
		_fixedPanel.setAdapter(_statsPlayerAdapter);

		// Fraction of the screen width taken by the roster column plus its margins
		float rosterWeight = (float) (_catSize.RosterUseWidth + 2 * CatSize.MARGIN) / Device.getScreenSize().getWidth();
		// For example, a RosterUseWidth of 200, a MARGIN of 16 and a 1080 px wide screen give a
		// roster weight of 232/1080, about 0.215, and a stat weight of about 0.785, which the
		// LinearLayout uses to split the row.
		float statWeight = 1 - rosterWeight;

		((LinearLayout.LayoutParams)lw.getLayoutParams()).weight = rosterWeight;
		((LinearLayout.LayoutParams)_horizontalPanelScroller.getLayoutParams()).weight = statWeight;

		// Scrolling either list copies its first visible row and that row's top offset onto the
		// other list. A touch on one list turns off copying from the other list until the touched
		// one goes idle, and _fromLeft/_fromRight record which side drove the last move, so a
		// copied scroll does not echo back.
		_fixedPanel.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				//noinspection StatementWithEmptyBody
				if (scrollState == SCROLL_STATE_TOUCH_SCROLL)
				{
					_fromRight = false;
					_isRightListEnabled = false;
				} else if (scrollState == SCROLL_STATE_IDLE)
				{
					_isRightListEnabled = true;
				}
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int i1, int i2)
			{
				// getChildAt(0) is null while no rows are laid out, and the offset is read from
				// it.
				if (!_fromRight && absListView != null && absListView.getChildAt(0) != null && _isLeftListEnabled)
				{
					_fromLeft = true;
					// setSelectionFromTop makes the right list fire its own onScroll; _fromLeft
					// and the disabled right-side copying keep that call from pushing the position
					// back here.
					_horizontalPanel.setSelectionFromTop(firstVisibleItem, absListView.getChildAt(0).getTop());
				}
			}
		});

		// Works like the left listener, with the roles of the two lists and their flags swapped.
		_horizontalPanel.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				if (scrollState == SCROLL_STATE_TOUCH_SCROLL)
				{
					_fromLeft = false;
					_isLeftListEnabled = false;
				} else if (scrollState == SCROLL_STATE_IDLE)
				{
					_isLeftListEnabled = true;
				}
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int i1, int i2)
			{
				if (!_fromLeft && absListView != null && absListView.getChildAt(0) != null && _isRightListEnabled)
				{
					_fromRight = true;
					_fixedPanel.setSelectionFromTop(firstVisibleItem, absListView.getChildAt(0).getTop());
				}
			}
		});

		return v;
	}

	private boolean _fromLeft = false, _fromRight = false;   // Flags to prevent events from doing goofy opposite scrolls
	private boolean _isLeftListEnabled = true, _isRightListEnabled = true;    // flags that prevent eventing while scrolling

	private void setupHeader()
	{
		// Every header, the player header included, sends its clicks to headerClick along with the
		// shared roster.
		View.OnClickListener clicker = new View.OnClickListener() { @Override public void onClick(View view) { headerClick(view, _roster); } };

		// The player header carries -1 as its id, which headerClick treats as the
		// sort-by-last-name column; its width comes from CatSize so it lines up with the name
		// rows.
		TextView header = StatsAdapter.createHeaderTextView(getContext(), _headerDisabled ? "" : "Players", _catSize.RosterUseWidth, 0, -1L, clicker);
		_catHeaderLeft.addView(header);

		for (Stat stat : _statCat.getStats())
		{
			// A ColumnName of 1 selects the full stat name and any other value selects the
			// abbreviation; the width, the END gravity and the stat id keep each header aligned
			// with its data column.
			header = StatsAdapter.createHeaderTextView(
				getContext(),
				_catSize.StatSizes.get(stat.Id).ColumnName == 1 ? stat.Name : stat.Abbreviation,
				_catSize.StatSizes.get(stat.Id).UseWidth,
				Gravity.END,
				stat.Id,
				clicker);
			_catHeaderRight.addView(header);
		}
		// This runs once after the first layout and then removes itself, because headerClick needs
		// laid-out positions to place the arrow; clicking the first stat header sets the initial
		// sort to that column.
		_catHeaderRightWrapper.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Utils.removeGlobalListener(_catHeaderRightWrapper, this);
				headerClick(_catHeaderRight.getChildAt(0), _roster);
			}});
	}

	/**
	 * Id of the column currently sorted; it holds 0 until the first click.
	 */
	private long _sortedCol;
	private void headerClick(View view, final ArrayList<RosterStatMin> list)
	{
		// Header tags have the form "id_margin", for example "-1_16" for the player column; the
		// margin is used to place the arrow.
		String[] tags = ((String)view.getTag()).split("_");
		final long statId = Long.parseLong(tags[0]);
		float margin = Float.parseFloat(tags[1]);

		if (_headerDisabled && statId == -1)
		{
			return;
		}

		// Clicking the sorted column again flips its direction, and a new column starts ascending
		// for players (-1) and descending for stats; for example, the first click on a stat lists
		// the highest values first and a second click lists the lowest first.
		if (statId == _sortedCol)
		{
			_sortAsc = !_sortAsc;
		}
		else
		{
			_sortAsc = statId == -1;
		}
		_sortedCol = statId;

		sortRosterStats(list, statId, _sortAsc);

		// Only one arrow shows at a time because the other wrapper is cleared. The player arrow
		// sits at its tag margin plus MARGIN from the left, and a stat arrow sits margin pixels
		// inside the right edge of its header, with the parent's left offset added to that edge.
		if (statId == -1)
		{
			_catHeaderRightWrapper.clearArrow();
			_catHeaderLeftWrapper.drawArrow(margin + CatSize.MARGIN, false, _sortAsc);
		} else
		{
			float leftOffset = ((View) view.getParent()).getLeft();
			_catHeaderLeftWrapper.clearArrow();
			_catHeaderRightWrapper.drawArrow(leftOffset + view.getRight() - margin, true, _sortAsc);
		}

		// The adapters stay null until onCreateView has built them.
		if (_statsAdapter != null)
		{
			_statsAdapter.notifyDataSetChanged();
		}
		if (_statsPlayerAdapter != null)
		{
			_statsPlayerAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Sorts the list in place, so every holder of this list sees the new order. Collections.sort
	 * is stable, so rows with equal values keep their earlier relative order, and the descending
	 * order comes from negating the comparison.
	 */
	private static void sortRosterStats(ArrayList<RosterStatMin> list, final long statId, final boolean ascending)
	{
		if (statId == -1)
		{
			Collections.sort(list, new Comparator<RosterStatMin>()
			{
				@Override
				public int compare(RosterStatMin arg0, RosterStatMin arg1)
				{
					return ascending
						? arg0.LastName.compareTo(arg1.LastName)
						: -arg0.LastName.compareTo(arg1.LastName);
				}
			});
		}
		else
		{
			Collections.sort(list, new Comparator<RosterStatMin>()
			{
				@Override
				public int compare(RosterStatMin arg0, RosterStatMin arg1)
				{
					// Stat values come from getStat with 0.0f as the second argument and are
					// compared through their own compareTo.
					return ascending
						? arg0.getStat(statId, 0.0f).compareTo(arg1.getStat(statId, 0.0f))
						: -arg0.getStat(statId, 0.0f).compareTo(arg1.getStat(statId, 0.0f));
				}
			});
		}
	}

	//region Helpers
	public static final String PLAYERS_HEADER_STRING = "Players";
	//endregion

	public String getTitle()
	{
		// The data is reloaded first because dispose sets _statCat to null and the title can be
		// requested before the view exists.
		unbundle(true);
		return _statCat.getName();
	}

	/**
	 * Clears the roster list in place and disposes the stats adapter; the next unbundle reloads
	 * _statCat from the arguments.
	 */
	public void dispose()
	{
		if (_roster != null)
		{
			_roster.clear();
		}
		if (_statsAdapter != null)
		{
			_statsAdapter.dispose();
		}
		_statCat = null;
	}

	@Override
	public GTracker getTrackingName()
	{
		unbundle(true);
		// With bigCatTracks set, the doNotUseThis tracker is returned and nothing is logged;
		// otherwise the title is logged at debug level and the category builds its own tracker.
		if (_bigCatTracks)
		{
			return GTracker.doNotUseThis("NoTracky!");
		}
		else
		{
			Utils.log_d(":Tracking:StatCat:", Tracking.Name360.STATS_CATEGORY + " | " + getTitle(), false);
			return _statCat.createTracker();
		}
	}
}
