/*
 * Lists the weather alerts for the stored zip code and opens WeatherAlertDetails for the one
 * tapped. GetForcast downloads the alerts on a pool thread and, back on the UI thread, wraps them
 * in WeatherAlertAdapter for the lstAlerts list. Each row builds a title and an arrow in code and
 * passes the alert's id under the alertId key that WeatherAlertDetails reads.
 */
package com.quavazo.mynews360;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.quavazo.mynews360.api.WeatherAlert;
import com.quavazo.mynews360.logic.ActivityLauncher;
import com.quavazo.mynews360.logic.Device;
import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.PortalSettings;
import com.quavazo.mynews360.logic.Tracking;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class WeatherAlertsActivity extends MyNewsActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weather_alerts_activity);
		new GetForcast().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	private class GetForcast extends AsyncTask<Void, Void, ArrayList<WeatherAlert>> {
		SimpleDateFormat fmt = new SimpleDateFormat("MMM dd");

		@Override
		protected ArrayList<WeatherAlert> doInBackground(Void... params) {
			ArrayList<WeatherAlert> lst = WeatherAlert.getAlertByZip(PortalSettings.getZipCode());
			if (lst == null)
				return null;
			return lst;
		}

		@Override
		protected void onPostExecute(ArrayList<WeatherAlert> result) {
			// A failed download leaves the list without an adapter, so nothing is shown and no
			// error message appears.
			if (result == null) {
				return;
			}
			WeatherAlertAdapter ft = new WeatherAlertAdapter(WeatherAlertsActivity.this, result);
			ListView lv = (ListView) findViewById(R.id.lstAlerts);
			lv.setAdapter(ft);
		}
	}
	/**
	 * Keeps its own reference to the list handed to ArrayAdapter, so getView and the click handler
	 * can look up alerts by position.
	 */
	private class WeatherAlertAdapter extends ArrayAdapter<WeatherAlert> {

		private ArrayList<WeatherAlert> _lst = null;

		private Context mContext = null;
		public WeatherAlertAdapter(Context c, ArrayList<WeatherAlert> lst) {
			super(c, 0, lst);
			mContext = c;
			_lst = lst;
		}

		@Override
		public View getView(final int idx, View convertView, ViewGroup parent) {
			// Each call inflates a fresh row and ignores convertView, so the two TextViews added
			// below go into a newly inflated lstItem rather than piling up on a reused row.
			View row = ((LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
					inflate(R.layout.weather_alerts_item,parent, false);

			LinearLayout linLayout = (LinearLayout)row.findViewById(R.id.lstItem);
			// idx is captured for each row, so a tap opens the alert at that position, with the
			// back stack kept.
			linLayout.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View clicked) {
					Bundle bndl=new Bundle();
					bndl.putLong("alertId", _lst.get(idx).getId() );
					ActivityLauncher.launchWithBackstack(WeatherAlertsActivity.this, WeatherAlertDetails.class, bndl);
				}
			});

			linLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

			TextView alertTitle = new TextView(WeatherAlertsActivity.this);
			alertTitle.setPadding(10, 15, 10, 15);
			alertTitle.setMaxLines(2);
			alertTitle.setEllipsize(TextUtils.TruncateAt.END);
			if (Device.isTablet()) androidx.core.widget.TextViewCompat.setTextAppearance(alertTitle,android.R.style.TextAppearance_DeviceDefault_Large);
			else androidx.core.widget.TextViewCompat.setTextAppearance(alertTitle, android.R.style.TextAppearance_DeviceDefault_Medium);
			alertTitle.setGravity(Gravity.LEFT);
			alertTitle.setTextColor(Color.BLACK);

			TextView arrow = new TextView(WeatherAlertsActivity.this);
			// Title and arrow split the screen width 90/10; on a 1080-pixel-wide screen that is
			// 972 and 108 pixels, with a 2-pixel right margin after the title.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int)(Device.getScreenSize().getWidth() * 0.90), LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.rightMargin = 2;
			alertTitle.setLayoutParams(lp);
			arrow.setLayoutParams(new LinearLayout.LayoutParams(
									(int)(Device.getScreenSize().getWidth() * 0.10), LinearLayout.LayoutParams.MATCH_PARENT));
			arrow.setMaxLines(1);
			arrow.setGravity(Gravity.CENTER);
			if (Device.isTablet()) androidx.core.widget.TextViewCompat.setTextAppearance(arrow,android.R.style.TextAppearance_DeviceDefault_Large);
			else androidx.core.widget.TextViewCompat.setTextAppearance(arrow, android.R.style.TextAppearance_DeviceDefault_Medium);
			arrow.setTextColor(Color.GRAY);


			alertTitle.setText(_lst.get(idx).getTitle());
			arrow.setText(">");

			linLayout.addView(alertTitle);
			linLayout.addView(arrow);
			return row;
		}
	}
	/**
	 * Tracked under the 360 WEATHER_ALERTS name.
	 */
	@Override
	public GTracker getTrackingName() {
		return GTracker.for360(Tracking.Name360.WEATHER_ALERTS);
	}
}
