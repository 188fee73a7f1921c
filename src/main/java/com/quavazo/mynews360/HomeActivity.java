/*
 * Runs the home screen. HomeScreenBuilder builds the navigation blocks, and this activity turns
 * block taps into launches of other screens. Lifecycle calls are forwarded to the builder. A
 * beacon listener registered in onStart and removed in onStop redraws the blocks on the UI thread.
 * The static initialize method downloads the custom nav icons into a shared cache, which onCreate
 * hands to the builder. Block clicks map the nav item type to a target activity with arguments.
 * E-edition clicks first check sign-in and subscription.
 */
package com.quavazo.mynews360;

import android.os.Bundle;
import android.util.LongSparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.quavazo.mynews360.api.Beacon;
import com.quavazo.mynews360.api.NavItem;
import com.quavazo.mynews360.api.Publication;
import com.quavazo.mynews360.logic.ActivityLauncher;
import com.quavazo.mynews360.logic.App360;
import com.quavazo.mynews360.logic.AppMts;
import com.quavazo.mynews360.logic.Beacons;
import com.quavazo.mynews360.logic.Download;
import com.quavazo.mynews360.logic.DownloadOptions;
import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.HomeScreenBuilder;
import com.quavazo.mynews360.logic.PopUps.OkayPopUpDialog;
import com.quavazo.mynews360.logic.Tracking;
import com.quavazo.mynews360.logic.User;
import com.quavazo.mynews360.logic.Utils;

import java.io.Serializable;

public class HomeActivity extends MyNewsActivity implements HomeScreenFragment.OnBlockClickedListener {
    private static final String TAG = ":HomeAct:";

    /**
     * Holds -1 until onStart registers the listener; the key returned then is what onStop uses to
     * remove it.
     */
    private int _beaconListenerKey = -1;

