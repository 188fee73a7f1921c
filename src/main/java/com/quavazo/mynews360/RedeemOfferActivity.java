/*
 * Shows one reserved offer so the user can spend its credit. onCreate refreshes the user's credit
 * and downloads the offer off the UI thread, and shows the content only when the credit holds a
 * reservation for that offer. fillCommon always fills the name, value and logo. fillPartial adds
 * an editable amount and fillPassCode adds a boxed pass code entry, each only when the offer needs
 * it. Every route ends in redeem, which checks the pass code and amount and asks for confirmation.
 * It then sends the redemption in the background and, on success, records it in the local credit
 * and opens RedeemedOfferActivity.
 */
package com.quavazo.mynews360;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.quavazo.mynews360.logic.ActivityLauncher;
import com.quavazo.mynews360.logic.BitmapCache;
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
import com.quavazo.mynews360.logic.offers.Offer;
import com.quavazo.mynews360.logic.offers.OfferResponse;
import com.quavazo.mynews360.logic.offers.PassCodeType;
import com.quavazo.mynews360.logic.offers.Transaction;

import java.lang.ref.SoftReference;

public class RedeemOfferActivity extends MyNewsActivity {

    @Override
    public GTracker getTrackingName() {
        return GTracker.for360(Tracking.Name360.OFFER_DETAILS);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.redeem_offer_activity);

        Bundle bundle = getIntent().getExtras();

        // A missing extra gives -1, and that value still goes to downloadOffer, so a bad launch
        // shows the no-results view rather than failing here.
        final long offerId = (long) Utils.getExtraNumber(bundle, "com.quavazo.mynews360.OfferId", -1);

        final View progressView = findViewById(R.id.progressBar);
        final View resultsView = findViewById(R.id.noResults);
        final View contentView = findViewById(R.id.content);

        // The credit is downloaded before the offer in the same background task, so the
        // reservation lookup in onPostExecute sees refreshed credit. onPostExecute runs on the UI
        // thread, which is why all the view changes happen there.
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

                // Both the offer and the credit can be null after a failed download. The lookup is
                // only tried when both exist, so any missing piece, or a credit with no
                // reservation for this offer id, ends in the no-results view.
                Transaction transaction = offer != null && User.getCredit() != null ? User.getCredit().getReservation(offer.getId()) : null;

