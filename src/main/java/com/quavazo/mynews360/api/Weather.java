/*
 * Fetches current weather and forecast entries through the Api360 back end and parses them from
 * JSON with weather, main, sys and list keys. The getters convert raw values on demand:
 * temperatures go from Kelvin to Fahrenheit, and second-based timestamps become Date objects and
 * formatted strings. The API key, the enabled flag and the icon-name map are static, so they are
 * shared by every instance, and overrideApiKey and overrideWeatherMap must run before the requests
 * or lookups that should see them.
 */
package com.quavazo.mynews360.api;

import com.quavazo.mynews360.logic.Api;
import com.quavazo.mynews360.logic.Api360;
import com.quavazo.mynews360.logic.App360;
import com.quavazo.mynews360.logic.JsonArray;
import com.quavazo.mynews360.logic.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class Weather {
    /**
     * Sent as app_id on both requests; overrideApiKey replaces it for all later calls.
     */
    private static String _apiKey = "YOUR_WEATHER_API_KEY";

    private static final String WEATHER_CURRENT = "/weather/info/get";
    private static final String WEATHER_FORECAST = "weather/forecast/get";

    private String main = "";
    private String description = "";
    private String icon = "";
    private float temp = 0f;
    private float temp_min = 0f;
    private float temp_max = 0f;
    /**
     * Filled only by getForcast, which appends to it and returns this same list.
     */
    private ArrayList<com.quavazo.mynews360.api.Weather> forecast;
    /**
     * dt, sunrise and sunset hold seconds; a -1 left unread turns into one second before the epoch
     * in the Date getters.
     */
    private int dt = -1;
    private int sunrise = -1;
    private int sunset = -1;
    private String name = "";

    private static int cityid;

    public Weather() {
        forecast = new ArrayList<com.quavazo.mynews360.api.Weather>();
    }

    /**
     * Public and static, so every Weather instance and every caller shares, and can change, one
     * icon-code-to-name map.
     */
    public static HashMap<String, String> hmWeatherIcons = new HashMap<>();

    // default mapping of weather icon codes to drawable names
    static {
        hmWeatherIcons.put("01d", "weather_clear");
        hmWeatherIcons.put("02d", "weather_few");
        hmWeatherIcons.put("03d", "weather_few");
        hmWeatherIcons.put("04d", "weather_broken");
        hmWeatherIcons.put("09d", "weather_shower");
        hmWeatherIcons.put("10d", "weather_rain");
        hmWeatherIcons.put("11d", "weather_tstorm");
        hmWeatherIcons.put("13d", "weather_snow");
        hmWeatherIcons.put("50d", "weather_mist");
        hmWeatherIcons.put("01n", "weather_moon");
        hmWeatherIcons.put("02n", "weather_few_night");
        hmWeatherIcons.put("03n", "weather_few_night");
        hmWeatherIcons.put("04n", "weather_broken");
        hmWeatherIcons.put("09n", "weather_shower");
        hmWeatherIcons.put("10n", "weather_rain_night");
        hmWeatherIcons.put("11n", "weather_tstorm");
        hmWeatherIcons.put("13n", "weather_snow");
        hmWeatherIcons.put("50n", "weather_mist");
    }

    /**
     * Only setEnabled writes this field, so once it is true it stays true for as long as the class
     * is loaded.
     */
    private static boolean _enabled = false;
    public static void setEnabled(){
        _enabled = true;
    }
    public static boolean isEnabled() { return _enabled; }

    /**
     * Returns null when the download fails or when the body does not parse.
     */
    public static Weather getCurrentConditions(String zipCode ) {
        Api api = new Api360( WEATHER_CURRENT, false );
        api.addParam("zip_code", zipCode);
        api.addParam("app_id", _apiKey);
        api.addParam("portal_id",App360.getPortalId());

        JsonObject jsonObject = api.downloadAsJsonObject();
        if ( jsonObject == null ) {
            return null;
        }
        Weather weather = parse(jsonObject);
        return weather;
    }
    public static void overrideApiKey(String key) { _apiKey = key; }
    /**
     * Copies each entry into the shared static map, replacing codes that are already there and
     * keeping the rest; the change affects every instance, even though it is called on one.
     */
    public void overrideWeatherMap(HashMap<String, String> map) {
        for(String key : map.keySet()){
            hmWeatherIcons.put(key, map.get(key));
        }
    }
    public static Weather parse(JsonObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        Weather weather = new Weather();

        try {

            // Only the first element is read; an empty array makes get(0) throw, so the whole
            // parse returns null.
            JsonArray ja = jsonObject.getJsonArray("weather");
            if (ja != null) {
                JsonObject weatherObj = (JsonObject) ja.get(0);
                weather.main = weatherObj.getString("main");
                weather.description = weatherObj.getString("description");
                weather.icon = weatherObj.getString("icon");
            }

            JsonObject mainObj = jsonObject.getJsonObject("main");
            if (mainObj != null) {
                weather.temp = mainObj.getFloat("temp");
                weather.temp_max = mainObj.getFloat("temp_max");
                weather.temp_min = mainObj.getFloat("temp_min");
            }

            // dt uses the strict getInt, so an object without it is rejected, while id, name,
            // sunrise and sunset fall back to the optInt or optString defaults.
            cityid = jsonObject.optInt("id");
            weather.dt = jsonObject.getInt("dt");
            weather.name = jsonObject.optString("name");

            JsonObject sysObj = jsonObject.getJsonObject("sys");
            if (sysObj != null) {
                weather.sunrise = sysObj.optInt("sunrise");
                weather.sunset = sysObj.optInt("sunset");
            }

        } catch (Exception e) {
            return null;
        }
        return weather;
    }


    /**
     * Each list entry goes through the same parse used for current conditions. Entries that fail
     * are skipped, but a missing list or any thrown error returns null. A second call on the same
     * instance appends to the entries left by the first.
     */
    public ArrayList<Weather> getForcast(String zipCode) {
        Api api = new Api360( WEATHER_FORECAST, false );
        api.addParam("zip_code", zipCode);
        api.addParam("app_id", _apiKey);

        JsonObject jsonObject = api.downloadAsJsonObject();
        if (jsonObject == null) {
            return null;
        }

        try {
            JsonArray ja = jsonObject.getJsonArray("list");
            for (int i = 0; i < ja.length(); i++) {
                Weather weather = parse((JsonObject) ja.get(i));
                if (weather != null) forecast.add(weather);
            }
        } catch (Exception e) {
            return null;
        }

        return forecast;
    }

    public String getMain() { return main; }
    public String getDescription() { return description; }
    public String getIcon() { return icon; }
    /**
     * Example: a temp of 293.15 gives 1.8 × 20 + 32 = 68.
     */
    public float getTemp() { return (float) (1.8f * (temp - 273.15f) + 32f);
    }
    public float getMaxTemp() { return (float) (1.8f * (temp_max - 273.15f) + 32f); }
    public float getMinTemp() { return (float) (1.8f * (temp_min - 273.15f) + 32f); }
    /**
     * dt is widened to long before multiplying by 1000, because a seconds value such as
     * 2,000,000,000 times 1000 overflows an int. The pattern formats in the default time zone and
     * locale, for example 3:05 PM.
     */
    public String getTimeString() { try { return new SimpleDateFormat("h:mm a").format(new Date(((long) dt) * 1000)); } catch (Exception ex) { return null; } }
    public String getDateString() { try { return new SimpleDateFormat("MMM dd").format(new Date(((long) dt) * 1000)); } catch (Exception ex) { return null; } }
    public Date getDate() { return new Date(((long) dt) * 1000);}
    /**
     * Both values are compared in milliseconds; if sunrise is still -1, no date after the epoch
     * counts as before it.
     */
    public boolean isBeforeSunrise(Date date) { return date.before(new Date(((long) sunrise) * 1000)); }
    public Date getSunset() { return new Date(((long) sunset) * 1000); }
    public Date getSunrise() { return new Date(((long) sunrise) * 1000); }
    public boolean isBeforeSunset(Date date) {return date.before(new Date(((long) sunset) * 1000)); }
    public String getName() {return name;}
    public String getSunriseString() { try { return new SimpleDateFormat("h:mm a").format(new Date(((long) sunrise) * 1000)); } catch (Exception ex) { return null; } }
    public String getSunsetString() { try { return new SimpleDateFormat("h:mm a").format(new Date(((long) sunset) * 1000)); } catch (Exception ex) { return null; } }
}
