/*
 * Builds the views of a story feed from repeating patterns of block templates. Setup turns lists
 * of StoryBlock classes into template instances for a main pattern, an ad pattern and a dump
 * pattern. createBlocks then asks each template to build a real block from the story list,
 * attaches the click listener, inflates it and collects its view. The counts of stories consumed
 * and stories since the last ad, and the position in the pattern, carry over between createBlocks
 * calls until reset, so each call continues where the last one stopped.
 */
package com.quavazo.mynews360.logic.categoryBlocks;

import android.content.Context;
import android.view.ViewGroup;

import com.google.android.gms.tasks.RuntimeExecutionException;
import com.quavazo.mynews360.api.Story;
import com.quavazo.mynews360.logic.Device;
import com.quavazo.mynews360.logic.Dimensions;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;

public class BlockFactory {

    /**
     * Turns a list of block classes into template instances by calling each class's constructor
     * that takes a Dimensions, with zero dimensions; the templates are later only asked to
     * createNew real blocks. Null entries are skipped, and a null or empty list, or one holding
     * only nulls, gives null rather than an empty array.
     */
    private static StoryBlock[] initializePattern(Class<? extends StoryBlock>[] blockPattern)
    {
        if(blockPattern == null || blockPattern.length == 0)
            return null;

        ArrayList<StoryBlock> tmp = new ArrayList<StoryBlock>();
        StoryBlock block;

        for(int x = 0; x < blockPattern.length; x++)
        {
            if(blockPattern[x] == null)
                continue;

            try
            {
                // setAccessible lets a protected or private constructor be called; any failure,
                // such as a class without a Dimensions constructor, is rethrown unchecked as a
                // RuntimeExecutionException.
                Constructor<? extends StoryBlock> ctor = blockPattern[x].getDeclaredConstructor(Dimensions.class);
                ctor.setAccessible(true);
                block = ctor.newInstance(new Dimensions(0,0));
                ctor.setAccessible(false);
            }
            catch (Exception ex)
            {
                throw new RuntimeExecutionException(ex);
            }
            tmp.add(block);
        }

        if(tmp.size() == 0)
            return null;

        StoryBlock[] ret = new StoryBlock[tmp.size()];
        tmp.toArray(ret);
        return ret;
    }

    private Context _context;
    private StoryBlock[] _alternatingBlocks;
    private StoryBlock[] _alternatingAdBlocks;
    private StoryBlock[] _alternatingDumpBlocks;
    private int _adPatternIndex;
    private Settings _settings;

    public BlockFactory(Context context)
    {
        _context = context;
    }

    /**
     * One candidate layout, made of the three patterns and their settings, chosen by screen width
     * in setupAlternatingBlockPattern(Config...).
     */
    public static class Config
    {
        public Class<? extends StoryBlock>[] BlockPattern;
        public Class<? extends StoryBlock>[] AdPattern;
        public Class<? extends StoryBlock>[] DumpPattern;
        public Settings Settings;
        public int MinScreenWidth;

        public Config(int minWidthDIP, Settings settings)
        {
            // The minimum width is converted with Device.getDIPInt so it can be compared with the
            // width from Device.getScreenSize.
            MinScreenWidth = Device.getDIPInt(minWidthDIP);
            Settings = settings;
        }

        public void setBlockPattern(Class<? extends StoryBlock>... blockPattern)
        {
            BlockPattern = blockPattern;
        }

        public void setAdPattern(Class<? extends StoryBlock>... blockPattern)
        {
            AdPattern = blockPattern;
        }

        public void setDumpPattern(Class<? extends StoryBlock>... blockPattern)
        {
            DumpPattern = blockPattern;
        }
    }

    /**
     * Only built through Default or NoAds; AdsDisabled makes loopPattern skip ad blocks even when
     * an ad pattern and interval are set.
     */
    public static class Settings
    {
        private Settings() {}

        public static Settings Default() {
            return new Settings();
        }

