/*
 * Runs the tips walkthrough as a dialog-style activity: onCreate builds an ordered list of tip
 * types, a ViewPager2 pages through one TipFragment per entry, and TabLayout shows position dots.
 * The page-change callback resets the skip and next buttons for the current tip's type. The last
 * page turns on notifications and finishes, and the first-run flag is cleared whenever the
 * activity is destroyed.
 */
package com.quavazo.mynews360

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.quavazo.mynews360.logic.AppMts
import com.quavazo.mynews360.logic.Beacons
import com.quavazo.mynews360.logic.GTracker
import com.quavazo.mynews360.logic.LocServices
import com.quavazo.mynews360.logic.Tracking
import com.quavazo.mynews360.logic.iOnComplete
import com.quavazo.mynews360.logic.offers.Offer

class TipsDialogActivity : MyNewsActivity() {
    /**
     * Read by the adapter as its page count. It starts at 3 and is raised to 4 only where the
     * location tip is added, so it equals tips.size in every branch.
     */
    private var numTips = 3
    private val tips = mutableListOf<TipFragment.TipType>()

    private lateinit var tipsPager: ViewPager2
    private lateinit var skipButton: Button
    private lateinit var nextButton: Button
    private lateinit var pagerAdapter: FragmentStateAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentViewWithoutHeader(R.layout.activity_tips_dialog)
        setFinishOnTouchOutside(false);
        _hasAd = false;

        // For example, with the feature enabled and no location available, the list is
        // MTS_WELCOME, MTS_FIND_TEAMS, MTS_NOTIFICATIONS and numTips stays 3.
        if (AppMts.isEnabled()){
            tips.add(TipFragment.TipType.MTS_WELCOME)
            tips.add(TipFragment.TipType.MTS_FIND_TEAMS)
            // The location tip is added only when location is available and either offers or
            // beacon support is on.
            if (LocServices.hasLocation(this)
                && (Offer.isEnabled() || Beacons.hasBeaconSupport(this))) {
                tips.add(TipFragment.TipType.LOCATION_SERVICES)
                numTips = 4
            }
            tips.add(TipFragment.TipType.MTS_NOTIFICATIONS)
        }else {
            tips.add(TipFragment.TipType.MN360_WELCOME)
            tips.add(TipFragment.TipType.MN360_SETTINGS)
            if (LocServices.hasLocation(this)
                    && (Offer.isEnabled() || Beacons.hasBeaconSupport(this))) {
                tips.add(TipFragment.TipType.LOCATION_SERVICES)
                numTips = 4
            }
            tips.add(TipFragment.TipType.MN360_NOTIFICATIONS)
        }

        tipsPager = findViewById(R.id.tipsPager)
        skipButton = findViewById(R.id.skipButton)
        nextButton = findViewById(R.id.nextButton)

        pagerAdapter = TipsPagerAdapter(this)
        tipsPager.adapter = pagerAdapter

        // Each selection replaces the next button's listener, so a tap always acts on the page now
        // shown.
        tipsPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)

                // The when has no else branch: a type not listed here leaves the buttons as the
                // previous page set them.
                when(tips[position]){
                    TipFragment.TipType.MTS_WELCOME, TipFragment.TipType.MN360_WELCOME -> {
                        skipButton.visibility = View.GONE
                        nextButton.text = getString(R.string.next)
                        nextButton.setOnClickListener { tipsPager.currentItem = tipsPager.currentItem + 1 }
                    }
                    TipFragment.TipType.MTS_FIND_TEAMS, TipFragment.TipType.MN360_SETTINGS -> {
                        skipButton.visibility = View.GONE
                        nextButton.text = getString(R.string.got_it)
                        nextButton.setOnClickListener { tipsPager.currentItem = tipsPager.currentItem + 1 }
                    }
                    TipFragment.TipType.LOCATION_SERVICES -> {
                        skipButton.visibility = View.VISIBLE
                        nextButton.text = getString(R.string.EnableLocServ)
                        // The callback advances whether or not enabling succeeded.
                        nextButton.setOnClickListener { TakeoverActivity.enableLoc(this@TipsDialogActivity, object : iOnComplete {
                            override fun done(success: Boolean) {
                                tipsPager.currentItem = tipsPager.currentItem + 1
                            }
                        }) }
                    }
                    TipFragment.TipType.MTS_NOTIFICATIONS, TipFragment.TipType.MN360_NOTIFICATIONS -> {
                        skipButton.visibility = View.VISIBLE
                        nextButton.text = getString(R.string.EnablePushNots)
                        nextButton.setOnClickListener {
                            // The notifications tip is always last, so this button ends the
                            // walkthrough instead of paging.
                            TakeoverActivity.enableNote(this@TipsDialogActivity)
                            finish()
                        }
                    }
                }
            }
        })

        val tabLayout = findViewById<TabLayout>(R.id.tabLayout)
        // The empty strategy gives the tabs no text, so they act only as page indicators.
        TabLayoutMediator(tabLayout, tipsPager, TabLayoutMediator.TabConfigurationStrategy { tab, position -> }).attach()
        // disable tapping the tab indicators
        var tabStrip = tabLayout.getChildAt(0) as ViewGroup
        // Relies on the tab views being children of the TabLayout's first child. Disabling them
        // means pages change only through the buttons and swipes.
        for (i in 0..tabStrip.childCount-1){
            tabStrip.getChildAt(i).isEnabled = false
        }

        skipButton.setOnClickListener {
            // On the last page skip closes the dialog; elsewhere it moves one page forward.
            if (tipsPager.currentItem == tips.size-1){
                finish()
            }else {
                tipsPager.currentItem = tipsPager.currentItem + 1
            }
        }
    }

    /**
     * Without a call to super, back never closes the dialog; on the first page it does nothing.
     */
    override fun onBackPressed() {
        if (tipsPager.currentItem > 0) {
            tipsPager.currentItem = tipsPager.currentItem - 1
        }
    }

    private inner class TipsPagerAdapter(fa: FragmentActivity) : FragmentStateAdapter(fa) {
        override fun getItemCount(): Int = numTips
        /**
         * Looks up tips by position, so position must stay below numTips, which equals tips.size.
         */
        override fun createFragment(position: Int): Fragment = TipFragment.newInstance(tips[position])
    }

    override fun getTrackingName(): GTracker {
        return GTracker.for360(Tracking.Name360.TIPS)
    }

    /**
     * This runs on every destruction, so the first-run flag is cleared however the dialog closes.
     */
    override fun onDestroy() {
        // mark the first run as done
        prefs.edit()
            .putBoolean("firstrun", false)
            .apply()
        super.onDestroy()
    }
}