                if (offer != null && transaction != null) {
                    contentView.setVisibility(View.VISIBLE);

                    fillCommon(offer, transaction);

                    // The partial amount and pass code sections are independent. Either, both or
                    // neither can appear, and redeem reads each field only when the matching offer
                    // setting is on.
                    if (offer.allowsPartialCreditRedemption()) {
                        fillPartial(offer, transaction);
                    }

                    if (offer.getPassType() != PassCodeType.NONE) {
                        fillPassCode(offer, transaction);
                    }
                }
                else {
                    resultsView.setVisibility(View.VISIBLE);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Fills the parts every reservation shows and wires the redeem button. The offer and
     * transaction captured here are the ones redeem later acts on.
     */
    private void fillCommon(final Offer offer, final Transaction transaction) {
        final SmartImageViewDl logo = (SmartImageViewDl) findViewById(R.id.logo);
        final TextView offerName = (TextView) findViewById(R.id.offerName);
        final TextView redeemMessage = (TextView) findViewById(R.id.redeemMessage);
        final TextView redeemPrice = (TextView) findViewById(R.id.redeemPrice);
        final View redeemButton = findViewById(R.id.redeemButton);

        offerName.setText(offer.getAdvertiser().getName());
        redeemMessage.setText(getResources().getText(R.string.TapToRedeem));
        // The price shown is the full reserved value, which is also the default amount redeem uses
        // when partial redemption is off.
        redeemPrice.setText(transaction.getValueFormatted());
        redeemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                redeem(offer, transaction);
            }
        });

        // The logo is first looked up in BitmapCache and then on disc only; the iDownload callback
        // fetches it with null options when neither has it. Each callback returns null when the
        // offer has no advertiser or logo.
        logo.setInterfaces(new SmartImageViewDl.iCheckCache() {
            @Override
            public Bitmap checkCache() {
                if (offer != null && offer.getAdvertiser() != null
                        && offer.getAdvertiser().getLogo() != null) {
                    SoftReference<Bitmap> bm = BitmapCache.getBitmap(
                            offer.getAdvertiser().getLogo());
                    // The cache holds soft references that may already be cleared, so a cache hit
                    // can still give null and fall through to the disc lookup.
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

    /**
     * Shows the amount field pre-filled with the full reservation, focuses it and offers the
     * keyboard, so the user can accept or lower the amount straight away.
     */
    private void fillPartial(final Offer offer, final Transaction transaction) {
        final View partialContent = findViewById(R.id.partialRedeemContent);
        final EditText partial =(EditText) findViewById(R.id.partialAmount);

        partialContent.setVisibility(View.VISIBLE);

        // When a pass code must follow, the keyboard's action key moves on to the next field
        // instead of finishing.
        if (offer.getPassType() != PassCodeType.NONE) {
            partial.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        }

        // Selecting all the pre-filled text lets the first keystroke replace the whole amount
        // instead of appending to it.
        partial.setText(Offer.formatForInput(transaction.getValue()));
        partial.requestFocus();
        partial.selectAll();
        partial.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Hardware Enter and the done, next and go keyboard actions are all treated as
                // submitting the amount. They move focus to the pass code when one is needed and
                // otherwise redeem at once.
                if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_NEXT
                        || actionId == EditorInfo.IME_ACTION_GO) {
                    if (offer.getPassType() != PassCodeType.NONE) {
                        final EditText passCode =(EditText) findViewById(R.id.passCode);

                        passCode.requestFocus();
                        passCode.selectAll();
                    }
                    else
                        redeem(offer, transaction);
                }

                // Returning false leaves the event unconsumed, so the framework's default handling
                // for the action still runs after this listener.
                return false;
            }
        });

        // Showing the keyboard is best effort. Any failure to get or use the input manager is
        // swallowed, and the field stays usable by tapping it.
        try {
            InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.showSoftInput(partial, InputMethodManager.SHOW_IMPLICIT);
        }
        catch (Exception e) {

        }
    }

    /**
     * Shows the pass code entry. The typed text is echoed into four separate digit boxes, and any
     * submit action from the keyboard triggers redeem.
     */
    private void fillPassCode(final Offer offer, final Transaction transaction ) {
        final View passCodeContent = findViewById(R.id.passCodeContent);
        final EditText passCode = (EditText) findViewById(R.id.passCode);
        final TextView codeDigit1 = (TextView) findViewById(R.id.codeDigit1);
        final TextView codeDigit2 = (TextView) findViewById(R.id.codeDigit2);
        final TextView codeDigit3 = (TextView) findViewById(R.id.codeDigit3);
        final TextView codeDigit4 = (TextView) findViewById(R.id.codeDigit4);

        passCodeContent.setVisibility(View.VISIBLE);

        passCode.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Each box shows one character of the entry in order, and boxes past the end show
                // "-". For example, typing "12" displays 1, 2, -, -. Characters beyond the fourth
                // are never displayed but still count in the comparison in redeem.
                TextView[] fields = {codeDigit1, codeDigit2, codeDigit3, codeDigit4};
                char[] code = s.toString().toCharArray();

                for (int i = 0; i < 4; i++) {
                    if (i >= code.length)
                        fields[i].setText("-");
                    else
                        fields[i].setText(String.valueOf(code[i]));
                }
            }

            public void  beforeTextChanged(CharSequence s, int start, int count, int after){}
            public void  onTextChanged(CharSequence s, int start, int before, int count){}
        });
        passCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_NEXT
                        || actionId == EditorInfo.IME_ACTION_GO) {
                    redeem(offer, transaction);
                }

                return false;
            }
        });
    }

    /**
     * Validates the user's input and asks for confirmation before any network call. Each failed
     * check shows a dialog and returns, so nothing is sent until the pass code, if any, matches
     * and the amount is in range.
     */
    private void redeem(final Offer offer, final Transaction transaction) {
        final EditText partial =(EditText) findViewById(R.id.partialAmount);
        final EditText passCode =(EditText) findViewById(R.id.passCode);
        // Starts as the full reserved value. It is replaced only when partial redemption is
        // allowed and the typed amount passes every check below.
        double amountFin = transaction.getValue();

        if (offer.getPassType() != PassCodeType.NONE) {
            String passCodeEntered = passCode.getText().toString();

            // The entry must equal the offer's pass code exactly. An entry that Utils.isNEW flags,
            // or that differs from the pass code, clears the field and stops here.
            if (Utils.isNEW(passCodeEntered) || !passCodeEntered.equals(offer.getPasscode())) {
                passCode.setText("");

                final OkayPopUpDialog invalidPassCode = OkayPopUpDialog.create(this);

                invalidPassCode.build(getString(R.string.InvalidPassCode));
                invalidPassCode.show();

                return;
            }
        }

        if (offer.allowsPartialCreditRedemption()) {
            String number = "";

            // Keeps only digits and dots before parsing. For example, "$12.50" becomes "12.50",
            // while "-5" loses its sign and becomes "5".
            for (char c : partial.getText().toString().toCharArray()) {
                if (Character.isDigit(c) || c == '.') {
                    number += c;
                }
            }

            // Input with no digits leaves an empty string, and input such as "1.2.3" is not a
            // number; both make parseDouble throw and show the unrecognised-amount dialog with the
            // filtered text.
            try {
                amountFin = Double.parseDouble(number);
            }
            catch (Exception e) {
                OkayPopUpDialog invalidAmount = OkayPopUpDialog.create(RedeemOfferActivity.this);

                invalidAmount.build(getString(R.string.UnrecognisedAmount) + " " + number);
                invalidAmount.show();

                return;
            }

            // A parsed amount of zero, such as "0.00", is rejected with the same message as
            // unparsable input.
            if (amountFin <= 0) {
                OkayPopUpDialog invalidAmount = OkayPopUpDialog.create(RedeemOfferActivity.this);

                invalidAmount.build(getString(R.string.UnrecognisedAmount) + " " + number);
                invalidAmount.show();

                return;
            }

            // The amount may not exceed what is reserved. With a reservation of 10, an entry of
            // "12" shows the too-large dialog, while "10" or "4.5" proceed.
            if (amountFin > transaction.getValue()) {
                OkayPopUpDialog tooMuch = OkayPopUpDialog.create(RedeemOfferActivity.this);

                tooMuch.build(getResources().getString(R.string.RedeemToLarge));
                tooMuch.show();

                return;
            }

            // The keyboard is hidden only on this path, after the amount is accepted and before
            // the confirmation dialog opens.
            hideKeyboard();
        }

        // Copied into a final local so the confirmation callback and the background task can use
        // the validated amount.
        final double amountFin2 = amountFin;

        final YesNoPopUpDialog surePrompt = YesNoPopUpDialog.create(this);

        // The prompt shows the amount actually being sent, formatted by Offer.format, so a lowered
        // partial amount appears here rather than the reserved total.
        surePrompt.build(getString(R.string.Apply) + " " + Offer.format(amountFin) + " "
                + getString(R.string.RedeemTowardPurchase) + "?");
        surePrompt.setCallback(new YesNoPopUpDialog.YesNoPopUpDialogCallback() {
            @Override
            public void onOffClick() {

            }

            @Override
            public void onYesClick() {
                // The prompt is hidden before the loading dialog opens. The loading dialog cannot
                // be cancelled, so the user cannot act again while the request is in flight.
                surePrompt.hide();

                final LoadingPopUpDialog loading = LoadingPopUpDialog.create(RedeemOfferActivity.this);

                loading.build(getResources().getString(R.string.PleaseWait));
                loading.isCancelable(false);
                loading.show();

                new AsyncTask<Void, Void, OfferResponse>() {
                    @Override
                    protected OfferResponse doInBackground(Void... strings) {
                        // The network redemption runs on the thread pool, and its result is
                        // handled on the UI thread in onPostExecute.
                        OfferResponse redeemOut = offer.redeem(amountFin2);

                        return redeemOut;
                    }

                    @Override
                    protected void onPostExecute(final OfferResponse redeemOut) {
                        loading.hide();

                        // A null response, or a failure without a message, gets the generic error
                        // text. A failure that carries a message shows that message instead. Both
                        // leave this screen open for another try.
                        if (redeemOut == null
                                || (!redeemOut.Success && Utils.isNEW(redeemOut.ErrorMsg)) ) {
                            OkayPopUpDialog redeemError = OkayPopUpDialog.create(RedeemOfferActivity.this);

                            redeemError.build(getResources().getString(R.string.RedeemError));
                            redeemError.show();
                        }
                        else if (!redeemOut.Success) {
                            OkayPopUpDialog redeemError = OkayPopUpDialog.create(RedeemOfferActivity.this);

                            redeemError.build(redeemOut.ErrorMsg);
                            redeemError.show();
                        }
                        else {
                            // On success the local credit is updated with the amount used before
                            // leaving, so screens that read the credit reflect the redemption
                            // without waiting for a new download.
                            User.getCredit().makeTransactionRedeemed(amountFin2, transaction);

                            Bundle bundle = new Bundle();
                            bundle.putLong("com.quavazo.mynews360.OfferId", offer.getId());
                            bundle.putLong("com.quavazo.mynews360.TransactionId", transaction.getId());
                            // ToOffers tells RedeemedOfferActivity to send Back to the offers list
                            // rather than return here.
                            bundle.putBoolean("com.quavazo.mynews360.ToOffers", true);

                            ActivityLauncher.launchMenuActivity(
                                    RedeemOfferActivity.this, RedeemedOfferActivity.class, bundle);

                            // This screen is closed after launching the result, so the finished
                            // reservation cannot be redeemed again from the back stack.
                            RedeemOfferActivity.super.finish();
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }

            @Override
            public void onNoClick() {
            }

            @Override
            public boolean onComplete(YesNoPopUpDialog.ClickedItem clickedItem) {
                return false;
            }
        });
        surePrompt.show();
    }
}
