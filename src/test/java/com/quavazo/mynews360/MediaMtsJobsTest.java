package com.quavazo.mynews360;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc001")
public class MediaMtsJobsTest {
    private StandInServer server;

    @Before
    public void startServer() {
        server = StandInServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void sideMenuOpensAlbumsAndVideos() {
        MtsNewsActivity news = Host.launch(MtsNewsActivity.class);
        Host.idle(1500);
        MediaJobsTest.tap(news.getWindow().getDecorView(), "Photos");
        PhotosBlockActivity albums = Host.follow(news, PhotosBlockActivity.class);
        List<String> texts = MediaJobsTest.texts(albums);
        assertTrue(texts.toString(), texts.containsAll(List.of("Basketball Opener", "Fall Sports Week", "Harbor Festival")));
        MediaJobsTest.tap(albums.getWindow().getDecorView(), "Videos");
        VideoActivity videos = Host.follow(albums, VideoActivity.class);
        Host.idle(1500);
        WebView web = videos.findViewById(R.id.wvWebView);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("name='videoId' value='851'"));
    }
}
