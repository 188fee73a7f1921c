package com.quavazo.mynews360;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.quavazo.mynews360.logic.ActivityLauncher;
import com.quavazo.mynews360.logic.App360;
import com.quavazo.mynews360.logic.AppConfig;
import com.quavazo.mynews360.logic.Beacons;
import com.quavazo.mynews360.logic.DiscCacher;
import com.quavazo.mynews360.logic.FontSize;
import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.LocServices;
import com.quavazo.mynews360.logic.PortalSettings;
import com.quavazo.mynews360.logic.PushNoteType;
import com.quavazo.mynews360.logic.ToggleSlider;
import com.quavazo.mynews360.logic.Tracking;
import com.quavazo.mynews360.logic.Utils;
import com.quavazo.mynews360.logic.fcm.Fcm;
import com.quavazo.mynews360.logic.fcm.FcmSubscriber;
import com.quavazo.mynews360.logic.iOnComplete;
import com.quavazo.mynews360.logic.offers.Offer;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class SettingsActivity extends MyNewsActivity {
	//region ~~ fields ~~

	//region ~~ fields[static] ~~
	private final static String TAG = ":SettsAct:";
	//endregion

	//region ~~ fields[private] ~~
	private int _logoClickCounter = 0;
	private Timer _logoClickTimer = null;
	private boolean _onCreateFinished = false;
	//endregion

	//endregion

	//region ~~ method overrides ~~

	//region ~~ life-cycle ~~
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_activity);

		// app version
		final TextView t = (TextView) findViewById(R.id.appversion);
		t.setText("v" + MyNewsApp.getAppVersionName());
		t.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the version label 10 times, or 2 in debug builds, opens the info screen,
				// provided each tap comes within 300 ms of the previous one.
				++_logoClickCounter;

				// cancel the pending click timer
				if (_logoClickTimer != null) {
					_logoClickTimer.cancel();
				}

				// check if user already clicked enough
				if (_logoClickCounter >= (MyNewsApp.DEBUG ? 2 : 10)) {
					// reset the click counter, and open the info activity
					_logoClickCounter = 0;
					ActivityLauncher.launchMenuActivity(SettingsActivity.this, InfoActivity.class, null);
					return;
				}

				// user hadn't clicked enough times (yet), so schedule a reset of the click counter
				_logoClickTimer = new Timer();
				_logoClickTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						// Runs on the timer thread and resets the count once taps pause for 300
						// ms.
						_logoClickCounter = 0;
					}
				}, 300);
			}
		});

		//region ~~ font-size ~~
		createStoryReaderTextSizeSpinner();
		//endregion

		//region ~~ location services ~~
		createLocationServices();
		//endregion

		//region ~~ digital edition ~~
		if (App360.isEnabled()) createPreloadEedtion();
		//endregion

		//region ~~ notes (categories) ~~
		createNotes();
		//endregion

		//region ~~ reset tips ~~
		final TextView resetTips = (TextView) findViewById(R.id.resetTips);
		// Confirming turns the e-edition reader tips and first-run tips back on.
		resetTips.setOnClickListener(v -> {
			final AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.setTitle(getResources().getString(R.string.ResetTips));
			dialog.setMessage(getResources().getString(R.string.ResetTipsMessage));
			dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", (dialogInterface, i) -> {
				AppConfig.Companion.getInstance(MyNewsApp.getReference()).setShowEEditionReaderTips(true);
				_tipsShown = true;
				prefs.edit().putBoolean("firstrun", true).apply();
				dialogInterface.dismiss();
				Snackbar.make(findViewById(R.id.root), getResources().getString(R.string.reset_tips_success), Snackbar.LENGTH_LONG).show();
			});
			dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "CANCEL", (dialogInterface, i) -> dialogInterface.dismiss());
			dialog.show();
		});
		//endregion

		//region ~~ clear cache ~~
		final TextView clearCache = (TextView) findViewById(R.id.clearCache);
		clearCache.setOnClickListener(v -> {
			final AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.setTitle(getResources().getString(R.string.clear_cache_dialog_title));
			dialog.setMessage(getResources().getString(R.string.clear_cache_dialog_message));
			dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", (dialogInterface, i) -> {
				// Cache deletion does disk work, so it runs in a background task.
				new ClearCacheTask(this).execute();
				dialogInterface.dismiss();
			});
			dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "CANCEL", (dialogInterface, i) -> dialogInterface.dismiss());
			dialog.show();
		});
		//endregion

		//region ~~ preliminary (to oncreate) stuff ~~
		// the listeners ignore state changes until this is set
		_onCreateFinished = true;
		//endregion
	}
	//endregion

	//region ~~ tracking ~~
	@Override
	public GTracker getTrackingName() {
		return GTracker.for360(Tracking.Name360.SETTINGS);
	}
	//endregion

	//endregion

	//region ~~ methods[private] ~~

	private void createStoryReaderTextSizeSpinner() {
		Spinner fontSizeSpinner = (Spinner) findViewById(R.id.storyReaderTextSize);
		FontSizeSpinnerAdapter adapter = new FontSizeSpinnerAdapter(this, android.R.layout.simple_spinner_dropdown_item);
		fontSizeSpinner.setAdapter(adapter);
		// The spinner position is the font size's ordinal, so adapter order must match FontSize
		// ordinals.
		fontSizeSpinner.setSelection(FontSize.fromSP(PortalSettings.getStoryReaderFontSizeSP()).toInt());

		// add listener to know when the user selects a new fonts size
		fontSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Setting the initial selection can fire this listener; the flag keeps that from
				// writing the setting back.
				if (!_onCreateFinished) return;
				FontSize size = FontSize.from(position);
				PortalSettings.setStoryReaderFontSize(size.toSp());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	/**
	 * Adds a location toggle only when offers or beacons need location and location is available,
	 * so the user can turn it off.
	 */
	private void createLocationServices() {
		// This is only configurable when offers are enabled or beacons are supported, and location is available
		// If EITHER is on then we want this settings to be visible, so the user can shut OFF location services
		// If both are off then this does nothing
		if (!Offer.isEnabled() && !Beacons.hasBeaconSupport(this)) return;
		if (!LocServices.hasLocation(this)) return;

		//setup the slide in settings (make this visible and set the appropriate function)
		final ViewGroup g = (ViewGroup) findViewById(R.id.generalSettings);
		final View s = getLayoutInflater().inflate(R.layout.settings_activity_slide_item, null);
		final TextView st = (TextView) s.findViewById(R.id.text);
		final ToggleSlider sl = (ToggleSlider) s.findViewById(R.id.slider);

		//creates the new entry for location services and processing the screen change based on toggle
		st.setText(getString(R.string.LocationServices));
		// The initial state is set before onCreate finishes, so the listener ignores it.
		sl.setOn(LocServices.userOkayed());
		sl.setOnStateChangedListener(new ToggleSlider.OnStateChangedListener() {
			@Override
			public void onStateChanged(View view, boolean on_off) {
				if (!_onCreateFinished) return;

				if (on_off) {
					// run the location service permissions takeover
					TakeoverActivity.enableLoc(SettingsActivity.this, new iOnComplete() {
						@Override
						public void done(boolean success) {
							// if permission was NOT granted, then set the slider OFF again
							if (!success) {
								sl.setOn(false);
							}
						}
					});
					return;
				}

				// if turning off, then we'll automatically mark the user as refusing to agree to use LocServices, and turn off beacons
				try {
					// Turning off revokes consent and stops beacon scanning; a failure is logged
					// and the slider stays off.
					LocServices.userRevoke();
					Beacons.disableBeaconScanning((MyNewsApp) getApplication());
				}
				catch (Exception e) {
					Utils.log_e(TAG, "Unable to stop location services. " + e.getMessage(), e, false);
				}
			}
		});

		//add slide to visible screen
		g.addView(s);
	}

	private void createPreloadEedtion() {
		final View g = findViewById(R.id.eEditionSettings);
		final ToggleSlider s = (ToggleSlider) findViewById(R.id.preloadEedition);

		g.setVisibility(View.VISIBLE);
		// The saved auto-load setting is shown here and changed only by user toggles.
		s.setOn(PortalSettings.autoLoadEedition());
		s.setOnStateChangedListener(new ToggleSlider.OnStateChangedListener() {
			@Override
			public void onStateChanged(View view, boolean on_off) {
				if (!_onCreateFinished) return;

				PortalSettings.setAutoLoadEedition(on_off);
			}
		});
	}

	private void createNotes() {
		// root and the ToggleSlider top (global enable flag)
		final View root = findViewById(R.id.pushSettings);
		final ToggleSlider toggler = (ToggleSlider) findViewById(R.id.noteOkayed);

		// container for the individual topic sliders
		final ViewGroup container = (ViewGroup) findViewById(R.id.pushSettingsInd);

		// cycle through all notification topics, and add each topic to the UI as an individual slider
		for (FcmSubscriber sub : Fcm.Subscribers) {
			// cycle through all of the note types registered by this notifier
			for (final PushNoteType type : sub.getTypes()) {
				// in legacy mode, breaking news and weather are skipped
				if ((MyNewsApp.inLegacyMode() && type == PushNoteType.BREAKING_NEWS) ||
						(MyNewsApp.inLegacyMode() && type == PushNoteType.WEATHER)) {
					continue;
				}

				// now create a slide in settings for the current note type
				View sliderView = getLayoutInflater().inflate(R.layout.settings_activity_slide_item, null);
				TextView slideText = (TextView) sliderView.findViewById(R.id.text);
				ToggleSlider slider = (ToggleSlider) sliderView.findViewById(R.id.slider);

				// customize the text and slider
				slideText.setText(PushNoteType.getDescription(type));
				slider.setOn(PushNoteType.isEnabled(type));

				// add appropriate logic when slider is toggled
				slider.setOnStateChangedListener(new ToggleSlider.OnStateChangedListener() {
					@Override
					public void onStateChanged(View view, boolean on_off) {
						if (!_onCreateFinished) return;

						if (on_off) {
							PushNoteType.enable(type);
							return;
						}

						PushNoteType.disable(type);
					}
				});

				// add the slider to the screen
				container.addView(sliderView);
			}
		}

		// enable the topics container (slides corresponding topics)
		root.setVisibility(View.VISIBLE);

		// show the topics only if the user okayed notes
		container.setVisibility(!Fcm.userOkayed() ? View.GONE : View.VISIBLE);

		// initialize the top toggler
		toggler.setOn(Fcm.userOkayed());
		toggler.setOnStateChangedListener(new ToggleSlider.OnStateChangedListener() {
			@Override
			public void onStateChanged(View view, boolean on_off) {
				if (!_onCreateFinished) return;

				if (on_off) {
					// run permissions takeover prompt
					TakeoverActivity.enableNote(SettingsActivity.this);

				}
				else {
					Fcm.okay(false);        // user declined note push
				}

				// refresh visibility of topic container
				container.setVisibility(!on_off ? View.GONE : View.VISIBLE);
			}
		});
	}
	//endregion

	//region ~~ inner classes ~~
	public class FontSizeSpinnerAdapter extends ArrayAdapter<String> {
		public FontSizeSpinnerAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			for (FontSize f : FontSize.values()) {
				add(f.toString());
			}

			setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new view is built on every call, so recycled views are never reused.
			return createView(position);
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			return createView(position);

		}

		public View createView(int position) {
			TextView tv = new TextView(SettingsActivity.this);
			FontSize fs = FontSize.from(position);

			tv.setText(fs.toString());
			tv.setTextSize(fs.toSp());
			tv.setTextColor(Color.BLACK);
			tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			tv.setPadding(5, 2, 5, 2);
			return tv;
		}
	}

	/**
	 * Static, with a weak reference, so a running task does not keep a finished activity alive.
	 */
	private static class ClearCacheTask extends AsyncTask<Void, Void, Void> {
		// Weak references will still allow the Activity to be garbage-collected
		private WeakReference<SettingsActivity> settingsActivityReference;

		ClearCacheTask(SettingsActivity context) {
			settingsActivityReference = new WeakReference<>(context);
		}

		@Override
		protected Void doInBackground(Void... v) {
			// Clears the download disc cache and then Glide's disk cache; both calls do disk work,
			// so they stay in doInBackground.
			new DiscCacher("download", 200).deleteDiscCache();

			Glide.get(MyNewsApp.getReference()).clearDiskCache();
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			// get a reference to the activity if it is still there
			if (settingsActivityReference.get() != null && !settingsActivityReference.get().isFinishing()) {
				Snackbar.make(
						settingsActivityReference.get().findViewById(R.id.root),
						settingsActivityReference.get().getResources().getString(R.string.clear_cache_success),
						Snackbar.LENGTH_LONG)
						.show();
			}
		}
	}
	//endregion
}
