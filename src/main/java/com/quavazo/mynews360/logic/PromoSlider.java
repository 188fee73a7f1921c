/*
 * Builds a banner carousel. startCampaign inflates and measures every promo registered with
 * addPromo, stacks them in one RelativeLayout wrapper sized to the tallest, and shows the first. A
 * Timer then fires every eight seconds and posts slide() to the main thread; slide() asks
 * setNextSliderIndex for the next undismissed promo and translates the old one out to the right
 * while the new one enters from the left. Dismissing a promo slides past it and restarts the
 * timer, and once every promo is dismissed the wrapper collapses upward and is hidden.
 * _sliderIndex and _promoTimer are shared by the timer, the dismiss listeners and the attach
 * listener.
 */
package com.quavazo.mynews360.logic;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PromoSlider
{
    private static final String TAG = ":PromoSlider:";
    /**
     * Delay before the first automatic slide and period between later ones, in milliseconds.
     */
    private static final int SLIDE_INTERVAL_MIL = 8000;

    /**
     * Promos in the order added, minus any already dismissed at add time; _sliderIndex indexes
     * into this list.
     */
    private List<Promo> _promos;
    private ViewGroup _promoWrapper;
    private Context _context;
    /**
     * Null whenever no rotation is scheduled; the attach listener relies on that to decide whether
     * to restart.
     */
    private Timer _promoTimer;
    /**
     * Index of the promo on screen; starts at 0, which is why startCampaign shows element 0 first,
     * and becomes -1 once every promo is dismissed.
     */
    private int _sliderIndex;
    private int _width;

    /**
     * Forces the parent to full width and content height and adds the wrapper as its child.
     */
    public PromoSlider(Context context, ViewGroup parent)
    {
        _context = context;
        _promos = new ArrayList<>();

        // Size the parent container
        ViewGroup.LayoutParams lp = parent.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        // Add our promo container
        _promoWrapper = createPromoContainer(context);
        parent.addView(_promoWrapper);

        // The rotation timer only runs while the wrapper is attached to a window.
        _promoWrapper.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // Restart only when rotation makes sense: no timer already running, at least two
                // promo views in the wrapper, and some promo still undismissed.
                if(_promoTimer == null && _promoWrapper.getChildCount() > 1 && _sliderIndex != -1)
                    rescheduleTimer();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // Stops the background Timer so it does not keep posting slides while the view is
                // off screen.
                cancelTimer();
            }
        });
    }

    private ViewGroup createPromoContainer(Context context)
    {
        ViewGroup promoWrapper = new RelativeLayout(context);
        promoWrapper.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ((RelativeLayout)promoWrapper).setBackgroundColor(Color.parseColor("#ffffcc"));
        promoWrapper.setVisibility(View.VISIBLE);

        return promoWrapper;
    }

    /**
     * A null, empty or blank name throws InvalidParameterException; a null promo or one whose name
     * is recorded as dismissed is skipped silently, and the builder is still returned for
     * chaining.
     */
    public PromoSlider addPromo(String name, Promo promo)
    {
        if(Utils.isNullEmptyOrWhiteSpace(name))
            throw new InvalidParameterException("PromoSlider.addPromo() - promoName must be unique, not null!");

        if(promo != null && !Promo.promoDismissed(name))
        {
            promo.setName(name);
            _promos.add(promo);
        }

        // For chaining
        return this;
    }

    /**
     * Reads the list filled by addPromo, so it belongs after those calls; each call inflates and
     * adds every promo view again. With no promos nothing is shown and no timer starts.
     */
    public void startCampaign()
    {
        log("Start");

        if(_promos.size() == 0)
            return;

        // To create promo instances
        LayoutInflater inflater = LayoutInflater.from(_context);

        // Measure parameters
        int screenWidth = Device.getScreenSize().getWidth();
        // Each promo is measured at exactly the screen width with an unconstrained height, so it
        // reports its natural height.
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.EXACTLY);
        int heightMeasureSpec= View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.UNSPECIFIED);
        // Tallest measured height; it becomes the wrapper height so switching promos does not
        // resize the banner.
        int maxHeight = 0;

        // Add promos, determine size of container
        for(final Promo promo : _promos)
        {
            // Init the view
            View pv = promo.createPromo(inflater);
            pv.measure(widthMeasureSpec, heightMeasureSpec);

            // How high do we need to be?
            if(pv.getMeasuredHeight() > maxHeight)
                maxHeight = pv.getMeasuredHeight();

            // Save the dimensions here
            promo.setDimensions(new Dimensions(pv.getMeasuredWidth(), pv.getMeasuredHeight()));

            // Add promo to the root view
            _promoWrapper.addView(pv);

            // Add an onDismiss listener, to perform the animation
            promo.setOnDismissListener(new Promo.OnDismissListener() {
                @Override
                public void onDismiss(Promo promo)
                {
                    log("onDismiss");

                    // Kill the timer
                    cancelTimer();

                    // Are we all done?
                    for(Promo p : _promos)
                    {
                        // Any undismissed promo left means the carousel goes on: the dismissed
                        // current promo slides out, the next slides in, and the eight-second
                        // countdown starts afresh.
                        if(!p.isDismissed())
                        {
                            // Slide to the next promo
                            slide(_sliderIndex);

                            // Reschedule, and return
                            rescheduleTimer();
                            return;
                        }
                    }

                    // Posted to the main looper so the animator and layout changes run on the UI
                    // thread.
                    final Handler handler = new Handler(_context.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Animates the wrapper's top margin over 250 ms to minus its current
                            // height, pulling the banner up out of its slot, then marks it GONE so
                            // it takes no space.
                            ValueAnimator anim = ValueAnimator.ofInt(
                                    ((ViewGroup.MarginLayoutParams)_promoWrapper.getLayoutParams()).leftMargin,
                                    -_promoWrapper.getHeight());

                            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                    int value = (Integer)valueAnimator.getAnimatedValue();
                                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)_promoWrapper.getLayoutParams();
                                    layoutParams.topMargin = value;
                                    _promoWrapper.setLayoutParams(layoutParams);
                                }
                            });
                            anim.setDuration(250);
                            anim.addListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    _promoWrapper.setVisibility(View.GONE);
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {
                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {
                                }
                            });
                            anim.start();
                        }
                    });
                }
            });
        }

        // Set the size
        ViewGroup.LayoutParams lp = _promoWrapper.getLayoutParams();
        // For example, promos measuring 120 and 180 px tall give a 180 px wrapper.
        lp.height = maxHeight;

        // Initiate the first promo
        _promos.get(0).show();
        // Promo 0 appears first, matching the initial _sliderIndex of 0.
        _promoWrapper.setVisibility(View.VISIBLE);

        // Setup the timer
        if(_promos.size() == 1)
            return;

        // Reached only with two or more promos, since a single promo never rotates.
        rescheduleTimer();
    }

    /**
     * Works whether or not a timer exists; afterwards _promoTimer is always null.
     */
    private void cancelTimer()
    {
        if(_promoTimer != null)
            _promoTimer.cancel();

        _promoTimer = null;
    }

    /**
     * Replaces any running timer so only one schedule exists; the first tick comes a full interval
     * after this call.
     */
    private void rescheduleTimer()
    {
        log("reschedule");
        cancelTimer();
        _promoTimer = new Timer();
        _promoTimer.schedule(new TimerTask() {
            @Override
            public void run()
            {
                // TimerTask runs on the Timer's own thread, so the slide is posted to the main
                // looper where views may be changed.
                final Handler handler = new Handler(_context.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        slide(_sliderIndex);
                    }
                });
            }
        }, SLIDE_INTERVAL_MIL, SLIDE_INTERVAL_MIL);
    }

    /**
     * index is the caller's current _sliderIndex, compared with the newly chosen index to detect
     * that no other promo is available.
     */
    private void slide(int index)
    {
        log("Slide");

        int screenWidth = Device.getScreenSize().getWidth();
        final Promo currentPromo = _promos.get(_sliderIndex);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)currentPromo.getPromo().getLayoutParams();

        // Slide in the new
        setNextSliderIndex();
        // For example, with three promos where 1 and 2 are dismissed and 0 is current,
        // setNextSliderIndex lands back on 0, so there is nothing to slide to and rotation stops.
        if(_sliderIndex == -1 || index == _sliderIndex)
        {
            cancelTimer();
            return;
        }

        final Promo nextPromo = _promos.get(_sliderIndex);
        nextPromo.show();

        // A zero-length translation with fill-after parks the incoming promo one screen width to
        // the left before it moves.
        Animation fadeOut = new TranslateAnimation(0, -screenWidth, 0, 0);
        fadeOut.setDuration(0);
        fadeOut.setFillAfter(true);
        nextPromo.getPromo().startAnimation(fadeOut);

        // The outgoing promo moves one screen width to the right over 500 ms; when done its
        // animation is cleared and it is hidden.
        final Animation fadeInNext = new TranslateAnimation(0, screenWidth, 0, 0);
        fadeInNext.setDuration(500);
        fadeInNext.setFillAfter(true);
        fadeInNext.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                log("current promo end");
                currentPromo.getPromo().clearAnimation();
                currentPromo.getPromo().setAnimation(null);
                currentPromo.hide();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // The incoming promo travels from one screen width left to its resting place over the same
        // 500 ms, then its animation is cleared.
        Animation fadeIn = new TranslateAnimation(-screenWidth, 0, 0, 0);
        fadeIn.setDuration(500);
        fadeIn.setFillAfter(true);
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                log("next promo end");
                nextPromo.getPromo().clearAnimation();
                nextPromo.getPromo().setAnimation(null);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        currentPromo.getPromo().startAnimation(fadeInNext);
        nextPromo.getPromo().startAnimation(fadeIn);
    }

    /**
     * Every index is examined, starting just after the current one and wrapping, with the current
     * one last, so it is chosen again only when it is the sole undismissed promo. For example,
     * five promos, current 3, promo 4 dismissed: the upward search tries 4, then the downward
     * search starts at 0.
     */
    private void setNextSliderIndex()
    {
        boolean matchFound = false;

        // Increment, if we need to
        _sliderIndex++;
        if(_sliderIndex >= _promos.size())
            _sliderIndex = 0;

        // Look from here up
        for(int i = _sliderIndex; i < _promos.size(); i++)
        {
            if(_promos.get(i).isDismissed() == false)
            {
                matchFound = true;
                _sliderIndex = i;
                break;
            }
        }

        // Look from here down
        if(!matchFound)
        {
            for(int i = 0; i < _sliderIndex; i++)
            {
                if(i != _sliderIndex && _promos.get(i).isDismissed() == false)
                {
                    matchFound = true;
                    _sliderIndex = i;
                    break;
                }
            }
        }

        // Do we have a new index?
        if(matchFound == false)
        {
            // -1 is the value the attach listener checks before restarting rotation.
            _sliderIndex = -1;
            cancelTimer();
        }
    }

    private void log(String message)
    {
        // Logging is disabled
    }
}
