/*
 * Builds the home screen as a grid of fragment blocks and keeps it in step with newly published
 * editions. The host calls inflate first to create the root view, size the blocks and store the
 * custom nav images, then drives the builder through onResume, onPause, onStop and redraw.
 * onResume starts a background task that downloads rundates and compares each publication's id and
 * latest rundate against the keys in _rundates. If any key is new, layoutBlocks rebuilds the
 * blocks list and drawBlocks adds the fragments into horizontal rows in a single transaction;
 * otherwise only the tagged weather block is refreshed.
 */
package com.quavazo.mynews360.logic

import android.graphics.Bitmap
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.util.LongSparseArray
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.view.ViewCompat
import androidx.fragment.app.FragmentActivity
import com.quavazo.mynews360.BlockFragment
import com.quavazo.mynews360.BlockType
import com.quavazo.mynews360.EEditionBlockFragment
import com.quavazo.mynews360.HomeScreenFragment
import com.quavazo.mynews360.HomeScreenPhotoBlockFragment
import com.quavazo.mynews360.MyNewsApp
import com.quavazo.mynews360.OverviewBlock_LargeImage
import com.quavazo.mynews360.OverviewBlock_SmallImages
import com.quavazo.mynews360.R
import com.quavazo.mynews360.VideoBlockFragment
import com.quavazo.mynews360.WeatherBlock
import com.quavazo.mynews360.api.NavItem
import com.quavazo.mynews360.api.Publication

class HomeScreenBuilder(private val _context: FragmentActivity) {

    /**
     * Keys of publication id joined with latest rundate, added after each layout; a publication
     * whose current key is absent here triggers a full redraw.
     */
    private val _rundates = ArrayList<String>()
    private val TAG = ":HomeScreenBuilder:"

    private lateinit var _mainView: View
    private var _rundateChecker: AsyncTask<Void, Void, Boolean>? = null
    private var _updateHomeScreen: AsyncTask<Void, Void, Boolean>? = null
    /**
     * False until drawBlocks has committed at least once, and false again while drawBlocks runs;
     * redraw refuses to run until it is true.
     */
    private var _redrawReady: Boolean = false
    private var _blockHolder: ViewGroup? = null
    private var _homeScreenSpacing: Int = 0

    /**
     * Set in inflate; 0 until then, so the block builders need inflate to have run first.
     */
    private var fullBlockSize: Int = 0
    private var halfBlockSize: Int = 0

    /**
     * Raw image bytes keyed by nav item id; having an entry here decides whether subcategory,
     * custom and list header items are shown at all.
     */
    private var _customNavImages = LongSparseArray<ByteArray>()

    /**
     * Cleared and refilled by every layoutBlocks call; its order is the on-screen order, two
     * half-width blocks per row.
     */
    private val blocks = ArrayList<HomeScreenFragment>()
    private val showWeatherBlock = true

    /**
     * settingValue is compared with the integer portal setting; a setting that matches none of
     * these, including the default 0, falls back to all small blocks.
     */
    private enum class PublicationBlockStyle private constructor(val settingValue: Int) {
        ALL_SMALL_BLOCKS(1),
        FIRST_LARGE_BLOCK(2),
        ALL_LARGE_BLOCKS(3),
        LEGACY(4)
    }

    /**
     * NONE is 0, which is also the default when the setting is absent, so overview blocks appear
     * only when the setting asks for them.
     */
    private enum class OverviewBlockStyle private constructor(val settingValue: Int) {
        NONE(0),
        LARGE_IMAGE_SMALL_BLOCK(1),
        LARGE_IMAGE_LARGE_BLOCK(2),
        SMALL_IMAGE_SMALL_BLOCK(3),
        SMALL_IMAGE_LARGE_BLOCK(4)
    }

    fun onResume() {
        // Always requests a rundate check, never a weather-only refresh.
        updateHomeScreen(false)
    }


    fun onPause() {
        if (_rundateChecker != null) {
            // The reference is kept here, unlike in onStop, which also drops it.
            _rundateChecker!!.cancel(true)
        }
    }

    fun onStop() {
        if (_rundateChecker != null) {
            _rundateChecker!!.cancel(true)
            _rundateChecker = null
        }
    }


