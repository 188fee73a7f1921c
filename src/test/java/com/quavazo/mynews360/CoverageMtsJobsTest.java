/*
 * Checks the coverage screen of a coverage-only configuration against the test server. A wrong
 * publisher PIN is refused with a toast and the dialog stays open, while the right PIN shows one
 * school's games. Tapping a game opens its score-entry page in a web view. The mcc001-mnc01
 * qualifier makes the app read its coverage-only config. The server field from WithServer answers
 * the app's requests and also the direct fetch of the loaded page at the end.
 */
package com.quavazo.mynews360;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

/**
 * Live game coverage in a coverage-only app (res/raw-mcc001-mnc01/config): its own class, as the app
 * keeps coverage-only in a static that nothing clears.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc001-mnc01")
public class CoverageMtsJobsTest extends WithServer {
    @Test
    public void liveCoverageBehindThePublisherPin() throws Exception {
        CoverageActivity coverage = Host.launch(CoverageActivity.class);
        String locked = coverage.getString(R.string.no_scores_permission);
        // The locked message must show before the latest dialog is taken as the PIN dialog;
        // Host.shown waits up to 20 s for it.
        assertTrue(Host.shown(coverage, locked).contains(locked));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The PIN field is read as the first child of the dialog's custom view, so the dialog
        // layout must keep the EditText there.
        EditText pin = (EditText) ((FrameLayout) shadowOf(dialog).getView()).getChildAt(0);
        pin.setText("1234");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The toast is polled, not read at once, and the dialog staying open lets the second
        // attempt reuse the same dialog and field.
        assertTrue(Host.until(() -> "Invalid PIN".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(dialog.isShowing());
        pin.setText("4321");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Harbor View's (school 1's) seven games from five days back to five ahead, and no other; the blocks show one by one
        List<String> t = Host.shown(coverage, s -> s.stream().filter(x -> x.startsWith("Varsity ")).count() >= 7);
        // Exactly seven rows start with Varsity and the school's name appears seven times, so a
        // game outside the window or from another school breaks the count.
        assertTrue(t.toString(), !t.contains(locked) && Collections.frequency(t, "Harbor View Hawks") == 7
                && t.stream().filter(s -> s.startsWith("Varsity ")).count() == 7);
        Host.tap(coverage.getWindow().getDecorView(), "Pine Hollow Panthers");
        EventCoverageActivity entry = Host.follow(coverage, EventCoverageActivity.class);
        String url = shadowOf((WebView) entry.findViewById(R.id.wvWebView)).getLastLoadedUrl();
        // Only the prefix and suffix of the loaded URL are fixed by this test; the query between
        // them is not checked.
        assertTrue(url, url.startsWith(server.baseUrl() + "cms/schedule/update/?") && url.endsWith("&iFrame=true"));
        // what the web view shows: the score-entry form of that game
        try (InputStream page = new URL(url).openStream()) {
            String html = new String(page.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(html, html.contains("<h1>Harbor View Hawks at Pine Hollow Panthers</h1><form"));
        }
    }
}
