/*
 * Shows the list of offers together with the user's credit, and reloads it in the background every
 * 30 seconds. onCreate inflates the layout and starts doTheThing. Its background task downloads
 * the credit and the offers and puts reserved offers first; its completion rebuilds the list rows
 * and re-arms the refresh timer. _lastResults lets a reload that returns an equal list skip the
 * rebuild. _started marks that a list has been shown, and only after that does onResume call
 * updateCredit, which recreates the activity when the shown credit text no longer matches the
 * downloaded credit.
 */
package com.quavazo.mynews360;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavazo.mynews360.logic.ActivityLauncher;
import com.quavazo.mynews360.logic.BitmapCache;
import com.quavazo.mynews360.logic.Device;
import com.quavazo.mynews360.logic.DownloadOptions;
import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.Image;
import com.quavazo.mynews360.logic.SmartImageViewDl;
import com.quavazo.mynews360.logic.Tracking;
import com.quavazo.mynews360.logic.User;
import com.quavazo.mynews360.logic.Utils;
import com.quavazo.mynews360.logic.offers.Offer;
import com.quavazo.mynews360.logic.offers.Type;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class OffersActivity extends MyNewsActivity
{
  /**
   * Set only at the end of a completion that drew a non-empty, changed list; until then onResume
   * does not check the credit.
   */
  private boolean _started;
  /**
   * The single pending refresh timer, replaced by refresh and cancelled in onDestroy so that no
   * reload fires after destruction.
   */
  private Timer _timer;

  @Override
  public void onResume()
  {
    super.onResume();

    // Once the offers have been shown, re-check the credit
    if (_started)
      updateCredit();
  }

  @Override
  protected void onDestroy()
  {
    if (_timer != null)
      _timer.cancel();
    super.onDestroy();
  }

  /**
   * The last list handed to onPostExecute, compared with equals so an unchanged list is not
   * redrawn; the empty case also stores it, so a later non-empty list never matches and is always
   * drawn.
   */
  private ArrayList<Offer> _lastResults;
  /**
   * Container that gets one inflated row per offer, with a divider view between neighbouring rows.
   */
  private ViewGroup _list;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    getIntent();

    setContentView(R.layout.offers_activity_geo);

    _list = (ViewGroup) findViewById(R.id.list);

    TakeoverActivity.openLocPrompt(this);
    doTheThing();
  }

  /**
   * Loads the offers off the main thread and fills the list; called from onCreate and again by
   * each refresh timer, looking the views up afresh on each call.
   */
  private void doTheThing()
  {
    final View progress_bar = findViewById(R.id.progressBar);
    final View no_results = findViewById(R.id.noResults);
    final View content = findViewById(R.id.content);
    final TextView credit_text = (TextView) findViewById(R.id.creditText);
    final TextView append_date = (TextView) findViewById(R.id.appendDate);

    new AsyncTask<Void, Void, ArrayList<Offer>>()
    {
      @Override
      protected ArrayList<Offer> doInBackground(Void... params)
      {
        // Credit is downloaded before the offers are split, so isReserved below sees the current
        // reservations.
        User.downloadCredit();

        ArrayList<Offer> reserved = new ArrayList<Offer>();
        ArrayList<Offer> un_reserved = new ArrayList<Offer>();

        Offer.downloadOffers(); // always download the latest!
        ArrayList<Offer> offers = Offer.getAllVisibleOffers();
        if (offers == null || offers.size() == 0)
          return new ArrayList<Offer>();

        // Walks the list from its end, so each group comes out in reverse of the
        // getAllVisibleOffers order; for visible A, B, C with only B reserved, reserved is [B],
        // un_reserved is [C, A] and the result is B, C, A.
        for (int ii = offers.size() - 1; ii >= 0; --ii)
        {
          if (User.getCredit() != null && User.getCredit().isReserved(offers.get(ii).getId()))
            reserved.add(offers.get(ii));
          else
            un_reserved.add(offers.get(ii));
        }
        reserved.addAll(un_reserved);

        return reserved;
      }

      @Override
      protected void onPostExecute(ArrayList<Offer> results)
      {
        // A new 30-second timer is armed on every completion, including the empty case, so polling
        // runs for as long as the tasks keep completing and the activity is not destroyed.
        refresh(); // refresh every 30secs
        // The spinner is hidden on every completion, whether or not anything is drawn.
        progress_bar.setVisibility(View.GONE);

        // The empty case shows the no-results view and returns before content is made visible or
        // the existing rows are touched.
        if (results == null || results.size() == 0)
        {
          _lastResults = results;
          no_results.setVisibility(View.VISIBLE);
          return;
        }

        // An equal list leaves the rows, the credit text and the date as they are, so a refresh
        // with no change rebuilds nothing.
        if (_lastResults != null && _lastResults.equals(results))
          return;
        _lastResults = results;

        content.setVisibility(View.VISIBLE);

        if (User.getCredit() != null)
        {
          if (credit_text != null)
            credit_text.setText(User.getCredit().getAvailableFormatted());
          // The credit end date is appended after the view's current text, separated by one space.
          if (append_date != null)
            append_date.setText(append_date.getText() + " " + Utils.formatDate(User.getCredit().getEndDate(), "MM/dd/yyyy"));
        }

        // first suppresses the divider before the first row, so n offers give n rows and n-1
        // dividers.
        boolean first = true;
        _list.removeAllViews();
        for (final Offer offer : results)
        {
          if (!first)
            _list.addView(horizontalDivider(OffersActivity.this));
          first = false;

          // Redemption offers use the offers_activity_offer row layout; every other type uses the
          // geo row layout.
          int layout = R.layout.offers_activity_geo_offer;
          if (offer.getType() == Type.REDEMPTION)
            layout = R.layout.offers_activity_offer;

          _list.addView(createResult(offer, layout));
        }

        _started = true;
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * Replaces any pending timer with a new one that runs doTheThing once after 30 seconds; nothing
   * is scheduled once the activity is destroyed.
   */
  private void refresh()
  {
    if (isDestroyed())
      return;
    if (_timer != null)
      _timer.cancel();
    _timer = new Timer();
    _timer.schedule(new TimerTask(){
      public void run() {
        doTheThing();
      }},
        30 * 1000); // 30 seconds
  }

  /**
   * Re-downloads the credit and recreates the activity when the formatted available credit differs
   * from the shown text, so onCreate runs again and reloads everything; it does nothing if the
   * layout has no credit text view.
   */
  private void updateCredit()
  {
    final TextView credit_text = (TextView) findViewById(R.id.creditText);
    if (credit_text == null) return;

    new AsyncTask<Void, Void, Void>()
    {
      @Override
      protected Void doInBackground(Void... params)
      {
        User.downloadCredit();

        return null;
      }

      @Override
      protected void onPostExecute(Void result)
      {
        if (credit_text == null) return;

        if (User.getCredit() != null && !User.getCredit().getAvailableFormatted().equals(credit_text.getText()))
          OffersActivity.this.recreate();
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * Inflates one row for an offer from the given layout; the name, credit, star and logo views are
   * each optional in that layout and are skipped when absent.
   */
  private View createResult(final Offer offer, int layout_id)
  {
    View rtn = getLayoutInflater().inflate(layout_id, null);

    SmartImageViewDl logo = (SmartImageViewDl) rtn.findViewById(R.id.logo);
    TextView offer_name = (TextView) rtn.findViewById(R.id.offerName);
    TextView credits_remaining = (TextView) rtn.findViewById(R.id.creditsRemaining);
    View corner_star = rtn.findViewById(R.id.cornerStar);

    if (offer_name != null)
      offer_name.setText(offer.getName());
    if (credits_remaining != null)
      credits_remaining.setText(offer.getAvailableCreditFormatted());
    // The corner star shows only for offers the current credit marks as reserved.
    if (corner_star != null && User.getCredit() != null && User.getCredit().isReserved(offer.getId()))
      corner_star.setVisibility(View.VISIBLE);

    // The logo gets two callbacks: the cache check tries BitmapCache first and then a download
    // with DownloadOptions.discOnly(), and the download callback fetches the same logo URL with
    // null options.
    if (logo != null)
      logo.setInterfaces(new SmartImageViewDl.iCheckCache(){@Override public Bitmap checkCache()
        {
          SoftReference<Bitmap> bmp = null;
          Bitmap cached = null;
          // The soft reference can already have been cleared by the garbage collector, so cached
          // is null-checked even when the cache holds an entry.
          if ((bmp = BitmapCache.getBitmap(offer.getAdvertiser().getLogo()))!= null)
            cached = bmp.get();
          if (cached != null)
            return cached;

          Bitmap image = Image.downloadRawBitmap(offer.getAdvertiser().getLogo(), DownloadOptions.discOnly());
          return image;
        }
      }, new SmartImageViewDl.iDownload(){@Override public Bitmap download()
        {
          Bitmap image = Image.downloadRawBitmap(offer.getAdvertiser().getLogo(), null);
          return image;
        }
      }, false);

    rtn.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        Bundle params = new Bundle();
        // OfferDetailsActivity receives the offer through this extra key.
        params.putLong("com.quavazo.mynews360.OfferId", offer.getId());
        ActivityLauncher.launchWithBackstack(OffersActivity.this, OfferDetailsActivity.class, params);
      }
    });

    return rtn;
  }

  private static View horizontalDivider(Context context)
  {
    LinearLayout line = new LinearLayout(context);
    LinearLayout.LayoutParams line_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Device.getDIPInt(2));
    line_params.topMargin = Device.getDIPInt(3);
    line_params.bottomMargin = Device.getDIPInt(3);
    line.setLayoutParams(line_params);
    line.setBackgroundResource(R.color.main_menu_divider_color);

    return line;
  }

  @Override
  public GTracker getTrackingName()
  {
    return GTracker.for360(Tracking.Name360.OFFERS);
  }
}
