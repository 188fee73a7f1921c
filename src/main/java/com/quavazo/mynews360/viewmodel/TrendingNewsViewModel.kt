/*
 * Reads the trending-section settings from PortalSettings when the view model is created, unless
 * the app is in legacy mode. It records them as Crashlytics custom data, then launches a coroutine
 * that fetches stories and posts any non-empty result to stories. getStories picks one of three
 * repository queries on the IO dispatcher according to displayMode, and every non-empty result
 * passes through finalizeStoriesList. The category setters only change the filters used by later
 * fetches and do not trigger a new fetch.
 */
package com.quavazo.mynews360.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.quavazo.mynews360.MyNewsApp
import com.quavazo.mynews360.api.MyNews360Story
import com.quavazo.mynews360.data.repository.MyNews360StoryRepository
import com.quavazo.mynews360.data.repository.StoryPortalRepository
import com.quavazo.mynews360.logic.PortalSettings
import com.quavazo.mynews360.logic.Utils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TrendingNewsViewModel : ViewModel() {

    /**
     * Accumulates keys across calls, so each update re-sends every key recorded so far, with newer
     * values replacing older ones under the same key.
     */
    private val crashlyticsData: MutableMap<String, String> = mutableMapOf()

    private var categoryName: String = ""
    private var subCategoryName: String = ""
    val displayMode: MutableLiveData<Int> by lazy { MutableLiveData<Int>() }
    val stories: MutableLiveData<List<MyNews360Story>> by lazy { MutableLiveData<List<MyNews360Story>>() }

    private var filterType: Int = 0
    private var filterId: Long = 0

    enum class DisplaySetting(val value: Int) {
        TRENDING_NEWS(0),
        FEATURED_NEWS(1),
        CATEGORY(2),
        NONE(3)
    }

    /**
     * In legacy mode nothing here runs, so displayMode stays null and a later getStories call
     * falls through to the else branch, which fetches top stories.
     */
    init{
        if(!MyNewsApp.inLegacyMode()) {
            displayMode.value = PortalSettings.getUnsortedInt(
                PortalSettings.UnsortedPortalSetting.TRENDING_DISPLAY.value, 0
            )

            filterType = PortalSettings.getUnsortedInt(
                PortalSettings.UnsortedPortalSetting.TRENDING_FILL_TYPE.value, 0
            )
            filterId = PortalSettings.getUnsortedInt(
                PortalSettings.UnsortedPortalSetting.TRENDING_FILL_ID.value, 0
            ).toLong()
            categoryName = PortalSettings.getUnsortedString(
                PortalSettings.UnsortedPortalSetting.TRENDING_CAT_NAME.value, ""
            )
            subCategoryName = PortalSettings.getUnsortedString(
                PortalSettings.UnsortedPortalSetting.TRENDING_SUB_CAT_NAME.value, ""
            )

            updateCrashlyticsData(
                Pair("Display_Mode", displayMode.value.toString()),
                Pair("Filter_Type", filterType.toString()),
                Pair("Filter_Id", filterId.toString()),
                Pair("Category", categoryName),
                Pair("Subcategory", subCategoryName)
            )

            //Get stories once the settings are in place
            viewModelScope.launch{
                val stories = getStories()
                // An empty result leaves stories unset, so observers get no value at all rather
                // than an empty list.
                if(stories.isNotEmpty()) {
                    this@TrendingNewsViewModel.stories.value = stories
                }
            }
        }
    }

    fun getCategoryName(): String {
        return categoryName
    }

    fun setCategoryName(category: String) {
        this.categoryName = category
    }

    fun getSubCategoryName(): String {
        return subCategoryName
    }

    fun setSubCategoryName(subCategoryname: String) {
        this.subCategoryName = subCategoryname
    }

    /**
     * The display mode is read inside the IO block; for example, a setting of 1 loads featured
     * stories, and any unlisted value such as 7 loads top stories.
     */
    suspend fun getStories(): List<MyNews360Story> {
        return withContext(Dispatchers.IO) {
            when(displayMode.value){
                DisplaySetting.TRENDING_NEWS.value -> getTopStories()
                DisplaySetting.FEATURED_NEWS.value -> getFeaturedStories()
                DisplaySetting.CATEGORY.value -> getRecentStories()
                DisplaySetting.NONE.value -> emptyList()
                else -> getTopStories()
            }
        }
    }

    private fun getTopStories(): List<MyNews360Story> {
        // The count of five is fixed here, independent of the TRENDING_COUNT setting used by the
        // other modes.
        val storyList = MyNews360StoryRepository.getInstance().getTopStories(5)
        return finalizeStoriesList(storyList)
    }

    private fun getFeaturedStories(): List<MyNews360Story> {
        val storyList = StoryPortalRepository.getInstance().getFeaturedStories().toMutableList()

        //Add recent stories if not enough featured stories are found
        val maxStoryCount: Int =
            PortalSettings.getUnsortedInt(
                PortalSettings.UnsortedPortalSetting.TRENDING_COUNT.value, 0
            )

        // With TRENDING_COUNT at 6 and 2 featured stories, up to 6 recent stories are appended, so
        // the list can reach 8. With the default of 0, nothing is ever added.
        if(storyList.size < maxStoryCount) {
            val nonFeatured = StoryPortalRepository.getInstance().getRecentStories(
                0, maxStoryCount, filterId, filterType, categoryName, subCategoryName
            )

            if(nonFeatured.isNotEmpty()){
                storyList.addAll(nonFeatured)
            }
        }

        return finalizeStoriesList(storyList)
    }

    private fun getRecentStories(): List<MyNews360Story>{
        val maxStoryCount: Int =
            PortalSettings.getUnsortedInt(
                PortalSettings.UnsortedPortalSetting.TRENDING_COUNT.value, 0
            )
        val storyList = StoryPortalRepository.getInstance()
            .getRecentStories(0, maxStoryCount, filterId, filterType, categoryName, subCategoryName)

        return finalizeStoriesList(storyList)
    }

    /**
     * The global reader list keeps the unmodified stories, while only the returned copy gets the
     * repeat. For example, [A, B, C] is stored as is and returned as [A, B, C, A], and an empty
     * list stays empty.
     */
    private fun finalizeStoriesList(stories: List<MyNews360Story>): List<MyNews360Story> {
        //Add the List to the global storage
        MyNewsApp.setCurrentStoryReaderList(stories)

        //Create a copy and append the first story again at the end
        val newStoryList = stories.toMutableList()
        if(newStoryList.isNotEmpty()) newStoryList.add(stories[0])

        return newStoryList
    }

    /**
     * Pairs are applied in order, so a key repeated within one call keeps its last value.
     */
    fun updateCrashlyticsData(vararg data: Pair<String, String>) {
        for(pair in data){
            crashlyticsData[pair.first] = pair.second
        }
        Utils.setCrashlyticsCustomData(crashlyticsData)
    }

}
