/*
 * Drives the home screen's weather block, and the forecast and alert screens behind it, against
 * the per-test server. Each test first stores a zip code in PortalSettings, launches HomeActivity
 * and waits for the block's temperature. It then either types a new zip into the block's editor or
 * clicks the block to open the forecast, and follows a chain of screens from there.
 */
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
        // Waits for the temperature before looking up txTemp, so the block is filled; the block is
        // taken as that view's parent.
        Host.shown(home, "58°");
        return (View) home.findViewById(R.id.txTemp).getParent();
    }

    private static void typeZip(View block, String zip) {
        // Clicking the city name opens the zip editor; the done action then submits, as the
        // keyboard would.
        block.findViewById(R.id.llCityName).performClick();
        EditText edit = block.findViewById(R.id.edtxZip);
        edit.setText(zip);
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /** The texts of the view once all of expected show. */
    private static List<String> shown(View view, String... expected) {
        // Waits until every expected text shows and returns the texts, which the callers check
        // again.
        return Host.shown(view, t -> t.containsAll(List.of(expected)));
    }

    @Test
    public void homeBlockShowsCurrentWeatherAndTakesANewZip() {
        // Stored before launch, so the home screen starts with 49855.
        PortalSettings.setZipCode("49855");
        HomeActivity home = Host.launch(HomeActivity.class);
        View block = weatherBlock(home);
        assertTrue(Host.texts(block).toString(), shown(block, "58°", "broken clouds", "2").containsAll(List.of("58°", "broken clouds", "2")));
        typeZip(block, "49866");
        assertTrue(Host.texts(block).toString(), shown(block, "61°", "clear sky").containsAll(List.of("61°", "clear sky")));
        // An accepted zip is saved back to PortalSettings.
        assertEquals("49866", PortalSettings.getZipCode());
        // With no alerts for the new zip, the alerts line is GONE, taking no space.
        assertEquals(View.GONE, block.findViewById(R.id.txAlerts).getVisibility());
        // its forecast shows a day below zero with its own high
        block.performClick();
        ForcastActivity forecast = Host.follow(home, ForcastActivity.class);
        assertTrue(Host.texts(forecast.getWindow().getDecorView()).toString(), shown(forecast.getWindow().getDecorView(), "-12° / -3°").contains("-12° / -3°"));
    }

    @Test
    public void aShortZipIsRefused() {
        PortalSettings.setZipCode("49855");
        View block = weatherBlock(Host.launch(HomeActivity.class));
        // Three digits must bring a dialog with the "Requires valid zipcode" text, and the stored
        // zip must stay unchanged.
        typeZip(block, "498");
        assertTrue(Host.until(() -> ShadowDialog.getLatestDialog() != null
                && Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Requires valid zipcode")));
        assertEquals("49855", PortalSettings.getZipCode());
    }

    @Test
    public void weatherBlockOpensTheForecast() {
        PortalSettings.setZipCode("49855");
        HomeActivity home = Host.launch(HomeActivity.class);
        weatherBlock(home).performClick();
        ForcastActivity forecast = Host.follow(home, ForcastActivity.class);
        // Tomorrow's label, with a three-letter month and a two-digit day; 86 400 000 ms is one
        // day.
        String tomorrow = new SimpleDateFormat("MMM dd").format(new Date(System.currentTimeMillis() + 86_400_000L));
        List<String> expected = List.of("Gale Warning", "+2", "Today", "broken clouds",
                "4-Day Forecast", tomorrow, "47° / 55°", "light rain", "50° / 66°", "thunderstorm", "48° / 70°", "few clouds");
        // containsAll checks only presence, so the order of expected does not matter.
        List<String> texts = Host.shown(forecast, t -> t.containsAll(expected));
        assertTrue(texts.toString(), texts.containsAll(expected));
    }

    @Test
    public void forecastAlertOpensTheAlertsAndOneAlertsDetails() {
        PortalSettings.setZipCode("49855");
        HomeActivity home = Host.launch(HomeActivity.class);
        weatherBlock(home).performClick();
        ForcastActivity forecast = Host.follow(home, ForcastActivity.class);
        Host.shown(forecast, "Gale Warning");
        ((View) Host.find(forecast.getWindow().getDecorView(), "Gale Warning").getParent()).performClick();
        WeatherAlertsActivity alerts = Host.follow(forecast, WeatherAlertsActivity.class);
        assertTrue(Host.shown(alerts, t -> t.containsAll(List.of("Gale Warning", "Beach Hazards Statement"))).contains("Beach Hazards Statement"));
        ((View) Host.find(alerts.getWindow().getDecorView(), "Beach Hazards Statement").getParent()).performClick();
        WeatherAlertDetails details = Host.follow(alerts, WeatherAlertDetails.class);
        List<String> alert = List.of("Beach Hazards Statement", "High waves and dangerous currents along the harbor beaches through tomorrow evening.");
        // The details must show the alert's title and its full text.
        assertTrue(Host.shown(details, t -> t.containsAll(alert)).containsAll(alert));
    }
}
