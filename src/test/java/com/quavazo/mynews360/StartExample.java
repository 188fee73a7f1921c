package com.quavazo.mynews360;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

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
        Host.idle(3000);
        System.out.println("Start screen: " + screen.getClass().getName());
        for (String text : Host.texts(screen.getWindow().getDecorView()))
            System.out.println("  " + text);
    }
}
