/*
 * All page loading comes from WebViewActivity; only the tracking name differs, reported as
 * COVERAGE in 360 tracking.
 */
package com.quavazo.mynews360;

import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.Tracking;

/**
 * The web form on which a reporter posts live updates for one event; its URL comes in the same
 * extra as for WebViewActivity.
 */
public class EventCoverageActivity extends WebViewActivity {

    @Override
    public GTracker getTrackingName() {
        return GTracker.for360(Tracking.Name360.COVERAGE);
    }
}
