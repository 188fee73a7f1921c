/*
 * Shows coverage stories in category blocks once access has been granted with a PIN. Each resume
 * downloads the stories in the background; if none come back, the "no permission" text and a PIN
 * dialog appear. A submitted PIN is checked with the portal on a background thread. A valid PIN
 * triggers a fresh download whose result replaces the shared _subcat and is rendered through a new
 * BlockActivityHelper. The bottom button reopens the same dialog at any time.
 */
package com.quavazo.mynews360;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.PopUps.PinPopUpDialog;
import com.quavazo.mynews360.logic.SubCategoryCoverage;
import com.quavazo.mynews360.logic.Tracking;
import com.quavazo.mynews360.logic.categoryBlocks.BlockActivityHelper;
import com.quavazo.mynews360.mtsapi.PortalEvent;

public class CoverageActivity extends MyNewsActivity {
    /**
     * Current coverage data; replaced on every resume and after each PIN attempt, and reset to an
     * empty object rather than left null when a PIN is rejected.
     */
    SubCategoryCoverage _subcat;
    /**
     * Message view shown when no stories are available; it is bound in onCreate, which runs before
     * the onResume that uses it.
     */
    TextView err;
    private BlockActivityHelper _helper;
    private PinPopUpDialog _pinDialog;
    @Override
    public void onResume() {
        // A new object and download on every resume, so the screen reflects the portal's current
        // answer each time it returns to the foreground.
        _subcat = new SubCategoryCoverage();
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                return _subcat.downloadStories();
            }
            @Override
            protected void onPostExecute(Boolean bool) {
                // Only the presence of stories decides the outcome; the Boolean returned by
                // downloadStories is not consulted.
                if (!_subcat.hasStories()) {
                    err.setVisibility(View.VISIBLE);
                    popDialog();
                } else {
                    _helper = new BlockActivityHelper(CoverageActivity.this);
                    _helper.onCreate(findViewById(android.R.id.content), getSupportFragmentManager());
                    _helper.setSubCategories(_subcat);
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        super.onResume();
    }
    private void popDialog() {
        // Hides any dialog left from an earlier call, so at most one PIN dialog is tracked in
        // _pinDialog.
        if (_pinDialog != null) _pinDialog.hide();
        final PinPopUpDialog dialog = PinPopUpDialog.create(this);
        _pinDialog = dialog;
        dialog.build("Enter PIN provided by publisher");
        dialog.setCallback(new PinPopUpDialog.PinPopUpDialogCallback() {
            @Override
            public void onCancelClick() {
            }
            @Override
            public boolean onComplete(PinPopUpDialog.ClickedItem action) {
                // Returns true only for the OK button and false for every other clicked item.
                return action == PinPopUpDialog.ClickedItem.OKAY_BUTTON;
            }
            @Override
            public void onSubmitClick(final String pinString, int totalPins, int[] pinCode) {
                AsyncTask<Void, Void, SubCategoryCoverage> task = new AsyncTask<Void, Void, SubCategoryCoverage>() {
                    @Override
                    protected SubCategoryCoverage doInBackground(Void... voids) {
                        SubCategoryCoverage subcat = null;
                        // Stories are fetched only after the portal accepts the PIN; a rejected
                        // PIN yields null.
                        if (PortalEvent.checkPin(pinString)) {
                            subcat = new SubCategoryCoverage();
                            subcat.downloadStories();
                        }
                        return subcat;
                    }
                    @Override
                    protected void onPostExecute(SubCategoryCoverage subcat) {
                        _subcat = subcat;
                        // Rejected PIN: the entry is cleared for another try, and an empty
                        // coverage object is restored so later code never sees _subcat as null.
                        if (_subcat == null) {
                            dialog.clearPassCode();
                            Toast toast = Toast.makeText(CoverageActivity.this, "Invalid PIN", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                            _subcat = new SubCategoryCoverage();
                        } else {
                            // Accepted PIN: the dialog and error text go away, and the freshly
                            // downloaded stories are rendered with a new helper.
                            dialog.hide();
                            err.setVisibility(View.GONE);
                            _helper = new BlockActivityHelper(CoverageActivity.this);
                            _helper.onCreate(findViewById(android.R.id.content), getSupportFragmentManager());
                            _helper.setSubCategories(_subcat);
                        }
                    }
                };
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        dialog.show();
    }
    @Override
    public void onPause() {
        if (_helper != null) _helper.onPause();
        super.onPause();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.category_block_bottom_button);
        findViewById(R.id.catBlockMaster).setBackgroundColor(Color.parseColor("#e5e5e5"));
        err = (TextView) findViewById(R.id.noItems);
        err.setText(R.string.no_scores_permission);
        Button btn = (Button) findViewById(R.id.enterPin);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popDialog();
            }
        });
    }
    @Override
    public GTracker getTrackingName() {
        return GTracker.for360(Tracking.Name360.COVERAGE);
    }
}
