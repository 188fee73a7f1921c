package com.quavazo.mynews360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.quavazo.mynews360.logic.PortalSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WeatherJobsTest extends WithServer {
    private static View weatherBlock(Activity home) {
        Host.idle(2000);
        return (View) home.findViewById(R.id.txTemp).getParent();
    }

    private static void typeZip(View block, String zip) {
        block.findViewById(R.id.llCityName).performClick();
        EditText edit = block.findViewById(R.id.edtxZip);
        edit.setText(zip);
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Host.idle(1500);
    }

    @Test
    public void homeBlockShowsCurrentWeatherAndTakesANewZip() {
        PortalSettings.setZipCode("49855");
        View block = weatherBlock(Host.launch(HomeActivity.class));
        assertTrue(Host.texts(block).toString(), Host.texts(block).containsAll(List.of("58°", "broken clouds", "2")));
        typeZip(block, "49866");
        assertEquals("49866", PortalSettings.getZipCode());
        assertTrue(Host.texts(block).toString(), Host.texts(block).containsAll(List.of("61°", "clear sky")));
        assertEquals(View.GONE, block.findViewById(R.id.txAlerts).getVisibility());
    }

    @Test
    public void aShortZipIsRefused() {
        PortalSettings.setZipCode("49855");
        View block = weatherBlock(Host.launch(HomeActivity.class));
        typeZip(block, "498");
        assertEquals("49855", PortalSettings.getZipCode());
        assertTrue(Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Requires valid zipcode"));
    }

    @Test
    public void weatherBlockOpensTheForecast() {
        PortalSettings.setZipCode("49855");
        HomeActivity home = Host.launch(HomeActivity.class);
        weatherBlock(home).performClick();
        ForcastActivity forecast = Host.follow(home, ForcastActivity.class);
        Host.idle(1500);
        List<String> texts = Host.texts(forecast.getWindow().getDecorView());
        String tomorrow = new SimpleDateFormat("MMM dd").format(new Date(System.currentTimeMillis() + 86_400_000L));
        assertTrue(texts.toString(), texts.containsAll(List.of("Gale Warning", "+2", "Today", "broken clouds",
                "4-Day Forecast", tomorrow, "47° / 55°", "light rain", "50° / 66°", "thunderstorm", "48° / 70°", "few clouds")));
    }

    @Test
    public void forecastAlertOpensTheAlertsAndOneAlertsDetails() {
        PortalSettings.setZipCode("49855");
        HomeActivity home = Host.launch(HomeActivity.class);
        weatherBlock(home).performClick();
        ForcastActivity forecast = Host.follow(home, ForcastActivity.class);
        Host.idle(1500);
        ((View) Host.find(forecast.getWindow().getDecorView(), "Gale Warning").getParent()).performClick();
        WeatherAlertsActivity alerts = Host.follow(forecast, WeatherAlertsActivity.class);
        Host.idle(1500);
        assertTrue(Host.texts(alerts.getWindow().getDecorView()).containsAll(List.of("Gale Warning", "Beach Hazards Statement")));
        ((View) Host.find(alerts.getWindow().getDecorView(), "Beach Hazards Statement").getParent()).performClick();
        WeatherAlertDetails details = Host.follow(alerts, WeatherAlertDetails.class);
        Host.idle(1500);
        assertTrue(Host.texts(details.getWindow().getDecorView()).containsAll(List.of("Beach Hazards Statement",
                "High waves and dangerous currents along the harbor beaches through tomorrow evening.")));
    }
}
