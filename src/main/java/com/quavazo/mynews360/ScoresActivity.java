/*
 * Shows a scores screen on the shared category-block layout. onCreate inflates the layout, greys
 * the master view, and passes the content root and fragment manager to a helper. It then gives the
 * helper a scores sub-category built from the app's current sport filter. Resume and pause are
 * passed on to that helper once it exists.
 */
package com.quavazo.mynews360;

import android.graphics.Color;
import android.os.Bundle;

import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.SubCategoryScores;
import com.quavazo.mynews360.logic.Tracking;
import com.quavazo.mynews360.logic.categoryBlocks.BlockActivityHelper;
import com.quavazo.mynews360.mtslogic.iFilterBySport;

/**
 * A blocks activity that shows scores, filtered by the selected sport.
 */

public class ScoresActivity extends MyNewsActivity implements iFilterBySport {
    private BlockActivityHelper _helper;

    //region ~~/**** LIFE-CYCLES ****/
    @Override
    public void onResume() {
        // The helper is only assigned in onCreate, so both lifecycle hooks guard against it being
        // null.
        if (_helper != null) {
            _helper.onResume();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        if (_helper != null) {
            _helper.onPause();
        }

        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.category_block_activity);
        findViewById(R.id.catBlockMaster).setBackgroundColor(Color.parseColor("#e5e5e5"));

        // setup the helper
        _helper = new BlockActivityHelper(this);
        // The helper's onCreate runs before setSubCategories, so the sub-categories are set on a
        // helper that already has its views.
        _helper.onCreate(findViewById(android.R.id.content), getSupportFragmentManager());
        _helper.setSubCategories(new SubCategoryScores(MyNewsApp.getSportFilter()));


    }
    //endregion

    @Override
    public GTracker getTrackingName() {
        return GTracker.for360(Tracking.Name360.SCORES);
    }
}
