/*
 * Repeats the album and video jobs under the mcc001 resource qualifier. Each job starts from
 * MtsNewsActivity, reaches both screens through taps on their labels, and reuses MediaJobsTest's
 * texts and player helpers for waiting and reading.
 */
package com.quavazo.mynews360;

import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc001")
public class MediaMtsJobsTest extends WithServer {
    @Test
    public void sideMenuOpensAlbumsAndVideos() {
        MtsNewsActivity news = Host.launch(MtsNewsActivity.class);
        Host.tap(news.getWindow().getDecorView(), "Photos");
        PhotosBlockActivity albums = Host.follow(news, PhotosBlockActivity.class);
        List<String> texts = MediaJobsTest.texts(albums, "Basketball Opener", "Fall Sports Week", "Harbor Festival");
        assertTrue(texts.toString(), texts.containsAll(List.of("Basketball Opener", "Fall Sports Week", "Harbor Festival")));
        // Videos is tapped on the albums screen, so the video screen is followed from there rather
        // than from the news screen.
        Host.tap(albums.getWindow().getDecorView(), "Videos");
        VideoActivity videos = Host.follow(albums, VideoActivity.class);
        assertTrue(MediaJobsTest.player(videos).contains("name='videoId' value='851'"));
    }
}
