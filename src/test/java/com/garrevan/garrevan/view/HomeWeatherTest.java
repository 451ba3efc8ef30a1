/*
 * Tests the Home weather header against a local WeatherServer that counts its queries. Location
 * comes from shadowed LocationManager fixes, and the district name comes from the PlaceGeocoder
 * shadow, whose static district fixAt sets before each fix. The geocoder runs on its own thread,
 * so settle() mixes main-looper idling with short sleeps. waitFor() polls until the server's query
 * count reaches an exact target. Those counts show when the header reuses its cache and when it
 * asks again.
 */
package com.garrevan.garrevan.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.garrevan.base.core.MessageHub;
import com.garrevan.view.util.WeatherCache;
import com.garrevan.zhinengnuanju.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import standin.WeatherServer;

/**
 * Registers PlaceGeocoder so every Geocoder in this test class answers through it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeWeatherTest.PlaceGeocoder.class)
public class HomeWeatherTest extends HomeTestSupport {
    private WeatherServer weather;

    /** The geocoder names the district the test is in. */
    @Implements(Geocoder.class)
    public static class PlaceGeocoder {
        /**
         * Static so fixAt can set the district that later shadow instances read. It keeps its
         * value between tests of the class, so each fix sets it first.
         */
        static String district;

        @Implementation
        protected static boolean isPresent() {
            // Reports a geocoder as present, so code that checks Geocoder.isPresent() goes on to
            // geocode.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            // Ignores the coordinates and max, and returns one address whose only field set is the
            // sub-locality.
            Address a = new Address(Locale.US);
            a.setSubLocality(district);
            return Collections.singletonList(a);
        }
    }

    @After
    public void stopWeather() {
        weather.stop();
    }

    @Test
    public void headerShowsTheWeatherOfTheFixAndKeepsItTwelveHours() throws Exception {
        weather = new WeatherServer().start();
        weather.observe(31.23, 121.47, 18.4, "Cloudy", 40);
        weather.observe(31.19, 121.44, 17.6, "Light rain", 80);
        // The property points the app at the local server and is set before openHome() triggers
        // the first query.
        System.setProperty("weather.url", weather.url());
        // Both location permissions are granted before the screen opens, so its first fix can be
        // read.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        fixAt(31.2304, 121.4737, "Huangpu");
        openHome();
        waitFor(1);
        // The district comes from the geocoder, and 18.4 is shown without its fraction as "18°".
        assertEquals("Huangpu", text(R.id.txt_location));
        assertEquals("18°", text(R.id.txt_temp));
        assertEquals("Cloudy", text(R.id.txt_weather));
        assertEquals("57", text(R.id.txt_air_count));
        assertEquals("Good", text(R.id.txt_air_level));

        // a new fix in the same district within 12 hours keeps the cached weather
        MessageHub.sendMsg(10037);
        // After settling, the count is still 1, so the fix in the same district used the cache.
        settle();
        assertEquals(1, weather.getQueryCount());

        // another district asks again
        fixAt(31.1880, 121.4370, "Xuhui");
        MessageHub.sendMsg(10037);
        // Xuhui is a new district, so the header queries a second time and shows the second
        // observation.
        waitFor(2);
        assertEquals("Light rain", text(R.id.txt_weather));
        assertEquals("Lightly polluted", text(R.id.txt_air_level));

        // the same district, but the cache is 13 hours old
        WeatherCache.getInstance().save(new JSONObject("{\"now\":{\"temperature\":\"17\",\"weather\":\"Light rain\"}}"), System.currentTimeMillis() - 13 * 3600 * 1000L);
        // The cache is saved as 13 h old (13 * 3600 * 1000 = 46,800,000 ms back), which is past 12
        // h, so the same district triggers a third query.
        MessageHub.sendMsg(10037);
        waitFor(3);
    }

    /**
     * Sets the district before the location, so the geocode of this fix names it.
     */
    private void fixAt(double lat, double lon, String district) {
        PlaceGeocoder.district = district;
        Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        // The fix is stamped with the current time.
        l.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, l);
    }

    private String text(int id) {
        return ((TextView) home.weatherLayout.findViewById(id)).getText().toString();
    }

    /** Lets the fix (geocoded on its own thread) and any weather reply arrive. */
    private void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            idle();
            Thread.sleep(20);
        }
    }

    /**
     * Polls for up to 10 s. Once the count reaches the target it settles once more and asserts the
     * count is exact, so a surplus query fails. On timeout it fails with the count actually seen.
     */
    private void waitFor(int queries) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            settle();
            if (weather.getQueryCount() >= queries) {
                settle();
                assertEquals(queries, weather.getQueryCount());
                return;
            }
        }
        throw new AssertionError("weather asked " + weather.getQueryCount() + " times, not " + queries);
    }
}
