/*
 * Launching HomeActivity with default resources must fill the home dashboard with the server's nav
 * blocks, headline, publications and weather, and must leave MyNewsApp.SplashRan set.
 */
package com.quavazo.mynews360;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartMn360Test extends WithServer {
    @Test
    public void launcherOpensTheHomeDashboardFromTheServersData() {
        HomeActivity home = Host.launch(HomeActivity.class);
        // nav blocks, trending headline, publications with their overview, weather
        List<String> blocks = List.of("Breaking News", "Local News", "Photos", "Videos",
                "Storm knocks out power across downtown", "The Harbor Daily", "Harbor budget passes, adds patrol boats", "58°");
        List<String> texts = Host.shown(home, t -> t.containsAll(blocks));
        assertTrue(texts.toString(), texts.containsAll(blocks));
        // StartOfflineTest expects the same static flag to stay false when no server runs.
        assertTrue(MyNewsApp.SplashRan);
    }
}
