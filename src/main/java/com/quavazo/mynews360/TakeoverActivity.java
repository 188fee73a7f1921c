package com.quavazo.mynews360;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quavazo.mynews360.logic.ActivityLauncher;
import com.quavazo.mynews360.logic.App360;
import com.quavazo.mynews360.logic.Beacons;
import com.quavazo.mynews360.logic.Device;
import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.LocServices;
import com.quavazo.mynews360.logic.PopUps.OkayPopUpDialog;
import com.quavazo.mynews360.logic.PopUps.YesNoPopUpDialog;
import com.quavazo.mynews360.logic.SmartImageView;
import com.quavazo.mynews360.logic.fcm.Fcm;
import com.quavazo.mynews360.logic.gps.GeoOffersService;
import com.quavazo.mynews360.logic.iOnComplete;
import com.quavazo.mynews360.logic.offers.Offer;

/**
 * A full-screen prompt asking the user to enable push notifications or location services, shown at
 * most once per process and limited by per-prompt counts stored in shared preferences.
 */
public class TakeoverActivity extends MyNewsActivity 
{
	/**
	 * Each count goes up by one for every "no"; at 2 or more that prompt stops showing. Setting it
	 * to 3 marks the prompt as accepted.
	 */
	private static final String PREFS_NAME = "MyNews_Takeover";
	private static final String PREFS_NOTE_COUNT = "note_count";
	private static final String PREFS_LOC_COUNT = "loc_count";
	
	/**
	 * Static, so it resets only when the process restarts, which gives the once-per-session limit.
	 */
	private static boolean _alreadyShown;
	
	private View _yesButton;
	private View _noButton;
	private SmartImageView _iconView;
	private TextView _messageView;
	private TextView _yesTextView;
	private TextView _noTextView;
	
