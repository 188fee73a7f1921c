/*
 * Shows one offer, chosen by the OfferId extra, after a background task downloads the user's
 * credit and then the offer. When that task finishes, it fills the shared advertiser header and
 * then picks one of three views. Non-redemption offers get only the description. Redemption offers
 * with no reservation in the user's credit get a reserve button. Reserved ones get a live
 * countdown with redeem and cancel buttons. A Timer made in fillReserved ticks each second, skips
 * its update while the activity is paused, and is cancelled in onDestroy. A successful reserve or
 * cancel, or an expired countdown, recreates the activity so everything reloads.
 */
package com.quavazo.mynews360;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quavazo.mynews360.logic.ActivityLauncher;
import com.quavazo.mynews360.logic.BitmapCache;
import com.quavazo.mynews360.logic.Device;
import com.quavazo.mynews360.logic.DownloadOptions;
import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.Image;
import com.quavazo.mynews360.logic.PopUps.LoadingPopUpDialog;
import com.quavazo.mynews360.logic.PopUps.OkayPopUpDialog;
import com.quavazo.mynews360.logic.PopUps.YesNoPopUpDialog;
import com.quavazo.mynews360.logic.SmartImageViewDl;
import com.quavazo.mynews360.logic.Tracking;
import com.quavazo.mynews360.logic.User;
import com.quavazo.mynews360.logic.Utils;
import com.quavazo.mynews360.logic.offers.Advertiser;
import com.quavazo.mynews360.logic.offers.Location;
import com.quavazo.mynews360.logic.offers.Offer;
import com.quavazo.mynews360.logic.offers.OfferResponse;
import com.quavazo.mynews360.logic.offers.Transaction;
import com.quavazo.mynews360.logic.offers.Type;

