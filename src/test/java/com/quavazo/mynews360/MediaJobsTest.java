/*
 * Drives the photo albums, the full-screen image viewer and the video player under Robolectric.
 * Each test launches HomeActivity, taps through to a screen with the Host helpers, and asserts on
 * the texts shown, the HTML loaded into a web view, or the intent a share button starts. The
 * private helpers turn a screen into something to assert on: the first ViewPager in a view tree,
 * the screen's texts once the expected ones appear, the player page last loaded with a base URL,
 * and the intent wrapped inside a chooser.
 */
package com.quavazo.mynews360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest extends WithServer {
    /** The viewer's pager (it takes a new view id when it fills). */
    private static ViewPager pager(View root) {
        // Depth-first search that returns the first ViewPager met in preorder, the root itself
        // included.
        if (root instanceof ViewPager)
            return (ViewPager) root;
        // The instanceof check in the loop condition makes a leaf view run no iterations, so a
        // leaf that is not a pager yields null.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            ViewPager found = pager(((ViewGroup) root).getChildAt(i));
            if (found != null)
                return found;
        }
        // Null here reaches the caller unchecked, so a viewer without a pager makes the
        // setCurrentItem call throw a NullPointerException.
        return null;
    }

    /** The screen's texts once all of expected show. */
    static List<String> texts(Activity screen, String... expected) {
        // A predicate is passed so the wait ends only when every expected text is shown together;
        // with no arguments List.of() is empty and the predicate holds at once.
        return Host.shown(screen, t -> t.containsAll(List.of(expected)));
    }

    /** The player page the video screen's web view loaded, once it has. */
    static String player(VideoActivity videos) {
        WebView web = videos.findViewById(R.id.wvWebView);
        // Waits until Robolectric has recorded a loadDataWithBaseURL call; the result of until is
        // not checked, so if nothing ever loads, the next line throws.
        Host.until(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    private static Intent chosen() {
        // Takes the next intent the app started and requires it to be a chooser, so a share that
        // skips the chooser fails here.
        Intent chooser = Host.next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The actual share intent is the one the chooser carries in EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void photoAlbumsOpenAndPage() {
        HomeActivity home = Host.launch(HomeActivity.class);
        Host.tap(home.findViewById(R.id.publicationInsert), "Photos");
        PhotosBlockActivity albums = Host.follow(home, PhotosBlockActivity.class);
        // All four titles are passed so the wait lasts until the whole album list has filled
        // before anything is checked against it.
        List<String> texts = texts(albums, "Basketball Opener", "Fall Sports Week", "Harbor Festival", "Winter Carnival");
        // the album without photos is left out
        assertTrue(texts.toString(), texts.containsAll(List.of("Basketball Opener", "Fall Sports Week", "Harbor Festival", "Winter Carnival")));
        assertFalse(texts.contains("Empty album"));
        // Tapping the album title opens the viewer on its first photo, hence the 1/3 counter
        // checked next.
        Host.tap(albums.getWindow().getDecorView(), "Harbor Festival");
        NewsImageViewerActivity viewer = Host.follow(albums, NewsImageViewerActivity.class);
        assertTrue(texts(viewer, "Fireworks over the pier", "1/3").containsAll(List.of("Fireworks over the pier", "1/3")));
        // The pager is searched for rather than looked up by id, because the viewer gives it a new
        // id once it fills.
        pager(viewer.getWindow().getDecorView()).setCurrentItem(1); // a swipe to the next photo
        assertTrue(texts(viewer, "Festival parade", "2/3").containsAll(List.of("Festival parade", "2/3")));
    }

    @Test
    public void storyPhotosFullScreenAndShared() {
        HomeActivity home = Host.launch(HomeActivity.class);
        // The story image exists only once the home feed has loaded, so the test waits before
        // clicking it.
        Host.until(() -> home.findViewById(R.id.storyImage) != null);
        home.findViewById(R.id.storyImage).performClick();
        StoryActivity story = Host.follow(home, StoryActivity.class);
        Host.until(() -> story.findViewById(R.id.storyImage) != null);
        story.findViewById(R.id.storyImage).performClick();
        NewsImageViewerActivity viewer = Host.follow(story, NewsImageViewerActivity.class);
        assertTrue(texts(viewer, "Storm clouds over the harbor", "1/1").containsAll(List.of("Storm clouds over the harbor", "1/1")));
        viewer.findViewById(net.miningjournal.allaccess.R.id.ivShareBtn).performClick();
        Intent share = chosen();
        // The shared image is offered as a content URI under the app's file provider authority,
        // not as a file path.
        assertEquals(Uri.parse("content://com.quavazo.mynews360.fileprovider/images/share_image.jpg"), share.getParcelableExtra(Intent.EXTRA_STREAM));
        // The chooser's receiver can read that URI only if the read-permission flag is set,
        // checked here with a bitmask.
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The file behind the URI must have been written into the cache directory and be
        // non-empty.
        assertTrue(new File(viewer.getCacheDir(), "images/share_image.jpg").length() > 0);
    }

    @Test
    public void videosPlayAndShare() {
        HomeActivity home = Host.launch(HomeActivity.class);
        Host.tap(home.findViewById(R.id.publicationInsert), "Videos");
        VideoActivity videos = Host.follow(home, VideoActivity.class);
        // Without a tap on any item, the player opens on video 851.
        assertTrue(player(videos).contains("name='videoId' value='851'"));
        WebView web = videos.findViewById(R.id.wvWebView);
        // a player link in the widget plays that video in place, with or without a slash after its id
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://localhost:8360/cms/video/player/852");
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("name='videoId' value='852'"));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://localhost:8360/cms/video/player/853/");
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("name='videoId' value='853'"));
        videos.findViewById(net.miningjournal.allaccess.R.id.ivShareBtn).performClick();
        assertEquals("http://localhost:8360/cms/video//player//853//video", chosen().getStringExtra(Intent.EXTRA_TEXT));

        // the user leaves the screen while its playlists load and comes back: they still load
        ActivityController<VideoActivity> again = Robolectric.buildActivity(VideoActivity.class, videos.getIntent()).setup();
        try {
            // Pause, stop, restart, start and resume stand for leaving the screen and returning;
            // the player must still reach video 851 afterwards.
            assertTrue(player(again.pause().stop().restart().start().resume().get()).contains("name='videoId' value='851'"));
        } finally {
            // The finally block stops the second activity whether or not the assertion passed.
            again.pause().stop();
        }
    }
}
