/*
 * Shows a publication's sections for its active rundate as category blocks. It also shows a date
 * header, a button that opens the e-edition reader and a calendar for picking another rundate.
 * onCreate reads the publication id and tracker from the launching intent and calls loadByDate.
 * loadByDate resets the views, downloads the publication on a background thread and hands the
 * resulting section list to a BlockActivityHelper. Picking a calendar date stores it with
 * setActiveRundate and calls loadByDate again, which reads the active rundate back and repeats the
 * whole load.
 */
package com.quavazo.mynews360;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.astuetz.PagerSlidingTabStrip;
import com.quavazo.mynews360.api.Publication;
import com.quavazo.mynews360.api.Rundates;
import com.quavazo.mynews360.api.Section;
import com.quavazo.mynews360.api.Subscription;
import com.quavazo.mynews360.logic.ActiveCalendar;
import com.quavazo.mynews360.logic.ActivityLauncher;
import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.SubCategory;
import com.quavazo.mynews360.logic.SubCategorySection;
import com.quavazo.mynews360.logic.User;
import com.quavazo.mynews360.logic.Utils;
import com.quavazo.mynews360.logic.categoryBlocks.BlockActivityHelper;
import com.roomorama.caldroid.CaldroidListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class MyNewsLegacyActivity extends MyNewsActivity {
    private static final String TAG = ":CatBlockAct:";
    /**
     * Null until the first category load succeeds, then replaced by a new helper on each later
     * successful load; loadByDate resets it before starting.
     */
    private BlockActivityHelper _helper;
    private GTracker _tracker;

    @Override
    public void onResume () {
        // The helper exists only after the background load has finished, so resume and pause can
        // arrive before it is set.
        if (_helper != null)
            _helper.onResume();
        super.onResume();
    }

    @Override
    public void onPause() {
        if (_helper != null)
            _helper.onPause();
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mynews_legacy_activity);
        final Intent intent = getIntent();
        String pubId = intent.getStringExtra("com.quavazo.mynews360.PublicationId");
        _tracker = GTracker.from(intent);
        // A tracker is mandatory: without one onCreate throws and the activity never gets to load
        // anything.
        if (_tracker == null)
            throw new IllegalArgumentException("You must provide a tracking name!");
        loadByDate(pubId);
    }

    /**
     * Restores the default view state, then either shows the error text at once or starts the
     * download; it runs again with the same id whenever the user picks a calendar date.
     */
    private void loadByDate(final String publicationId) {
        if (_helper != null)
            _helper.reset();
        final View master = findViewById(R.id.catBlockMaster);
        final View errorText = findViewById(R.id.errorText);
        final PagerSlidingTabStrip tabs = (PagerSlidingTabStrip)findViewById(R.id.tabStrip);
        final Space tabSpacer = (Space)findViewById(R.id.tabStripSpacer);
        errorText.setVisibility(View.GONE);
        master.setVisibility(View.VISIBLE);
        tabs.setVisibility(View.GONE);
        final ViewGroup.LayoutParams lp = tabSpacer.getLayoutParams();
        // Gives the spacer weight 1 while the tab strip is hidden so it takes up the free space;
        // this builds LinearLayout params, so it relies on the spacer sitting in a LinearLayout.
        tabSpacer.setLayoutParams(new LinearLayout.LayoutParams(lp.width, lp.height, 1));

        final Publication pub = MyNewsApp.getPublisher(true).getPublicationById(publicationId);
        // Ids that Utils.isNEW accepts, and ids the publisher doesn't know, go straight to the
        // error text with no download.
        if (Utils.isNEW(publicationId) || pub == null) {
            master.setVisibility(View.GONE);
            errorText.setVisibility(View.VISIBLE);
            return;
        }

        final String rundate = pub.getActiveRundate();
        // The stored rundate is in month/day/year form and is shown as a long date with the
        // weekday and month spelled out.
        final Calendar dt = Utils.tryParseDate(rundate, "MM/dd/yyyy");
        final TextView dateHeader = (TextView)findViewById(R.id.dateHeader);
        dateHeader.setText(Utils.formatDate(dt, "EEEE, MMMM d, yyyy"));

        findViewById(R.id.publicationBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Bundle args = new Bundle();
                args.putString("com.quavazo.mynews360.PublicationId", publicationId);
                ActivityLauncher.launchMenuActivity(MyNewsLegacyActivity.this, EEditionReaderActivity.class, args);
            }
        });

        findViewById(R.id.calendar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                closeMainMenu();

                new ActiveCalendar();

                final Subscription subscription = User.getSubscription(publicationId);
                // Without a subscription for this publication the calendar button does nothing
                // beyond closing the main menu.
                if (subscription == null)
                    return;
                new AsyncTask<Void, Void, Rundates>() {
                    @Override
                    protected Rundates doInBackground(Void... params) {
                        return subscription.downloadRundates();
                    }

                    @Override
                    protected void onPostExecute(Rundates rundates) {
                        final ActiveCalendar activeCalendar = new ActiveCalendar();
                        final Bundle args = new Bundle();
                        final Calendar now = Calendar.getInstance(); // picks up current TZ
                        // Calendar.MONTH counts from zero, so one is added to make January 1 in
                        // the calendar arguments.
                        args.putInt("month", now.get(Calendar.MONTH) + 1);
                        args.putInt("year", now.get(Calendar.YEAR));
                        activeCalendar.setArguments(args);
                        activeCalendar.setActiveDates(rundates);
                        activeCalendar.setCaldroidListener(new CaldroidListener() {
                            @Override
                            public void onSelectDate(Date date, View view) {
                                // The chosen date is written back in the calendar's own format;
                                // the calendar is closed before loadByDate rebuilds the screen for
                                // that rundate.
                                pub.setActiveRundate(activeCalendar.format(date));
                                closeCalendar(activeCalendar);
                                loadByDate(publicationId);
                            }
                        });
                        showCalendar(activeCalendar);
                    }
                }.execute();
            }
        });

        // Runs on the thread pool, so the section download is not queued behind the serial
        // rundates task started from the calendar button.
        new AsyncTask<Void, Void, ArrayList<SubCategory>>() {
            @Override
            protected ArrayList<SubCategory> doInBackground(final Void... voids) {
                try {
                    return buildCategoryListFromPublicationId(publicationId, rundate);
                } catch (Exception e) {
                    // Any exception is logged and turned into null, which onPostExecute handles
                    // the same way as a publication with no sections.
                    Utils.log_e(TAG, "Unable to load legacy categories. Ex: " + e.getMessage(), false);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(final ArrayList<SubCategory> subCategories) {
                if (subCategories == null) {
                    master.setVisibility(View.GONE);
                    errorText.setVisibility(View.VISIBLE);
                } else {
                    // A new helper is bound to the activity's content root on each successful load
                    // and given the sections.
                    _helper = new BlockActivityHelper(MyNewsLegacyActivity.this);
                    final FragmentManager fm = getSupportFragmentManager();
                    _helper.onCreate(MyNewsLegacyActivity.this.findViewById(android.R.id.content), fm);
                    _helper.setSubCategories(subCategories);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns null when the download yields nothing or zero sections. Null sections and sections
     * with no pages are skipped, so the list can still come back empty, and the caller treats an
     * empty list as success.
     */
    public static ArrayList<SubCategory> buildCategoryListFromPublicationId(final String publicationId, final String rundate) {
        final ArrayList<SubCategory> categories = new ArrayList<>();
        final Publication publication = Publication.download(publicationId, rundate, null, true);
        if (publication == null || publication.getSections().size() == 0)
            return null;
        for (final Section section : publication.getSections()){
            if (section != null && !section.getPages().isEmpty())
                categories.add(new SubCategorySection(section, rundate));
        }
        return categories;
    }

    @Override
    public GTracker getTrackingName() {
        // Returns the tracker taken from the launching intent in onCreate.
        return _tracker;
    }
}
