/*
 * Shows sports news as category blocks, forwarding create, resume and pause to a
 * BlockActivityHelper. onCreate builds the subcategory list on a background thread. If the intent
 * carries a story id, that story is taken from the current reader list or downloaded, added to
 * recent stories, and set as the open-to story before the list reaches the helper. The list holds
 * one category per followed team when only-my-teams applies, plus a combined category placed
 * first.
 */
package com.quavazo.mynews360;

import android.os.AsyncTask;
import android.os.Bundle;

import com.quavazo.mynews360.api.Story;
import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.SubCategory;
import com.quavazo.mynews360.logic.SubCategoryMts;
import com.quavazo.mynews360.logic.Tracking;
import com.quavazo.mynews360.logic.User;
import com.quavazo.mynews360.logic.Utils;
import com.quavazo.mynews360.logic.categoryBlocks.BlockActivityHelper;
import com.quavazo.mynews360.mtsapi.StoryPortal;
import com.quavazo.mynews360.mtsapi.Team;
import com.quavazo.mynews360.mtslogic.iFilterBySport;

import java.util.ArrayList;

public class MtsNewsActivity extends MyNewsActivity implements iFilterBySport {
    private static final String TAG = ":MtsNewsAct:";

    /**
     * Null until onCreate, so the lifecycle forwards check it first.
     */
    private BlockActivityHelper _helper;
    /**
     * Set on the background thread and read in onPostExecute, which runs after doInBackground
     * returns.
     */
    private boolean             _storyAdded;

    @Override
    public void onResume() {
        if(_helper != null) _helper.onResume();
        super.onResume();
    }

    @Override
    public void onPause() {
        if(_helper != null) _helper.onPause();
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.category_block_activity);
        _helper = new BlockActivityHelper(this);
        _helper.onCreate(findViewById(android.R.id.content), this.getSupportFragmentManager());

        // Defaults to -1 when the extra is absent, and any value of 0 or less means no story to
        // open.
        final long openToStoryId = (long)Utils.getExtraNumber(getIntent().getExtras(), "com.quavazo.mynews360.OpenToStoryId", -1);

        new AsyncTask<Void, Void, ArrayList<SubCategory>>() {
            @Override
            protected ArrayList<SubCategory> doInBackground(Void... voids) {
                // Any exception is logged and turns into a null list passed to setSubCategories.
                try {
                    return buildCategoryListFromStoryId(openToStoryId);
                } catch (Exception ex) {
                    Utils.log_e(TAG, "Unable to load Categories. Ex: " + ex.getMessage(), false);
                }

                return null;
            }

            @Override
            protected void onPostExecute(ArrayList<SubCategory> subCategories) {
                // The open-to story is set before the subcategories, and its id is passed as a
                // string.
                if(_storyAdded) {
                    _helper.setOpenToStory("" + openToStoryId);
                }
                _helper.setSubCategories(subCategories);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private ArrayList<SubCategory> buildCategoryListFromStoryId(long openToStoryId) {
        if(openToStoryId <= 0) {
            return buildCategoryListForMts();
        }

        StoryPortal story = null;

        if(MyNewsApp.getCurrentStoryReaderList() != null) {
            for(Story loop : MyNewsApp.getCurrentStoryReaderList()) {
                // Matches on id and on exact class StoryPortal, so subclasses of StoryPortal are
                // skipped.
                if(!loop.getId().equals(openToStoryId) || loop.getClass() != StoryPortal.class) {
                    continue;
                }

                story = (StoryPortal)loop;
                break;
            }
        }

        if(story == null) {
            story = StoryPortal.downloadById(openToStoryId);
        }

        // If neither the reader list nor the download yields the story, the plain list is returned
        // and _storyAdded stays false.
        if(story == null) {
            return buildCategoryListForMts();
        }

        _storyAdded = true;
        SubCategoryMts.addRecentStory(story);
        return buildCategoryListForMts();
    }

    private ArrayList<SubCategory> buildCategoryListForMts() {
        ArrayList<SubCategory> ans = new ArrayList<>();
        SubCategoryMts mySports = null;
        // For example, 3 followed teams give 3 team categories plus a combined one holding them, 4
        // in all. One team gives just 1, and 6 teams give 6 plus one sport-filter category.
        if (MyNewsApp.useOnlyMyTeams() && User.isSignedIn() && User.getTeamLinks().size() > 0) {

            for (Long id : User.getTeamLinks()) {
                Team info = Team.getTeamInfo(id);
                SubCategoryMts cat = new SubCategoryMts(new SubCategoryMts.Filters(info));
                ans.add(cat);
            }

            if (User.getTeamLinks().size() > 1) {
                // I don't display a My Sports category if only one team is followed.  Only show if more than 1.
                if (User.getTeamLinks().size() < 5) {
                    //if we are only picking a few teams, I show them all individually, then allow them all to be viewed together on one subcategory
                    //by adding all the subcats to a list.
                    mySports = new SubCategoryMts(new ArrayList<SubCategory>(ans));
                } else {
                    //if 5 or more are selected use the sport filter instead
                    mySports = new SubCategoryMts(new SubCategoryMts.Filters(MyNewsApp.getSportFilter()));
                }
            }
        } else {
            mySports = new SubCategoryMts(new SubCategoryMts.Filters(MyNewsApp.getSportFilter()));
        }

        if (mySports != null) {
            // Index 0 puts the combined category ahead of the individual teams.
            ans.add(0, mySports);
        }

        return ans;
    }

    @Override
    public GTracker getTrackingName() {
        return GTracker.for360(Tracking.Name360.NEWS);
    }
}
