/*
 * Pages through the app-wide story reader list, starting at the story whose id came from saved
 * state or the intent. When a tablet interstitial is configured, the list is rebuilt first, with a
 * null ad slot after every N stories. The pager adapter reads the same shared list by position, so
 * the list must be final before the adapter is set. If the id is not found, an error text replaces
 * the pager.
 */
package com.quavazo.mynews360

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.quavazo.mynews360.api.Story
import com.quavazo.mynews360.logic.AdSettings
import com.quavazo.mynews360.logic.GTracker

class StoryActivity : MyNewsActivity() {
  private val TAG = ":StoryReader:"
  /**
   * Saved state takes priority over the intent; it stays empty if neither has it, and then no
   * story matches.
   */
  private var _storyId = ""
  private var _currentPos: Int = -1
  private lateinit var viewPager: ViewPager
  /**
   * May be null; getTrackingName returns it as it is.
   */
  private var _tracker: GTracker? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_story)
    if (savedInstanceState != null) {
      _storyId = savedInstanceState.getString("com.quavazo.mynews360.StoryId", "")
    } else {
      _storyId = intent.getStringExtra("com.quavazo.mynews360.StoryId") ?: ""
    }
    _tracker = GTracker.from(intent)
    if (_tracker == null) {
      Log.e(TAG, "Tracker null for StoryId: $_storyId")
    }

    // adjust the story list to accommodate ads every so often
    if (AdSettings.getTabletStoriesInterstitial(null) != null) {
      val newStoryList = ArrayList<Story?>()
      var adCount = 0
      // Example with N = 3 and stories A to E: the result is [A, B, C, null, D, E]. With six
      // stories, a trailing null follows F.
      for (i in 0 until MyNewsApp.getCurrentStoryReaderList().size) {
        val story = MyNewsApp.getCurrentStoryReaderList()[i] ?: continue
        newStoryList.add(story)
        adCount++
        if (adCount >= AdSettings.getStoriesPerAdInReader()) {
          // Existing null entries are dropped above, so placeholders are inserted afresh.
          newStoryList.add(null)
          adCount = 0
        }
      }
      // Replaces the shared list, so later readers, including page fragments, see the positions
      // that include ad slots.
      MyNewsApp.setCurrentStoryReaderList(newStoryList)
    }

    // The first story with a matching id wins, and null ad slots are skipped; if none matches,
    // _currentPos stays -1.
    for (i in 0 until MyNewsApp.getCurrentStoryReaderList().size) {
      if (MyNewsApp.getCurrentStoryReaderList()[i] != null) {
        if (_storyId.compareTo((MyNewsApp.getCurrentStoryReaderList()[i] as Story).id) == 0) {
          _currentPos = i
          break
        }
      }
    }
    if (_currentPos == -1) {
      findViewById<TextView>(R.id.storyError).visibility = View.VISIBLE
      findViewById<ViewPager>(R.id.pager).visibility = View.GONE
    } else {
      viewPager = findViewById(R.id.pager)
      val adapter = MyPagerAdapter(supportFragmentManager)
      viewPager.adapter = adapter

      // keeps the current position in step with the selected page
      val pageChangeListener = object : ViewPager.OnPageChangeListener {
        override fun onPageScrollStateChanged(state: Int) {
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        }

        override fun onPageSelected(position: Int) {
          _currentPos = position
        }
      }
      viewPager.addOnPageChangeListener(pageChangeListener)
      viewPager.post(object : Runnable {
        override fun run() {
          pageChangeListener.onPageSelected(_currentPos)
        }
      })
      // Set before the jump to the start page so that neighbours are loaded under this limit.
      viewPager.offscreenPageLimit = 0
      // false jumps straight to the page without a scroll animation.
      viewPager.setCurrentItem(_currentPos, false)
    }
  }

  override fun onSaveInstanceState(savedInstanceState: Bundle) {
    super.onSaveInstanceState(savedInstanceState)
    savedInstanceState.putString("com.quavazo.mynews360.StoryId", _storyId)
  }

  override fun getTrackingName(): GTracker? {
    return _tracker
  }

  /**
   * Only the visible page's fragment is resumed; the count is read live from the shared list.
   */
  inner class MyPagerAdapter(fragmentManager: FragmentManager) : FragmentPagerAdapter(fragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    override fun getCount(): Int {
      return MyNewsApp.getCurrentStoryReaderList().size
    }

    override fun getItem(position: Int): Fragment {
      // Each page receives only its index into the shared list.
      return StoryReaderFragment.newInstance(position)
    }
  }
}
