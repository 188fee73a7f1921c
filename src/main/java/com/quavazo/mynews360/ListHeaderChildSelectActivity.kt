/*
 * Builds a two-column grid of tiles for the nav items that sit under one parent item, and routes
 * taps on those tiles to the matching screen. `onCreate` computes the tile size. On a background
 * thread it downloads each child item's icon and creates one tile fragment per item into `blocks`.
 * On the UI thread, `drawBlocks` then adds all the tiles to generated rows in a single fragment
 * transaction. Tiles hand back the `Bundle` they were built with, and `onBlockClicked` reads its
 * `navItemType`, `navItemId`, `navItemTitle` and `navItemLink` entries to pick and launch an
 * activity.
 */
package com.quavazo.mynews360

import android.graphics.Bitmap
import android.os.Bundle
import android.widget.LinearLayout
import androidx.core.view.ViewCompat
import androidx.fragment.app.FragmentTransaction
import com.quavazo.mynews360.api.NavItem
import com.quavazo.mynews360.api.NavItem.NavItemType
import com.quavazo.mynews360.logic.ActivityLauncher
import com.quavazo.mynews360.logic.App360
import com.quavazo.mynews360.logic.AppMts
import com.quavazo.mynews360.logic.Device
import com.quavazo.mynews360.logic.Download
import com.quavazo.mynews360.logic.DownloadOptions
import com.quavazo.mynews360.logic.GTracker
import com.quavazo.mynews360.logic.Image
import com.quavazo.mynews360.logic.Tracking
import com.quavazo.mynews360.logic.Utils
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class ListHeaderChildSelectActivity : MyNewsActivity(), HomeScreenFragment.OnBlockClickedListener {
    /**
     * Tile edge length in pixels, used for both width and height of every tile; set in `onCreate`
     * before any tile is built.
     */
    private var imageSize = 0
    private var spacing = 4
    /**
     * Filled on the background thread in `onCreate` and read only afterwards by `drawBlocks` on
     * the UI thread.
     */
    private val blocks = ArrayList<HomeScreenFragment>()


    override fun onEEditionBlockClicked(editionId: String?, editionTitle: String?) {
        // The explicit `super<>` qualifier selects the listener interface's implementation of this
        // callback.
        super<HomeScreenFragment.OnBlockClickedListener>.onEEditionBlockClicked(editionId, editionTitle)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list_header_child_select)
        // An intent without the extra gives -1, so only nav items whose `parentId` is -1 are
        // shown.
        val parentId = intent.getLongExtra("com.quavazo.mynews360.ParentItemId", -1L)
        spacing = resources.getDimension(R.dimen.home_screen_block_spacing).toInt()
        findViewById<LinearLayout>(R.id.llBlocks).removeAllViews()
        val screenSize = Device.getScreenSize()
        // Half the screen width less a gap. For example, with a width of 1080, `spacing` 12 and
        // `getDIPInt(2)` returning 6, the result is 540 − 18 = 522.
        imageSize = (screenSize.width * 0.5f).toInt() - (spacing + Device.getDIPInt(2))
        doAsync {
            for (navItem in MyNewsApp.NavItems.filter { it.parentId == parentId }) {
                val downloadOptions = DownloadOptions.checkDisc()
                downloadOptions.saveResponse()
                // Icons are downloaded off the UI thread, one after another, and an item whose
                // icon stream is null gets no block.
                val inputStream = Download.stream(navItem.iconPath, downloadOptions)
                if (inputStream != null) {
                    val blockImage = Image.getScaledBitmap(inputStream, imageSize, imageSize)
                    createNavItemBlock(navItem, blockImage)
                }
            }
            // Drawing waits until every icon has been tried, so all tiles appear together in
            // nav-item order.
            uiThread { drawBlocks() }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Nothing saved is kept: the blocks' rows get new ids, so a recreated screen builds its
        // blocks again instead of restoring them.
        outState.clear()
    }

    private fun createNavItemBlock(navItem: NavItem, backgroundImage: Bitmap) {
        val itemType = navItem.type
        // Dispatch compares the item's type string with each enum's `type` value. A type not
        // listed here, such as `LIST_HEADER`, produces no tile.
        if (itemType == NavItem.NavItemType.CATEGORY.type || itemType == NavItem.NavItemType.SUBCATEGORY.type) {
            createCategoryBlock(navItem, backgroundImage)
        } else if (itemType == NavItem.NavItemType.PHOTOS.type) {
            createPhotosBlock(navItem, backgroundImage)
        } else if (itemType == NavItem.NavItemType.VIDEOS.type) {
            createVideosBlock(navItem, backgroundImage)
        } else if (itemType == NavItem.NavItemType.WEATHER.type) {
            createWeatherBlock()
        } else if (itemType == NavItem.NavItemType.PROMOTION.type) {
            createPerksBlock(backgroundImage)
        } else if (itemType == NavItem.NavItemType.CUSTOM_LINK.type || itemType == NavItem.NavItemType.CUSTOM_PAGE.type) {
            createCustomBlock(navItem, backgroundImage)
        }
    }

    private fun createCategoryBlock(navItem: NavItem, backgroundImage: Bitmap?) {
        // The stored type depends on whether the item has a parent, not on which of the two types
        // led here.
        val navItemType: NavItem.NavItemType =  if (navItem.hasParentId()) NavItem.NavItemType.SUBCATEGORY else NavItem.NavItemType.CATEGORY
        val data = Bundle()
        var totalBreaking = 0
        data.putSerializable("navItemType", navItemType)
        navItem.stories?.let {
            // Only a "Breaking news" item gets a count; every other category tile shows 0.
            if (navItem.title.equals("Breaking news", ignoreCase = true))
            {
                for (story in it)
                    MyNewsApp.getListOfReadStories().forEach { info ->
                        if (story.id == info.storyId.toString()) {
                            totalBreaking++
                        }
                    }
                totalBreaking = it.size - totalBreaking
            }
        }
        data.putLong("navItemId", navItem.id)
        data.putString("navItemTitle", navItem.title)
        blocks.add(createGenericBlock(navItem.title, totalBreaking, data,BlockType.CATEGORY, navItem.id))
    }
    private  fun createPerksBlock(backgroundImage: Bitmap?){
        val data = Bundle()
        data.putSerializable("navItemType", NavItem.NavItemType.PROMOTION)
        // Perks tiles have a fixed title, a count of 0 and no nav item id.
        blocks.add(createGenericBlock("SUBSCRIBER PERKS", 0, data, BlockType.PERKS, null))
    }
    private fun createWeatherBlock() {
        // The weather tile is created without a `data` bundle; its taps go to
        // `onWeatherBlockClicked` instead.
        val weatherBlock = WeatherBlock.newInstance(imageSize, imageSize)
        weatherBlock.numberOfColumns = 2
        blocks.add(weatherBlock)
    }

    private fun createGenericBlock(title: String, total: Int, data: Bundle, type: BlockType, navItemId: Long? = null): BlockFragment {
        val fragment = BlockFragment.newInstance(title, imageSize, imageSize, total, data, type, navItemId)
        // Two columns means the tile shares its row with one other tile in `drawBlocks`.
        fragment.numberOfColumns = 2
        return fragment
    }

    private fun createPhotosBlock(navItem: NavItem, backgroundImage: Bitmap?) {
        val data = Bundle()
        data.putSerializable("navItemType", NavItem.NavItemType.PHOTOS)
        // The downloaded icon is passed as the tile's fixed image, so the photo tile shows it
        // instead of cycling album images.
        val fragment = HomeScreenPhotoBlockFragment.newInstance(backgroundImage, imageSize, imageSize, data)
        fragment.numberOfColumns = 2
        blocks.add(fragment)
    }

    private fun createVideosBlock(navItem: NavItem, backgroundImage: Bitmap?) {
        val data = Bundle()
        data.putSerializable("navItemType", NavItem.NavItemType.VIDEOS)
        val fragment = VideoBlockFragment.newInstance(backgroundImage, imageSize, imageSize, data)
        fragment.numberOfColumns = 2
        blocks.add(fragment)
    }

    private fun createCustomBlock(navItem: NavItem, backgroundImage: Bitmap?) {
        val data = Bundle()
        data.putSerializable("navItemType",
            NavItem.NavItemType.valueOf(navItem.type))
        data.putString("navItemLink", navItem.link)
        blocks.add(createGenericBlock(navItem.title, 0, data, BlockType.CUSTOM, navItem.id))
    }


    private fun drawBlocks() {
        // A row is created before the loop, and a new one after every completed row, so each
        // `transaction.add` has a container id to target.
        var table = createRow()
        val manager = supportFragmentManager
        val transaction: FragmentTransaction = manager.beginTransaction()
        var numBlocksTrans = 0
        // Rows hold two blocks, or a single block that spans one column
        for (i in 0 until blocks.size) {
            val fragment = blocks[i]
            if (fragment is WeatherBlock) {
                // The weather tile gets a fixed tag so it can be found by tag later.
                transaction.add(table.id, fragment, "weatherBlock")
            } else {
                transaction.add(table.id, fragment)
            }
            numBlocksTrans++
            if (fragment.numberOfColumns == 1 || numBlocksTrans == 2) {
                numBlocksTrans = 0
                table = createRow()
            }
        }
        // After the activity's state has been saved, `commit` would throw, so the whole
        // transaction is dropped and no tiles are shown.
        if (!manager.isStateSaved) {
            transaction.commit()
        }
    }

    fun createRow(): LinearLayout {
        val table = LinearLayout(this)
        // Each row needs a unique id because fragments are added to a container by id.
        table.id = ViewCompat.generateViewId()
        table.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        table.orientation = LinearLayout.HORIZONTAL
        val params = table.layoutParams as LinearLayout.LayoutParams
        // The top margin spaces each row from the one above it by the same `spacing` used in the
        // tile size.
        params.setMargins(0, spacing, 0, 0)
        // Rows are appended to `llBlocks` as soon as they are made, in the order tiles are laid
        // out.
        findViewById<LinearLayout>(R.id.llBlocks).addView(table)
        return table
    }

    override fun getTrackingName(): GTracker {
        return GTracker.for360(Tracking.Name360.LIST_HEADER_CHILD_SELECT)
    }

    override fun onBlockClicked(data: Bundle) {
        var c: Class<*>? = null
        val bundle = Bundle()
        // The cast requires the tile's bundle to carry a `navItemType` enum; the weather tile
        // never reaches here.
        when (data.getSerializable("navItemType") as NavItemType) {
            NavItemType.PROMOTION                                      -> c = OffersActivity::class.java
            NavItemType.CATEGORY, NavItemType.SUBCATEGORY              -> {
                c = CategoryBlockActivity::class.java
                bundle.apply {
                    putLong("com.quavazo.mynews360.ParentItemId", data.getLong("navItemId"))
                    // The tracking name uses the category title and is written into the same
                    // bundle as the parent id.
                    GTracker.for360(Tracking.Name360.CATEGORY, data.getString("navItemTitle"))
                        .addTo(this)
                }
            }
            NavItemType.CUSTOM_LINK                                    -> {
                c = WebViewActivity::class.java
                bundle.putString(
                    "com.quavazo.mynews360.WebViewUrl",
                    data.getString("navItemLink")
                )
            }
            NavItemType.CUSTOM_PAGE                                    -> {
                c = WebViewActivity::class.java
                bundle.putString(
                    "com.quavazo.mynews360.WebViewUrl",
                    Utils.combinePaths(
                        false,
                        if (AppMts.isEnabled()) AppMts.getUrlFormatted() else App360.getUrlFormatted(),
                        data.getString("navItemLink")
                    )
                )
            }
            NavItemType.PHOTOS                                         -> c = PhotosBlockActivity::class.java
            NavItemType.VIDEOS                                         -> c = VideoActivity::class.java
            NavItemType.LIST_HEADER                                    -> {
                c = ListHeaderChildSelectActivity::class.java
                // A list header reopens this same activity, showing the children of the tapped
                // item.
                bundle.putLong("com.quavazo.mynews360.ParentItemId", data.getLong("navItemId"))
            }
            else -> {}
        }
        // Types matched by no branch still reach the launcher, with a null class and an empty
        // bundle.
        ActivityLauncher.launchWithBackstack(this, c, bundle)
    }

    override fun onWeatherBlockClicked(goToForecastActivity: Boolean) {
        // Only a `true` flag opens the forecast screen; `false` does nothing.
        if (goToForecastActivity) ActivityLauncher.launchWithBackstack(this, ForcastActivity::class.java)
    }
}
