/*
 * Runs SplashActivity with no server at all, since this class does not extend WithServer. It waits
 * for the offline error dialog, checks that SplashRan stayed false, and expects the splash to
 * finish once the dialog's OK is clicked.
 */
package com.quavazo.mynews360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartOfflineTest {
    @Test
    public void splashShowsTheOfflineErrorWhenTheServerIsDownAndClosesOnOk() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        long end = System.currentTimeMillis() + 30_000;
        // Polls in 50 ms steps for up to 30 s until any dialog exists; the latest alert dialog is
        // read only after that.
        while (ShadowDialog.getLatestDialog() == null && System.currentTimeMillis() < end)
            Host.idle(50);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Offline browsing is currently unavailable.", org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());
        // The flag stays false when start-up cannot reach the server.
        assertFalse(MyNewsApp.SplashRan);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.until(splash::isFinishing));
    }
}
