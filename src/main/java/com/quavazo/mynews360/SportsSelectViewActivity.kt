/*
 * Lays out one square block per sport in rows of two and routes a tapped block to a statistics or
 * standings screen. The "ParentItemId" intent extra is stored in every block's arguments and
 * returned through onBlockClicked, which uses it to choose the target. All blocks are added in one
 * fragment transaction, into rows that createRow appends to llBlocks. _spacing and _imageSize must
 * be set before the first createRow call, because rows use the spacing as their top margin.
 */
package com.quavazo.mynews360

import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.view.ViewCompat
import com.quavazo.mynews360.logic.ActivityLauncher
import com.quavazo.mynews360.logic.Device
import com.quavazo.mynews360.logic.GTracker
import com.quavazo.mynews360.logic.Tracking
import com.quavazo.mynews360.mtsapi.Sport

class SportsSelectViewActivity : MyNewsActivity(), HomeScreenFragment.OnBlockClickedListener {
  private var fragmentCount = 0
  private var _spacing = 4
  private var _imageSize = 0

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_sports_select_view)
    // Defaults to 1, which onBlockClicked maps to the statistics screen.
    val whereFrom = intent.getIntExtra("com.quavazo.mynews360.ParentItemId", 1)
    _spacing = resources.getDimension(R.dimen.home_screen_block_spacing).toInt()
    val view = this.findViewById<LinearLayout>(R.id.llBlocks)
    view.removeAllViews()
    // Each block is half the screen width minus spacing and a small gap. With a 1080 px width,
    // spacing 12 and getDIPInt(2) returning 6, the side is 540 - 18 = 522.
    _imageSize = (0.5f * Device.getScreenSize().width).toInt()
    _imageSize -= _spacing + Device.getDIPInt(2)
    var row: LinearLayout = createRow()
    val fm = this.getSupportFragmentManager()
    val ftrans = fm.beginTransaction()
    for (sport in Sport.getSportsList()) {
      // A new row starts after every second block, so five sports give rows of 2, 2 and 1.
      if (fragmentCount == 2) {
        row = createRow()
        fragmentCount = 0
      }
      val args = Bundle()
      args.putInt("whereFrom", whereFrom)
      args.putLong("SPORTID", sport.sportId)
      args.putInt("SPORTGENDER", sport.genderInt)
      val bpf = BlockFragment.newInstance(sport.name, _imageSize, _imageSize, 0, args, BlockType.SPORT, sport.sportId)
      // The fragment is placed by the row's view id, so each row needs a unique id.
      ftrans.add(row.id, bpf)
      fragmentCount++
    }
    // Committing after state is saved would throw, so in that case the blocks are not added.
    if (!fm.isStateSaved) {
      ftrans.commit()
    }
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    // Nothing saved is kept: the blocks' rows get new ids, so a recreated screen builds its blocks
    // again instead of restoring them.
    outState.clear()
  }

  fun createRow(): LinearLayout {
    val row = LinearLayout(this)
    // Generated ids keep rows distinct, so each block lands in its own row.
    row.id = ViewCompat.generateViewId()
    row.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    row.orientation = LinearLayout.HORIZONTAL
    (row.layoutParams as LinearLayout.LayoutParams).setMargins(0, _spacing, 0, 0)
    findViewById<LinearLayout>(R.id.llBlocks).addView(row)
    return row
  }

  override fun getTrackingName(): GTracker {
    return GTracker.for360(Tracking.Name360.SPORTS_SELECT)
  }

  override fun onBlockClicked(data: Bundle) {
    // 1 goes to Stats3Activity; any other value goes to StandingsActivity.
    if (data.getInt("whereFrom") == 1) {
      ActivityLauncher.launchMenuActivity(this, Stats3Activity::class.java, data)
    } else {
      ActivityLauncher.launchMenuActivity(this, StandingsActivity::class.java, data)
    }
  }
}
