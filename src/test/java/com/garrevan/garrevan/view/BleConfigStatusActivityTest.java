/*
 * Drives the BLE network-config status screen, resolved from its "app_ble_config_status" action by
 * ConfigTestSupport.start, against a heater object that answers over BLE and the API store. The
 * first test seeds the store with the heater's device and a model-map row for its code WJ001. It
 * then waits until alice holds a binding and checks what the heater received. The second test
 * denies location permission and replays the permission result, then checks that the screen
 * finishes and shows its reason as a toast. Heaters added to the inherited heaters list are
 * powered off after each test.
 */
package com.garrevan.garrevan.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.garrevan.zhinengnuanju.R;

import com.ralvitra.bleconfig.BleTestSupport;
import com.ralvitra.bleconfig.StandInHeater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import standin.ApiServerCatalog;

@RunWith(RobolectricTestRunner.class)
public class BleConfigStatusActivityTest extends ConfigTestSupport {

    @Test
    public void genericModuleIsMappedThroughTheCloudThenConfiguredAndBound() throws Exception {
        StandInHeater heater = new StandInHeater("MTLINK", "A4:C1:38:00:01:01", "A4:C1:38:00:01:02", "GW0001",
                ApiServerCatalog.BLE_HEATER_MODEL, KEY);
        // The modelAndPin assertion below expects pin 7788, which appears only in the model-map
        // row for WJ001, so configType 1 and this code are what tie the heater to that row.
        heater.configType = 1;
        heater.thirdModelCode = "WJ001";
        heaters.add(heater);
        // The device record carries the heater's own keyText(), the same key the heater was built
        // with.
        store.addDevice("GW0001", ApiServerCatalog.BLE_HEATER_MODEL, heater.keyText(), "Water heater", null);
        store.addModelMap("WJ001", ApiServerCatalog.BLE_HEATER_MODEL, "7788");
        // Powering on last means every record the flow looks up already exists when the heater
        // becomes visible.
        heater.powerOn();

        Intent extras = new Intent();
        extras.putExtra("wifiSSID", "HomeNet");
        extras.putExtra("wifiPwd", "pw");
        extras.putExtra("deviceModel", ApiServerCatalog.BLE_HEATER_MODEL);
        extras.putExtra("deviceAddType", "700");
        // Config type 3 with add type 700 is what ConfigSetWifiActivityTest expects Next to send
        // for the BLE heater, so these extras match what that form passes on.
        extras.putExtra("deviceConfigType", 3);
        start("app_ble_config_status", extras);

        // Polls for up to 8000 ms until alice has a binding for GW0001; the checks below only read
        // what the heater and store recorded by then.
        BleTestSupport.await("bind", 8000, () -> store.binding(alice.uid, "GW0001") != null);
        // The expected value is the model followed directly by the pin, with no separator, e.g.
        // BLE_HEATER_MODEL + "7788".
        assertEquals(ApiServerCatalog.BLE_HEATER_MODEL + "7788", heater.modelAndPin);
        assertEquals("HomeNet", heater.ssid);
        assertTrue(store.binding(alice.uid, "GW0001").host);
    }

    @Test
    public void aDeniedBlePermissionClosesTheScreenWithItsReason() throws Exception {
        // The test relies on the screen requesting permissions when it starts;
        // getLastRequestedPermission below would otherwise return null.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Intent extras = new Intent();
        extras.putExtra("deviceModel", ApiServerCatalog.BLE_HEATER_MODEL);
        Activity screen = start("app_ble_config_status", extras);
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        // Robolectric does not answer a permission request by itself, so the denial is replayed
        // with the screen's own request code and one PERMISSION_DENIED per requested permission.
        int[] denied = new int[asked.requestedPermissions.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        assertTrue(screen.isFinishing());
        assertEquals(screen.getString(R.string.tip_location_permission_not_allowed), ShadowToast.getTextOfLatestToast());
    }
}