    /**
     * Any task still running is cancelled before a new one starts, so the builder has at most one
     * update in progress. With weatherOnly set, the background step returns false at once and the
     * post step only refreshes the weather block.
     */
    private fun updateHomeScreen(weatherOnly: Boolean) {
        if (_updateHomeScreen != null) {
            _updateHomeScreen!!.cancel(true)
        }
        _updateHomeScreen = object : AsyncTask<Void, Void, Boolean>() {

            override fun doInBackground(vararg params: Void): Boolean? {
                if (weatherOnly) {
                    return false
                }

                // Runs on a pool thread, so the network downloads below stay off the UI thread.
                val publisher = MyNewsApp.getPublisher(true)
                val publications = publisher.publications

                // any publication whose latest rundate hasn't been drawn yet requires a redraw
                var redrawNeeded = false
                for (pub in publications ?: emptyList<Publication>()) {
                    // Downloads rundates before the key check so that latestRundate is current.
                    // For example, id "7" and latest rundate "R" give the key "7R", which must
                    // already be in _rundates to avoid a redraw.
                    pub.downloadRundates()
                    var publicationFound = false
                    for (key in _rundates) {
                        if (key == pub.id + pub.latestRundate) {
                            publicationFound = true
                            break
                        }
                    }
                    if (!publicationFound) {
                        redrawNeeded = true
                    }
                }
                // The latest rundate of each publication block is downloaded here, off the UI
                // thread, so that the blocks onPostExecute lays out get the current rundate. The loop
                // above has already fetched it for the publications that both lists hold.
                if (redrawNeeded) {
                    for (pub in publisher.latestPublications ?: emptyList<Publication>()) {
                        // Publications in both lists were already refreshed by the first loop, so
                        // only the rest are downloaded here.
                        if (publications?.contains(pub) != true) {
                            pub.downloadLatestRundate()
                        }
                    }
                }
                return redrawNeeded
            }

            override fun onPostExecute(redrawHomeScreen: Boolean?) {
                // A null result is handled the same as false: no relayout, just a weather update.
                if (redrawHomeScreen == null || !redrawHomeScreen) {
                    // Looks up the fragment by the tag drawBlocks gives the weather block; if no
                    // weather block was drawn, the lookup yields null and nothing happens.
                    val weatherBlock = _context.supportFragmentManager.findFragmentByTag("weatherBlock") as WeatherBlock?
                    weatherBlock?.updateWeather()
                } else {
                    // Runs on the UI thread, as the fragment transaction in drawBlocks requires.
                    layoutBlocks()

                    val publisher = MyNewsApp.getPublisher(true)
                    val latestPubs = publisher.latestPublications
                    for (pub in latestPubs ?: emptyList<Publication>()) {
                        // Records the drawn rundates so that the next resume redraws only if one
                        // of them changes.
                        _rundates.add(pub.id + pub.getLatestRundate())
                    }
                }
            }
        }
        _updateHomeScreen!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Lays out and draws the blocks at once, without downloading rundates, and returns false
     * without doing anything if no earlier draw has completed.
     */
    fun redraw(): Boolean {

        if (!_redrawReady) {
            return false
        }
        layoutBlocks()
        val publisher = MyNewsApp.getPublisher(true)
        val latestPubs = publisher.latestPublications
        for (pub in latestPubs ?: emptyList<Publication>()) {
            _rundates.add(pub.id + pub.getLatestRundate())
        }
        return true
    }

    /**
     * Must be called before any layout, because drawBlocks reads _mainView and the block builders
     * read the sizes set here.
     */
    fun inflate(images: LongSparseArray<ByteArray>): View {

        val mInflater = _context.layoutInflater

        _mainView = mInflater.inflate(R.layout.publication_builder, null, false)
        _homeScreenSpacing = _context.resources.getDimension(R.dimen.home_screen_block_spacing).toInt()

        val screenSize = Device.getScreenSize()
        // Two half blocks plus one spacing fill the row. For example, with a width of 1080,
        // spacing 16 and getDIPInt(2) returning 6, half is 540 - 22 = 518 and full is 518 * 2 + 16
        // = 1052.
        halfBlockSize = (screenSize.width * 0.5f).toInt() - (_homeScreenSpacing + Device.getDIPInt(2))
        fullBlockSize = (halfBlockSize * 2) + _homeScreenSpacing

        _customNavImages = images

        return _mainView
    }

    /**
     * Finds a bundled drawable for a category name, scaled to a square half the screen width, and
     * returns null when there is no drawable or when loading fails.
     */
    private fun getCategoryBitmap(catName: String): Bitmap? {

        var cat = catName
        // An app-specific title map can rename the category before the lookup; its keys are
        // matched in lower case.
        if (MyNewsApp.hmAppSpecificNaveItemTitles != null &&
                MyNewsApp.hmAppSpecificNaveItemTitles!!.containsKey(catName.toLowerCase())) {
            cat = MyNewsApp.hmAppSpecificNaveItemTitles!![catName.toLowerCase()]!!
        }

        var resourceName = cat.toLowerCase()

        // For example, "Breaking News" becomes the resource name "breaking_news".
        resourceName = resourceName.replace(" ", "_")

        val bitmapId = Utils.getDrawableId(resourceName)

        try {
            // A negative id means no drawable has that name, and the method returns null.
            if (bitmapId > -1) {
                val screenSize = Device.getScreenSize()
                val size = (screenSize.width / 2.0f).toInt()
                return Image.getScaledBitmap(_context.getResources(), bitmapId, size, size)
            }
        } catch (e: OutOfMemoryError) {
            Utils.log_e(TAG, "OOM: " + e.message, false)
            return null
        } catch (e: Exception) {
            Utils.log_e(TAG, "Ex: " + e.message, e, false)
            return null
        }

        return null
    }


    /**
     * Builds blocks in a fixed order: publications, publication overviews, nav items in NavItems
     * order, then puzzles, and finally draws them.
     */
    private fun layoutBlocks() {
        blocks.clear()

        // Phones and tablets read separate settings; the default 0 matches no style and gives
        // small blocks.
        val publicationBlockStyle = PortalSettings.getUnsortedInt(if (Device.isTablet())
            PortalSettings.UnsortedPortalSetting.EEDITION_BLOCKS_STYLE_TABLET.value
        else
            PortalSettings.UnsortedPortalSetting.EEDITION_BLOCKS_STYLE_PHONE.value, 0)

        createPublicationBlocks(publicationBlockStyle)
        createPublicationOverviewBlocks()

        for (navItem in MyNewsApp.NavItems) {

            if (isValidHomeScreenItem(navItem))
                createNavItemBlock(navItem)
        }

        if (shouldDrawPuzzlesBlock()) {
            createPuzzleBlock()
        }

        val fullWidthFirst = publicationBlockStyle == PublicationBlockStyle.FIRST_LARGE_BLOCK.settingValue
        // The last block is stretched to fill an otherwise half-empty row. Without a full-width
        // first block, an odd count leaves one block alone in the last row. With FIRST_LARGE_BLOCK
        // the first block takes a whole row, so an even count leaves the last one alone, unless
        // that last block is itself a publication block. blocks.last() throws on an empty list,
        // so it is reached only when the list is not empty and fullWidthFirst is set.
        val addSpanningBlock = !fullWidthFirst && blocks.size % 2 != 0 || fullWidthFirst && blocks.isNotEmpty() && blocks.last() !is EEditionBlockFragment && blocks.size % 2 == 0
        // For example, five blocks and no full-width first block leave the fifth alone in row
        // three, so it is resized. Only its size changes; it still reports two columns, which
        // drawBlocks can ignore because it is last.
        if (addSpanningBlock) {
            val block = blocks.last()
            // The second size is two halves plus the spacing between them, which equals
            // fullBlockSize.
            block.setSize(halfBlockSize, halfBlockSize * 2 + _homeScreenSpacing)
        }

        drawBlocks()
    }

    private fun createPublicationBlocks(publicationBlockStyle: Int) {

        var isFirstPublication = true

        val publisher = MyNewsApp.getPublisher(true)
        val pubs = publisher.latestPublications

        // Adds one edition block per latest publication; an empty or null list adds none.
        for (pub in pubs ?: emptyList()) {
            var blockWidth = 0
            var blockHeight = 0
            var numberOfColumns = 2

            when (publicationBlockStyle) {
                PublicationBlockStyle.ALL_SMALL_BLOCKS.settingValue -> {
                    blockWidth = halfBlockSize
                    blockHeight = halfBlockSize
                }
                // Only the first publication in the list gets the full-width square; the rest are
                // half size.
                PublicationBlockStyle.FIRST_LARGE_BLOCK.settingValue -> if (isFirstPublication) {
                    blockWidth = fullBlockSize
                    blockHeight = fullBlockSize
                    numberOfColumns = 1
                } else {
                    blockWidth = halfBlockSize
                    blockHeight = halfBlockSize
                }
                PublicationBlockStyle.ALL_LARGE_BLOCKS.settingValue -> {
                    blockWidth = fullBlockSize
                    blockHeight = fullBlockSize
                    numberOfColumns = 1
                }
                PublicationBlockStyle.LEGACY.settingValue -> {
                    blockWidth = fullBlockSize
                    // The legacy block is full width and nearly as tall as the screen, less one
                    // spacing at the top and one at the bottom.
                    blockHeight = Device.getScreenSize().height - _homeScreenSpacing * 2
                    numberOfColumns = 1
                }
                else -> {
                    blockWidth = halfBlockSize
                    blockHeight = halfBlockSize
                }
            }

            // The fragment gets the latest rundate the update task downloaded.
            val eEditionFragment = EEditionBlockFragment.newInstance(pub.name, pub.id, pub.getLatestRundate(), blockHeight, blockWidth)
            // One column makes drawBlocks give this block a row of its own; two lets it share a
            // row.
            eEditionFragment.setNumberOfColumns(numberOfColumns)
            blocks.add(eEditionFragment)
            // Cleared after the first pass, so only the first publication can take the large
            // branch.
            isFirstPublication = false
        }
    }

    private fun createPublicationOverviewBlocks() {
        val publicationOverviewBlockStyle = PortalSettings.getUnsortedInt(if (Device.isTablet())
            PortalSettings.UnsortedPortalSetting.OVERVIEW_BLOCKS_STYLE_TABLET.value
        else
            PortalSettings.UnsortedPortalSetting.OVERVIEW_BLOCKS_STYLE_PHONE.value, 0)

        if (publicationOverviewBlockStyle == OverviewBlockStyle.NONE.settingValue) {
            return
        }

        val publisher = MyNewsApp.getPublisher(true)
        val pubs = publisher.latestPublications
        for (pub in pubs ?: emptyList()) {
            // Publications without sections get no overview block.
            if (pub.sections == null || pub.sections.size == 0) {
                continue
            }

            // A style value outside 1 to 4 matches no branch, so no overview block is added.
            if (publicationOverviewBlockStyle == OverviewBlockStyle.LARGE_IMAGE_SMALL_BLOCK.settingValue) {
                val overviewBlock = OverviewBlock_LargeImage.newInstance(halfBlockSize, pub.id)
                overviewBlock.setNumberOfColumns(2)
                blocks.add(overviewBlock)
            } else if (publicationOverviewBlockStyle == OverviewBlockStyle.LARGE_IMAGE_LARGE_BLOCK.settingValue) {
                val block = OverviewBlock_LargeImage.newInstance(fullBlockSize, pub.id)
                block.setNumberOfColumns(1)
                blocks.add(block)
            } else if (publicationOverviewBlockStyle == OverviewBlockStyle.SMALL_IMAGE_SMALL_BLOCK.settingValue) {
                val block = OverviewBlock_SmallImages.newInstance(halfBlockSize, pub.id, 2)
                block.setNumberOfColumns(2)
                blocks.add(block)
            } else if (publicationOverviewBlockStyle == OverviewBlockStyle.SMALL_IMAGE_LARGE_BLOCK.settingValue) {
                val block = OverviewBlock_SmallImages.newInstance(fullBlockSize, pub.id, 1)
                block.setNumberOfColumns(1)
                blocks.add(block)
            }
        }
    }

    /**
     * Decides whether a nav item gets a block, based on its type, title, parent and custom image;
     * any type not checked below is left out.
     */
    private fun isValidHomeScreenItem(navItem: NavItem): Boolean {
        val navItemHasImage = _customNavImages.get(navItem.id) != null

        // Children of a list header are hidden, since the header block stands for them.
        if (navItem.hasParentId() && MyNewsApp.NavItems.any { ni -> ni.id == navItem.parentId && ni.type == NavItem.NavItemType.LIST_HEADER.type }) {
            return false
        }

        if (navItem.type == NavItem.NavItemType.CATEGORY.type) {
            // Only top-level categories with a title are shown; child categories fall under the
            // subcategory rule.
            return !TextUtils.isEmpty(navItem.title) && !navItem.hasParentId()
        }

        if (navItem.type == NavItem.NavItemType.SUBCATEGORY.type) {
            // A subcategory needs both a title and a custom image.
            return !TextUtils.isEmpty(navItem.title) && navItemHasImage
        }

        if (navItem.type == NavItem.NavItemType.PHOTOS.type ||
                navItem.type == NavItem.NavItemType.VIDEOS.type) {
            return true
        }

        if (navItem.type == NavItem.NavItemType.PROMOTION.type) {
            return shouldDrawPerksBlock()
        }

        if (navItem.type == NavItem.NavItemType.WEATHER.type) {
            return shouldDrawWeatherBlock()
        }

        if (navItem.type == NavItem.NavItemType.CUSTOM_LINK.type
                || navItem.type == NavItem.NavItemType.CUSTOM_PAGE.type) {
            // Custom links and pages are shown only when they have a custom image.
            return navItemHasImage
        }

        if (navItem.type == NavItem.NavItemType.LIST_HEADER.type) {
            return shouldDrawListHeaderBlock(navItem)
        }

        return false
    }

    private fun shouldDrawPerksBlock(): Boolean {
        return User.isSignedIn()
    }

    private fun shouldDrawWeatherBlock(): Boolean {
        val zipCode = PortalSettings.getZipCode()
        // The weather block needs a stored zip code.
        return !TextUtils.isEmpty(zipCode) && showWeatherBlock
    }

    private fun shouldDrawPuzzlesBlock(): Boolean {
        return AppConfig.getInstance(_context).showPuzzles
    }

    /**
     * A list header is shown only if it has its own custom image and at least one child item also
     * has one.
     */
    private fun shouldDrawListHeaderBlock(navItem: NavItem): Boolean {

        if (_customNavImages.get(navItem.id) == null) {
            return false
        }

        for (item in MyNewsApp.NavItems) {
            if (item.parentId == navItem.id && _customNavImages.get(item.id) != null) {
                return true
            }
        }

        return false
    }

    /**
     * Routes each item type to its builder; a type with no branch adds no block, matching the
     * false result of isValidHomeScreenItem.
     */
    private fun createNavItemBlock(navItem: NavItem) {

        if (navItem.type == NavItem.NavItemType.CATEGORY.type
                || navItem.type == NavItem.NavItemType.SUBCATEGORY.type) {
            createCategoryBlock(navItem)
        } else if (navItem.type == NavItem.NavItemType.PHOTOS.type) {
            createPhotosBlock(navItem)
        } else if (navItem.type == NavItem.NavItemType.VIDEOS.type) {
            createVideosBlock(navItem)
        } else if (navItem.type == NavItem.NavItemType.WEATHER.type) {
            createWeatherBlock()
        } else if (navItem.type == NavItem.NavItemType.PROMOTION.type) {
            createPerksBlock()
        } else if (navItem.type == NavItem.NavItemType.CUSTOM_LINK.type
                || navItem.type == NavItem.NavItemType.CUSTOM_PAGE.type) {
            createCustomBlock(navItem)
        } else if (navItem.type == NavItem.NavItemType.LIST_HEADER.type) {
            createListHeaderBlock(navItem)
        }
    }

    private fun createCategoryBlock(navItem: NavItem) {
        val data = Bundle()
        // The type in the bundle follows whether the item has a parent, not the item's stored
        // type.
        data.putSerializable("navItemType", if (navItem.hasParentId()) NavItem.NavItemType.SUBCATEGORY else NavItem.NavItemType.CATEGORY)

        var categoryImgBitmap: Bitmap? = null
        val imageData = _customNavImages.get(navItem.id)
        if (imageData != null) {
            categoryImgBitmap = Image.getScaledBitmap(imageData, halfBlockSize, halfBlockSize)
        } else {
            categoryImgBitmap = getCategoryBitmap(navItem.title)
        }

        var bc = 0
        // Only an item titled "breaking news", in any case, gets a non-zero count.
        if (navItem.stories != null && navItem.title.equals("breaking news", ignoreCase = true)) {
            // count only breaking news stories that haven't been read yet
            for (breakingNewsStory in navItem.stories) {
                // Each read story with a matching id adds one to bc, so bc first counts read
                // stories.
                for (readStory in MyNewsApp.getListOfReadStories()) {
                    if (breakingNewsStory.id == readStory.storyId.toString()) {
                        bc++
                    }
                }
            }

            // Turns the read count into an unread count. For example, 5 stories with 2 read give
            // 3.
            bc = navItem.stories.size - bc

        }
        data.putLong("navItemId", navItem.id)
        data.putString("navItemTitle", navItem.title)
        // The count becomes the block's badge number; other categories pass 0.
        blocks.add(createGenericBlock(navItem.title, bc, data, BlockType.CATEGORY, navItem.id))
    }

    private fun createPuzzleBlock() {
        val categoryImgBitmap = getCategoryBitmap("puzzles")
        val data = Bundle()
        data.putString("blockType", "Puzzle")
        // The puzzle block has no nav item, so its id is null.
        blocks.add(createGenericBlock("Puzzles", 0, data, BlockType.PUZZLE, null))
    }

    private fun createPerksBlock() {
        val categoryImgBitmap = getCategoryBitmap("perks")
        val data = Bundle()
        data.putSerializable("navItemType", NavItem.NavItemType.PROMOTION)
        // Perks is reached only for a signed-in user, because isValidHomeScreenItem checks
        // shouldDrawPerksBlock.
        blocks.add(createGenericBlock("SUBSCRIBER PERKS", 0, data, BlockType.PERKS, null))
    }

    private fun createWeatherBlock() {
        // Gets a square half-width block. drawBlocks adds it under the "weatherBlock" tag so the
        // update task can find it.
        val block = WeatherBlock.newInstance(halfBlockSize, halfBlockSize)
        block.setNumberOfColumns(2)
        blocks.add(block)
    }

    /**
     * All generic blocks are half-width squares that share rows two by two.
     */
    private fun createGenericBlock(title: String, blockCount: Int, data: Bundle, blockType: BlockType, blockId: Long?): BlockFragment {

        val block = BlockFragment.newInstance(title, halfBlockSize, halfBlockSize, blockCount, data, blockType, blockId)
        block.setNumberOfColumns(2)
        return block
    }

    private fun createPhotosBlock(navItem: NavItem) {

        val bundle = Bundle()
        bundle.putSerializable("navItemType", NavItem.NavItemType.PHOTOS)

        var bitmap: Bitmap? = null
        val imageData = _customNavImages.get(navItem.id)
        if (imageData != null) {
            bitmap = Image.getScaledBitmap(imageData, halfBlockSize, halfBlockSize)
        } else {
            bitmap = getCategoryBitmap(navItem.title)
        }

        // Unlike generic blocks, photo and video blocks receive the bitmap directly.
        val block = HomeScreenPhotoBlockFragment.newInstance(bitmap, halfBlockSize, halfBlockSize, bundle)
        block.setNumberOfColumns(2)
        blocks.add(block)
    }


    private fun createVideosBlock(navItem: NavItem) {

        val bundle = Bundle()
        bundle.putSerializable("navItemType", NavItem.NavItemType.VIDEOS)

        var bitmap: Bitmap? = null
        val imageData = _customNavImages.get(navItem.id)
        if (imageData != null) {
            bitmap = Image.getScaledBitmap(imageData, halfBlockSize, halfBlockSize)
        } else {
            bitmap = getCategoryBitmap(navItem.title)
        }

        val block = VideoBlockFragment.newInstance(bitmap, halfBlockSize, halfBlockSize, bundle)
        block.setNumberOfColumns(2)
        blocks.add(block)
    }


    /**
     * The link goes into the bundle for the block to open. The block keeps the nav item id so it
     * can be matched to its item.
     */
    private fun createCustomBlock(navItem: NavItem) {
        val data = Bundle()
        data.putSerializable("navItemType", NavItem.NavItemType.valueOf(navItem.type))
        var customNavItemImage: Bitmap? = null
        val imageData = _customNavImages.get(navItem.id)
        if (imageData != null) {
            customNavItemImage = Image.getScaledBitmap(imageData, halfBlockSize, halfBlockSize)
        } else {
            customNavItemImage = getCategoryBitmap(navItem.title)
        }
        data.putString("navItemLink", navItem.link)

        blocks.add(createGenericBlock(navItem.title, 0, data, BlockType.CUSTOM, navItem.id))
    }

    private fun createListHeaderBlock(navItem: NavItem) {
        // Not null here, because shouldDrawListHeaderBlock required an image for this id before
        // this block was built.
        val listHeaderImage = _customNavImages.get(navItem.id)

        val img = Image.getScaledBitmap(listHeaderImage, halfBlockSize, halfBlockSize)
        val data = Bundle()
        data.putSerializable("navItemType", NavItem.NavItemType.LIST_HEADER)
        data.putLong("navItemId", navItem.id)
        // The header's id travels only in the bundle; the block id is null.
        blocks.add(createGenericBlock(navItem.title, 0, data, BlockType.LIST_HEADER, null))
    }


    /**
     * Clears the holder, then places blocks in rows. For example, [full, half, half, half] gives
     * one full row, one row of two and one row holding a single half block.
     */
    private fun drawBlocks() {

        _blockHolder = _mainView.findViewById(R.id.homeBlocks)
        // Removes the old rows before new ones are made, so each draw starts from an empty holder.
        _blockHolder!!.removeAllViews()
        _redrawReady = false

        // blocks are placed two per row unless a block spans the full width
        var currentRowCount = 0
        // createRow adds the row to _blockHolder, which must be set first, as it is just above.
        var currentRow = createRow()
        val fm = _context.supportFragmentManager
        val transaction = fm.beginTransaction()

        for (r in blocks) {

            // A full-width block never shares a row, so a half-filled row is closed first.
            if (r.getNumberOfColumns() == 1 && currentRowCount == 1) {
                currentRowCount = 0
                currentRow = createRow()
            }

            // The second block in a row gets a left margin to make the gap between the pair.
            if (currentRowCount == 1) {
                r.setSetLeftMargin(true)
            }

            if (r is WeatherBlock) {
                // This tag is what onPostExecute looks up to refresh the weather.
                transaction.add(currentRow.id, r, "weatherBlock")
            } else {
                transaction.add(currentRow.id, r)
            }

            currentRowCount++

            if (r.getNumberOfColumns() == 1 || currentRowCount == 2) {
                // A new row is opened as soon as one fills, so the holder can end with an empty
                // row after the last block.
                currentRowCount = 0
                currentRow = createRow()
            }
        }
        // Committing after the activity state is saved would throw. In that case the commit
        // allows state loss, so the cleared rows are still filled.
        if (!fm.isStateSaved) {
            transaction.commit()
        } else {
            transaction.commitAllowingStateLoss()
        }
        // Set only after the transaction is handed off, so redraw works only after a full draw.
        _redrawReady = true
    }

    /**
     * Makes an empty horizontal row with a top margin of one spacing and appends it to the holder
     * when the holder exists.
     */
    private fun createRow(): LinearLayout {

        val row = LinearLayout(_context)
        // Each row needs its own id, because the fragment transaction names its container by view
        // id.
        row.id = ViewCompat.generateViewId()
        row.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        row.orientation = LinearLayout.HORIZONTAL

        val layoutParams = row.layoutParams as LinearLayout.LayoutParams
        layoutParams.setMargins(0, _homeScreenSpacing, 0, 0)

        if (_blockHolder != null) {
            _blockHolder!!.addView(row)
        }

        return row
    }
}
