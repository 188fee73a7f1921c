/*
 * Pages photo albums instead of articles. Each download asks for _grab albums from the offset in
 * _storiesDLIndex, drops albums without images, wraps the rest as stories and appends them.
 * Clicking an album opens the image viewer for it rather than the story reader. This category
 * never refreshes and is never a parent.
 */
package com.quavazo.mynews360.logic;

import android.app.Activity;
import android.os.Bundle;

import com.quavazo.mynews360.NewsImageViewerActivity;
import com.quavazo.mynews360.R;
import com.quavazo.mynews360.api.Album;
import com.quavazo.mynews360.api.MyNewsStoryAlbum;
import com.quavazo.mynews360.api.Story;
import com.quavazo.mynews360.logic.categoryBlocks.BlockData;
import com.quavazo.mynews360.logic.categoryBlocks.BlockFactory;
import com.quavazo.mynews360.logic.categoryBlocks.blocks.Albums1Col;
import com.quavazo.mynews360.logic.categoryBlocks.blocks.Albums2Col;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SubCategoryAlbum extends SubCategory
{
    private static final String TAG = ":SubCatAlbum:";

    protected boolean _forMts;

    public SubCategoryAlbum(boolean forMts)
    {
        // Refresh is disabled. _grab of 10 is both the page size and the step of _storiesDLIndex,
        // so offsets run 0, 10, 20; forMts goes to both the download and the image viewer.
        super(0, false, GTracker.for360(Tracking.Name360.STORY_READER));

        _forMts = forMts;
        _grab = 10;
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public Long getLinkItemId() {
        return 0L;
    }

    @Override
    public boolean isParent() {
        return false;
    }

    @Override
    public boolean isCategoryOverview() {
        return false;
    }

    @Override
    protected void tracki() {}

    @Override
    public List<Story> getTop5() {
        return null;
    }

    @Override
    public Collection<Story> downloadTop25() {
        return new ArrayList<Story>();
    }

    @Override
    public Boolean downloadStories() {
        if (!_canDownloadMore) {
            return null;
        }

        ArrayList<Album> albums = Album.Companion.download(_forMts, _storiesDLIndex, _grab);

        // An empty or failed page returns null and leaves the offset and _canDownloadMore
        // unchanged, so the same offset is requested next time.
        if (albums == null || albums.size() == 0) {
            return null;
        }

        _storiesDLIndex += _grab;

        // Judged from the raw count before filtering, so a full page of 10 that loses 3 imageless
        // albums still allows another request.
        boolean canDownloadMore = albums.size() == _grab;

        // Backwards removal keeps the indices of unchecked albums stable.
        for(int i = albums.size() - 1; i >= 0; i--)
        {
            if (!albums.get(i).hasImages()) {
                albums.remove(i);
            }
        }

        ArrayList<Story> fluff = new ArrayList<>(MyNewsStoryAlbum.Companion.from(albums));

        _stories.addAll(fluff);
        _canDownloadMore = canDownloadMore;

        return canDownloadMore;
    }

    @Override
    public String getEmptyMessage(Activity activity) {
        return activity.getResources().getString(R.string.noalbums);
    }

    @Override
    public void setupBlockFactory(BlockFactory bf)
    {
        bf.setupAlternatingBlockPattern(_blockConfigs);
    }

    private static BlockFactory.Config[] _blockConfigs = new BlockFactory.Config[2];

    static
    {
        _blockConfigs[0] = new BlockFactory.Config(0, BlockFactory.Settings.NoAds());
        _blockConfigs[0].setBlockPattern(Albums1Col.class);

        _blockConfigs[1] = new BlockFactory.Config(500, BlockFactory.Settings.NoAds());
        _blockConfigs[1].setBlockPattern(Albums2Col.class);
    }

    @Override
    public ArrayList<Story> getAllStories()
    {
        ArrayList<Story> allStories = new ArrayList<>();

        if (isParent() && _categoryStories != null && _categoryStories.size() > 0)
        {
            for (Story[] ar : _categoryStories) {
                for (int i = 0; i < ar.length; i++) {
                    allStories.add(ar[i]);
                }
            }

            clean(allStories);

            return allStories;
        }

        allStories.addAll(_stories);
        clean(allStories);

        return allStories;
    }

    @Override
    public void onItemClick(Activity activity, BlockData blockData, boolean isTop5)
    {
        // Only album blocks open anything, and the block's story id is passed as the album id.
        if (!blockData.IsAlbum) {
            return;
        }

        Bundle extras = new Bundle();
        extras.putString("com.quavazo.mynews360.Album", blockData.Story.getId());
        extras.putBoolean("com.quavazo.mynews360.ForMts", _forMts);

        ActivityLauncher.launchWithBackstack(activity, NewsImageViewerActivity.class, extras);
    }
}