import java.lang.ref.SoftReference;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class OfferDetailsActivity extends MyNewsActivity {

	/**
	 * Per-second countdown for the reserved view; only created by fillReserved and set back to
	 * null in onDestroy.
	 */
	private Timer _countDown;
	/**
	 * The user's reservation for this offer, read from the downloaded credit. Null routes a
	 * redemption offer to fillUnreserved. getExpireDate and getReservationText dereference it, so
	 * they are only reached on the reserved path.
	 */
	private Transaction _transaction;

	/**
	 * True between onPause and onResume. The timer thread reads it and skips the label refresh
	 * while it is set, though the timer itself keeps firing.
	 */
	private boolean _paused;

	@Override
	public GTracker getTrackingName() {
		return GTracker.for360(Tracking.Name360.OFFER_DETAILS);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.offer_details_activity);

		// -1 is the fallback given when the extra is absent, and it is passed to
		// Offer.downloadOffer unchanged.
		final long offerId = (long) Utils.getExtraNumber(getIntent().getExtras(), "com.quavazo.mynews360.OfferId", -1);

		final View progressView = findViewById(R.id.progressBar);
		final View resultsView = findViewById(R.id.noResults);
		final View contentView = findViewById(R.id.content);

		// Both network calls run off the UI thread. Credit is downloaded first so User.getCredit()
		// is current when onPostExecute looks up the reservation.
		new AsyncTask<Void, Void, Offer>() {

			@Override
			protected Offer doInBackground(Void... params) {
				User.downloadCredit();
				return Offer.downloadOffer(offerId);
			}

			@Override
			protected void onPostExecute(final Offer offer) {

				// The spinner is hidden in both outcomes. A null offer shows the no-results view
				// and leaves the content hidden.
				progressView.setVisibility(View.GONE);

				if (offer == null) {
					resultsView.setVisibility(View.VISIBLE);
					return;
				} else if (offer.getType() == Type.GEO_TARGETING) {
					GTracker tracker = GTracker.for360Event(Tracking.Name360.GEO_EVENT, "view", offer.getName());
					tracker.addDim("" + User.getUserId());
					tracker.addDim("" + Device.getDeviceId());
					tracker.addDim("" + offer.getId());
					Tracking.track(tracker);
				}

				contentView.setVisibility(View.VISIBLE);

				// If the credit download gave nothing, _transaction stays null and a redemption
				// offer is shown as unreserved.
				if (User.getCredit() != null) {
					_transaction = User.getCredit().getReservation(offer.getId());
				}

				fillCommon(offer);

				// Only REDEMPTION offers use the reservation; any other type shows just the
				// description, whatever _transaction holds.
				if (offer.getType() != Type.REDEMPTION) {
					fillGeo(offer);
				} else if (_transaction == null) {
					fillUnreserved(offer);
				} else {
					fillReserved(offer);
				}

			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	@Override
	public void onPause() {
		// The flag is raised before the superclass pause, so a tick arriving during pausing
		// already skips its update.
		_paused = true;
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		_paused = false;
	}

	@Override
	public void onDestroy() {
		// Cancelling stops later ticks from posting label updates or recreate calls against a
		// destroyed activity.
		if (_countDown != null) {
			_countDown.cancel();
			_countDown = null;
		}
		super.onDestroy();
	}

	private Calendar getExpireDate(final Offer offer) {

		// redeem window is given in hours
		Calendar cal = _transaction.getCompletedDate();
		// Expiry is the reservation's completion time plus the redeem window converted from hours
		// to seconds. For example, a window of 2 gives 2 * 60 * 60 = 7200 seconds. The product is
		// cast to int before being added.
		cal.add(Calendar.SECOND, (int) (offer.getRedeemWindow() * 60 * 60));

		return cal;

	}

	private String getReservationText(final Offer offer) {

		// Remaining whole seconds until expiry. A negative value means the reservation has lapsed;
		// returning null makes the timer recreate the activity.
		long diff = (getExpireDate(offer).getTimeInMillis() - Calendar.getInstance().getTimeInMillis()) / 1000;
		if (diff < 0)
			return null;
		long days = 0;
		long hours = 0;
		long minutes = 0;
		long seconds = 0;

		// Peels off days, hours and minutes in turn. For example, 90061 seconds gives 1 day
		// leaving 3661, then 1 hour leaving 61, then 1 minute leaving 1 second.
		if (diff >= 86400L) {
			days = diff / 86400L;
			diff -= days * 86400L;
		}

		if (diff >= 3600L) {
			hours = diff / 3600L;
			diff -= hours * 3600L;
		}

		if (diff >= 60L) {
			minutes = diff / 60L;
			diff -= minutes * 60L;
		}

		seconds = diff;

		String text = "Your " + _transaction.getValueFormatted() + " credit is reserved for: ";

		// Leading zero units are left out, but once a larger unit is printed every smaller one
		// follows even when zero. For example, 3605 seconds reads "1 hour(s), 0 mins(s), 5
		// sec(s)."
		if (days != 0)
			text += days + " days(s), ";

		if (hours != 0 || days != 0)
			text += hours + " hour(s), ";

		if (minutes != 0 || hours != 0 || days != 0)
			text += minutes + " mins(s), ";

		text += seconds + " sec(s).";

		return text;

	}

	/**
	 * Runs for every loaded offer before the type-specific fill. Each link icon is made visible
	 * and wired only when Utils.isNEW returns false for that link.
	 */
	private void fillCommon(final Offer offer) {

		SmartImageViewDl image = (SmartImageViewDl) findViewById(R.id.photo);
		SmartImageViewDl logo = (SmartImageViewDl) findViewById(R.id.logo);
		TextView offerName = (TextView) findViewById(R.id.offerName);
		View addressPreloader = findViewById(R.id.address);
		TextView address1 = (TextView) findViewById(R.id.address1);
		TextView address2 = (TextView) findViewById(R.id.address2);
		View addressesCountPreloader = findViewById(R.id.addressesCount);
		TextView addressesCount = (TextView) findViewById(R.id.numAddresses);
		View facebookIco = findViewById(R.id.facebookIco);
		View twiterIco = findViewById(R.id.twiterIco);
		View websiteIco = findViewById(R.id.websiteIco);
		View mapIco = findViewById(R.id.mapIco);

		offerName.setText(offer.getAdvertiser().getName());

		if (!Utils.isNEW(offer.getAdvertiser().getFacebook())) {

			facebookIco.setVisibility(View.VISIBLE);

			facebookIco.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View clicked) {
					openUrl(offer.getAdvertiser().getFacebook());
				}
			});

		}

		if (!Utils.isNEW(offer.getAdvertiser().getTwitter())) {

			twiterIco.setVisibility(View.VISIBLE);

			twiterIco.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View clicked) {
					openUrl(offer.getAdvertiser().getTwitter());
				}
			});

		}

		if (!Utils.isNEW(offer.getAdvertiser().getWebsite())) {

			websiteIco.setVisibility(View.VISIBLE);

			websiteIco.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View clicked) {
					openUrl(offer.getAdvertiser().getWebsite());
				}
			});

		}

		// Only the first location's address is shown. The count badge and the
		// tap-for-more-addresses handler are added only when there is more than one location.
		if (offer.getAdvertiser().getLocations() != null && offer.getAdvertiser().getLocations().size() > 0) {

			Location location = offer.getAdvertiser().getLocations().get(0);
			address1.setText(location.getAddress1());
			address2.setText(location.getAddress2());

			if (offer.getAdvertiser().getLocations().size() > 1) {

				addressesCountPreloader.setVisibility(View.VISIBLE);
				// The badge shows the total number of locations, so three locations read "+3".
				addressesCount.setText("+" + offer.getAdvertiser().getLocations().size());

				addressPreloader.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (offer.getAdvertiser().getLocations().size() > 1) {
							multiAddressClick(offer);
						}
					}
				});

			}

			// The map icon opens the address list when there are several locations, and otherwise
			// opens the single location through launchMap.
			mapIco.setVisibility(View.VISIBLE);
			mapIco.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (offer.getAdvertiser().getLocations().size() > 1) {
						multiAddressClick(offer);
					} else {
						launchMap(OfferDetailsActivity.this, offer.getAdvertiser(), offer.getAdvertiser().getLocations().get(0));
					}
				}
			});

		}

		// The cache lookup tries the in-memory soft reference first, since the GC may have cleared
		// it, then a disk-only download. The full download uses null options. Both callbacks use
		// only the first photo and return null when there is none.
		image.setInterfaces(new SmartImageViewDl.iCheckCache() {
			@Override
			public Bitmap checkCache() {
				if (offer == null || offer.getAdvertiser() == null || offer.getAdvertiser().getPhotos() == null || offer.getAdvertiser().getPhotos().size() == 0) {
					return null;
				} else {
					SoftReference<Bitmap> b = BitmapCache.getBitmap(offer.getAdvertiser().getPhotos().get(0));
					Bitmap bm = null;
					if (b != null) {
						bm = b.get();
					}
					if (bm == null) {
						bm = Image.downloadRawBitmap(offer.getAdvertiser().getPhotos().get(0), DownloadOptions.discOnly());
					}
					return bm;
				}
			}
		}, new SmartImageViewDl.iDownload() {
			@Override
			public Bitmap download() {
				if (offer == null || offer.getAdvertiser() == null || offer.getAdvertiser().getPhotos() == null || offer.getAdvertiser().getPhotos().size() == 0) {
					return null;
				} else {
					return Image.downloadRawBitmap(offer.getAdvertiser().getPhotos().get(0), null);
				}
			}
		}, false);

		// Same two-stage lookup as the photo, keyed on the advertiser's logo; both callbacks
		// return null when there is no logo.
		logo.setInterfaces(new SmartImageViewDl.iCheckCache() {
			@Override
			public Bitmap checkCache() {
				if (offer == null || offer.getAdvertiser() == null || offer.getAdvertiser().getLogo() == null) {
					return null;
				} else {
					SoftReference<Bitmap> b = BitmapCache.getBitmap(offer.getAdvertiser().getLogo());
					Bitmap bm = null;
					if (b != null) {
						bm = b.get();
					}
					if (bm == null) {
						bm = Image.downloadRawBitmap(offer.getAdvertiser().getLogo(), DownloadOptions.discOnly());
					}
					return bm;
				}
			}
		}, new SmartImageViewDl.iDownload() {
			@Override
			public Bitmap download() {
				if (offer == null || offer.getAdvertiser() == null || offer.getAdvertiser().getLogo() == null) {
					return null;
				} else {
					return Image.downloadRawBitmap(offer.getAdvertiser().getLogo(), null);
				}
			}
		}, false);

	}

	private void openUrl(String url) {

		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			url = "http://" + url;
		}

		Uri uri = Uri.parse(url);
		if (uri == null) {
			return;
		}

		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);

	}

	private void fillGeo(final Offer offer) {

		// Non-redemption offers show only the description panel; no reservation controls appear.
		View wrapperLayout = findViewById(R.id.campaignDetailsWrapper);
		TextView details = (TextView) findViewById(R.id.campaignDetails);

		wrapperLayout.setVisibility(View.VISIBLE);
		details.setText(offer.getDescription());

	}

	private void fillUnreserved(final Offer offer) {

		View unreservedLayout = findViewById(R.id.unreservedContent);
		View wrapperLayout = findViewById(R.id.campaignDetailsWrapper);
		TextView offerName = (TextView) findViewById(R.id.offerName);
		TextView redemptionValue = (TextView) findViewById(R.id.reservePrice);
		TextView creditRemaining = (TextView) findViewById(R.id.creditsRemaining);
		TextView details = (TextView) findViewById(R.id.campaignDetails);
		View reserveButton = findViewById(R.id.reserveButton);
		View redemptionHistoryButton = findViewById(R.id.redemptionHistoryButton);

		// Shows the offer name over the advertiser name set by fillCommon, with the redemption
		// price and available credit.
		unreservedLayout.setVisibility(View.VISIBLE);
		wrapperLayout.setVisibility(View.VISIBLE);
		offerName.setText(offer.getName());
		redemptionValue.setText(offer.getRedemptionValueFormatted());
		creditRemaining.setText(offer.getAvailableCreditFormatted());
		details.setText(offer.getDescription());

		reserveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// A non-cancelable loading dialog blocks further taps until the reserve call
				// returns.
				final LoadingPopUpDialog loading = LoadingPopUpDialog.create(OfferDetailsActivity.this);
				loading.build("Please wait..");
				loading.isCancelable(false);
				loading.show();

				new AsyncTask<Void, Void, OfferResponse>() {

					@Override
					protected OfferResponse doInBackground(Void... params) {
						// Reserves the offer's full redemption value on a pool thread.
						return offer.reserve(offer.getRedemptionValue());
					}

					@Override
					protected void onPostExecute(final OfferResponse offerResponse) {

						loading.hide();

						// Three outcomes. A null response, or a failure with an empty message,
						// gets a generic popup. A failure with a message shows that message.
						// Success recreates the activity with the same intent, so onCreate
						// downloads the credit again and finds the new reservation.
						if (offerResponse == null || (!offerResponse.Success && Utils.isNEW(offerResponse.ErrorMsg))) {
							OkayPopUpDialog popup = OkayPopUpDialog.create(OfferDetailsActivity.this);
							popup.build("Unable to make reservation at this time");
							popup.show();
						} else {
							if (!offerResponse.Success) {
								OkayPopUpDialog popup = OkayPopUpDialog.create(OfferDetailsActivity.this);
								popup.build(offerResponse.ErrorMsg);
								popup.show();
							} else {
								Bundle bundle = new Bundle();
								bundle.putLong("com.quavazo.mynews360.OfferId", offer.getId());
								OfferDetailsActivity.this.recreate();
							}
						}

					}

				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

			}
		});

		// The history button is kept only when credit was loaded and this offer has at least one
		// past redemption; otherwise it is removed from the layout.
		if (User.getCredit() != null && User.getCredit().getRedemptionHistory(offer.getId()).size() > 0) {

			redemptionHistoryButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					bundle.putLong("com.quavazo.mynews360.OfferId", offer.getId());
					ActivityLauncher.launchWithBackstack(OfferDetailsActivity.this, RedemptionHistory.class, bundle);
				}
			});

		} else {
			redemptionHistoryButton.setVisibility(View.GONE);
		}

	}

	private String setReservedTimeoutViw(final Offer offer, final TextView reservedTimeout) {

		// Returns null when the reservation has expired, leaving the label unchanged; the timer
		// uses that null to trigger a reload.
		String refundToCredit = getReservationText(offer);
		if (refundToCredit == null) {
			return null;
		}
		reservedTimeout.setText(refundToCredit);
		return refundToCredit;

	}

	private void fillReserved(final Offer offer) {

		View reservedContent = findViewById(R.id.reservedContent);
		final TextView reservedTimeout = (TextView) findViewById(R.id.reservedTimeout);
		TextView creditBackDate = (TextView) findViewById(R.id.creditBackDate);
		View redeemButton = findViewById(R.id.redeemButton);
		View cancelButton = findViewById(R.id.cancelButton);

		reservedContent.setVisibility(View.VISIBLE);
		// Shows the absolute expiry time, the moment the credit returns if nothing is redeemed.
		creditBackDate.setText(Utils.formatDate(getExpireDate(offer), "MMM d, yyyy h:mm a"));

		// The label is filled synchronously so it already holds text when the view becomes
		// visible.
		setReservedTimeoutViw(offer, reservedTimeout);
		_countDown = new Timer();

		// refresh the countdown every second; reload once the reservation expires
		_countDown.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				// Runs on the timer's own thread, so it only reads the flag and touches no views.
				if (_paused) {
					return;
				}
				try {
					// TimerTask runs off the UI thread, so the label update and recreate are
					// posted to the UI thread. Any exception from posting is swallowed so the
					// timer keeps running.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Null means the expiry time has passed, and recreate reloads the
							// offer and credit.
							if (setReservedTimeoutViw(offer, reservedTimeout) == null) {
								OfferDetailsActivity.this.recreate();
							}
						}
					});
				} catch (Exception ex) {
				}
			}
		}, 0, 1000);

		redeemButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putLong("com.quavazo.mynews360.OfferId", offer.getId());
				ActivityLauncher.launchWithBackstack(OfferDetailsActivity.this, RedeemOfferActivity.class, bundle);
			}
		});

		// Cancelling needs a yes confirmation. It then follows the reserve flow, but calls cancel
		// for the redemption value and shows cancel-specific wording.
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final YesNoPopUpDialog surePrompt = YesNoPopUpDialog.create(OfferDetailsActivity.this);
				surePrompt.build("Cancel reservation and refund your account?");
				surePrompt.setCallback(new YesNoPopUpDialog.YesNoPopUpDialogCallback() {
					@Override
					public void onOffClick() {

					}

					@Override
					public void onYesClick() {

						surePrompt.hide();

						final LoadingPopUpDialog loading = LoadingPopUpDialog.create(OfferDetailsActivity.this);
						loading.build("Please wait..");
						loading.isCancelable(false);
						loading.show();

						new AsyncTask<Void, Void, OfferResponse>() {

							@Override
							protected OfferResponse doInBackground(Void... params) {
								return offer.cancel(offer.getRedemptionValue());
							}

							@Override
							protected void onPostExecute(final OfferResponse offerResponse) {

								loading.hide();

								// Same three outcomes as reserving. Success recreates the activity
								// so the refreshed credit no longer shows the reservation.
								if (offerResponse == null || (!offerResponse.Success && Utils.isNEW(offerResponse.ErrorMsg))) {
									OkayPopUpDialog popup = OkayPopUpDialog.create(OfferDetailsActivity.this);
									popup.build("Unable to cancel reservation at this time");
									popup.show();
								} else {
									if (!offerResponse.Success) {
										OkayPopUpDialog popup = OkayPopUpDialog.create(OfferDetailsActivity.this);
										popup.build(offerResponse.ErrorMsg);
										popup.show();
									} else {
										Bundle bundle = new Bundle();
										bundle.putLong("com.quavazo.mynews360.OfferId", offer.getId());
										OfferDetailsActivity.this.recreate();
									}
								}
							}
						}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}

					@Override
					public void onNoClick() {

					}

					@Override
					public boolean onComplete(final YesNoPopUpDialog.ClickedItem item) {
						return false;
					}

				});

				surePrompt.show();

			}
		});

	}

	/**
	 * Opens the list of all advertiser locations for this offer, keeping this screen on the back
	 * stack.
	 */
	private void multiAddressClick(final Offer offer) {
		Bundle bundle = new Bundle();
		bundle.putLong("com.quavazo.mynews360.OfferId", offer.getId());
		ActivityLauncher.launchWithBackstack(OfferDetailsActivity.this, OfferAddressesActivity.class, bundle);
	}

	/**
	 * Static so other screens can open a location on a map without an instance of this activity.
	 */
	public static void launchMap(Context ctx, final Advertiser advertiser, final Location location) {

		// The query is name@address1address2, with no separator between the two address lines and
		// spaces turned into plus signs. For example, "Cafe One", "1 Main St" and "" give
		// "Cafe+One@1+Main+St".
		String merchantAddress = (advertiser.getName() + "@" + location.getAddress1() + location.getAddress2()).replace(" ", "+");

		try {

			// Targets the maps app package first. If starting it throws, for example because that
			// app is not installed, the catch falls back to a web maps URL for any browser, and a
			// second failure is ignored.
			final Uri geoUri = Uri.parse("geo:0,0?q=" + merchantAddress);
			final Intent geoIntent = new Intent(Intent.ACTION_VIEW, geoUri);
			geoIntent.setPackage("com.google.android.apps.maps");
			ctx.startActivity(geoIntent);

		} catch (Exception ex) {
			try {

				final Uri mapUri = Uri.parse("http://maps.google.com/?q=" + merchantAddress + ")");
				ctx.startActivity(new Intent(Intent.ACTION_VIEW, mapUri));

			} catch (Exception ignored) {
			}
		}

	}

}
