/*
 * Tests the Wi-Fi form opened by action app_config_set_wifi, on a phone joined to HomeNet and
 * logged in to the cloud through connectCloud in the @Before. open() passes model, add type and
 * config origin; next() types a password, taps Next and returns the intent started, if any. The
 * tests check where Next leads for each add type and origin, the saved password and the mask
 * toggle. They also check that Next starts nothing when Wi-Fi or location is off or the network
 * name is empty.
 */
package com.garrevan.garrevan.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;

import com.garrevan.base.data.PreferenceUtils;
import com.garrevan.zhinengnuanju.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.ApiServerCatalog;

@RunWith(RobolectricTestRunner.class)
public class ConfigSetWifiActivityTest extends ConfigTestSupport {

    @Before
    public void onHomeWifi() throws Exception {
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The form shows the SSID set on this connection info, as the HomeNet check in the first
        // test confirms.
        shadowOf(info).setSSID("HomeNet");
        shadowOf(info).setFrequency(2437);
        shadowOf(wm).setConnectionInfo(info);
        connectCloud();
    }

    private Activity open(String model, String addType, int configFrom) throws Exception {
        Intent extras = new Intent();
        extras.putExtra("deviceModel", model);
        extras.putExtra("deviceAddType", addType);
        // Origin 1 is what the catalogue search sends, and origin 2 is what the BLE strip and BLE
        // search send.
        extras.putExtra("deviceConfigFrom", configFrom);
        return start("app_config_set_wifi", extras);
    }

    /** Types the password, taps Next and returns the screen it opened (null if none). */
    private Intent next(Activity screen, String password) {
        ((EditText) screen.findViewById(R.id.bind_wifi_password)).setText(password);
        // The idle lets posted work finish; getNextStartedActivity then returns null when the
        // click was refused.
        screen.findViewById(R.id.bind_step2_btn).performClick();
        idle();
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void nextRoutesByAddTypeAndKeepsTheNetwork() throws Exception {
        Activity screen = open(ApiServerCatalog.HEATER_MODEL, null, 1);
        assertEquals("HomeNet", ((TextView) screen.findViewById(R.id.bind_wifi_name)).getText().toString());
        // A null add type with origin 1 leads to smart config with config type 1, add type 300 and
        // operation type 4, carrying the SSID and password.
        Intent smart = next(screen, "pw-1");
        assertEquals("app_wifi_smart_config_status", smart.getAction());
        assertEquals(1, smart.getIntExtra("deviceConfigType", 0));
        assertEquals("300", smart.getStringExtra("deviceAddType"));
        assertEquals("HomeNet", smart.getStringExtra("wifiSSID"));
        assertEquals("pw-1", smart.getStringExtra("wifiPwd"));
        assertEquals(4, smart.getIntExtra("oper_type", 0));
        // Next stores the password under wifiPassword, which is what lets the form fill it in
        // again later.
        assertEquals("pw-1", PreferenceUtils.getString("wifiPassword", null));

        // A BLE model with add type 700 leads to the BLE status screen with config type 3.
        Intent ble = next(open(ApiServerCatalog.BLE_HEATER_MODEL, "700", 1), "pw-2");
        assertEquals("app_ble_config_status", ble.getAction());
        assertEquals(3, ble.getIntExtra("deviceConfigType", 0));

        // Origin 2 sends even the Wi-Fi model to the BLE status screen and passes the origin on.
        Intent found = next(open(ApiServerCatalog.HEATER_MODEL, null, 2), "pw-3");
        assertEquals("app_ble_config_status", found.getAction());
        assertEquals(2, found.getIntExtra("deviceConfigFrom", 0));

        // the saved password comes back for the same network
        Activity again = open(ApiServerCatalog.HEATER_MODEL, null, 1);
        // pw-3 is expected because each Next overwrote the stored value and this one came last.
        assertEquals("pw-3", ((EditText) again.findViewById(R.id.bind_wifi_password)).getText().toString());
    }

    @Test
    public void aConnectivityChangeWithoutWifiInfoLeavesTheForm() throws Exception {
        Activity screen = open(ApiServerCatalog.HEATER_MODEL, null, 1);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the Wi-Fi network info and broadcasting a connectivity change must leave both
        // the shown name and the Next button as they were.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        idle();
        assertEquals("HomeNet", ((TextView) screen.findViewById(R.id.bind_wifi_name)).getText().toString());
        assertTrue(screen.findViewById(R.id.bind_step2_btn).isEnabled());
    }

    @Test
    public void theEyeMasksThenShowsThePassword() throws Exception {
        Activity screen = open(ApiServerCatalog.HEATER_MODEL, null, 1);
        EditText pwd = (EditText) screen.findViewById(R.id.bind_wifi_password);
        screen.findViewById(R.id.bind_device_hide_pwd).performClick();
        // The first tap masks the password and the second shows it; the input type alternates
        // between the two password variations of TYPE_CLASS_TEXT.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, pwd.getInputType());
        screen.findViewById(R.id.bind_device_hide_pwd).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, pwd.getInputType());
    }

    @Test
    public void withWifiOrLocationOffNextIsRefused() throws Exception {
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(false);
        Activity noWifi = open(ApiServerCatalog.HEATER_MODEL, null, 1);
        assertFalse(noWifi.findViewById(R.id.bind_step2_btn).isEnabled());
        // performClick calls the listener even on a disabled view, so the null intent and the
        // tip_wifi_not_open toast show that the handler itself refuses.
        assertNull(next(noWifi, "pw"));
        assertEquals(noWifi.getString(R.string.tip_wifi_not_open), ShadowToast.getTextOfLatestToast());

        // Wi-Fi is turned back on so that only the disabled GPS provider can cause the second
        // refusal.
        wm.setWifiEnabled(true);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Activity noLocation = open(ApiServerCatalog.HEATER_MODEL, null, 1);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing()); // asks to turn location on
        assertNull(next(noLocation, "pw"));
        assertEquals(noLocation.getString(R.string.tip_location_permission_not_allowed),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEmptyNetworkNameIsRefused() throws Exception {
        Activity screen = open(ApiServerCatalog.HEATER_MODEL, null, 1);
        ((TextView) screen.findViewById(R.id.bind_wifi_name)).setText("");
        // The name is cleared after the form filled it in, so Next reads an empty SSID and shows
        // tip_wifi_SSID_null instead of starting a screen.
        assertNull(next(screen, "pw"));
        assertEquals(screen.getString(R.string.tip_wifi_SSID_null), ShadowToast.getTextOfLatestToast());
    }
}
