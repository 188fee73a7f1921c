/*
 * Presents one newspaper section as a story list: every story from every page of the given Section
 * is copied into _stories in a single load, with no later paging. The static table holds three
 * block layouts, chosen by BlockFactory from the configs' thresholds of 0, 600 and 768. Opening
 * the section sends an analytics screen view tagged with publisher, rundate, publication and
 * section names, and only MyNewsStory items are passed on to the base click handling.
 */
package com.quavazo.mynews360.logic;

import android.app.Activity;

import com.google.android.gms.analytics.HitBuilders;
import com.quavazo.mynews360.MyNewsApp;
import com.quavazo.mynews360.R;
import com.quavazo.mynews360.api.MyNewsStory;
import com.quavazo.mynews360.api.Page;
import com.quavazo.mynews360.api.Publication;
import com.quavazo.mynews360.api.Publisher;
import com.quavazo.mynews360.api.Section;
import com.quavazo.mynews360.api.Story;
import com.quavazo.mynews360.logic.categoryBlocks.BlockData;
import com.quavazo.mynews360.logic.categoryBlocks.BlockFactory;
import com.quavazo.mynews360.logic.categoryBlocks.blocks.StoriesAlterTwoOne;
import com.quavazo.mynews360.logic.categoryBlocks.blocks.StoriesAlterTwoOne7;
import com.quavazo.mynews360.logic.categoryBlocks.blocks.StoriesAlterTwoOneAd;
import com.quavazo.mynews360.logic.categoryBlocks.blocks.StoriesAlterTwoOneAd7;
import com.quavazo.mynews360.logic.categoryBlocks.blocks.StoriesNoImages3x2;
import com.quavazo.mynews360.logic.categoryBlocks.blocks.StoriesPhone;
import com.quavazo.mynews360.logic.categoryBlocks.blocks.StoriesPhoneAd;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SubCategorySection extends SubCategory
{
    private static final String TAG = ":SubCatSection:";
    
    /**
     * Shared by all instances and filled once in the static block; only the 768 config also sets a
     * dump pattern.
     */
    private static BlockFactory.Config[] _blockConfigs = new BlockFactory.Config[3];
    
    static
    {
        _blockConfigs[0] = new BlockFactory.Config(0, BlockFactory.Settings.Default());
        _blockConfigs[0].setBlockPattern(StoriesPhone.class);
        _blockConfigs[0].setAdPattern(StoriesPhoneAd.class);
        
        _blockConfigs[1] = new BlockFactory.Config(600, BlockFactory.Settings.Default());
        _blockConfigs[1].setBlockPattern(StoriesAlterTwoOne7.class);
        _blockConfigs[1].setAdPattern(StoriesAlterTwoOneAd7.class);
        
        _blockConfigs[2] = new BlockFactory.Config(768, BlockFactory.Settings.Default());
        _blockConfigs[2].setBlockPattern(StoriesAlterTwoOne.class);
        _blockConfigs[2].setAdPattern(StoriesAlterTwoOneAd.class);
        _blockConfigs[2].setDumpPattern(StoriesNoImages3x2.class);
    }

    protected Section _eSection;
    protected String _rundate;
    
    public SubCategorySection(Section eSection, String rundate)
    {
        super(1, false, GTracker.forMyNews(Tracking.NameMyNews.STORY_READER));
        _eSection = eSection;
        _rundate = rundate;
    }

    @Override
    public String getTitle()
    {
        return _eSection.getAltName();
    }

    @Override
    public Long getLinkItemId()
    {
        return 0L;
    }

    /**
     * Copies stories page by page in page order, then turns paging off. It always returns false,
     * so callers never ask for a second page.
     */
    @Override
    public Boolean downloadStories()
    {
        // shouldn't ever get more then once, because collection will already be initialized
        // and initialized collection grabs everything in the section
        if(!_canDownloadMore)
            return false;
        
        for(int p = 0; p < _eSection.getPages().size(); p++)
        {
            for(int s = 0; s < ((Page) _eSection.getPages().get(p)).getStories().size(); s++)
                _stories.add(((Page) _eSection.getPages().get(p)).getStories().get(s));
        }      
        
        _canDownloadMore = false;
        return false;
    }

    /**
     * Takes the first five stories across pages in reading order. If fewer exist, the list is
     * padded with nulls so it always has exactly five entries; for example, 3 stories give 3
     * stories plus 2 nulls.
     */
    @Override
    public List<Story> getTop5()
    {
        List<Story> stories = new ArrayList<>();
        
        for(int p = 0; p < _eSection.getPages().size(); p++)
        {
            for(int s = 0; s < ((Page) _eSection.getPages().get(p)).getStories().size(); s++)
            {
                stories.add(((Page) _eSection.getPages().get(p)).getStories().get(s));
                if(stories.size() == 5)
                    return stories;
            }
        }
        
        while(stories.size() < 5)
            stories.add(null);
        return stories; 
    }

    /**
     * Sections have no top-25 feed; all content comes through downloadStories.
     */
    @Override
    public Collection<Story> downloadTop25()
    {
        return null;
    }
    
    public Section getSection()
    {
        return _eSection;
    }

    @Override
    public boolean isParent()
    {
        return false;
    }

    @Override
    public boolean isCategoryOverview()
    {
        return false;
    }

    @Override
    public String getEmptyMessage(Activity activity)
    {
        return activity.getResources().getString(R.string.NoStoriesInThisList);
    }

    /**
     * Sends nothing when the section, the current publisher or the section's publication is
     * missing, so no partially tagged hit is sent.
     */
    @Override
    protected void tracki()
    {
        if(_eSection == null)
            return;
        
        Publisher publisher = MyNewsApp.getPublisher(true);
        if(publisher == null)
            return;
        
        Publication CPublication = _eSection.getPublicationReference();
        if(CPublication == null)
            return;
        
        // The custom dimension indexes (1 to 5, 11, 13) must match the dimension slots set up in
        // the analytics property.
        final HitBuilders.ScreenViewBuilder evbv = new HitBuilders.ScreenViewBuilder()
                .setCustomDimension(1, publisher.getPrefix())
                .setCustomDimension(2, publisher.getPublisher())
                .setCustomDimension(3, _rundate)
                .setCustomDimension(4, CPublication.getName())
                .setCustomDimension(5, _eSection.getName())
                .setCustomDimension(11, "" + User.getUserId())
                .setCustomDimension(13, "Android");

        Utils.log_d(":Tracking:StrySect:", Tracking.NameMyNews.STORIES_SECTION +
                    " | " + getTitle(), false);

        Tracking.trackScreenView(GTracker.forMyNews(Tracking.NameMyNews.STORIES_SECTION), evbv);
    }
    
    @Override
    public void setupBlockFactory(BlockFactory main)
    {
        main.setupAlternatingBlockPattern(_blockConfigs);
        main.setAdInterval(AdSettings.getItemsPerAdInCategoryList());
    }

    @Override
    public void onItemClick(Activity activity, BlockData data, boolean showTeamsMatchup)
    {
        // Event and other non-MyNewsStory items are ignored instead of being opened as articles.
        if((data.Story instanceof MyNewsStory) == false)
            return;

        super.onItemClick(activity, data, showTeamsMatchup);
    }
}
