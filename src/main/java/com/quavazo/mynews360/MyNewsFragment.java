/*
 * Reports a screen view to Tracking each time a subclass resumes, using the GTracker that the
 * subclass returns from getTrackingName. A failing report is only logged, so resuming always goes
 * on.
 */
package com.quavazo.mynews360;

import androidx.fragment.app.Fragment;

import com.quavazo.mynews360.logic.Tracking;
import com.quavazo.mynews360.logic.Utils;
import com.quavazo.mynews360.logic.iTrackViews;

/**
 * Base fragment of the app's screens; reports its screen view each time it is resumed.
 */
public abstract class MyNewsFragment extends Fragment implements iTrackViews {

    @Override
    public void onResume() {
        super.onResume();
        try {
            Tracking.trackScreenView(getTrackingName());
        } catch (Exception e) {
            Utils.log_e(":Tracking:", e.getMessage(), false);
        }
    }
}
