/*
 * Fills the alert screen from the launching intent's extras and reports the screen under the 360
 * ALERT tracking name.
 */
package com.quavazo.mynews360;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.Tracking;

/**
 * Shows a pushed alert: its "title", "body" and, for promotional pushes, the "date" it was opened.
 */
public class AlertDetailsActivity extends MyNewsActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the findViewById calls below, which would otherwise return
		// null.
		setContentView(R.layout.alert_details_activity);

		Intent intent = getIntent();
		((TextView) findViewById(R.id.txTitle)).setText(intent.getStringExtra("title"));
		((TextView) findViewById(R.id.txBody)).setText(intent.getStringExtra("body"));

		String date = intent.getStringExtra("date");
		TextView txDate = findViewById(R.id.txDate);
		// Pushes without a date hide the line entirely, so no empty gap is left under the body.
		if (date == null) {
			txDate.setVisibility(View.GONE);
		} else {
			txDate.setText(date);
		}
	}

	@Override
	public GTracker getTrackingName() {
		return GTracker.for360(Tracking.Name360.ALERT);
	}
}
