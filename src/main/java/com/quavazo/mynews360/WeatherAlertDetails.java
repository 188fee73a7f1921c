/*
 * Shows one weather alert's title and description, given its id in the alertId extra. Instead of
 * fetching a single alert, GetForcast downloads every alert for the zip code in PortalSettings on
 * a pool thread and picks the one whose id matches. The detail view is revealed on a match, and
 * the error text otherwise.
 */
package com.quavazo.mynews360;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quavazo.mynews360.api.WeatherAlert;
import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.PortalSettings;
import com.quavazo.mynews360.logic.Tracking;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class WeatherAlertDetails extends MyNewsActivity {
	/**
	 * -1 means no alertId extra was passed; the error then shows and no download starts.
	 */
	private long _Id=-1;
	private TextView _error; 
	private TextView _title; 
	private TextView _body; 
	private ScrollView _llview; 
	private ProgressBar mProgressBar = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weather_alert_details_activity);
		_Id=getIntent().getLongExtra("alertId",-1);
		_error = (TextView)findViewById(net.miningjournal.allaccess.R.id.storyError);
		_title = (TextView)findViewById(R.id.txTitle);
		_body = (TextView)findViewById(R.id.txBody);
		_llview=((ScrollView)findViewById(R.id.scroll));
		mProgressBar	= (ProgressBar)findViewById(R.id.pbProgressBar);
		if(_Id==-1){
			_error.setVisibility(View.VISIBLE);
		}else
			new GetForcast().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}
	/**
	 * A failed download gives a null list, and a list without the id also yields null, so both
	 * cases end in the error text.
	 */
	private class GetForcast extends AsyncTask<Void, Void, WeatherAlert> {
		SimpleDateFormat fmt = new SimpleDateFormat("MMM dd");

		@Override
		protected WeatherAlert doInBackground(Void... params) {
			ArrayList<WeatherAlert> lst =  WeatherAlert.getAlertByZip(PortalSettings.getZipCode());
			if (lst == null)
				return null;
			for (WeatherAlert wa: lst) {
				if(wa.getId()==_Id)
					return wa;
			}
			return null;
		}

		@Override
		protected void onPostExecute(WeatherAlert result) {
			if (result == null) {
				_error.setVisibility(View.VISIBLE);
				return;
			}
			_title.setText(result.getTitle());
			_body.setText(result.getDescription());
			_llview.setVisibility(View.VISIBLE);
		}
	}
	@Override
	public GTracker getTrackingName() {
		return GTracker.for360(Tracking.Name360.WEATHER_ALERT_DETAILS);
	}
}
