package com.garrevan.garrevan.util;

import com.garrevan.base.util.LogUtil;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Current weather of a place from the weather server:
 * {now:{temperature, weather, aqiDetail:{aqi, quality}}}.
 * The server address is the setting "weather.url" (system property).
 */
public class WeatherApi {

    private static final String TAG = "WeatherApi";
    private static final String DEFAULT_URL = "http://weather.iot-cloud.example/v1/now";

    /** Blocking; call it off the main thread. Null when the server gives no usable answer. */
    public static JSONObject queryWeather(String lat, String lon) {
        HttpURLConnection conn = null;
        try {
            // lat and lon are URL-encoded; a null coordinate makes encode throw, which ends below
            // as a failed query.
            String url = System.getProperty("weather.url", DEFAULT_URL)
                    + "?lat=" + URLEncoder.encode(lat, "UTF-8") + "&lon=" + URLEncoder.encode(lon, "UTF-8");
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Ten seconds each for connecting and for reading.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                LogUtil.logWarn(TAG, "weather query failed: HTTP " + conn.getResponseCode());
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // read gives -1 at the end of the body.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            JSONObject json = new JSONObject(out.toString("UTF-8"));
            // An answer without a now object counts as unusable.
            return json.optJSONObject("now") != null ? json : null;
        } catch (Exception e) {
            LogUtil.logWarn(TAG, "weather query failed: " + e);
            return null;
        } finally {
            // Runs on every path, including the early return.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
