/*
 * Two runnable examples launch MyNewsActivity, once with default resources and once with the
 * mcc001 qualifier, and print the start screen once its texts settle.
 */
package com.quavazo.mynews360;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The start example (README): starts the stand-in server, launches the app from its launcher activity in the
 * mode asked for, runs it until the start screen shows, and prints that screen's class and visible texts.
 *   mvn -B -q test -Dtest='StartExample#mn360'    or    -Dtest='StartExample#mts'
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample extends WithServer {
    @Test
    public void mn360() {
        print(Host.launch(MyNewsActivity.class));
    }

    @Test
    @Config(qualifiers = "mcc001")
    public void mts() {
        print(Host.launch(MyNewsActivity.class));
    }

    private static void print(Activity screen) {
        // the screen fills in from the servers: run until its texts have not changed for 2 s (at most 30 s)
        List<String> shown = Host.texts(screen.getWindow().getDecorView());
        // same holds the time of the last change, while end is fixed from the first reading; for
        // example, with changes at 1.2 s and 3.0 s the loop ends near 5.0 s.
        for (long same = System.currentTimeMillis(), end = same + 30_000; System.currentTimeMillis() - same < 2000 && System.currentTimeMillis() < end; ) {
            Host.idle(200);
            List<String> now = Host.texts(screen.getWindow().getDecorView());
            if (!now.equals(shown)) {
                shown = now;
                same = System.currentTimeMillis();
            }
        }
        System.out.println("Start screen: " + screen.getClass().getName());
        // Texts are read once more rather than printing shown, so a change during the last 200 ms
        // idle is still printed.
        for (String text : Host.texts(screen.getWindow().getDecorView()))
            System.out.println("  " + text);
    }
}
