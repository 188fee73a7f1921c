/*
 * Checks MyNewsApp's static reader-list, read-story and sport-filter state directly, with no
 * screens or server involved.
 */
package com.quavazo.mynews360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.quavazo.mynews360.api.MyNews360Story;
import com.quavazo.mynews360.api.Story;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyNewsAppTest {
    @Test
    public void readerListIsACopyThatTakesUpdatesInRangeOnly() {
        List<Story> stories = new ArrayList<>(List.of(new MyNews360Story(), new MyNews360Story()));
        MyNewsApp.setCurrentStoryReaderList(stories);
        // Clearing the caller's list after setting it shows that the app kept its own copy: the
        // size is still 2.
        stories.clear();
        MyNews360Story updated = new MyNews360Story();
        MyNewsApp.updateStoryInReaderList(1, updated);
        // Index 2 is past the end of a two-story list, so this update is ignored without growing
        // the list or throwing.
        MyNewsApp.updateStoryInReaderList(2, new MyNews360Story());
        assertEquals(2, MyNewsApp.getCurrentStoryReaderList().size());
        assertSame(updated, MyNewsApp.getCurrentStoryReaderList().get(1));
        assertNull(MyNewsApp.getAllImagesList());
    }

    @Test
    public void aShownStoryIsReadOnceAndOnlyMeteredReadsUseTheMeter() {
        // Counts are taken first because this state is static and may already hold stories from
        // earlier tests, so the checks compare differences.
        int read = MyNewsApp.getListOfReadStories().size();
        int metered = MyNewsApp.getListOfTrackedReadStories().size();
        MyNewsApp.storyRead(900041L, true);
        // A second read of the same story adds nothing. The unmetered read of 900042 enters the
        // read list but not the tracked list, so read grows by 2 and metered by 1.
        MyNewsApp.storyRead(900041L, true);
        MyNewsApp.storyRead(900042L, false);
        assertTrue(MyNewsApp.isStoryRead(900041L));
        assertTrue(MyNewsApp.isStoryRead(900042L));
        assertFalse(MyNewsApp.isStoryRead(900043L));
        assertEquals(read + 2, MyNewsApp.getListOfReadStories().size());
        assertEquals(metered + 1, MyNewsApp.getListOfTrackedReadStories().size());
    }

    @Test
    public void sportFilterFallsBackToTheDefaultSport() {
        // A null filter is replaced by the default sport rather than kept as null.
        MyNewsApp.setSportFilter(null);
        assertTrue(MyNewsApp.getSportFilter().isDefault());

    }
}