    @Override
    public void onStart() {
        _beaconListenerKey = Beacons.addOnBeaconStateChangedListener(new Beacons.iOnBeaconStateChanged() {
            @Override
            public void onBeaconStateChanged(Beacon b, boolean isActive) {
                // Beacon callbacks are posted to the UI thread before redrawing, and the redraw
                // only happens once the builder exists.
                HomeActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (_homeBlocksBuilder != null) {
                            _homeBlocksBuilder.redraw();
                        }
                    }
                });
            }
        });
        super.onStart();
    }

    @Override
    public void onStop() {
        // Unregistering here pairs with the registration in onStart, so beacon changes stop
        // redrawing this activity once it is stopped.
        Beacons.removeOnBeaconStateChangedListener(_beaconListenerKey);
        if (_homeBlocksBuilder != null) {
            _homeBlocksBuilder.onStop();
        }
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (_homeBlocksBuilder != null) {
            _homeBlocksBuilder.onResume();
        }
    }

    @Override
    public void onPause() {
        if (_homeBlocksBuilder != null) {
            _homeBlocksBuilder.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_activity);

        if (MyNewsApp.inLegacyMode()) {
            // Hide the trending news fragment if in legacy mode
            findViewById(R.id.trendingNewsFragment).setVisibility(View.GONE);
        }


        // Build home screen navigation blocks
        ViewGroup container = (ViewGroup) findViewById(R.id.publicationInsert);
        _homeBlocksBuilder = new HomeScreenBuilder(this);
        // The builder receives the icon cache that initialize fills; nav items without a cached
        // entry get no custom image from it.
        View inflatedView = _homeBlocksBuilder.inflate(_customNavImages);
        container.addView(inflatedView);
    }

    @Override
    protected void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);
        // Clearing after super has written drops everything that was saved, so a recreated
        // activity gets an empty bundle.
        outstate.clear();
    }

    @Override
    public GTracker getTrackingName() {
        return GTracker.for360(Tracking.Name360.HOME);
    }

    /**
     * Static, so one cache is shared by every instance. Entries are keyed by nav item id, and a
     * re-run of initialize overwrites them.
     */
    private static LongSparseArray<byte[]> _customNavImages = new LongSparseArray<>();
    @Override
    public void onEndActivityOverride() {}

    /**
     * Returns false only when NavItems is null. Otherwise it returns true even if some downloads
     * failed. Items with a NEW icon path are skipped, and a null download leaves no cache entry.
     */
    public static boolean initialize()
    {
        if (MyNewsApp.NavItems == null)
        {
            return false;
        }

        for (NavItem nav : MyNewsApp.NavItems)
        {
            if (Utils.isNEW(nav.getIconPath())) continue;

            // Fresh options are built for each icon; each one checks disc and saves the response.
            DownloadOptions options = DownloadOptions.checkDisc();
            options.saveResponse();
            byte[] imageBytes = Download.stream(nav.getIconPath(), options);
            if (imageBytes != null)
                _customNavImages.put(nav.getId(), imageBytes);
        }

        return true;
    }

    private HomeScreenBuilder _homeBlocksBuilder;

    @Override
    public void onBlockClicked(Bundle itemBundle) {
        Class<?> targetActivity = null;
        Bundle args = new Bundle();

        // A missing navItemType means the block is not a nav item, so the code falls through to
        // the blockType check.
        Serializable itemType = itemBundle.getSerializable("navItemType");
        if (itemType != null)
        {
            // Types not listed here leave targetActivity null, so nothing is launched.
            switch ((NavItem.NavItemType)itemBundle.getSerializable("navItemType"))
            {
                case PROMOTION:
                {
                    targetActivity = OffersActivity.class;
                }
                break;
                case CATEGORY:
                case SUBCATEGORY: {
                    targetActivity = CategoryBlockActivity.class;
                    args.putLong("com.quavazo.mynews360.ParentItemId", itemBundle.getLong("navItemId"));
                    // The category title becomes the tracking name, and the tracker is added to
                    // the target's arguments.
                    GTracker tracker = GTracker.for360(Tracking.Name360.CATEGORY, itemBundle.getString("navItemTitle"));
                    tracker.addTo(args);
                }
                break;
                case CUSTOM_LINK: {
                    targetActivity = WebViewActivity.class;
                    args.putString("com.quavazo.mynews360.WebViewUrl", itemBundle.getString("navItemLink"));
                }
                break;
                case CUSTOM_PAGE: {
                    targetActivity = WebViewActivity.class;
                    // A CUSTOM_PAGE link is relative: it is joined to the AppMts base URL when
                    // that is enabled, otherwise to the App360 one.
                    String baseUrl =  AppMts.isEnabled() ? AppMts.getUrlFormatted() : App360.getUrlFormatted();
                    String pageLink = itemBundle.getString("navItemLink");
                    String path = Utils.combinePaths(false, baseUrl, pageLink);
                    args.putString("com.quavazo.mynews360.WebViewUrl", path);
                }
                break;
                case PHOTOS: {
                    targetActivity = PhotosBlockActivity.class;
                }
                break;
                case VIDEOS: {
                    targetActivity = VideoActivity.class;
                }
                break;
                case LIST_HEADER: {
                    targetActivity = ListHeaderChildSelectActivity.class;
                    args.putLong("com.quavazo.mynews360.ParentItemId", itemBundle.getLong("navItemId"));
                }
                break;
            }
        }
        else if ("Puzzle".equals(itemBundle.getString("blockType", ""))) {
            targetActivity = PuzzleActivity.class;
        }

        //If we found an activity, move to it, otherwise do nothing
        if (targetActivity != null) {
            ActivityLauncher.launchWithBackstack(HomeActivity.this, targetActivity, args);
        }
    }

    @Override
    public void onEEditionBlockClicked(final String publicationId, final String publicationRundate) {
        // If the user isn't signed in, they are prompted. The subscription is only checked if the
        // callback reports true; a false result does nothing.
        if (!User.isSignedIn()) {
            Utils.promptToSignIn(this, checkHasSubscription -> {
                if (checkHasSubscription) {
                    if (User.hasSubscription(publicationId)) {
                        goToEEditionActivity(publicationId, publicationRundate);
                    }
                    else {
                        showNoSubscriptionPopup();
                    }
                }
            });
        }
        else if (!User.hasSubscription(publicationId)) {
            showNoSubscriptionPopup();
        }
        else {
            goToEEditionActivity(publicationId, publicationRundate);
        }
    }

    private void goToEEditionActivity(String publicationId, String rundate) {
        // The rundate is recorded for the publication before launch and is also passed to the
        // reader in the arguments.
        Publication.setActiveRundate(publicationId, rundate);
        Bundle args = new Bundle();
        args.putString("com.quavazo.mynews360.PublicationId", publicationId);
        args.putString("com.quavazo.mynews360.Rundate", rundate);
        ActivityLauncher.launchWithBackstack(HomeActivity.this, EEditionReaderActivity.class, args);
    }

    private void showNoSubscriptionPopup() {
        OkayPopUpDialog dlg = OkayPopUpDialog.create(HomeActivity.this);
        dlg.build("You do not have a subscription to this publication");
        dlg.show();
    }

    @Override
    public void onWeatherBlockClicked(boolean blockActive) {
        // Taps on an inactive weather block are ignored.
        if (blockActive) {
            ActivityLauncher.launchWithBackstack(HomeActivity.this, ForcastActivity.class);
        }
    }
}
