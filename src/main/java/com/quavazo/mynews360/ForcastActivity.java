/*
 * Fetches current conditions, weather alerts and a list of timed forecast entries for the saved
 * zip code on a background thread, then builds the whole forecast screen in code on the UI thread.
 * onCreate starts GetForcast. Its doInBackground stores the conditions and alerts in activity
 * fields, and onPostExecute reads them once the forecast list comes back. onPostExecute picks a
 * phone or tablet container, adds an alert banner and today's first four entries with sunrise and
 * sunset cards. It then groups the remaining entries by date into daily low/high rows, using
 * IconCounter to pick each day's most frequent icon and description.
 */
package com.quavazo.mynews360;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

import com.quavazo.mynews360.api.Weather;
import com.quavazo.mynews360.api.WeatherAlert;
import com.quavazo.mynews360.logic.ActivityLauncher;
import com.quavazo.mynews360.logic.Device;
import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.PortalSettings;
import com.quavazo.mynews360.logic.Tracking;
import com.quavazo.mynews360.logic.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ForcastActivity extends MyNewsActivity {
	private static final String TAG = ":ForcastAct:";
	/**
	 * Appended after every rounded temperature, so 21.6 is shown as 22 followed by the degree
	 * sign.
	 */
	private final char degreeSign = 0x00b0;
	/**
	 * Written in doInBackground and read in onPostExecute. When it is null the task returns null
	 * and no views are built.
	 */
	private Weather currentWeather;
	/**
	 * Can be null or empty. In either case the alert banner is still added but stays GONE.
	 */
	private ArrayList<WeatherAlert> weatherAlerts;
	/**
	 * Created fresh in each onPostExecute, so counts from an earlier run never carry over.
	 */
	private IconCounter iconCounter = null;
	/**
	 * Set only by which container the inflated layout contains, not by Device.isTablet().
	 * Device.isTablet() decides only the alert text appearance.
	 */
	private boolean isTablet = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forcast);

		GetForcast gforcast = new GetForcast();
		// Runs on the thread pool executor instead of the default serial one, so this fetch does
		// not queue behind other AsyncTasks.
		gforcast.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public GTracker getTrackingName() {
		return GTracker.for360(Tracking.Name360.FORCAST);
	}

	private class GetForcast extends AsyncTask<Void, Void, ArrayList<Weather>>  {
		/**
		 * Used both to label daily rows and, in checkMatchingDate, to decide whether two dates are
		 * the same day. The pattern has no year, so two dates a year apart count as equal.
		 */
		SimpleDateFormat fmt = new SimpleDateFormat("MMM dd");

		@Override
		protected ArrayList<Weather> doInBackground(Void... voids) {
			currentWeather = Weather.getCurrentConditions(PortalSettings.getZipCode());
			// Alerts are fetched before the null check below, so they are requested even when
			// current conditions fail.
			weatherAlerts = WeatherAlert.getAlertByZip(PortalSettings.getZipCode());
			ArrayList<Weather> forcastList;
			// Without current conditions the forecast is never requested, and onPostExecute gets
			// null.
			if (currentWeather == null) return null;
			
			forcastList = currentWeather.getForcast(PortalSettings.getZipCode());
			return forcastList;
		}

		@Override
		protected void onPostExecute(ArrayList<Weather> weatherList) {

			// A null list leaves the inflated layout untouched.
			if (weatherList == null) return;
			iconCounter = new IconCounter();
			LinearLayout llForcast = (LinearLayout) findViewById(R.id.todaysforcastlayout);

			// The phone layout provides todaysforcastlayout. When it is absent the tablet
			// container is used and every later branch switches to the block-row layout.
			if (llForcast == null) {
				llForcast = (LinearLayout) findViewById(R.id.largeforcastlayout);
				isTablet = true;
			}

			// The banner is always added to the container, even with no alerts, and is made
			// visible only below. A tap opens WeatherAlertsActivity with a back stack.
			LinearLayout alertLayout = new LinearLayout(ForcastActivity.this);
			alertLayout.setVisibility(View.GONE);
			alertLayout.setOrientation(LinearLayout.HORIZONTAL);
			alertLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ActivityLauncher.launchWithBackstack(ForcastActivity.this,
							WeatherAlertsActivity.class);
				}
		    });

			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			llp.setMargins(0, 0, 0 , 15);
			alertLayout.setLayoutParams(llp);
									
			TextView alertTitle = new TextView(ForcastActivity.this);
			alertTitle.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.red));
			alertTitle.setPadding(5, 0, 0, 0);
			alertTitle.setMaxLines(2);
			alertTitle.setEllipsize(TextUtils.TruncateAt.END);
			if (Device.isTablet())
				TextViewCompat.setTextAppearance(alertTitle, android.R.style.TextAppearance_DeviceDefault_Large);
			else
				TextViewCompat.setTextAppearance(alertTitle, android.R.style.TextAppearance_DeviceDefault_Medium);

			alertTitle.setTextColor(Color.parseColor("#FFFFFF"));
			
			TextView moar = new TextView(ForcastActivity.this);
			// The title takes 85% of the screen width and the count 15%, e.g. a 1080 px screen
			// gives 918 px and 162 px.
			LinearLayout.LayoutParams llp1 = new LinearLayout.LayoutParams((int)(Device.getScreenSize().getWidth() * .85), LinearLayout.LayoutParams.WRAP_CONTENT);
			llp1.rightMargin = 2;
			alertTitle.setLayoutParams(llp1);
			
			moar.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.red));
			moar.setLayoutParams(new LinearLayout.LayoutParams((int)(Device.getScreenSize().getWidth() * .15), LinearLayout.LayoutParams.MATCH_PARENT));
			moar.setMaxLines(1);	
			moar.setGravity(Gravity.CENTER);
			if (Device.isTablet())
				TextViewCompat.setTextAppearance(moar, android.R.style.TextAppearance_DeviceDefault_Large);
			else
				TextViewCompat.setTextAppearance(moar, android.R.style.TextAppearance_DeviceDefault_Medium);
			moar.setTextColor(Color.parseColor("#FFFFFF"));

			alertLayout.addView(alertTitle);
			alertLayout.addView(moar);
			
			if(weatherAlerts != null && weatherAlerts.size() > 0 ) {
				alertTitle.setText(weatherAlerts.get(0).getTitle());
				// Shows the first alert's title next to the total count, e.g. three alerts give
				// "+3".
				moar.setText("+" + String.valueOf(weatherAlerts.size()));
				alertLayout.setVisibility(View.VISIBLE);				
			}

			llForcast.addView(alertLayout);
			
			TextView txv = new TextView(ForcastActivity.this);
			LinearLayout.LayoutParams llp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			llp2.leftMargin = 25;
			llp2.bottomMargin = 10;
			txv.setLayoutParams(llp2);
			
			txv.setText(R.string.Today);
			txv.setTextSize(25);
			txv.setTextColor(Color.BLACK);
			llForcast.addView(txv);
			// On tablets, today's four entries are packed side by side in one bordered horizontal
			// row. On phones, each entry is its own row in the container, separated by 1 px lines.
			LinearLayout blockRow=null;

			if (isTablet)
			{
				blockRow = newBlockRow();
			}
			else
				llForcast.addView(createLine(1, 0));

			//------------ Add cards for today's Sunrise, Sunset forcast ----------------------------------
			boolean searchSunrise = currentWeather.isBeforeSunrise(weatherList.get(0).getDate());
			boolean searchSunset = currentWeather.isBeforeSunset(weatherList.get(0).getDate());
			boolean hasSunrise = false;
			boolean hasSunset = false;

			// Trace: entries at 6, 9, 12 and 15 o'clock with sunrise at 7 and sunset at 18.
			// Sunrise stays searched at i=0, turns false at i=1, and the sunrise card goes before
			// the 9 o'clock row. Sunset never turns false, so it gets no card.
			for (int i = 0; i < 4; i++) {
				if (searchSunrise)
				{
					searchSunrise = currentWeather.isBeforeSunrise(weatherList.get(i).getDate());
					if (!searchSunrise)
					{
						if(!isTablet)
						{
							llForcast.addView(createForcastRowPhone(currentWeather.getSunriseString(),
									"", getResources().getString(R.string.Sunrise), "weather_sunrise"));
							llForcast.addView(createLine(1, 0));
						}
						else
							hasSunrise = true;
					}
				}
				if (searchSunset)
				{
					searchSunset = currentWeather.isBeforeSunset(weatherList.get(i).getDate());
					if (!searchSunset)
					{
						if(!isTablet)
						{
							llForcast.addView(createForcastRowPhone(currentWeather.getSunsetString(),
									"", getResources().getString(R.string.Sunset), "weather_sunset"));
							llForcast.addView(createLine(1, 0));
						}
						else
							hasSunset = true;
					}
				}
				if(isTablet)
				{
					blockRow.addView(createForcastRowTablet(weatherList.get(i).getTimeString(),
							String.valueOf(Math.round(weatherList.get(i).getTemp())) + degreeSign,
							weatherList.get(i).getDescription(),
							Weather.hmWeatherIcons.get(weatherList.get(i).getIcon()), 40));
					// Vertical separators go between the four cells only, never after the last.
					if (i < 3)
						blockRow.addView(createLine(1, 1));
				}
				else
				{
					llForcast.addView(createForcastRowPhone(weatherList.get(i).getTimeString(),
							String.valueOf(Math.round(weatherList.get(i).getTemp())) + degreeSign,
							weatherList.get(i).getDescription(),
							Weather.hmWeatherIcons.get(weatherList.get(i).getIcon())));
					llForcast.addView(createLine(1, 0));
				}

			}

			if (isTablet)
			{
				llForcast.addView(blockRow);
				// When both flags are set, only the sunrise card is shown, because the branch
				// below prefers sunrise.
				if (hasSunrise || hasSunset)
				{
					LinearLayout sunzRow = newBlockRow();
					sunzRow.setGravity(Gravity.CENTER);
					LinearLayout.LayoutParams llzp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					llzp.rightMargin = 20;
					llzp.leftMargin = 20;

					TextView sunz = new TextView(ForcastActivity.this);
					sunz.setGravity(Gravity.RIGHT);
					sunz.setLayoutParams(llzp);
					sunz.setTextColor(Color.BLACK);

					TextView sunThey = new TextView(ForcastActivity.this);
					sunThey.setLayoutParams(llzp);
					sunThey.setTextColor(Color.BLACK);

					AppCompatImageView bgImage = new AppCompatImageView(ForcastActivity.this);
					LinearLayout.LayoutParams llpz = new LinearLayout.LayoutParams((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()),
							(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
					llpz.gravity = Gravity.CENTER;
					bgImage.setLayoutParams(llpz);
					if (hasSunrise)
					{
						sunz.setText(getResources().getString(R.string.Sunrise));
						sunz.setTextSize(20);
						sunThey.setText(currentWeather.getSunriseString());
						sunThey.setTextSize(20);

						bgImage.setImageResource(Utils.getDrawableId("weather_sunrise"));
					}
					else
					{
						sunz.setText(getResources().getString(R.string.Sunset));
						sunz.setTextSize(20);
						sunThey.setText(currentWeather.getSunsetString());
						sunThey.setTextSize(20);

						bgImage.setImageResource(Utils.getDrawableId("weather_sunset"));
					}

					sunzRow.addView(sunz);
					sunzRow.addView(bgImage);
					sunzRow.addView(sunThey);

					llForcast.addView(sunzRow);
				}
			}
			else
			{
				// line between lower bar and FourDay header
				llForcast.addView(createLine(8, 0));
			}

			//----------------- Create FourDay label between Weather views
			TextView txv4Day= new TextView(ForcastActivity.this);
			LinearLayout.LayoutParams llp4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			llp4.leftMargin = 25;
			llp4.topMargin = 30;
			llp4.bottomMargin = 10;
			txv4Day.setLayoutParams(llp4);

			txv4Day.setText(R.string.FourDay);
			txv4Day.setTextSize(25);
			txv4Day.setTextColor(Color.BLACK);
			llForcast.addView(txv4Day);

			//------- Iterate the forcasts, grab 4 days
			if (!isTablet)
			{
				llForcast.addView(createLine(1, 0));
			}
			else
				blockRow = newBlockRow();

			// These are the starting values for each day's accumulator. The lowest float is the
			// start value for the max, so any reading replaces it, and 1000 is the start value for
			// the min.
			float maxTemp = -Float.MAX_VALUE;
			float minTemp = 1000;
			Weather weather = null;
			Weather nextWeather;
			// Counts daily rows emitted after today. The tablet branch stops adding cells once
			// four exist.
			int champ=0;
			int start = 0;
			// find the first forcast that is not on the current date
			for (int i=0; i<weatherList.size(); i++)
			{
				if (!checkMatchingDate(weatherList.get(i).getDate(), currentWeather.getDate()))
				{
					weather = weatherList.get(i);
					start = i;
					break;
				}
			}

			// Stops at the end of the list or at the first null entry. At i=start the entry equals
			// the seed, so no row is flushed on the first step.
			for (int i=start; i<weatherList.size() && weatherList.get(i) != null; i++)
			{
				nextWeather = weatherList.get(i);

				// A date change closes the previous day: its min/max and dominant icon become one
				// row, then the accumulators reset. E.g. three entries for one day with max temps
				// 12, 15, 14 and mins 8, 9, 10 give "8° / 15°".
				if (!checkMatchingDate(nextWeather.getDate(), weather.getDate()))
				{
					// Math.round on a float yields an int, so 14.5 becomes 15.
					String descLowHigh = String.valueOf(Math.round(minTemp)) + degreeSign + " / " + String.valueOf(Math.round(maxTemp)) + degreeSign;

					if(isTablet)
					{
						// Tablets show at most four daily cells. The phone branch adds a row for
						// every completed day.
						if (champ < 4)
						{
							blockRow.addView(createForcastRowTablet(fmt.format(weather.getDate()), descLowHigh,
									iconCounter.getHighDesc(iconCounter.talley()),
									iconCounter.getHighIcon(iconCounter.talley()), 25));
							blockRow.addView(createLine(1, 1));
						}

					}
					else
					{
						llForcast.addView(createForcastRowPhone(fmt.format(weather.getDate()), descLowHigh,
								iconCounter.getHighDesc(iconCounter.talley()),
								iconCounter.getHighIcon(iconCounter.talley())));
						llForcast.addView(createLine(1, 0));
					}

					// Only the counts are reset. Descriptions stay in place until overwritten by
					// the next day's entries.
					iconCounter.clear();

					champ++;
					maxTemp = -Float.MAX_VALUE;
					minTemp = 1000;
				}

				//--- still on the same date make weather equal nextWeather
				//--- determine min/max temp as well as set icon array
				weather = nextWeather;

				// Daily extremes come from each entry's own max/min fields, not from its single
				// temperature.
				if (weather.getMaxTemp() > maxTemp)
					maxTemp = weather.getMaxTemp();
				if (weather.getMinTemp() < minTemp)
					minTemp = weather.getMinTemp();

				// Entries are counted after the flush above, so the entry that starts a new day
				// counts toward that new day.
				iconCounter.add(weather.getIcon(), weather.getDescription());
			}

			//---- in case we have less than four days
			if (champ < 4)
			{
				String descLowHigh = String.valueOf(Math.round(minTemp)) + degreeSign + " / " + String.valueOf(Math.round(maxTemp)) + degreeSign;
				if(isTablet)
				{
					blockRow.addView(createForcastRowTablet(fmt.format(weather.getDate()), descLowHigh,
							iconCounter.getHighDesc(iconCounter.talley()),
							iconCounter.getHighIcon(iconCounter.talley()), 25));
					blockRow.addView(createLine(1, 1));

				}
				else
				{
					llForcast.addView(createForcastRowPhone(fmt.format(weather.getDate()), descLowHigh,
							iconCounter.getHighDesc(iconCounter.talley()),
							iconCounter.getHighIcon(iconCounter.talley())));
					llForcast.addView(createLine(1, 0));
				}
			}

			// The daily block row is attached only after all its cells are added.
			if(isTablet)
				llForcast.addView(blockRow);
		}

		/**
		 * Builds a horizontal, horizontally centered, bordered container with 10 px side margins.
		 * It is used for tablet entry rows and the tablet sun row.
		 */
		private LinearLayout newBlockRow() {
			LinearLayout tempRow = new LinearLayout(ForcastActivity.this);
			LinearLayout.LayoutParams llLinearParame = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			llLinearParame.leftMargin = 10;
			llLinearParame.rightMargin = 10;
			llLinearParame.gravity = Gravity.CENTER_HORIZONTAL;
			tempRow.setLayoutParams(llLinearParame);
			tempRow.setOrientation(LinearLayout.HORIZONTAL);
			tempRow.setGravity(Gravity.CENTER_HORIZONTAL);
			tempRow.setBackgroundResource(R.drawable.border);
			return tempRow;
		}


		/**
		 * Two dates match when their month-day text from fmt is equal. Time of day and year are
		 * ignored.
		 */
		private boolean checkMatchingDate( Date date, Date date1)
		{
			if (fmt.format(date).equals(fmt.format(date1)))
				return true;
			else
				return false;
		}

		/**
		 * Each cell is a quarter of the screen width minus 30 px, e.g. 1230 px gives 300 px. It
		 * stacks the label, a one-line description, an 80 dp icon and the temperature in the
		 * caller's text size, 40 for today and 25 for daily cells.
		 */
		protected LinearLayout createForcastRowTablet(String Day, String Weather, String WxWord, String Code, int textSize) {

			int screenWidth = Device.getScreenSize().getWidth()-30;
			int itemWidth = screenWidth/4;

			LinearLayout ll = new LinearLayout(ForcastActivity.this);
			LinearLayout.LayoutParams llLinearParams = new LinearLayout.LayoutParams(itemWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
			llLinearParams.gravity = Gravity.CENTER_HORIZONTAL;

			ll.setOrientation(LinearLayout.VERTICAL);

			TextView txvDay = new TextView(ForcastActivity.this);
			LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(itemWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
			llParams.bottomMargin = 10;
			txvDay.setLayoutParams(llParams);
			txvDay.setText(Day);
			txvDay.setTextSize(28);
			txvDay.setTextColor(Color.BLACK);
			txvDay.setGravity(Gravity.CENTER_HORIZONTAL);

			ll.addView(txvDay);

			TextView desc= new TextView(ForcastActivity.this);
			// The label, description and temperature all share these params, so each has the same
			// width and a 10 px bottom margin.
			desc.setLayoutParams(llParams);
			desc.setTextSize(15);
			desc.setGravity(Gravity.CENTER_HORIZONTAL);
			desc.setSingleLine(true);
			desc.setEllipsize(TextUtils.TruncateAt.END);
			desc.setText(WxWord);
			desc.setTextColor(Color.BLACK);
			ll.addView(desc);

			LinearLayout llRow = new LinearLayout(ForcastActivity.this);
			llRow.setLayoutParams(new LinearLayout.LayoutParams(itemWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
			llRow.setGravity(Gravity.CENTER_HORIZONTAL);

			AppCompatImageView bgImage = new AppCompatImageView(ForcastActivity.this);
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics()),
					(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics()));
			llp.gravity = Gravity.CENTER;
			llp.topMargin = 15;
			llp.bottomMargin = 15;
			bgImage.setLayoutParams(llp);
			// Code is a drawable name such as "weather_rain", resolved to a resource id by
			// Utils.getDrawableId.
			bgImage.setImageResource(Utils.getDrawableId(Code));

			llRow.addView(bgImage);

			ll.addView(llRow);

			TextView txvTemp = new TextView(ForcastActivity.this);
			txvTemp.setTextSize(textSize);
			txvTemp.setLayoutParams(llParams);
			txvTemp.setGravity(Gravity.CENTER_HORIZONTAL);
			txvTemp.setSingleLine(true);
			txvTemp.setTextColor(Color.BLACK);
			txvTemp.setText(Weather);

			ll.addView(txvTemp);

			return ll;
		}

		/**
		 * Builds one 30 dp tall horizontal row: time, temperature, then a weighted area holding
		 * the description and a 30 dp icon. The base item width is a quarter of the screen width
		 * minus 100 px, e.g. 1100 px gives 250.
		 */
		protected LinearLayout createForcastRowPhone(String Time, String Weather, String WxWord, String Code) {

			int screenWidth = Device.getScreenSize().getWidth()-100;
			int itemWidth = screenWidth/4;

			LinearLayout ll = new LinearLayout(ForcastActivity.this);
			LinearLayout.LayoutParams llLinearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics()));
			ll.setOrientation(LinearLayout.HORIZONTAL);
			llLinearParams.leftMargin = 35;
			llLinearParams.rightMargin = 35;
			llLinearParams.topMargin = 10;
			llLinearParams.bottomMargin = 10;
			ll.setLayoutParams(llLinearParams);

			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(itemWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
			llp.gravity = Gravity.CENTER;
			llp.rightMargin = 2;
			llp.width = itemWidth - 20;

			TextView txvTime = new TextView(ForcastActivity.this);
			txvTime.setLayoutParams(llp);
			txvTime.setTextSize(18);
			txvTime.setSingleLine(true);
			txvTime.setEllipsize(TextUtils.TruncateAt.END);
			txvTime.setTextColor(Color.BLACK);
			txvTime.setText(Time);

			ll.addView(txvTime);

			TextView txvTemp = new TextView(ForcastActivity.this);
			txvTemp.setTextSize(20);
			llp.width = itemWidth + 30;

			txvTemp.setLayoutParams(llp);
			txvTemp.setMaxLines(1);
			txvTemp.setGravity(Gravity.CENTER);
			txvTemp.setSingleLine(true);
			txvTemp.setTextColor(Color.BLACK);
			txvTemp.setText(Weather);

			ll.addView(txvTemp);

			LinearLayout llRow = new LinearLayout(ForcastActivity.this);
			llRow.setOrientation(LinearLayout.HORIZONTAL);
			// Weight 1 with zero width lets this area take whatever width the time and temperature
			// leave.
			llRow.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
			llRow.setGravity(Gravity.RIGHT);

			TextView mWord = new TextView(ForcastActivity.this);
			// Weight 1 inside the area stretches the description, pushing the icon to the right
			// edge.
			LinearLayout.LayoutParams ll2p = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
			ll2p.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
			ll2p.rightMargin = 20;
			mWord.setLayoutParams(ll2p);

			mWord.setTextSize(18);
			mWord.setMaxLines(1);
			mWord.setText(WxWord);
			mWord.setSingleLine(true);
			mWord.setEllipsize(TextUtils.TruncateAt.END);
			mWord.setTextColor(Color.BLACK);
			mWord.setGravity(Gravity.RIGHT);
			llRow.addView(mWord);

			AppCompatImageView bgImage = new AppCompatImageView(ForcastActivity.this);
			LinearLayout.LayoutParams llp1 = new LinearLayout.LayoutParams((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics()),
					(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics()));
			llp1.gravity = Gravity.CENTER;
			bgImage.setLayoutParams(llp1);
			bgImage.setImageResource(Utils.getDrawableId(Code));

			llRow.addView(bgImage);

			ll.addView(llRow);

			return ll;
		}

		/**
		 * Draws a gray separator of size px. A direction of 0 gives a full-width horizontal line;
		 * any other value gives a full-height vertical line.
		 */
		protected View createLine(int size, int direction) {
			View line = new View(ForcastActivity.this);
			
			if (direction == 0)
				line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, size));
			else
				line.setLayoutParams(new LinearLayout.LayoutParams(size, LinearLayout.LayoutParams.MATCH_PARENT));
			line.setBackgroundColor(Color.parseColor("#C8C7CC"));
			return line;
		}
	}
	
	/**
	 * Tallies how many of one day's entries map to each of eleven icon names, keeping the last
	 * description seen for each. Index order matches the cases in add and getHighIcon.
	 */
	private class IconCounter {
		int[] values = new int[11];
		String[] desc = new String[11];
		
		public IconCounter() {
			
		}
		
		public void clear() {
			for (int i = 0; i < values.length; i++) {
				values[i] = 0;
			}
		}
		
		public void add(String icon, String desc) {
			// The icon code is first mapped to a drawable name. Names outside the eleven cases are
			// ignored, so they are neither counted nor described.
			switch (Weather.hmWeatherIcons.get(icon)) {
			case "weather_clear":
				values[0]++;
				this.desc[0] = desc;
				break;
			case "weather_few":
				values[1]++;
				this.desc[1] = desc;
				break;
			case "weather_broken":
				values[2]++;
				this.desc[2] = desc;
				break;
			case "weather_shower":
				values[3]++;
				this.desc[3] = desc;
				break;
			case "weather_mist":
				values[4]++;
				this.desc[4] = desc;
				break;
			case "weather_rain":
				values[5]++;
				this.desc[5] = desc;
				break;
			case "weather_tstorm":
				values[6]++;
				this.desc[6] = desc;
				break;
			case "weather_snow":
				values[7]++;
				this.desc[7] = desc;
				break;
			case "weather_moon":
				values[8]++;
				this.desc[8] = desc;
				break;
			case "weather_few_night":
				values[9]++;
				this.desc[9] = desc;
				break;
			case "weather_rain_night":
				values[10]++;
				this.desc[10] = desc;
				break;
			}
		}
		
		//--- return the index of the highest occurrence 0 = weather_clear 6 = weather_tstorm
		public int talley() {
			// The comparison is strictly greater-than, so ties go to the lower index and all-zero
			// counts return 0. E.g. counts of 3 at index 2 and 3 at index 5 return 2.
			int champion = 0;
			int highest = 0;
			for (int i=0; i<values.length; i++) {
				if (values[i] > highest) {
					highest = values[i];
					champion = i;
				}
			}
			return champion;
		}
		
		/**
		 * Returns the last description recorded for that slot. A slot never added returns null.
		 */
		public String getHighDesc(int index) {
			return desc[index];
		}
		
		public String getHighIcon(int index) {
			String icon;
			// Index 0 and index 1 both map to "weather_few". Only indexes outside 0 to 10 fall to
			// "weather_clear".
			switch (index) {
			case 0:
			case 1:
				icon = "weather_few";
				break;
			case 2:
				icon = "weather_broken";
				break;
			case 3:
				icon = "weather_shower";
				break;
			case 4:
				icon = "weather_mist";
				break;
			case 5:
				icon = "weather_rain";
				break;
			case 6:
				icon = "weather_tstorm";
				break;
			case 7:
				icon = "weather_snow";
				break;
			case 8:
				icon = "weather_moon";
				break;
			case 9:
				icon = "weather_few_night";
				break;
			case 10:
				icon = "weather_rain_night";
				break;
				
			default:
				icon = "weather_clear";
				break;
			}
			return icon;
		}
	}
}