        public static Settings NoAds() {
            Settings ret = Default();
            ret.AdsDisabled = true;
            return ret;
        }

        public boolean AdsDisabled;
    }

    public Settings getSettings()
    {
        // With no settings stored, a fresh default is returned, so ads stay enabled.
        return _settings == null ? Settings.Default() : _settings;
    }

    /**
     * The first config is always taken as the starting choice; a later one replaces it only if its
     * minimum width fits the current screen and is larger than the current choice's. Example:
     * width 800 with minimums 0, 600, 900 gives 0, then 600, and 900 is skipped.
     */
    public final void setupAlternatingBlockPattern(Config... configs)
    {
        if(configs == null)
            return;

        int currentWidth = Device.getScreenSize().getWidth();
        Config bestCfg = null;

        for (Config cfg : configs)
        {
            if(bestCfg == null)
            {
                bestCfg = cfg;
                continue;
            }

            if(cfg.MinScreenWidth > currentWidth)
                continue;

            if(cfg.MinScreenWidth > bestCfg.MinScreenWidth)
                bestCfg = cfg;
        }

        if(bestCfg == null)
            return;

        // The settings and all three patterns come from one config, so a pattern missing there
        // clears any earlier one.
        setupAlternatingBlockPattern(bestCfg.Settings, bestCfg.BlockPattern);
        setupAlternatingAdBlockPattern(bestCfg.AdPattern);
        setupAlternatingDumpBlockPattern(bestCfg.DumpPattern);
    }

    @SafeVarargs
    public final void setupAlternatingBlockPattern(Settings settings, Class<? extends StoryBlock>... blockPattern)
    {
        _settings = settings;
        _alternatingBlocks = initializePattern(blockPattern);
    }

    @SafeVarargs
    public final void setupAlternatingAdBlockPattern(Class<? extends StoryBlock>... blockPattern)
    {
        _alternatingAdBlocks = initializePattern(blockPattern);
    }

    @SafeVarargs
    public final void setupAlternatingDumpBlockPattern(Class<? extends StoryBlock>... blockPattern)
    {
        _alternatingDumpBlocks = initializePattern(blockPattern);
    }

    /**
     * Hands out ad templates in turn, wrapping to the start: with two templates it gives 0, 1, 0,
     * 1. The index is kept in range here because reset sets it to 0 and the pattern may have been
     * replaced by a shorter one.
     */
    private StoryBlock getNextAd()
    {
        if(_alternatingAdBlocks == null || _alternatingAdBlocks.length == 0)
            return null;

        if(_adPatternIndex < 0)
            _adPatternIndex = 0;

        if(_adPatternIndex >= _alternatingAdBlocks.length)
            _adPatternIndex = 0;

        return _alternatingAdBlocks[_adPatternIndex++];
    }

    /**
     * _lastNullPattern is the pattern index where the last createBlocks call stopped, and the next
     * call starts there. _adCounter counts the stories placed since the last ad.
     */
    private int _storiesConsumed;
    private int _adInterval;
    private int _adCounter;
    private int _lastNullPattern;
    private boolean _dumpOnComplete;
    private StoryItem.OnClickListener _onClickListener;

    public void setAdInterval(int adInterval)
    {
        _adInterval = adInterval;
    }

    public void setDumpOnComplete(boolean dumpOnComplete)
    {
        _dumpOnComplete = dumpOnComplete;
    }

    public void setOnClickListener(StoryItem.OnClickListener listener)
    {
        _onClickListener = listener;
    }

    private StoryBlock[] getAlternatingBlocks() {
        return _alternatingBlocks;
    }

    /**
     * Restarts counting and pattern position for a new feed; the patterns, settings and ad
     * interval stay as they are.
     */
    public void reset()
    {
        _storiesConsumed = _adCounter = _lastNullPattern = _adPatternIndex = 0;
        _dumpOnComplete = false;
        _onClickListener = null;
    }

