/*
 * Provides the shared base screen that every app activity builds on. setContentView wraps each
 * subclass layout in a common shell with a header, a left slide-in main menu, a sliding right
 * side, a footer banner ad and calendar and offline overlays. Static state is shared by every
 * instance: the live activities keyed by creation order, two back stacks, pending permission and
 * activity-result listeners, and one Google API client handler. The lifecycle methods keep that
 * state current: onCreate registers the activity and pushes its class, onStart reconnects and
 * reloads the banner, onStop marks it stopped for getLastLoaded, and onDestroy unregisters it.
 * dispatchTouchEvent and setMainMenuState together drive the menu's edge-swipe gesture and its
 * open and close animation.
 */
package com.quavazo.mynews360;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RemoteViews;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.quavazo.mynews360.logic.ActivityLauncher;
import com.quavazo.mynews360.logic.Ad;
import com.quavazo.mynews360.logic.AdSettings;
import com.quavazo.mynews360.logic.App360;
import com.quavazo.mynews360.logic.AppMts;
import com.quavazo.mynews360.logic.Device;
import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.GoogleApiClientHandler;
import com.quavazo.mynews360.logic.HtmlEntities;
import com.quavazo.mynews360.logic.PointI;
import com.quavazo.mynews360.logic.PortalSettings;
import com.quavazo.mynews360.logic.PushNoteType;
import com.quavazo.mynews360.logic.Tracking;
import com.quavazo.mynews360.logic.User;
import com.quavazo.mynews360.logic.Utils;
import com.quavazo.mynews360.logic.iActivityResultListener;
import com.quavazo.mynews360.logic.iPermissionListener;
import com.quavazo.mynews360.logic.iTrackViews;
import com.quavazo.mynews360.mtsapi.Sport;
import com.quavazo.mynews360.mtslogic.iFilterBySport;
import com.quavazo.mynews360.mtslogic.iFilterBySportSometimes;
import com.roomorama.caldroid.CaldroidFragment;

import java.util.HashMap;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

public abstract class MyNewsActivity extends FragmentActivity implements iTrackViews {
    private static final String TAG = ":MyNewsActivity:";

    public static final int BEACON_START_REQUEST_CODE = 8;
    public static final int LOCATION_SERVICES_REQUEST = 12;
    /**
     * Minimum total rightward travel, 50 dip converted by Device.getDIPInt, that a finished swipe
     * must reach for dispatchTouchEvent to open the menu instead of closing it.
     */
    private static final int MAIN_MENU_SWIPE_DISTANCE = Device.getDIPInt(50);
    /**
     * Length in milliseconds of every open and close animation that setMainMenuState runs.
     */
    private static final int MAIN_MENU_SPEED = 150;
    /**
     * Static, so one history of activity classes is shared by every screen. onCreate pushes each
     * created class, and onBackPressed pops it to decide between a normal back and a jump to the
     * start screen.
     */
    private static Stack<Class> _backStack = new Stack<>();
    /**
     * Classes named in an intent's AddBackStack extra. onBackPressed uses them before _backStack,
     * launching the top class in place of a real back navigation.
     */
    private static Stack<Class> _fakeStack = new Stack<>();
    /**
     * Listeners keyed by request code. Each one is removed as soon as it fires, so it runs at most
     * once. Because the array is static, a listener registered from one activity can be answered
     * in another.
     */
    private static SparseArray<iActivityResultListener> _activityResultListeners = new SparseArray<>();
    private static SparseArray<iPermissionListener> _permissionResultListeners = new SparseArray<>();
    /**
     * Live activities keyed by their _id. SparseArray keeps its keys sorted, so the entries run
     * from oldest to newest created, and getLastLoaded depends on that order.
     */
    private static SparseArray<MyNewsActivity> _activeActivities = new SparseArray<>();
    private static int _activityCounter = 0;
    /**
     * Static and read from a dimension resource on each onCreate. Its negative is the left margin
     * that hides the menu fully off screen.
     */
    private static int _mainMenuWidth = 0;
    /**
     * One handler for the whole app. It is created lazily by the first onCreate that finds it
     * null, connected in each onStart, and dropped by onEndActivity.
     */
    private static GoogleApiClientHandler _handler = null;
    /**
     * Static, so the tips dialog is launched at most once per process, even when the "firstrun"
     * preference stays true.
     */
    protected static boolean _tipsShown = false;

    /**
     * Set from outside this class. reloadMainBanner lower-cases them and strips their whitespace
     * before filling the sponsor ad placeholders.
     */
    public static String adSchoolName = "";
    public static String adTeamName = "";
    public static String adSportName = "";

    protected boolean _hasAd = true;

