/*
 * Shows a team's statistics: a background task fetches the stats for the team id passed in the
 * arguments, then the UI thread lists team-wide totals per category and draws a switchable player
 * section below them. The switch flips that section between a leaders view, showing the first
 * roster entry of each stat, and one sortable table per category, with a column count derived from
 * screen width. Tapping a table header rebuilds that table in place. Each rebuild re-reads the
 * categories through the static Stats accessors with the saved column count, so the category index
 * stored on each table must keep pointing at the same category. Detaching cancels the fetch.
 */
package com.quavazo.mynews360;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.Tracking;
import com.quavazo.mynews360.logic.Utils;
import com.quavazo.mynews360.mtsapi.Stats;
import com.quavazo.mynews360.mtslogic.PlayerEntry;
import com.quavazo.mynews360.mtslogic.RosterStat;
import com.quavazo.mynews360.mtslogic.StatCategory;
import com.quavazo.mynews360.mtslogic.StatDescription;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class TeamStatsFragment extends MyNewsFragment {
    /**
     * Stores the team id under the "teamid" key, which onCreateView reads back; a fragment not
     * built here has no arguments to read.
     */
    public static TeamStatsFragment newInstance(long teamId){
        TeamStatsFragment onesTeamMtsStats = new TeamStatsFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("teamid", teamId);
        onesTeamMtsStats.setArguments(bundle);

        return onesTeamMtsStats;
    }

    /**
     * Number of stat columns per table, set by DrawView in table mode and reused by createTable
     * and GetPlayerValues so all three get the same list from Stats.getStatCategoriesForTable.
     */
    private int mTableColCount;
    private DisplayMetrics dm;
    private ArrayList<ImageView> lstArrows;
    /**
     * Holder for the switchable player section; set in onCreateView, and DrawView does nothing
     * while it is null.
     */
    LinearLayout llPlayerStats = null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Kept so onDetach can cancel the fetch.
     */
    private AsyncTask<Void, Void, Stats> createViewTask = null;
    private Stats mStats = null;
    /**
     * True while the leaders view is shown; starts true to match the first DrawView(true, ...)
     * call, and the switch flips it.
     */
    private boolean mSitchLeaders = true;
    @Override
    public void onDetach() {
        // A cancelled AsyncTask delivers onCancelled instead of onPostExecute, so no views are
        // built for a detached fragment if this runs before the fetch ends.
        if (null != createViewTask) {
            createViewTask.cancel(true);
        }

        super.onDetach();
    }

    /**
     * Rebuilds the player section. With leaders true, each category that has descriptions gets a
     * grey header, then each description with roster stats gets its name plus the first roster
     * entry's player and value. With leaders false, each such category gets a table, first drawn
     * descending on its first column.
     */
    private void DrawView(boolean leaders, final ViewGroup container) {
        if(llPlayerStats == null){
            return;
        }
        // Clearing first lets the switch call this again and again without stacking views.
        llPlayerStats.removeAllViews();

        ArrayList<StatCategory> lstStats = Stats.getStatCategories();
        ArrayList<StatCategory> lstColStats;

        if (leaders) {
            lstColStats = lstStats;
        } else {
            // Number of stat columns that fit beside the 125dp name column, at 70dp each
            dm = container.getContext().getResources().getDisplayMetrics();
            int scroll_width = dm.widthPixels;
            // Example: 1080 px wide at density 3 gives 125dp = 375 px and 70dp = 210 px, so (1080
            // - 375) / 210 = 3 columns; integer division drops the remainder, and a screen
            // narrower than 195dp gives 0.
            mTableColCount = (scroll_width -(int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 125, dm))/ (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 70, dm);
            // createTable and GetPlayerValues repeat this call with the same count, so index k
            // below names the same category there.
            lstColStats = Stats.getStatCategoriesForTable(mTableColCount);
        }

        for (int k = 0; k < lstColStats.size(); k++) {
            StatCategory scat = lstColStats.get(k);
            // Categories without descriptions are skipped, but k still counts them, so table tags
            // stay valid indexes into lstColStats.
            if (scat.GetStatDescriptions().size() > 0) {
                TextView tvCatStatsName = new TextView(container.getContext());
                tvCatStatsName.setText(scat.getCategoryName());
                tvCatStatsName.setTextColor(Color.parseColor("#FFFFFF"));
                tvCatStatsName.setBackgroundColor(Color.parseColor("#666666"));
                tvCatStatsName.setPadding(15, 15, 0, 15);
                tvCatStatsName.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

               llPlayerStats.addView( tvCatStatsName );

                if(leaders) {
                    for (StatDescription sd : scat.GetStatDescriptions()) {
                        // Descriptions with a null or empty roster list are skipped, so get(0)
                        // below always has an entry.
                        if (sd.GetRosterStats() != null && sd.GetRosterStats().size() > 0) {

                            TextView tvStatDescrip = new TextView(container.getContext());
                            tvStatDescrip.setText(sd.getDescriptionName());
                            tvStatDescrip.setTextColor(Color.parseColor("#b30000"));
                            tvStatDescrip.setPadding(15, 15, 0, 15);
                            tvStatDescrip.setLayoutParams(new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT));

                            llPlayerStats.addView( tvStatDescrip );
                            LinearLayout ll = new LinearLayout(container.getContext());
                            ll.setLayoutParams(new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT));
                            ll.setOrientation(LinearLayout.HORIZONTAL);
                            // Only the first roster entry is shown; nothing here sorts the list,
                            // so the order Stats returns decides who appears.
                            RosterStat topRosterStat = sd.GetRosterStats().get(0);

                            String playerName = Stats.getPlayerName(topRosterStat.getRosterId());
                            TextView tvPlayerName = new TextView(container.getContext());
                            tvPlayerName.setText(playerName);
                            tvPlayerName.setTextColor(Color.parseColor("#000000"));
                            tvPlayerName.setPadding(15, 15, 0, 15);
                            // Weight 1 on the name and 0 on the value lets the name take the spare
                            // width and pushes the value to the right edge.
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                            tvPlayerName.setLayoutParams(params);
                            ll.addView(tvPlayerName);
                            TextView tvPlayerValue = new TextView(container.getContext());
                            // Truncated toward zero, so 7.9 shows as 7.
                            tvPlayerValue.setText(String.valueOf(topRosterStat.getValue().intValue()));
                            tvPlayerValue.setTextColor(Color.parseColor("#000000"));
                            tvPlayerValue.setPadding(0, 0, 25, 5);
                            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT, 0f);
                            tvPlayerValue.setLayoutParams(params);
                            ll.addView(tvPlayerValue);
                            llPlayerStats.addView(ll);

                            //Draw divider line
                            int px = (int) TypedValue.applyDimension(
                                    TypedValue.COMPLEX_UNIT_DIP,
                                    1,
                                    getResources().getDisplayMetrics()
                            );
                            View viewGray = new View(container.getContext());
                            LinearLayout.LayoutParams vparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px);
                            viewGray.setLayoutParams(vparams);
                            viewGray.setBackgroundColor(Color.parseColor("#000000"));  /* to set background color of view.*/
                            llPlayerStats.addView(viewGray);
                        }
                    }

                }else{
                    TableLayout tb = new TableLayout(container.getContext());
                    // The tag holds the category index; the header click handler reads it back to
                    // rebuild this same table.
                    tb.setTag(k);
                    // Initial state: sort 0, which means descending, on column 0.
                    createTable(tb, k, container, 0, 0);
                    llPlayerStats.addView(tb);
                }
            }
        }
    }

    /**
     * Clears and refills one category table. It builds a header row with a blank 125dp name cell
     * and one clickable cell per stat description. Then it adds a row for each player with any
     * non-zero value, in the order GetPlayerValues returns for column col: descending when sort is
     * 0, ascending otherwise. A header tap calls this again on the same table.
     */
    private void createTable(TableLayout lv, int k, final ViewGroup container, int sort, final int col){
        lv.removeAllViews();
        lv.setBackgroundColor(Color.parseColor("#FFFFFF"));
        int colheight = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics());
        // The 70dp width matches the divisor DrawView used to pick the column count.
        int colwidth = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 70, getResources().getDisplayMetrics());
        TableRow.LayoutParams paramsRow = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams paramsCell = new LinearLayout.LayoutParams (colwidth, colheight, 1.0f);
        TableLayout.LayoutParams paramsTable = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        TableLayout.LayoutParams params_header = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));
        TableRow tr = new TableRow(container.getContext());
        tr.setLayoutParams(paramsRow);
        TextView tvPlayerName = new TextView(container.getContext());
        TableRow.LayoutParams paramsAbroCell = new TableRow.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 125, getResources().getDisplayMetrics()), colheight);
        tvPlayerName.setLayoutParams(paramsAbroCell);
        tvPlayerName.setPadding(10, 0, 10, 0);
        tr.addView(tvPlayerName);
        tr.setBackgroundColor(Color.parseColor("#FFFFFF"));

        // k must be a valid index into this list, which holds only while mTableColCount is the
        // value DrawView used.
        ArrayList<StatDescription> lstSD = Stats.getStatCategoriesForTable(mTableColCount).get(k).GetStatDescriptions();
        for (int m = 0; m < lstSD.size(); m++) {
            final StatDescription sd = lstSD.get(m);
            final LinearLayout llCatDesc = new LinearLayout(container.getContext());
            llCatDesc.setLayoutParams(new TableRow.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    colheight));
            llCatDesc.setOrientation(LinearLayout.HORIZONTAL);
            llCatDesc.setBackgroundColor(Color.parseColor("#FFFFFF"));
            llCatDesc.setPadding(0, 0, 5, 0);
            final TextView tvStatC = new TextView(container.getContext());
            tvStatC.setText(sd.getDescriptionAbbrev());
            tvStatC.setTextColor(Utils.getColor(getResources(), R.color.main_menu_header_text_color));
            tvStatC.setBackgroundColor(Utils.getColor(getResources(), R.color.main_menu_header_background_color));
            tvStatC.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            tvStatC.setLayoutParams(paramsCell);
            llCatDesc.addView(tvStatC);

            ImageView ivArrow = new ImageView(container.getContext());
            // The arrow image shows the direction this table is currently drawn in.
            if (sort == 0) {
                ivArrow.setImageResource(R.drawable.sortarrow_desc);

            } else {
                ivArrow.setImageResource(R.drawable.sortarrow_asc);

            }
            ivArrow.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    colheight));
            ivArrow.setBackgroundColor(Utils.getColor(getResources(), R.color.main_menu_header_background_color));
            ivArrow.setPadding(0, 0, 3, 0);
            // Every arrow gets the same tag, the direction this table was drawn with, which the
            // click handler reads back.
            ivArrow.setTag(sort);
            // Copy of m for the listener, since the anonymous class needs a final value.
            final int c = m;
            // Only the arrow of the sorted column shows; the others are GONE and take no space.
            if (m == col) {
                ivArrow.setVisibility(View.VISIBLE);
            } else {
                ivArrow.setVisibility(View.GONE);
            }

            llCatDesc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // llCatDesc sits in the header TableRow, whose parent is the TableLayout, so
                    // two getParent calls reach the table and its category tag.
                    TableLayout tb = (TableLayout) llCatDesc.getParent().getParent();
                    int k = (int) tb.getTag();
                    int sort = 0;
                    // Child 1 is the arrow because tvStatC is added first and the arrow right
                    // after this listener. Since all arrows share one tag, a tap on any column
                    // flips the direction: a table drawn descending on column 0 becomes ascending
                    // on the tapped column.
                    if ((int) ((ImageView) llCatDesc.getChildAt(1)).getTag() == 0) {
                        sort = 1;
                    } else {
                        sort = 0;
                    }
                    // Redraws the whole table, header included, so arrows and rows match the new
                    // sort.
                    createTable(tb, k, container, sort, c);
                }
            });
            llCatDesc.addView(ivArrow);
            tr.addView(llCatDesc);
        }

        lv.addView(tr);
        // Entries arrive already sorted on column col.
        ArrayList<PlayerEntry> lstPE = GetPlayerValues(k,sort,col);

        for (int i = 0; i < lstPE.size(); i++) {
            PlayerEntry pe = lstPE.get(i);
            TableRow trr = new TableRow(container.getContext());
            trr.setLayoutParams(paramsRow);
            trr.setBackgroundColor(Color.parseColor("#FFFFFF"));
            TextView tvPlayer = new TextView(container.getContext());
            //Player name cell
            tvPlayer.setPadding(10, 0, 10, 0);
            // One line with an ellipsis keeps long names from growing the 25dp row.
            tvPlayer.setMaxLines(1);
            tvPlayer.setEllipsize(TextUtils.TruncateAt.END);
            TableRow.LayoutParams paramsPlayerCell = new TableRow.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 125, getResources().getDisplayMetrics()), colheight);
            tvPlayer.setLayoutParams(paramsPlayerCell);
            tvPlayer.setTextColor(Color.BLACK);
            tvPlayer.setText(Stats.getPlayerName(pe.getRosterId()));
            trr.addView(tvPlayer);
            boolean playerEmpty = true;
            for (int n = 0; n < lstSD.size(); n++) {
                StatDescription sd = lstSD.get(n);
                TextView tvVal = new TextView(container.getContext());
                tvVal.setLayoutParams(new TableRow.LayoutParams(
                        colwidth,
                        colheight));
                tvVal.setGravity(Gravity.CENTER);
                tvVal.setTextColor(Color.BLACK);
                // The > test unboxes this value, so it throws if the entry holds no value under
                // this description id.
                Float value = pe.getPlayerStats().get(sd.getStatDescriptionId());
                if (value > 0) {
                    playerEmpty = false;
                }

                // String.valueOf on a Float keeps the decimal, so 12 shows as "12.0", unlike the
                // leaders and team views, which show ints.
                tvVal.setText(String.valueOf(value));
                trr.addView(tvVal);
            }
            // Players with no non-zero stat in this category are left out
            if (!playerEmpty) {
                lv.addView(trr, paramsTable);
            }
        }
    }


    /**
     * Builds one PlayerEntry per key of Stats.getPlayers(). For each description of category k it
     * stores the player's first matching roster value, or 0 when there is none or the roster list
     * is null, then sorts on description col. Example: A has a roster value of 5 and B none, so B
     * gets 0 and a descending sort puts A first.
     */
    private ArrayList<PlayerEntry> GetPlayerValues(int k, int sort, int col) {
        ArrayList<PlayerEntry> lstPE = new ArrayList<PlayerEntry>();
        ArrayList<StatDescription> lstSD = Stats.getStatCategoriesForTable(mTableColCount).get(k).GetStatDescriptions();
        for (Long rosterId : Stats.getPlayers().keySet()) {
            PlayerEntry pe = new PlayerEntry(rosterId);
            for (int n = 0; n < lstSD.size(); n++) {
                Boolean found = false;
                if(lstSD.get(n).GetRosterStats() != null) {
                    for (int i = 0; i < lstSD.get(n).GetRosterStats().size(); i++) {
                        RosterStat rs = lstSD.get(n).GetRosterStats().get(i);
                        // break keeps only the first matching entry, so a second roster entry for
                        // the same player is ignored.
                        if (rosterId == rs.getRosterId()) {
                            pe.AddStat(rs.getStatId(), rs.getValue());
                            found = true;
                            break;
                        }
                    }
                }
                if (!found) {
                    // The zero filler gives every entry a value for this description, so rows and
                    // comparators can read it.
                    pe.AddStat(lstSD.get(n).getStatDescriptionId(), 0F);
                }
            }
            lstPE.add(pe);
        }

        // col must index lstSD; callers pass 0 or a header index, and DrawView never builds a
        // table for a category with no descriptions, so lstSD is not empty here.
        if (sort == 0) {
            sortDscPlayersByDescId(lstPE, lstSD.get(col).getStatDescriptionId());
        } else {
            sortAscPlayersByDescId(lstPE, lstSD.get(col).getStatDescriptionId());
        }

        return lstPE;
    }


        private void sortDscPlayersByDescId(ArrayList<PlayerEntry> pes, long descId) {
        Collections.sort(pes, new SortDscByVal(descId));
    }

    private void sortAscPlayersByDescId(ArrayList<PlayerEntry> pes, long descId) {
        Collections.sort(pes, new SortAscByVal(descId));
    }

    /**
     * Orders entries by their value under statdescId, highest first, by comparing the second
     * argument to the first. Collections.sort is stable, so ties keep the key-set order of
     * Stats.getPlayers(). Float.compareTo ranks NaN above every number.
     */
    static class SortDscByVal implements Comparator<PlayerEntry> {
        private Long statdescId;

        public SortDscByVal(Long id) {
            statdescId = id;
        }

        public int compare(PlayerEntry o1, PlayerEntry o2) {
            Float value1 = o1.getPlayerStats().get(statdescId);
            Float value2 = o2.getPlayerStats().get(statdescId);
            return value2.compareTo(value1);
        }
    }

    /**
     * Same lookup, lowest first; compareTo on a missing, null value throws NullPointerException.
     */
    static class SortAscByVal implements Comparator<PlayerEntry> {
        private Long statdescId;

        public SortAscByVal(Long id) {
            statdescId = id;
        }

        public int compare(PlayerEntry o1, PlayerEntry o2) {
            Float value1 = o1.getPlayerStats().get(statdescId);
            Float value2 = o2.getPlayerStats().get(statdescId);
            return value1.compareTo(value2);
        }
    }

    @Override
    public GTracker getTrackingName() {
        return GTracker.for360(Tracking.Name360.TEAM_STATS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching, since the fragment manager adds the view to container.
        View view = inflater.inflate(R.layout.team_stats_fragment, container, false);

        final ProgressBar pbProgressbar = (ProgressBar) view.findViewById(R.id.pbProgressbar);
        final TextView tvNoStandingsMessage = (TextView) view.findViewById(R.id.tvNoStandingsMessage);
        final ScrollView lvItemsList = (ScrollView) view.findViewById(R.id.lvItemsList);
        final LinearLayout llStats = (LinearLayout) view.findViewById(R.id.statslayout);
        // Reads the key stored by newInstance.
        final long teamId = getArguments().getLong("teamid");
        final TextView tx_leader = (TextView) view.findViewById(R.id.tx_leader);
        final TextView tx_all = (TextView) view.findViewById(R.id.tx_all);
        final ImageView imgSwitch = (ImageView) view.findViewById(R.id.imgswitch);
        // Set before the task starts so DrawView finds it when onPostExecute calls it.
        llPlayerStats = (LinearLayout) view.findViewById(R.id.llPlayerStats);
        final LinearLayout llswitchholder = (LinearLayout) view.findViewById(R.id.llswitchholder);

        // Fetches on a worker thread; onPostExecute then builds every view on the UI thread.
        createViewTask = new AsyncTask<Void, Void, Stats>() {
            @Override
            protected Stats doInBackground(Void... voids) {

                // Skips the fetch if the task was cancelled before it began.
                if (isCancelled()) {
                    return null;
                }

                Stats stats = Stats.getTeamStats(teamId);

                return stats;
            }

            @Override
            protected void onPostExecute(Stats results) {
                if (isCancelled()) {
                    return;
                }
                pbProgressbar.setVisibility(View.GONE);
                // Categories come from the static Stats accessors rather than from results; a null
                // result or an empty category list shows the empty message in place of the list.
                if (results == null|| Stats.getStatCategories() == null || Stats.getStatCategories().size() == 0) {
                    lvItemsList.setVisibility(View.GONE);
                    tvNoStandingsMessage.setVisibility(View.VISIBLE);
                } else {
                    int pixels = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                    mStats = results;
                    for (StatCategory scat : Stats.getStatCategories()){
                        if (isCancelled()) {
                            return;
                        }
                        // hasCat delays adding the category header until its first team stat, so a
                        // category with only player stats gets no header.
                        boolean hasCat = false;
                        if (scat.GetStatDescriptions().size() > 0){
                            TextView tvCatStatsName = new TextView(container.getContext());
                            tvCatStatsName.setText(scat.getCategoryName());
                            tvCatStatsName.setTextColor(Color.parseColor("#b30000"));
                            tvCatStatsName.setPadding(15, 15, 0, 15);
                            tvCatStatsName.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
                            for (StatDescription sd : scat.GetStatDescriptions()){
                                if (isCancelled()) {
                                    return;
                                }
                                // Only descriptions marked as team stats appear in this top
                                // section.
                                if(sd.getIsTeam()){
                                    LinearLayout ll = new LinearLayout(container.getContext());
                                    ll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
                                    ll.setOrientation(LinearLayout.HORIZONTAL);

                                    TextView tvStatDescrip = new TextView(container.getContext());
                                    tvStatDescrip.setText(sd.getDescriptionName());
                                    tvStatDescrip.setPadding(15, 0, 0, 5);
                                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                            ViewGroup.LayoutParams.WRAP_CONTENT,
                                            ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                                    tvStatDescrip.setLayoutParams(params);
                                    tvStatDescrip.setTextColor(Color.BLACK);
                                    ll.addView(tvStatDescrip);

                                    // Team total is the sum over all roster entries
                                    float topStatValue = 0;
                                    if (sd.GetRosterStats() != null) {
                                        for (RosterStat rs : sd.GetRosterStats()) {
                                            topStatValue +=  rs.getValue();
                                        }
                                    }

                                    TextView tvStatValue = new TextView(container.getContext());
                                    // The sum is cut to int after adding, so 2.5 + 3.7 = 6.2 shows
                                    // as 6.
                                    tvStatValue.setText(String.valueOf((int)topStatValue));
                                    tvStatValue.setPadding(0, 0, 25, 5);
                                    params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                            ViewGroup.LayoutParams.WRAP_CONTENT, 0f);
                                    tvStatValue.setLayoutParams(params);
                                    tvStatValue.setTextColor(Color.BLACK);
                                    ll.addView(tvStatValue);

                                    if(!hasCat){
                                        llStats.addView( tvCatStatsName );
                                        hasCat = true;
                                    }


                                    llStats.addView(ll);
                                }
                            }
                        }
                    }

                    llswitchholder.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // Flips the mode, swaps the switch image and redraws; DrawView clears
                            // the section first, so repeated taps do not pile up views.
                            mSitchLeaders = !mSitchLeaders;

                            Drawable result = ContextCompat.getDrawable(getActivity(),
                                    mSitchLeaders ? R.drawable.switch1 : R.drawable.switch2);

                            imgSwitch.setImageDrawable(result);
                            DrawView(mSitchLeaders, container);
                        }
                    });
                    // The switch shows only when stats were found.
                    llswitchholder.setVisibility(View.VISIBLE);

                    // The first draw is the leaders view, matching mSitchLeaders' starting value.
                    DrawView(true, container);

                }
            }

        };

        // The thread pool executor runs this fetch alongside other AsyncTasks instead of queuing
        // it on the default serial executor.
        createViewTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return view;


    }
}
