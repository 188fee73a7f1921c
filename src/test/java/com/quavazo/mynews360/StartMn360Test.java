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
        Host.idle(2000);
        List<String> texts = Host.texts(home.getWindow().getDecorView());
        // nav blocks, trending headline, publications with their overview, weather
        assertTrue(texts.toString(), texts.containsAll(List.of("Breaking News", "Local News", "Photos", "Videos",
                "Storm knocks out power across downtown", "The Harbor Daily", "Harbor budget passes, adds patrol boats", "58°")));
        assertTrue(MyNewsApp.SplashRan);
    }
}