    public MainMenuFragment _menuFrag = null;
    /**
     * Taken from the static counter when the instance is constructed, so every activity gets a
     * unique, increasing key into _activeActivities.
     */
    private int _id = _activityCounter++;
    private View _blackoutCurtain = null;
    private ViewGroup _rightSideFooterAdWrapper = null;
    protected boolean _mainMenuOpen = false;
    /**
     * A copy of the ACTION_DOWN event that starts the current gesture. It is cleared on ACTION_UP,
     * and while it is null, moves are passed straight to the default dispatch.
     */
    private MotionEvent _dispatchTouch = null;
    /**
     * The point of the previous ACTION_MOVE. The direction of the latest step, measured from it,
     * sets _menuSwipeFromLeft.
     */
    private PointI _dispatchMove = null;
    private int _logoClickCounter = 0;
    private Timer _logoClickTimer = null;
    private Timer _bannerRefreshTimer = null;
    protected boolean _menuSlideInitialized = false;
    /**
     * True when the latest move step went right. A swipe that ends with a leftward step closes the
     * menu whatever its total distance.
     */
    private boolean _menuSwipeFromLeft = false;
    /**
     * Latched once the finger moves more than 100 dip vertically and kept until ACTION_UP, so a
     * vertical scroll never turns into a menu drag halfway through.
     */
    private boolean _menuScrolling = false;
    private Ad [] mAdRotationList = null;
    private int mAdRotationPos = 0;
    /**
     * Set in onStop and cleared in onStart. getLastLoaded skips stopped activities when it picks
     * the target for static UI updates.
     */
    private boolean _stopped = false;
    private boolean _paused = false;
    private Semaphore _beaconStartWaitOnMe;
    private int _beaconStartResultCode = 0;
    protected SharedPreferences prefs = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this call comes first,
        // ahead of super.onCreate.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // Registered before the splash check, so the activity is tracked even when it only
        // redirects to the splash screen.
        _activeActivities.append(_id, this);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        prefs = getSharedPreferences("com.mynews", Context.MODE_PRIVATE);
        // When the splash has not run, the activity only launches SplashActivity. It skips the
        // crash keys, the handler, the menu width and the back-stack push, so its class never
        // lands on _backStack.
        if (!MyNewsApp.SplashRan) {
            Utils.log_d(TAG, "Splash not ran. Does this actually happen?", false);
            ActivityLauncher.launchMenuActivity(this, SplashActivity.class, true);
        } else {
            FirebaseCrashlytics.getInstance().setCustomKey("DeviceId", Device.getDeviceId());
            FirebaseCrashlytics.getInstance().setCustomKey("ScreenDensity", Float.toString(Device.getDIP(1)));
            FirebaseCrashlytics.getInstance().setCustomKey("ScreenSize", Device.getScreenSize().toString());
            if (User.isSignedIn()) {
                FirebaseCrashlytics.getInstance().setUserId(Long.toString(User.getUserId()));
            }

            GTracker tracker = getTrackingName();
            // Falls back to "Unknown" when a subclass has no tracker or its tracker has no name.
            String lastPage = tracker != null && tracker.getName() != null ? tracker.getName() : "Unknown";
            FirebaseCrashlytics.getInstance().setCustomKey("LastPage", lastPage);

            if (_handler == null) {
                _handler = GoogleApiClientHandler.create(this);
            }

            _mainMenuWidth = (int) getResources().getDimension(R.dimen.main_menu_width);

            popUpTips();
            TakeoverActivity.open(this);
            // Add the activities provided in the intent to the backstack
            Intent intent = getIntent();
            if (intent != null) {
                // The extra is a comma-separated list of fully qualified class names, for example
                // "a.B, c.D". Each name is trimmed and resolved, and any name that fails to
                // resolve is silently dropped.
                String backstack = intent.getStringExtra("com.quavazo.mynews360.AddBackStack");
                // The extra is blanked after it is read, so later reads of the same intent, such
                // as a recreation after rotation, find no names and do not push the classes onto
                // _fakeStack a second time.
                intent.putExtra("com.quavazo.mynews360.AddBackStack", "");
                if (backstack != null) {
                    String [] classes = backstack.split(",");
                    for (String c : classes) {
                        try {
                            Class clazz = Class.forName(c.trim());
                            _fakeStack.add(clazz);
                        } catch (Exception e) {}
                    }
                }
            }
            _backStack.add(getClass());
        }
    }

    /**
     * Uses the same shell as setContentView but hides the header and menu column and skips
     * finishLayoutSetup. On such screens _menuFrag, _blackoutCurtain and the header click handlers
     * stay unset.
     */
    public void setContentViewWithoutHeader(int layoutResID) {
        super.setContentView(R.layout.my_news_activity);
        View header = findViewById(R.id.header);
        LinearLayout leftSide = findViewById(R.id.leftSide);
        header.setVisibility(View.GONE);
        leftSide.setVisibility(View.GONE);
        setContentLayout(getLayoutInflater().inflate(layoutResID, null));
    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflates the shared shell first. The subclass layout is then placed inside its
        // contentLayout container, and the menu, header and ad wiring follow.
        super.setContentView(R.layout.my_news_activity);
        setContentLayout(((ViewGroup)getLayoutInflater().inflate(layoutResID, null)));
        finishLayoutSetup();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(R.layout.my_news_activity);
        setContentLayout(view);
        finishLayoutSetup();
    }

    /**
     * Only a ColorDrawable background counts as having a colour. Any other background, or none at
     * all, leaves the colour transparent, and the view then gets a white background in its place.
     */
    private void setContentLayout(View view) {
        ViewGroup layout = findViewById(R.id.contentLayout);
        Drawable background = view.getBackground();
        int backgroundColor = Color.TRANSPARENT;
        if (background instanceof ColorDrawable) {
            backgroundColor = ((ColorDrawable) background).getColor();
        }
        //No background set?  Default to white so that swiping from the left doesn't reveal what's behind us
        if (backgroundColor == Color.TRANSPARENT) {
            view.setBackgroundColor(Color.parseColor("#ffffff"));
        }
        layout.addView(view);
    }

    /**
     * Must run after the shell is inflated, because every lookup here expects the shell's views.
     * It ends by closing the menu, which animates the left column out to -_mainMenuWidth.
     */
    private void finishLayoutSetup() {
        _blackoutCurtain = findViewById(R.id.blackoutCurtain);
        LinearLayout filterClickLayout = findViewById(R.id.changeFilter);
        filterClickLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMainMenu();
                // The sports filter menu is built only when the app is not limited to the user's
                // own teams; otherwise the click just opens the menu.
                if(!MyNewsApp.useOnlyMyTeams()) {
                    if (_menuFrag != null) {
                        _menuFrag.buildSportsFilterMenu();
                    }
                }
            }
        });

        ViewGroup slideGroup = findViewById(R.id.rightSide);
        View eventBlocker = findViewById(R.id.mainMenuButton);
        // The right column is fixed to the full screen width, so it keeps its size while the left
        // menu's margin changes.
        slideGroup.getLayoutParams().width = Device.getScreenSize().getWidth();
        eventBlocker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMainMenu();
            }
        });

        View headerLogo = findViewById(R.id.headerLogo);
        headerLogo.setSoundEffectsEnabled(false);
        headerLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityLauncher.launchMenuActivity(MyNewsActivity.this, PortalSettings.getStartScreen());
            }
        });

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Creates a new menu fragment each time a content view is set. commitAllowingStateLoss
        // lets this run even after the activity's state has been saved, where commit would throw.
        transaction.replace(R.id.mainMenuFrag, (_menuFrag = MainMenuFragment.newInstance()));
        transaction.show(_menuFrag);
        transaction.commitAllowingStateLoss();

        if (PortalSettings.showTopBanner()) {
            View topBanner = findViewById(R.id.topPromoBanner);
            topBanner.setVisibility(View.VISIBLE);
            topBanner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActivityLauncher.launchMenuActivity(MyNewsActivity.this, ScoresActivity.class);
                }
            });
        }

        // The beta logo shows if any one of the five service URLs points at beta.
        if(App360.urlIsBeta() || App360.urlMediaIsBeta() || App360.urlMyNewsIsBeta() || AppMts.urlIsBeta() || AppMts.urlMediaIsBeta()) {
            findViewById(R.id.betaLogo).setVisibility(View.VISIBLE);
        }
        setMainMenuState(false);
    }

    /**
     * Fallback used when a sponsor takeover banner fails to load. It passes takeoverfail as true
     * so that a second failure hides the ad wrapper rather than retrying again.
     */
    public void getDefaultMainBanneronTakeOverFail() {
        HashMap<String, String> placeHolders = new HashMap();
        placeHolders.put("%CURRENT_TAB%", getPageName().replaceAll("\\s+", "").toLowerCase());
        Ad ad = AdSettings.getMainBanner(placeHolders);
        if (ad == null) {
            return;
        }
        boolean bTakeoverFail = true;
        attempt_Ad(ad, placeHolders, bTakeoverFail);
    }


    /**
     * Builds a new ad view for every call and replaces whatever the footer wrapper held. The
     * wrapper stays in its current visibility until the load succeeds, which shows it, or fails,
     * which hides it or retries.
     */
    private void attempt_Ad(Ad ad, HashMap placeHolders, boolean takeoverfail) {
        if (ad == null) {
            return;
        }

        if (_rightSideFooterAdWrapper == null) {
            _rightSideFooterAdWrapper = findViewById(R.id.rightSideFooterAdWrapper);
        }

        PublisherAdView adView = new PublisherAdView(getApplicationContext());
        adView.setAdUnitId(ad.getUnitId());
        adView.setAdSizes(ad.getSize());
        adView.loadAd(ad.getRequest());
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Utils.log_i(TAG + "Ads:", "Banner Ad Loaded", false);
                if (_rightSideFooterAdWrapper != null) {
                    _rightSideFooterAdWrapper.setVisibility(View.VISIBLE);
                }
                // Rotation runs only for intervals of 30 seconds or more. A value of 45 schedules
                // one reload after 45000 ms. That reload loads a new view, whose own success
                // schedules the next reload, so the refresh repeats until onStop cancels the
                // timer.
                if (AdSettings.MainBannerRotationIntervalSeconds >= 30){
                    // Any reload still pending is cancelled before a new one is scheduled, so only
                    // one refresh timer is ever live at a time.
                    if(_bannerRefreshTimer != null) {
                        _bannerRefreshTimer.cancel();
                    }
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            // The Timer calls run on a background thread, so the reload is posted
                            // to the UI thread, where it touches views.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    reloadMainBanner();
                                }
                            });
                        }
                    };
                    _bannerRefreshTimer = new Timer();
                    _bannerRefreshTimer.schedule(task, (AdSettings.MainBannerRotationIntervalSeconds * 1000));
                }
            }
            @Override
            public void onAdClosed() {}
            @Override
            public void onAdLeftApplication() {}
            @Override
            public void onAdOpened() {}
            @Override
            public void onAdFailedToLoad(int error) {
                Utils.log_e(TAG + "Ads:", "Failed to load Banner Ad; error: " + error, false);
                // The takeoverfail flag stops a loop: a failed sponsor ad falls back to the main
                // banner once, and a failed fallback just hides the wrapper.
                if (AdSettings.useBannerTakeover() && (takeoverfail != true)) {
                    getDefaultMainBanneronTakeOverFail();
                } else {
                    if (_rightSideFooterAdWrapper != null) {
                        _rightSideFooterAdWrapper.setVisibility(View.GONE);
                    }
                }
            }
        });
        _rightSideFooterAdWrapper.removeAllViews();
        _rightSideFooterAdWrapper.addView(adView);
    }

    /**
     * Resolves the ad page key. It takes the tracker name, or "homepage" when there is none, and,
     * when a lookup map exists, maps it through that map. Names the map lacks also become
     * "homepage".
     */
    private String getPageName() {
        String pageName = getTrackingName() == null ? null : getTrackingName().getName();
        if(pageName == null) pageName = "homepage";
        if(MyNewsApp.AdPageNameLookUp != null) {
            pageName = MyNewsApp.AdPageNameLookUp.get(pageName);
            if(pageName == null) pageName = "homepage";
        }
        return pageName;
    }

    public void reloadMainBanner() {
        if ( _hasAd == false ) {
            return;
        }
        HashMap<String, String> placeHolders = new HashMap();

        String pageName = getPageName();

        Ad ad = null;

        // The sponsor ads are tried only for these two exact page keys with takeover on. The
        // placeholder values drop all whitespace and are lower-cased, so "Varsity Football"
        // becomes "varsityfootball".
        if ( (AdSettings.useBannerTakeover() == true ) && ("teamView".equals(pageName)) ) {
            placeHolders.put("%TEAM_NAME%", adTeamName.replaceAll("\\s+", "").toLowerCase());
            placeHolders.put("%SPORT_NAME%", adSportName.replaceAll("\\s+", "").toLowerCase());
            ad = AdSettings.getTeamSponsor(placeHolders);
        } else if ( (AdSettings.useBannerTakeover() == true ) && ("MyTeamsView".equals(pageName)) ) {
            placeHolders.put("%SCHOOL_NAME%", adSchoolName.replaceAll("\\s+", "").toLowerCase());
            ad = AdSettings.getSchoolSponsor(placeHolders);
        }

        // Reached when no takeover applies or when no sponsor ad is configured. The current tab
        // name, normalised the same way, picks the main banner.
        if (ad == null) {
            placeHolders.put("%CURRENT_TAB%", pageName.replaceAll("\\s+", "").toLowerCase());
            ad = AdSettings.getMainBanner(placeHolders);
        }

        boolean bTakeoverFail = false;
        attempt_Ad(ad, placeHolders, bTakeoverFail);
    }

    public void hideAd() {
        PublisherAdView ad = new PublisherAdView(getApplicationContext());
        ad.setVisibility(View.GONE);
    }

    public void showAd() {
        PublisherAdView ad = new PublisherAdView(getApplicationContext());
        ad.setVisibility(View.VISIBLE);
    }

    /**
     * Launches the tips dialog at most once per process, and only while the "firstrun" preference
     * is unset or true. Coverage-only mode never shows it.
     */
    public boolean popUpTips() {
        if(AppMts.isCoverageOnly())
            return false;

        if(!_tipsShown && prefs.getBoolean("firstrun", true)) {
            ActivityLauncher.launchWithBackstack(this, TipsDialogActivity.class);
            _tipsShown = true;
            return true;
        }
        return false;
    }

    public boolean isFirstRun() {
        return _tipsShown || prefs.getBoolean("firstrun", true);
    }

    /**
     * Static, so code without an activity reference can rebuild the menu. It targets the newest
     * non-stopped activity and posts the rebuild to that activity's UI thread.
     */
    public static void reloadMainMenu() {
        final MyNewsActivity lastActivity = getLastLoaded();
        if (lastActivity == null) {
            return;
        }

        lastActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (lastActivity._menuFrag != null) {
                    lastActivity._menuFrag.rebuild(lastActivity, -1);
                }
            }
        });
    }

    /**
     * Builds and posts a notification with custom small and big layouts. The layout pair is chosen
     * by whether a title is present. On Android O and later, the type's string form serves as the
     * channel id, and creating a channel that already exists does not duplicate it.
     */
    public static void createNotification(Context context, String title, String msg, int id, PendingIntent pending, Bitmap image, PushNoteType type) {
        msg = HtmlEntities.replace(msg);
        if(title != null) title = HtmlEntities.replace(title);

        NotificationManager manager = null;
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(type.toString(), PushNoteType.getDescription(type), type.getImportance());
            notificationChannel.setDescription(PushNoteType.getDescription(type));
            builder = new NotificationCompat.Builder(context, type.toString());
            manager = context.getSystemService(NotificationManager.class);
            manager.createNotificationChannel(notificationChannel);
        } else {
            builder = new NotificationCompat.Builder(context);
            manager = (NotificationManager)context.getSystemService(NOTIFICATION_SERVICE);
        }
        builder.setSmallIcon(MyNewsApp.getNotificationIcon());

        if(title != null) builder.setContentTitle(title);
        builder.setContentText(msg);
        builder.setAutoCancel(true);
        // Default sound and vibration are added only for HIGH or MAX priority types. Lower
        // priorities post silently unless the channel itself says otherwise.
        if(type.getPriority() == NotificationCompat.PRIORITY_HIGH || type.getPriority() == NotificationCompat.PRIORITY_MAX)
            builder.setDefaults(NotificationCompat.DEFAULT_SOUND + NotificationCompat.DEFAULT_VIBRATE);
        builder.setPriority(type.getPriority());
        builder.setOnlyAlertOnce(true);

        if(pending != null) builder.setContentIntent(pending);

        // With no image given, the app's notification icon resource is decoded, and that bitmap is
        // used for the large icon and both custom layouts.
        if(image == null) {
            image = BitmapFactory.decodeResource(context.getResources(), R.drawable.notification_icon);
        }
        if(image != null) builder.setLargeIcon(image);

        RemoteViews smallView;
        RemoteViews bigView;
        if(title != null) {
            smallView = new RemoteViews(context.getPackageName(), R.layout.custom_note_small_title);
            smallView.setImageViewBitmap(R.id.image, image);
            smallView.setTextViewText(R.id.title, title);
            smallView.setTextViewText(R.id.text, msg);
            bigView = new RemoteViews(context.getPackageName(), R.layout.custom_note_big_title);
            bigView.setImageViewBitmap(R.id.image, image);
            bigView.setTextViewText(R.id.title, title);
            bigView.setTextViewText(R.id.text, msg);
        } else {
            smallView = new RemoteViews(context.getPackageName(), R.layout.custom_note_small);
            smallView.setImageViewBitmap(R.id.image, image);
            smallView.setTextViewText(R.id.text, msg);
            bigView = new RemoteViews(context.getPackageName(), R.layout.custom_note_big);
            bigView.setImageViewBitmap(R.id.image, image);
            bigView.setTextViewText(R.id.text, msg);
        }

        builder.setCustomContentView(smallView);
        builder.setCustomBigContentView(bigView);

        // Messages too short to need expanding hide the arrow. With a title, a 40-character
        // message hides it and a 60-character one keeps it. Without a title the limit is 128.
        int requiredMessageLength = title != null ? 55 : 128;
        if(msg.length() < requiredMessageLength)
            smallView.setViewVisibility(R.id.expandArrow, View.GONE);

        manager.notify(id, builder.build());
    }

    public void toggleMainMenu() {
        setMainMenuState(!_mainMenuOpen);
    }

    /**
     * Animates the menu column's left margin from its current value to 0 to open or to
     * -_mainMenuWidth to close. The blocker over the right side switches at once, but
     * _mainMenuOpen only changes when the animation ends.
     */
    public void setMainMenuState(boolean open) {
        final ViewGroup leftSide = (ViewGroup)findViewById(R.id.leftSide);
        final View rightBlocker = findViewById(R.id.rightSideBlackout);

        hideKeyboard();

        // Rebuilds the menu contents every time it opens, so they reflect any state that changed
        // since the last open.
        if(open && _menuFrag != null) {
            _menuFrag.rebuild(this, -1);
        }

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)leftSide.getLayoutParams();
        int target = 0;
        if(!open) {
            target = -_mainMenuWidth;
        }

        ValueAnimator animator = ValueAnimator.ofInt(params.leftMargin, target);
        rightBlocker.setVisibility(open ? View.VISIBLE : View.GONE);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer)animation.getAnimatedValue();
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) leftSide.getLayoutParams();
                params.leftMargin = value;
                leftSide.setLayoutParams(params);
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Until this runs, isMainMenuOpen and toggleMainMenu still see the old state. A
                // toggle during the 150 ms animation is therefore based on the state before the
                // animation began.
                _mainMenuOpen = open;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animator.setDuration(MAIN_MENU_SPEED);
        animator.start();
    }

    public void openMainMenu() {
        setMainMenuState(true);
    }

    public void closeMainMenu() {
        setMainMenuState(false);
    }

    /**
     * When no view has focus, a throwaway view is created only to supply a window token to the
     * hide call.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        View focused = getCurrentFocus();
        if(focused == null) {
            focused = new View(this);
        }
        imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
    }

    public boolean isMainMenuOpen() {
        return _mainMenuOpen;
    }

    /**
     * Reports whether the current touch gesture has started moving the menu, not whether an
     * animation is running.
     */
    public boolean isMainMenuOpening() {
        return _menuSlideInitialized;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The action is compared unmasked, so pointer down and up events from extra fingers match
        // no case and take the default dispatch.
        int action = ev.getAction();
        switch(action) {
            case MotionEvent.ACTION_DOWN: //Detect when a linear motion move is initiated.
                // The framework recycles MotionEvent objects after dispatch, so a copy is kept as
                // the gesture's start point.
                _dispatchTouch = MotionEvent.obtain(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                if(_dispatchTouch == null) return super.dispatchTouchEvent(ev);
                //Did the user scroll up or down instead?  If so, ignore the horizontal swipe because they probably want to scroll vertically.
                if(_menuScrolling || Math.abs(_dispatchTouch.getY() - ev.getY()) > Device.getDIP(100)) {
                    _menuScrolling = true;
                    return super.dispatchTouchEvent(ev);
                }

                if(_dispatchMove == null) {
                    _dispatchMove = new PointI((int)ev.getX(), (int)ev.getY());
                }

                // diff is the total horizontal travel since the press. The direction flag below
                // uses only the last step, measured from _dispatchMove.
                float diff = ev.getX() - _dispatchTouch.getX();
                _menuSwipeFromLeft = (ev.getX() - _dispatchMove.getX()) > 0; //Determine if the latest movement goes to the right
                //Reset our tracked position
                _dispatchMove = new PointI((int)ev.getX(), (int)ev.getY());

                // With the menu open, every move is consumed so the content underneath does not
                // scroll. Travel beyond 20 dip marks a slide, and ACTION_UP then settles the menu
                // open or closed.
                if(_mainMenuOpen) {
                    if(Math.abs(diff) > Device.getDIPInt(20)) _menuSlideInitialized = true;
                    //Menu is already open, consume all events while the menu is open
                    return true;
                }

                //Detect if the initial press was on the left edge (20dp of the edge) and the motion afterwards scrolls to the right by 20dp or greater.
                if(_dispatchTouch.getX() < Device.getDIPInt(20) && diff > Device.getDIPInt(20)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The menu edge follows the finger. With a 300 px menu and the finger
                            // at x = 120, the margin becomes -180. Once the finger passes the full
                            // menu width, the margin would be positive, and the update is skipped.
                            int margin = -_mainMenuWidth + _dispatchMove.getX();
                            if(margin > 0) return;
                            ViewGroup leftSide = (ViewGroup)findViewById(R.id.leftSide);
                            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)leftSide.getLayoutParams();
                            params.leftMargin = margin;
                            leftSide.setLayoutParams(params);
                        }
                    });
                    //The menu movement was initiated.  Consume all events while the menu movement occurs
                    _menuSlideInitialized = true;
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                // An ACTION_UP with no recorded press just resets the gesture state and dispatches
                // normally.
                if(_dispatchTouch == null) {
                    _dispatchTouch = null;
                    _dispatchMove = null;
                    _menuSlideInitialized = false;
                    _menuScrolling = false;
                    return super.dispatchTouchEvent(ev);
                }
                Boolean result = null;
                if(!_menuScrolling && _menuSlideInitialized) {
                    diff = ev.getX() - _dispatchTouch.getX();
                    // The swipe settles the menu. It closes if total travel is under
                    // MAIN_MENU_SWIPE_DISTANCE or the final step went left, and opens otherwise.
                    // The event is consumed in both cases.
                    if(diff < MAIN_MENU_SWIPE_DISTANCE || !_menuSwipeFromLeft) {
                        closeMainMenu();
                        result = true;
                    } else {
                        openMainMenu();
                        result = true;
                    }
                }
                _dispatchTouch = null;
                _dispatchMove = null;
                _menuSlideInitialized = false;
                _menuScrolling = false;
                if(result != null) return result;
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Static, so network code can call it without an activity. It acts on the newest non-stopped
     * activity, and does nothing if that screen lacks the offline view.
     */
    public static void showNoConnectionMessage() {
        Activity activity = getLastLoaded();
        if(activity == null) return;
        final View noConnectionMessage = activity.findViewById(R.id.offline);
        if(noConnectionMessage == null) return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(noConnectionMessage != null)
                    noConnectionMessage.setVisibility(View.VISIBLE);
            }
        });
    }

    public static void hideNoConnectionMessage() {
        Activity activity = getLastLoaded();
        if(activity == null) return;
        final View noConnectionMessage = activity.findViewById(R.id.offline);
        if(noConnectionMessage == null) return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(noConnectionMessage != null)
                    noConnectionMessage.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Activities implementing iFilterBySport always filter. Those implementing
     * iFilterBySportSometimes decide on each call, and all others never filter.
     */
    public boolean iFilterBySport() {
        if (this instanceof iFilterBySport)
            return true;
        if (this instanceof iFilterBySportSometimes)
            return ((iFilterBySportSometimes)this).iFilterBySportThisTime();
        return false;
    }

    /**
     * Relaunches the same activity class with the current intent's extras, so the screen reloads
     * under the newly chosen filter.
     */
    public void applyFilter() {
        Intent current = getIntent();
        Bundle extras = current != null ? current.getExtras() : null;
        ActivityLauncher.launchMenuActivity(this, this.getClass(), extras);
    }

    private void showSportFilterMessage() {
        final View view = findViewById(R.id.changeFilter);
        if(view == null) return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(view != null)
                    view.setVisibility(View.VISIBLE);
            }
        });
    }

    private void hideSportFilterMessage() {
        final View view = findViewById(R.id.changeFilter);
        if(view == null) return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(view != null)
                    view.setVisibility(View.GONE);
            }
        });
    }

    /**
     * If the fragment manager has already saved its state, the transaction is never committed, yet
     * the container and curtain are still shown. Tapping the curtain closes the calendar.
     */
    public void showCalendar(final CaldroidFragment dialogFragment) {
        if(dialogFragment == null) return;
        FragmentManager fragManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragManager.beginTransaction();
        transaction.replace(R.id.caldroid, dialogFragment);
        if(!fragManager.isStateSaved()) transaction.commit();

        View container = findViewById(R.id.caldroid);
        if(container != null) container.setVisibility(View.VISIBLE);
        if(_blackoutCurtain != null) {
            _blackoutCurtain.setVisibility(View.VISIBLE);
            _blackoutCurtain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeCalendar(dialogFragment);
                }
            });
        }
    }

    /**
     * Hides the container and curtain even when no fragment is passed or the removal is skipped
     * because the state was saved.
     */
    public void closeCalendar(CaldroidFragment dialogFragment) {
        if(dialogFragment != null) {
            FragmentManager fragManager = getSupportFragmentManager();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(dialogFragment);
            if (!fragManager.isStateSaved()) transaction.commit();
        }

        View container = findViewById(R.id.caldroid);
        if(container != null) container.setVisibility(View.GONE);
        if(_blackoutCurtain != null) _blackoutCurtain.setVisibility(View.GONE);
    }

    public static int getActivityCount() {
        return _activeActivities.size();
    }

    /**
     * Walks the keys from newest to oldest and returns the first activity that is not stopped. It
     * returns null when every registered activity is stopped or none exist.
     */
    public static MyNewsActivity getLastLoaded() {
        if(_activeActivities == null || _activeActivities.size() == 0) return null;
        for(int i = _activeActivities.size() - 1; i >= 0; i--) {
            MyNewsActivity activity = _activeActivities.get(_activeActivities.keyAt(i));
            if(activity != null && !activity._stopped) return activity;
        }
        return null;
    }

    public boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * When the permission is already granted, the listener gets a granted result at once and no
     * system dialog is shown.
     */
    public void requestPermission(final String permission, String rationale, iPermissionListener listener) {
        if(hasPermission(permission)) {
            if(listener != null) listener.onComplete(true, permission, PackageManager.PERMISSION_GRANTED);
            return;
        }
        ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
        if (rationale == null || !ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            makePermissionRequest(permission, listener);
        }
    }

    private void makePermissionRequest(String permission, iPermissionListener listener) {
        // The request code comes from the permission name's hash. Casting it to short and taking
        // the absolute value keeps it between 0 and 32768, and the same permission always maps to
        // the same code.
        int id = Math.abs((short)permission.hashCode());
        // A new request for the same permission replaces any listener still waiting under that
        // code.
        _permissionResultListeners.put(id, listener);
        ActivityCompat.requestPermissions(this, new String[]{permission}, id);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The listener is removed before it is called, so each request is answered once. If the
        // result arrays are empty, the listener is dropped without ever being called.
        iPermissionListener listener = _permissionResultListeners.get(requestCode);
        if(listener != null) {
            _permissionResultListeners.remove(requestCode);
            if(grantResults.length > 0 && permissions.length > 0) {
                try {
                    // Only the first permission and its result are reported, which matches
                    // requests made for a single permission.
                    listener.onComplete(grantResults[0] == PackageManager.PERMISSION_GRANTED, permissions[0], grantResults[0]);
                } catch (Exception e) {
                    Utils.log_e(TAG, "OnPermissionsResult: " + e.getMessage(), e, false);
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_MENU) {
            toggleMainMenu();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The key must match the request code used to launch the other activity, because
     * onActivityResult looks listeners up by request code.
     */
    public void addOnActivityResultListener(int resultCode, iActivityResultListener listener) {
        _activityResultListeners.put(resultCode, listener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A registered listener takes precedence. BEACON_START_REQUEST_CODE is handled here only
        // when no listener claims it, by storing the result code and releasing any thread waiting
        // on the semaphore.
        iActivityResultListener listener = _activityResultListeners.get(requestCode);
        if(listener != null) {
            _activityResultListeners.remove(requestCode);
            try {
                listener.onActivityResult(requestCode, resultCode, data);
            } catch (Exception e) {
                Utils.log_e(TAG, "OnActivityResult: " + e.getMessage(), e, false);
            }
        } else if(requestCode == BEACON_START_REQUEST_CODE) {
            _beaconStartResultCode = resultCode;
            if(_beaconStartWaitOnMe != null) _beaconStartWaitOnMe.release();
        }
        // results of launchers registered with the activity result registry (e.g. Facebook's login button)
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
        _paused = false;
        // Decides whether the filter banner shows. Screens that do not filter hide it, and
        // my-teams-only mode always shows it. Otherwise a single available sport hides it, and it
        // shows only when the chosen sport filter is not the default.
        if (!iFilterBySport())
            hideSportFilterMessage();
        else {
            if (MyNewsApp.useOnlyMyTeams()) showSportFilterMessage();
            else {
                if (Sport.getSportsList() != null && Sport.getSportsList().size() == 1) hideSportFilterMessage();
                else {
                    if (iFilterBySport() && !MyNewsApp.getSportFilter().isDefault()) showSportFilterMessage();
                    else hideSportFilterMessage();
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        _paused = true;
    }

    @Override
    public void onStart() {
        // _stopped is cleared first so getLastLoaded can pick this activity again. The banner is
        // reloaded on each start, because onStop cancels the rotation timer.
        super.onStart();
        _stopped = false;
        if(_handler != null) _handler.connect();
        reloadMainBanner();
        try {
            Tracking.trackScreenView(getTrackingName());
        } catch (Exception e) {
            Utils.log_e(":Tracking:", e.getMessage(), false);
        }
    }

    @Override
    public void onStop() {
        // Marking the activity stopped means static helpers such as showNoConnectionMessage stop
        // targeting it while it is off screen.
        _stopped = true;
        if(_bannerRefreshTimer != null) {
            _bannerRefreshTimer.cancel();
        }
        Utils.clearCrashlyticsCustomData();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Removing the entry keeps getActivityCount and getLastLoaded from counting or returning a
        // destroyed activity.
        if(_activeActivities.get(_id) != null) {
            _activeActivities.put(_id, null);
            _activeActivities.remove(_id);
        }
        super.onDestroy();
    }

    /**
     * Final, so the shared handler is always disconnected and nulled, which lets the next onCreate
     * build a new one. Subclasses add their own teardown through onEndActivityOverride.
     */
    public final void onEndActivity() {
        if(_handler != null) {
            _handler.disconnect(false);
            _handler = null;
        }
        if(_menuFrag != null) {
            _menuFrag.kill();
        }
        onEndActivityOverride();
    }

    protected void onEndActivityOverride() {}

    public static void clearBackStack() {
        _backStack.clear();
        _fakeStack.clear();
    }

    @Override
    public void onBackPressed() {
        // Classes from an intent's back-stack list are replayed first. Each back press launches
        // the top one with this screen's extras and finishes the current activity, popping this
        // screen's entry from _backStack.
        if(_fakeStack.size() > 0) {
            if(_backStack.size() > 0) _backStack.pop();
            Intent current = getIntent();
            Bundle prev = current == null ? null : current.getExtras();
            ActivityLauncher.launchWithBackstack(this, _fakeStack.pop(), prev);
            finish();
        } else {
            // With more than one recorded screen, the back press pops this one and uses normal
            // back navigation.
            if(_backStack.size() > 1) {
                _backStack.pop();
                super.onBackPressed();
            } else {
                // On the last recorded screen, back exits only from the start screen. Any other
                // screen sends the user to the start screen instead of closing.
                if (getClass() == PortalSettings.getStartScreen()) {
                    finish();
                } else {
                    ActivityLauncher.launchMenuActivity(this, PortalSettings.getStartScreen());
                }
            }
        }
    }
}