	/**
	 * Marks the prompt as shown before any choice is made, so leaving without choosing still
	 * counts for this session.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// call base class
        super.onCreate(savedInstanceState); 

        // set our content for page
        setContentViewWithoutHeader(R.layout.takeover_activity);
        
        // don't allow ads
        _hasAd = false;
        
        // should we open to a specific screen?
        String openTo = getIntent().getStringExtra("openTo");
        
        // only open once per session
        _alreadyShown = true;
        
		// set fields
		_iconView = (SmartImageView)findViewById(R.id.icon);
		_messageView = (TextView)findViewById(R.id.message);
		_yesTextView = (TextView)findViewById(R.id.yesButtonText);
		_noTextView = (TextView)findViewById(R.id.noButtonText);
		_yesButton = findViewById(R.id.yesButton);
		_noButton = findViewById(R.id.noButton);
		
		// should we open to a specific screen
		if ("loc".equals(openTo))	
			showLoc();
		else if (shouldShowNote())
			showNote();
		else
			showLoc();
	}	
	
	
	private void showNote()
	{		
		// set image
		_iconView.setImageResource(R.drawable.push_note_icon);
		
		// set msg
		_messageView.setText(App360.isEnabled() ? R.string.TakeoverNotifications : R.string.TakeoverNotificationsMts);
		
		// set lefttext
		_yesTextView.setText(R.string.EnablePushNots);
		
		// get count
		final int count = getNoteCount();
		
		// set right text
		setNoText(count);
		
		// set handler of yes button
		_yesButton.setOnClickListener(new View.OnClickListener() 
		{
			// The note count is set to 3 before enabling, so this prompt won't appear again even
			// if play services are missing and the screen stays open.
			public void onClick(View v) 
			{				
				// set count
				setCount(3, PREFS_NOTE_COUNT);
				
				// clicked
				if (!enableNote(TakeoverActivity.this))
					return;
				
				// still take to loc?
				if (shouldShowLoc(TakeoverActivity.this))
					showLoc();
				else
					TakeoverActivity.super.finish();
			}			
		});
		
		// set handler of no button
		_noButton.setOnClickListener(new View.OnClickListener() 
		{
			// Uses the count read when the prompt was built; two declines (0 to 1 to 2) reach the
			// cutoff.
			public void onClick(View v) 
			{
				// set count
				setCount(count+1, PREFS_NOTE_COUNT);
				
				// never mind
				TakeoverActivity.super.finish();
			}
			
		});
		
		// let's hide the ad
		hideAd();
	}	
	
	private void showLoc()
	{
		// set image
		_iconView.setImageResource(R.drawable.location_services_icon);
		
		// set msg
		_messageView.setText(R.string.TakeoverLocations);
		
		// set left text
		_yesTextView.setText(R.string.EnableLocServ);

		// get count
		final int count = getLocCount();
		
		// set right text
		setNoText(count);
		
		// set handler of yes button
		_yesButton.setOnClickListener(new View.OnClickListener() 
		{
			// The loc count is saved only when enabling fully succeeds; a failure closes the
			// screen and can prompt again.
			public void onClick(View v) 
			{				
				// clicked
				enableLoc(
						TakeoverActivity.this,
						new iOnComplete() 
						{
							@Override
							public void done(boolean success) 
							{
								// set count
								if (success)
									setCount(3, PREFS_LOC_COUNT);
								
								// never mind
								TakeoverActivity.super.finish();
							}
						});
			}			
		});
		
		// set handler of no button
		_noButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// set count
				setCount(count+1, PREFS_LOC_COUNT);
				
				// never mind
				TakeoverActivity.super.finish();
			}
			
		});
	}
	
	/**
	 * Records consent before checking play services, so the note prompt is suppressed even when
	 * registration can't proceed. Returns false only when play services are unavailable.
	 */
	public static boolean enableNote(final MyNewsActivity context)
	{
		// mark that user okayed before
		Fcm.okay(true);
		
		// does device support play services
		if (!Device.isPlayServicesAvailable(context, true))
			return false;
		
		// enable device for fcm
		new AsyncTask<Void, Void, Void>() 
		{
			@Override
			protected Void doInBackground(Void... params) 
			{
				// Registration runs off the main thread, and the result is not awaited.
				Fcm.enableAll(context);
				return null;
			}		
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		// valid
		return true;
	}
	
	/**
	 * Turns on location, then the geo service, then Bluetooth and beacon scanning if supported.
	 * onComplete gets false if location or Bluetooth fails, and true otherwise.
	 */
	public static void enableLoc(
			final MyNewsActivity context, 
			final iOnComplete onComplete)
	{
		// enable loc services
		LocServices.turnOn(
				context, 
				false, 
				new iOnComplete() 
				{
					@Override
					public void done(boolean success)
					{
						// not successful?
						if (!success)
						{
							if (onComplete != null)
								onComplete.done(false);
							return;
						}
						
						// enable geo service
						GeoOffersService.start(context);
						
						// do we have support for beacons?
						if (Beacons.hasBeaconSupport(context))
						{
							// turn on bluetooth?
							Beacons.enableBluetooth(
									context, 
									new iOnComplete() {
										@Override
										public void done(boolean success) 
										{
											// did we turn on bluetooth
											if (!success)
											{									
												// let them know we are unable to do beacons
												OkayPopUpDialog dialog = OkayPopUpDialog.create(context);
												dialog.build(context.getResources().getString(R.string.BeaconBluetoothMessage));
												dialog.show();	
												
												// done
												if (onComplete != null)
													onComplete.done(false);
												// Returns before the beacon dialog, and onComplete
												// runs immediately without waiting for the popup to
												// close.
												return;
											}		
											
											// bootstrap for beacon scanning
											YesNoPopUpDialog dialog = YesNoPopUpDialog.create(context);
											dialog.build(
													context.getResources().getString(R.string.BeaconHeaderBootstrapMessage), 
					    			      					context.getResources().getString(R.string.Always), 
					    			      			  		context.getResources().getString(R.string.InApp));
											
											// set handlers
											dialog.setCallback(new YesNoPopUpDialog.YesNoPopUpDialogCallback()
											{
												@Override
												public void onOffClick() {}

												@Override
												public void onYesClick() 
				    			      					{
													// start beacon scanner
													Beacons.enableBeaconBootstrap();
												    Beacons.startBeaconScanning(context);
													}

												@Override
												public void onNoClick() 
				    			      					{			
													// kick off only in app beacon scanning
													Beacons.startBeaconScanning(context);
												}

												// onComplete gets true whichever button was chosen,
												// since location already succeeded by this point.
												@Override
												public boolean onComplete(YesNoPopUpDialog.ClickedItem clicked)
				    			      					{
				    			      				// done
													 if (onComplete != null)
														 onComplete.done(true);
													 
												  return false;
												}
											});									
			    			      					
											// show the dialog
											dialog.show();	
										}
									});
						}
						else
						{
							// done
							if (onComplete != null)
								onComplete.done(true);
						}
					}
				});	
	}
	
	/**
	 * commit writes synchronously, so the new count is stored before the screen closes.
	 */
	private static void setCount(int count, String prefName)
	{
		// set count
		SharedPreferences prefs = MyNewsApp.getSharedPreferences(PREFS_NAME);
		prefs.edit().putInt(prefName, count).commit();
	}
	
	/**
	 * A count of 0 means a first prompt and gets the softer "Not now" label; after that it reads
	 * "No".
	 */
	private void setNoText(int count)
	{
		if (count == 0)
			_noTextView.setText(R.string.NotNow);
		else
			_noTextView.setText(R.string.No);
	}
	
	private static int getNoteCount()
	{
		// get count
		SharedPreferences prefs = MyNewsApp.getSharedPreferences(PREFS_NAME);
		return prefs.getInt(PREFS_NOTE_COUNT, 0);
	}
	
	private static int getLocCount()
	{
		// get count
		SharedPreferences prefs = MyNewsApp.getSharedPreferences(PREFS_NAME);
		return prefs.getInt(PREFS_LOC_COUNT, 0);
	}
	
	/**
	 * Hidden once consent was recorded or after two declines.
	 */
	private static boolean shouldShowNote()
	{
		// get count
		SharedPreferences prefs = MyNewsApp.getSharedPreferences(PREFS_NAME);
		int count = prefs.getInt(PREFS_NOTE_COUNT, 0);
		
		// check if fcm is enabled
		if (Fcm.userOkayed() || count >= 2)
			return false;
			
		// show
		return true;
	}	
	
	/**
	 * Shown only when the location check passes, offers are enabled, the user hasn't already
	 * okayed, and there are fewer than two declines.
	 */
	private static boolean shouldShowLoc(final MyNewsActivity context)
	{
		// do we have permission
		if (!LocServices.hasLocation(context))
			return false;
		
		// get count
		SharedPreferences prefs = MyNewsApp.getSharedPreferences(PREFS_NAME);
		int count = prefs.getInt(PREFS_LOC_COUNT, 0);
		
		// check if loc is enabled
		if (!Offer.isEnabled() || LocServices.userOkayed() || count >= 2)
			return false;
			
		// show	
		return true;
	}
	
	/**
	 * Skips the prompt if already on it, already shown this session, on first run, or when neither
	 * prompt qualifies.
	 */
	private static boolean shouldOpen(MyNewsActivity context)
	{
		// we already on the takeover?
		if (context instanceof TakeoverActivity)
			return false;
		
		// we ever shown the popup this session
		if (_alreadyShown)
			return false;
		
		// skip on first run
		if (context.isFirstRun())
			return false;		
		
		// should we show note or loc
		if (!shouldShowNote() && !shouldShowLoc(context))
			return false;
		
		// let's do this
		return true;
	}
	
	public static void open(MyNewsActivity context)
	{
		// should we open
		if (!shouldOpen(context))
			return;		
		
		// launch
		ActivityLauncher.launchWithBackstack(context, TakeoverActivity.class, null);
	}
	
	/**
	 * Skips the count checks used by open, so the location prompt can appear even after declines.
	 */
	public static void openLocPrompt(MyNewsActivity context)
	{
		// does user have loc turned on
		if (LocServices.userOkayed())
			if (LocServices.isTurnedOn(context))
				return;
		
		// prompt for loc access
		Bundle extras = new Bundle();
		extras.putString("openTo", "loc");
		ActivityLauncher.launchWithBackstack(context, TakeoverActivity.class, extras);
	}
	
	@Override
	public GTracker getTrackingName()
	{
		return GTracker.doNotUseThis("NoTracky!");
	}	
}