    public Collection<ViewGroup> createBlocks(ArrayList<Story> stories, boolean firstRound)
    {
        final ArrayList<ViewGroup> ret = new ArrayList<>();
        // Ads take part only when an ad pattern exists and the interval is above 2.
        loopPattern(ret, _alternatingAdBlocks != null && _alternatingAdBlocks.length > 0 && _adInterval > 2, stories, firstRound);

        // The dump pattern runs when the main pattern built nothing, or always when
        // dump-on-complete is set.
        if(ret.size() == 0 || _dumpOnComplete)
        {
            if(_alternatingDumpBlocks != null && _alternatingDumpBlocks.length > 0)
                loopPatternDump(ret, stories, firstRound);
        }

        return ret;
    }

    /**
     * Runs whole passes over the dump templates, with isRollover false, until the last template of
     * a pass returns null; a null from an earlier template in the pass does not stop the loop.
     */
    private void loopPatternDump(ArrayList<ViewGroup> container, ArrayList<Story> stories, boolean firstRound)
    {
        if(_alternatingDumpBlocks == null)
            return;

        StoryBlock block = null;

        if(stories.size() <= 0)
            return;

        do
        {
            for(int x = 0; x < _alternatingDumpBlocks.length; x++)
            {
                block = _alternatingDumpBlocks[x].createNew(_context, stories, false, firstRound);

                if(block != null)
                {
                    block.setOnClickListener(_onClickListener);
                    block.inflate();
                    _storiesConsumed+= block.storiesConsumed();
                    container.add(block.getView());
                }
            }
        }
        while (block != null);
    }

    private int loopPattern(ArrayList<ViewGroup> container, boolean careAboutAds, ArrayList<Story> stories, boolean firstRound)
    {
        boolean completedRound;
        StoryBlock block;

        // Resumes at the index where the previous call hit a null block, not at the start of the
        // pattern.
        int startIndex = _lastNullPattern;
        if(container == null)
            return -1;

        int created = 0;
        while(startIndex < getAlternatingBlocks().length)
        {
            block = null;

            // Once at least _adInterval stories have been placed, one ad is tried before the next
            // pattern block.
            if(careAboutAds && _adCounter >= _adInterval && !getSettings().AdsDisabled)
            {
                block = getNextAd();

                if(block != null)
                {
                    block = block.createNew(_context, stories, !_dumpOnComplete, false);
                }

                if(block != null)
                {
                    // Offsets the increment at the end of the loop, so the same pattern index is
                    // tried again after the ad.
                    startIndex--;
                }
                // The count restarts even when no ad could be built, so the next ad is tried only
                // after another full interval.
                _adCounter = 0;
            }

            if(block == null)
            {
                // The rollover flag passed to createNew is false only when dump-on-complete is set
                // and there is no dump pattern.
                completedRound = _dumpOnComplete && (_alternatingDumpBlocks == null || _alternatingDumpBlocks.length == 0);
                StoryBlock pattern = getAlternatingBlocks()[startIndex];
                block = pattern.createNew(_context, stories, !completedRound, firstRound);
            }

            if(block == null)
            {
                // A null block means this template cannot be built from the remaining stories. The
                // index is kept and the loop moves on to the next index.
                _lastNullPattern = startIndex;
            }
            else
            {
                block.setOnClickListener(_onClickListener);
                block.inflate();
                _storiesConsumed+=block.storiesConsumed();
                // Ads are not added to this count, so only pattern blocks push toward the next ad.
                _adCounter +=block.storiesConsumed();
                created++;

                container.add(block.getView());

                try
                {
                    Thread.sleep(10);
                }
                catch (Exception ignored)
                {
                }
            }

            // Example: in a pattern of 3, a block built at index 2 sends the loop back to 0, while
            // a null at index 2 leaves startIndex at 3 and ends the loop.
            startIndex++;

            // Start the pattern over only if the last block of the round was created
            if(startIndex >= getAlternatingBlocks().length && block != null)
            {
                startIndex = 0;
            }
        }

        return created;
    }
}
