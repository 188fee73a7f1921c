/*
 * Shows a completed redemption: advertiser, amount, completion time and a "time ago" line that a
 * Timer refreshes every second. onCreate downloads the credit and offer in the background and then
 * looks up the transaction by the id it was given. The _paused flag, set by onPause and cleared by
 * onResume, makes timer ticks skip updates while the screen is not in front, and onDestroy cancels
 * the timer. Back goes to the offers list when the screen was opened right after a redemption.
 */
package com.quavazo.mynews360;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quavazo.mynews360.logic.BitmapCache;
import com.quavazo.mynews360.logic.DownloadOptions;
import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.Image;
import com.quavazo.mynews360.logic.SmartImageViewDl;
import com.quavazo.mynews360.logic.Tracking;
import com.quavazo.mynews360.logic.User;
import com.quavazo.mynews360.logic.Utils;
import com.quavazo.mynews360.logic.offers.Offer;
import com.quavazo.mynews360.logic.offers.Transaction;

import java.lang.ref.SoftReference;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class RedeemedOfferActivity extends MyNewsActivity {

    /**
     * Read from the ToOffers extra, which defaults to false; decides what onBackPressed does.
     */
    private boolean _toOffers;
    /**
     * Written on the UI thread and read on the timer's thread to skip ticks while paused.
     */
    private boolean _paused;
    private Timer _countDown;

    @Override
    public GTracker getTrackingName() {
        return GTracker.for360(Tracking.Name360.REDEEMED_OFFER);
    }

    @Override
    public void onPause() {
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
        // Cancelling stops the timer thread, so it no longer posts updates for a destroyed
        // activity.
        if (_countDown != null) {
            _countDown.cancel();
            _countDown = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.redeemed_offer_activity);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        final long transId = (long) Utils.getExtraNumber(bundle, "com.quavazo.mynews360.TransactionId", -1);
        final long offerId = (long) Utils.getExtraNumber(bundle, "com.quavazo.mynews360.OfferId", -1);

        _toOffers = intent.getBooleanExtra("com.quavazo.mynews360.ToOffers", false);

        final View progressView = findViewById(R.id.progressBar);
        final View resultsView = findViewById(R.id.noResults);
        final View contentView = findViewById(R.id.content);

        new AsyncTask<Void, Void, Offer>() {
            @Override
            protected Offer doInBackground(Void... strings) {
                User.downloadCredit();

                Offer offer = Offer.downloadOffer(offerId);

                return offer;
            }

            @Override
            protected void onPostExecute(final Offer offer) {
                progressView.setVisibility(View.GONE);

                // A failed offer download or a missing credit shows the no-results view. The
                // transaction itself is looked up only once the credit is known to exist.
                if (offer == null || User.getCredit() == null) {
                    resultsView.setVisibility(View.VISIBLE);
                }
                else {
                    contentView.setVisibility(View.VISIBLE);

                    final Transaction transaction = User.getCredit().getTransaction(transId);

                    fillCommon(offer, transaction);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Splits the time since completion into days, hours, minutes and seconds. Each larger unit,
     * once nonzero, forces the smaller ones to print. For example, 3725 s gives "1 hour(s), 2
     * mins(s), 5 sec(s) ago.", and 86405 s gives "1 days(s), 0 hour(s), 0 mins(s), 5 sec(s) ago."
     */
    private String getRedeemedText(final Transaction transaction) {
        Calendar now = Calendar.getInstance();

        // Measured against the device clock each call, so the text advances as the timer calls it
        // again.
        long dif = now.getTimeInMillis() - transaction.getCompletedDate().getTimeInMillis();

        long seconds1 = TimeUnit.MILLISECONDS.toSeconds(dif);
        long seconds = seconds1 % 60;
        long minutes = (seconds1 / 60) % 60;
        long hours = ((seconds1 / 60) / 60) % 24;
        long days = ((seconds1 / 60) / 60) / 24;
        String time ="";

        if (days != 0) {
            time += "" + days + " days(s), ";
        }

        if (hours != 0 || days != 0) {
            time += "" + hours + " hour(s), ";
        }

        if (minutes != 0 || hours != 0 || days != 0) {
            time += "" + minutes + " mins(s), ";
        }

        time += seconds + " sec(s)";

        time += " ago.";

        return time;
    }

    private void setReservedTimeoutViw(final Transaction transaction, final TextView timeMessage) {
        String text = getRedeemedText(transaction);

        if (text == null) {
            return;
        }

        timeMessage.setText(text);
    }


    private void fillCommon(final Offer offer, final Transaction transaction) {
        final SmartImageViewDl logo = (SmartImageViewDl) findViewById(R.id.logo);
        final TextView offerName = (TextView) findViewById(R.id.offerName);
        final TextView timeMessage = (TextView) findViewById(R.id.timemessage);
        final TextView amount = (TextView) findViewById(R.id.amount);
        final TextView today = (TextView) findViewById(R.id.today);

        offerName.setText(offer.getAdvertiser().getName());
        amount.setText(transaction.getValueFormatted());

        // The absolute completion date is set once. Only the relative text below keeps changing.
        today.setText(Utils.formatDate(transaction.getCompletedDate(), "MMM dd, yyyy h:mm a"));

        // Set directly first so the text is filled before the timer's first tick reaches the UI
        // thread.
        setReservedTimeoutViw(transaction, timeMessage);

        _countDown = new Timer();
        // Fires immediately and then every 1000 ms on the Timer's own thread. The update is posted
        // with runOnUiThread because views may only be changed on the UI thread, and any exception
        // from posting is swallowed so the timer keeps running.
        _countDown.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (_paused)
                    return;

                try {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setReservedTimeoutViw(transaction, timeMessage);
                        }
                    });
                }
                catch (Exception e) {

                }
            }
        }, 0, 1000);

        // Same logo loading as on the redeem screen: the soft cache, then disc only, then a full
        // download through the iDownload callback.
        logo.setInterfaces(new SmartImageViewDl.iCheckCache() {
            @Override
            public Bitmap checkCache() {
                if (offer != null && offer.getAdvertiser() != null
                        && offer.getAdvertiser().getLogo() != null) {
                    SoftReference<Bitmap> bm = BitmapCache.getBitmap(
                            offer.getAdvertiser().getLogo());
                    Bitmap bitmap = bm != null ? bm.get() : null;

                    if (bitmap == null) {
                        bitmap = Image.downloadRawBitmap(offer.getAdvertiser().getLogo(),
                                DownloadOptions.discOnly());
                    }

                    return bitmap;
                }

                return null;
            }
        }, new SmartImageViewDl.iDownload() {
            @Override
            public Bitmap download() {
                if (offer != null && offer.getAdvertiser() != null
                        && offer.getAdvertiser().getLogo() != null) {
                    return Image.downloadRawBitmap(offer.getAdvertiser().getLogo(), null);
                }

                return null;
            }
        }, false);
    }

    @Override
    public void onBackPressed() {
        // Only when launched right after a redemption. Here, CLEAR_TOP with SINGLE_TOP brings back
        // an existing offers screen and removes the activities above it, and finish closes this
        // one, so Back cannot return to the redeem flow.
        if (_toOffers) {
            final Intent intent = new Intent(this, OffersActivity.class);

            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            startActivity(intent);

            finish();
        }
        else {
            super.onBackPressed();
        }
    }
}
