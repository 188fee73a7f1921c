/*
 * Lists every address of one offer's advertiser, with a divider after each address, and opens a
 * map for whichever address is tapped. The offer is downloaded on a background executor; the
 * progress bar is then replaced either by a "no results" view or by the list.
 */
package com.quavazo.mynews360;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavazo.mynews360.logic.Device;
import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.Tracking;
import com.quavazo.mynews360.logic.Utils;
import com.quavazo.mynews360.logic.offers.Location;
import com.quavazo.mynews360.logic.offers.Offer;

public class OfferAddressesActivity extends MyNewsActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.offer_addresses_activity);

		// The id defaults to -1 when the extra is missing, and that value is still passed to the
		// download.
		long offerId = (long)Utils.getExtraNumber(getIntent().getExtras(), "com.quavazo.mynews360.OfferId", -1);

		final ViewGroup listView = (ViewGroup)findViewById(R.id.list);
		final View progressView = findViewById(R.id.progressBar);
		final View resultsView = findViewById(R.id.noResults);
		final View contentView = findViewById(R.id.content);

		new AsyncTask<Void, Void, Offer>() {

			@Override
			protected Offer doInBackground(Void... params) {
				return Offer.downloadOffer(offerId);
			}

			@Override
			protected void onPostExecute(Offer offer) {
				// The progress bar is hidden whether or not the download returned an offer.
				progressView.setVisibility(View.GONE);

				if (offer == null) {
					resultsView.setVisibility(View.VISIBLE);
				} else {
					contentView.setVisibility(View.VISIBLE);

					boolean first = true;

					// A divider goes before every location except the first, and one more follows
					// the loop. So n locations get n dividers, and zero locations still get one
					// divider.
					for (Location location : offer.getAdvertiser().getLocations()) {
						if (!first) {
							listView.addView(horizontalDivider(OfferAddressesActivity.this));
						}

						View locationView = createResult(offer, location);
						listView.addView(locationView);

						first = false;
					}

					listView.addView(horizontalDivider(OfferAddressesActivity.this));
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Inflated without a parent, so the row's own layout params come from the list it is added to.
	 * Tapping the row opens a map for this location and its advertiser.
	 */
	private View createResult(final Offer offer, final Location location) {
		View result = getLayoutInflater().inflate(R.layout.offer_addresses_activity_item, null);

		TextView address1 = (TextView)result.findViewById(R.id.address1);
		TextView address2 = (TextView)result.findViewById(R.id.address2);

		address1.setText(location.getAddress1());
		address2.setText(location.getAddress2());

		result.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				OfferDetailsActivity.launchMap(OfferAddressesActivity.this, offer.getAdvertiser(), location);
			}
		});

		return result;
	}

	/**
	 * A full-width bar 2dp tall with 3dp of margin above and below.
	 */
	private static View horizontalDivider(Context context) {
		LinearLayout dividier = new LinearLayout(context);
		LinearLayout.LayoutParams dividerLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Device.getDIPInt(2));
		dividerLayoutParams.topMargin = Device.getDIPInt(3);
		dividerLayoutParams.bottomMargin = Device.getDIPInt(3);
		dividier.setLayoutParams(dividerLayoutParams);
		dividier.setBackgroundResource(R.color.main_menu_divider_color);

		return dividier;
	}

	@Override
	public GTracker getTrackingName() {
		return GTracker.for360(Tracking.Name360.OFFER_ADDRESSES);
	}
}
