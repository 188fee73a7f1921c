/*
 * Keeps a header and a vertical list of rows, which rebuild tears down and recreates, and which
 * buildSportsFilterMenu replaces for the sport picker. Each row is a TextView added by addRow,
 * with a divider before every row but the first. _rowCount counts only rows, so the selected
 * position refers to rows alone. Screen rows close the menu and go through ActivityLauncher with
 * an extras bundle, while nav item rows map the item type to a screen. rebuild may run before the
 * view exists, in which case onCreateView replays it; kill releases the activity when it ends.
 */
package com.quavazo.mynews360;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quavazo.mynews360.api.NavItem;
import com.quavazo.mynews360.logic.ActivityLauncher;
import com.quavazo.mynews360.logic.App360;
import com.quavazo.mynews360.logic.AppMts;
import com.quavazo.mynews360.logic.Device;
import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.PianoSignInUtils;
import com.quavazo.mynews360.logic.PortalSettings;
import com.quavazo.mynews360.logic.Tracking;
import com.quavazo.mynews360.logic.User;
import com.quavazo.mynews360.logic.Utils;
import com.quavazo.mynews360.logic.offers.Offer;
import com.quavazo.mynews360.mtsapi.Sport;

import java.util.ArrayList;

/**
 * The side menu of every MyNewsActivity. Its rows are built in code each time the menu opens, so
 * they follow the mode, the signed in user, the nav items and the sport filter.
 */
public class MainMenuFragment extends Fragment
{
    /**
     * Extra keys written into the bundles handed to ActivityLauncher for the opened screens.
     */
    private static final String PARENT_ITEM_ID = "com.quavazo.mynews360.ParentItemId";
    private static final String FOR_MTS = "com.quavazo.mynews360.ForMts";
    private static final String WEB_VIEW_URL = "com.quavazo.mynews360.WebViewUrl";

    /**
     * Set by every rebuild and used as the Context of new rows and to close the menu; it is null
     * after kill.
     */
    private MyNewsActivity _activity;
    private TextView _header;
    private ViewGroup _items;
    /**
     * Position among rows only, with dividers not counted; -1 never equals _rowCount, so no row is
     * marked.
     */
    private int _selected = -1;
    /**
     * Rows added since the last clear; this decides whether a divider goes first and which row is
     * the selected one.
     */
    private int _rowCount = 0;

