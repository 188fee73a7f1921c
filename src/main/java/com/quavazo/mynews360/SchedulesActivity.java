/*
 * Shows schedules through the shared category-block layout. BlockActivityHelper drives the
 * content, set up in onCreate with the root view and the support fragment manager, and it is given
 * a SubCategorySchedules built from the app's current sport filter. Resume and pause are forwarded
 * to the helper before the base activity's own handling.
 */
package com.quavazo.mynews360;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.SubCategorySchedules;
import com.quavazo.mynews360.logic.Tracking;
import com.quavazo.mynews360.logic.categoryBlocks.BlockActivityHelper;
import com.quavazo.mynews360.mtslogic.iFilterBySport;

public class SchedulesActivity extends MyNewsActivity implements iFilterBySport {
    private BlockActivityHelper _helper;

    @Override
    public void onResume() {
        // The null checks guard the forwarding in case the helper has not been created yet.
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

        View master = findViewById(R.id.catBlockMaster);

        // A fixed light grey background is set on the block container for this screen only.
        master.setBackgroundColor(Color.parseColor("#e5e5e5"));

        _helper = new BlockActivityHelper(this);
        _helper.onCreate(findViewById(android.R.id.content), getSupportFragmentManager());

        // The sport filter is read once here at creation, and this activity does not read it
        // again.
        _helper.setSubCategories(new SubCategorySchedules(MyNewsApp.getSportFilter()));
    }

    @Override
    public GTracker getTrackingName() {
        return GTracker.for360(Tracking.Name360.SCHEDULES);
    }
}
