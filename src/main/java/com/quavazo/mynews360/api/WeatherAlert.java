/*
 * Fetches the weather alerts for a zip code from the 360 API and turns the JSON array into
 * WeatherAlert objects, and registers a user's device for alert pushes. Both parse methods report
 * failure as null, and getAlertByZip turns that into an empty list. getAlert runs a full download
 * for the saved zip code on each call and scans the result.
 */
package com.quavazo.mynews360.api;

import com.quavazo.mynews360.logic.Api;
import com.quavazo.mynews360.logic.Api360;
import com.quavazo.mynews360.logic.DownloadOptions;
import com.quavazo.mynews360.logic.JsonArray;
import com.quavazo.mynews360.logic.JsonObject;
import com.quavazo.mynews360.logic.PortalSettings;

import java.util.ArrayList;

/**
 * An active weather alert for a zip code, from the 360 API.
 */
public class WeatherAlert {
    private static final String WEATHER_ALERTS = "weather/alerts/get";
    private static final String WEATHER_ALERTS_REGISTER = "weather/alerts/register";

    /**
     * Callers never see these defaults: parse returns null rather than an alert whose fields could
     * not all be read.
     */
    private long id = -1;
    private String title = "";
    private String description = "";

    /**
     * Never null: a failed download or parse gives an empty list, since WeatherBlock keeps the
     * result in a non-null list.
     */
    public static ArrayList<WeatherAlert> getAlertByZip(String zipCode) {
        Api api = new Api360(WEATHER_ALERTS, false);
        api.addParam("zip_code", zipCode);

        ArrayList<WeatherAlert> alerts = parse(api.downloadAsJsonArray());
        return alerts == null ? new ArrayList<WeatherAlert>() : alerts;
    }

    /**
     * Looks the alert up among those for the saved zip code; null when it is not there.
     */
    public static WeatherAlert getAlert(int alertId) {
        // Each call makes one download. The long id is widened-compared with the int alertId.
        for (WeatherAlert alert : getAlertByZip(PortalSettings.getZipCode())) {
            if (alert.id == alertId) {
                return alert;
            }
        }
        return null;
    }

    /**
     * Registers the zip code the user and device get weather alert pushes for.
     */
    public static void updateZipCodeForWeatherAlerts(String zipCode, long userId, String deviceId) {
        Api api = new Api360(WEATHER_ALERTS_REGISTER, 1, false, DownloadOptions.saveResponse(false));
        api.addParam("zip_code", zipCode);
        api.addParam("user_id", userId);
        api.addParam("device_id", deviceId);
        // The response is not read, so the caller is not told whether the registration went
        // through.
        api.download();
    }

    private static WeatherAlert parse(JsonObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        WeatherAlert alert = new WeatherAlert();
        // If any of Id, Title or Description cannot be read, the result is null rather than a
        // partly filled alert.
        try {
            alert.id = jsonObject.getLong("Id");
            alert.title = jsonObject.getString("Title");
            alert.description = jsonObject.getString("Description");
        } catch (Exception e) {
            return null;
        }
        return alert;
    }

    private static ArrayList<WeatherAlert> parse(JsonArray jsonArray) {
        if (jsonArray == null) {
            return null;
        }

        ArrayList<WeatherAlert> list = new ArrayList<>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                // A bad entry is only skipped: three entries where the second lacks Title give a
                // list of two. An exception from reading the array itself drops the whole list.
                WeatherAlert alert = parse(jsonArray.getJsonObject(i));
                if (alert != null) {
                    list.add(alert);
                }
            }
        } catch (Exception e) {
            return null;
        }
        return list;
    }

    public long getId() { return id; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
}