    public static MainMenuFragment newInstance()
    {
        return new MainMenuFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.main_menu_fragment, container, false);
        _header = view.findViewById(R.id.mainMenuHeader);
        _items = view.findViewById(R.id.mainMenuItems);
        // Replays the last rebuild call, or builds with no selection; the host must be a
        // MyNewsActivity or the cast throws.
        rebuild((MyNewsActivity) getActivity(), _selected);
        return view;
    }

    /**
     * Builds the main list. selected is the position of the row shown as selected, -1 for none.
     * Before the view exists only the arguments are kept, and onCreateView builds with them.
     */
    public void rebuild(MyNewsActivity activity, int selected)
    {
        _activity = activity;
        _selected = selected;
        if (_items == null)
            return;

        // clear also resets _rowCount, which the selected position is counted against.
        clear();

        // A signed-in user's name shows as the header; signed-out users see no header.
        if (User.isSignedIn())
            showHeader(User.getUserName());

        Class<?> startScreen = PortalSettings.getStartScreen();
        // Home is always row 0. In MTS mode with ScoresActivity as the start screen, the next rows
        // are News 1, Schedules 2, Standings 3 and Stats 4.
        addScreenRow(R.string.main_menu_home, startScreen, null);

        if (AppMts.isEnabled())
        {
            // The start screen already has the Home row
            if (startScreen != MtsNewsActivity.class)
                addScreenRow(R.string.main_menu_news, MtsNewsActivity.class, null);
            if (startScreen != ScoresActivity.class)
                addScreenRow(R.string.main_menu_scores, ScoresActivity.class, null);
            addScreenRow(R.string.main_menu_schedules, SchedulesActivity.class, null);

            // SportsSelectView opens stats for 1 and standings for any other value
            Bundle standings = new Bundle();
            standings.putInt(PARENT_ITEM_ID, 0);
            addScreenRow(R.string.main_menu_standings, SportsSelectViewActivity.class, standings);
            Bundle stats = new Bundle();
            stats.putInt(PARENT_ITEM_ID, 1);
            addScreenRow(R.string.main_menu_stats, SportsSelectViewActivity.class, stats);

            addScreenRow(R.string.main_menu_my_teams, MyTeamsActivity.class, null);
            addScreenRow(R.string.main_menu_find_teams, FindTeamsActivity.class, null);

            Bundle forMts = new Bundle();
            forMts.putBoolean(FOR_MTS, true);
            if (!AppMts.PhotosExcluded())
                addScreenRow(R.string.main_menu_photos, PhotosBlockActivity.class, forMts);
            if (!AppMts.VideosExcluded())
                addScreenRow(R.string.main_menu_videos, VideoActivity.class, forMts);

            // Same condition as the filter bar of MyNewsActivity; one sport is always the filter
            if (!MyNewsApp.useOnlyMyTeams() && Sport.getSportsList().size() > 1)
            {
                // The label names the current filter, which falls back to the default sport when
                // none was set.
                addRow(getString(R.string.main_menu_sport_filter, MyNewsApp.getSportFilter().getName()), new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        buildSportsFilterMenu();
                    }
                });
            }
        }

        if (App360.isEnabled() && MyNewsApp.NavItems != null)
        {
            // Top level items only: a category shows its children as tabs, a list header as blocks
            for (final NavItem item : MyNewsApp.NavItems)
            {
                // The item's type string is turned into a NavItemType; a null result is skipped
                // below, along with child items, inactive items and items whose title Utils.isNEW
                // holds for.
                final NavItem.NavItemType type = NavItem.NavItemType.valueOf(item.getType());
                // Promotions are the Offers row below
                if (type == null || type == NavItem.NavItemType.PROMOTION || item.hasParentId()
                        || !item.IsActive() || Utils.isNEW(item.getTitle()))
                    continue;

                // item is final so that each click opens its own nav item.
                addRow(item.getTitle(), new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        openNavItem(item, type);
                    }
                });
            }
        }

        // Offer details need the user's credit, so offers are for signed in users, as on the home screen
        if (Offer.isEnabled() && User.isSignedIn() && Offer.hasVisibleOffers())
            addScreenRow(R.string.main_menu_offers, OffersActivity.class, null);

        // SearchActive is a static flag of MyNewsApp, and the row appears only while it is set.
        if (MyNewsApp.SearchActive)
            addScreenRow(R.string.main_menu_search, SearchActivity.class, null);

        // Settings is always listed, with Sign in or Sign out after it.
        addScreenRow(R.string.main_menu_settings, SettingsActivity.class, null);

        if (User.isSignedIn())
        {
            addRow(getString(R.string.main_menu_sign_out), new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    signOut();
                }
            });
        }
        else
        {
            addRow(getString(R.string.main_menu_sign_in), new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    _activity.closeMainMenu();
                    Utils.promptToSignIn(_activity);
                }
            });
        }

        final String privacyUrl = MyNewsApp.getPrivacyUrl();
        // The row is added only when a privacy URL has been set through MyNewsApp.setPrivacyUrl
        // and Utils.isNEW does not hold for it.
        if (!Utils.isNEW(privacyUrl))
        {
            addRow(getString(R.string.main_menu_privacy), new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    _activity.closeMainMenu();
                    // ACTION_VIEW lets the system pick the app that opens the URL.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(privacyUrl)));
                }
            });
        }
    }

    /**
     * Replaces the list with the sports; picking one sets the filter and reapplies it to a screen
     * that filters by sport.
     */
    public void buildSportsFilterMenu()
    {
        clear();
        // Positions mean nothing in this list, so the current sport is marked by matching it below
        // instead.
        _selected = -1;
        showHeader(getString(R.string.main_menu_sports));

        addRow(getString(R.string.main_menu_back), new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Back returns to the main list with no row selected, whatever was selected
                // before.
                rebuild(_activity, -1);
            }
        });

        ArrayList<Sport> sports = new ArrayList<>();
        // The default sport heads the list, ahead of every sport from Sport.getSportsList.
        sports.add(Sport.getDefault());
        sports.addAll(Sport.getSportsList());

        Sport current = MyNewsApp.getSportFilter();
        for (final Sport sport : sports)
        {
            TextView row = addRow(sport.getName(), new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    MyNewsApp.setSportFilter(sport);
                    _activity.closeMainMenu();
                    // Only a screen that filters by sport reapplies the filter now; either way the
                    // choice is kept in MyNewsApp.
                    if (_activity.iFilterBySport())
                        _activity.applyFilter();
                }
            });
            // Sports match on id and gender together, so the same sport for another gender is not
            // marked.
            if (sport.getSportId() == current.getSportId() && sport.getGender() == current.getGender())
                markSelected(row);
        }
    }

    /**
     * Drops the rows and the activity when the activity ends.
     */
    public void kill()
    {
        // _items is null when the view was never created.
        if (_items != null)
            _items.removeAllViews();
        _activity = null;
    }

    private void clear()
    {
        _items.removeAllViews();
        // The header is hidden by default and shown again only by showHeader.
        _header.setVisibility(View.GONE);
        _rowCount = 0;
    }

    private void showHeader(String text)
    {
        _header.setText(text);
        _header.setVisibility(View.VISIBLE);
    }

    private void addScreenRow(int label, final Class<?> screen, final Bundle extras)
    {
        addRow(getString(label), new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                open(screen, extras);
            }
        });
    }

    private TextView addRow(String label, View.OnClickListener onClick)
    {
        // Dividers go between rows, so the first row has none: three rows add two dividers.
        if (_rowCount > 0)
        {
            View divider = new View(_activity);
            divider.setBackgroundResource(R.color.main_menu_divider_color);
            // Device.getDIPInt(1) converts one density pixel to whole pixels for the divider
            // height.
            _items.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Device.getDIPInt(1)));
        }

        TextView row = new TextView(_activity);
        row.setText(label);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        row.setTextColor(Utils.getColor(getResources(), R.color.main_menu_button_color));
        row.setPadding(Device.getDIPInt(16), Device.getDIPInt(12), Device.getDIPInt(16), Device.getDIPInt(12));
        // Compared before _rowCount is incremented, so a selected value of 0 marks the first row.
        if (_rowCount == _selected)
            markSelected(row);
        row.setOnClickListener(onClick);
        _items.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        _rowCount++;
        // Returned so the sport menu can mark a row after adding it.
        return row;
    }

    // The selected background is light, so its text takes the dark header colour
    private void markSelected(TextView row)
    {
        row.setBackgroundResource(R.color.main_menu_background_selected);
        row.setTextColor(Utils.getColor(getResources(), R.color.main_menu_header_background_color));
    }

    private void open(Class<?> screen, Bundle extras)
    {
        _activity.closeMainMenu();
        ActivityLauncher.launchMenuActivity(_activity, screen, extras);
    }

    /**
     * Forgets the user, and the Piano tokens that would sign them in again at the next start, then
     * returns to the start screen as a sign in does.
     */
    private void signOut()
    {
        User.signOut();
        PianoSignInUtils.saveTokens(null, null);
        // Opens the current start screen with no extras, which also closes the menu.
        open(PortalSettings.getStartScreen(), null);
    }

    /**
     * Opens a nav item the way the home screen's blocks do (HomeActivity.onBlockClicked).
     */
    private void openNavItem(NavItem item, NavItem.NavItemType type)
    {
        Bundle args = new Bundle();
        Class<?> screen;
        // Types without a case return early, so their rows do nothing when clicked.
        switch (type)
        {
            case CATEGORY:
            case SUBCATEGORY:
                screen = CategoryBlockActivity.class;
                args.putLong(PARENT_ITEM_ID, item.getId());
                // Category screens also get the tracking name with the item's title, added to the
                // same extras.
                GTracker.for360(Tracking.Name360.CATEGORY, item.getTitle()).addTo(args);
                break;
            case LIST_HEADER:
                screen = ListHeaderChildSelectActivity.class;
                args.putLong(PARENT_ITEM_ID, item.getId());
                break;
            case CUSTOM_LINK:
                // The link is passed on as it stands, unlike custom pages below.
                screen = WebViewActivity.class;
                args.putString(WEB_VIEW_URL, item.getLink());
                break;
            case CUSTOM_PAGE:
                // Nav items are listed in 360 mode, so pages are relative to the 360 base url
                screen = WebViewActivity.class;
                // combinePaths joins the formatted 360 base URL and the item's link.
                args.putString(WEB_VIEW_URL, Utils.combinePaths(false, App360.getUrlFormatted(), item.getLink()));
                break;
            case PHOTOS:
                screen = PhotosBlockActivity.class;
                break;
            case VIDEOS:
                screen = VideoActivity.class;
                break;
            case WEATHER:
                screen = ForcastActivity.class;
                break;
            default:
                return;
        }
        open(screen, args);
    }
}
