/*
 * Lists the user's completed redemptions for one offer. The credit is refreshed in the background
 * and its history for the offer id is read from it. The rows go into the list container with
 * dividers between them, and tapping a row opens RedeemedOfferActivity for that transaction.
 */
package com.quavazo.mynews360;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavazo.mynews360.logic.ActivityLauncher;
import com.quavazo.mynews360.logic.Device;
import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.Tracking;
import com.quavazo.mynews360.logic.User;
import com.quavazo.mynews360.logic.Utils;
import com.quavazo.mynews360.logic.offers.Transaction;

import java.util.ArrayList;

public class RedemptionHistory extends MyNewsActivity {
    /**
     * Container the rows and dividers are appended to in onPostExecute.
     */
    private ViewGroup _list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.redemption_history_activity);

        Bundle bundle = getIntent().getExtras();
        // A missing offer id extra gives -1, which is passed unchanged to getRedemptionHistory.
        final long offerId = (long) Utils.getExtraNumber(bundle, "com.quavazo.mynews360.OfferId", -1.0);

        _list = (ViewGroup) findViewById(R.id.list);

        final View progressView = findViewById(R.id.progressBar);
        final View resultsView = findViewById(R.id.noResults);
        final View contentView = findViewById(R.id.content);

        new AsyncTask<Void, Void, ArrayList<Transaction>>() {
            @Override
            protected ArrayList<Transaction> doInBackground(Void... strings) {
                User.downloadCredit();

                // A missing credit becomes an empty list, so onPostExecute always gets a list and
                // shows the no-results view for it.
                ArrayList<Transaction> transactions = User.getCredit() == null ? new ArrayList<Transaction>() : User.getCredit().getRedemptionHistory(offerId);

                return transactions;
            }

            @Override
            protected void onPostExecute(final ArrayList<Transaction> transactions) {
                progressView.setVisibility(View.GONE);

                if (transactions.size() == 0) {
                    resultsView.setVisibility(View.VISIBLE);
                }
                else {
                    contentView.setVisibility(View.VISIBLE);

                    // A divider goes before every row except the first, plus one after the last.
                    // For example, three transactions give row, divider, row, divider, row,
                    // divider.
                    boolean firstTime = true;

                    for (Transaction transaction : transactions) {
                        if (!firstTime) {
                            _list.addView(horizontalDivider(RedemptionHistory.this));
                        }

                        firstTime = false;

                        _list.addView(createResult(transaction));
                    }

                    _list.addView(horizontalDivider(RedemptionHistory.this));
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    private View createResult(final Transaction transaction) {
        // Inflated without a parent; the list adds the view afterwards.
        View v = getLayoutInflater().inflate(
                R.layout.redemption_history_activity_item, null);
        TextView date = (TextView) v.findViewById(R.id.redemptionDate);
        TextView price = (TextView) v.findViewById(R.id.redemptionAmount);

        date.setText(Utils.formatDate(transaction.getCompletedDate(), "MMM d, yyyy h:mm a"));
        price.setText(transaction.getValueFormatted());

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                // The ids from the row's own transaction are passed on, so the detail screen shows
                // this redemption. No ToOffers flag is set, so Back there returns to this list.
                bundle.putLong("com.quavazo.mynews360.OfferId", transaction.getOfferId());
                bundle.putLong("com.quavazo.mynews360.TransactionId", transaction.getId());

                ActivityLauncher.launchWithBackstack(RedemptionHistory.this, RedeemedOfferActivity.class, bundle);
            }
        });

        return v;
    }

    /**
     * Builds a plain full-width bar, Device.getDIPInt(2) tall with Device.getDIPInt(3) of margin
     * above and below, coloured with the menu divider colour.
     */
    private static View horizontalDivider(final Context context) {
        LinearLayout ll = new LinearLayout(context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Device.getDIPInt(2));
        lp.topMargin = Device.getDIPInt(3);
        lp.bottomMargin = Device.getDIPInt(3);

        ll.setLayoutParams(lp);
        ll.setBackgroundResource(R.color.main_menu_divider_color);

        return ll;
    }

    @Override
    public GTracker getTrackingName() {
        return GTracker.for360(Tracking.Name360.REDEMPTION_HISTORY);
    }
}
