/*
 * Drives WifiSmartConfigStatusActivity through the "app_wifi_smart_config_status" action, with
 * fixed Wi-Fi credentials and the heater model. Going by the tests, oper_type 4 adds a new heater,
 * 5 updates a bound heater's Wi-Fi and 6 resets one, with deviceId set for the last two. A
 * StandInHeater is powered on over BLE or listens for SmartConfig. The tests wait in real time on
 * the store's bindings and users, then check the screen's close, dialogs and toasts and what the
 * heater received.
 */
package com.garrevan.garrevan.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.garrevan.base.core.DialogWrapper;
import com.garrevan.base.core.MessageHub;
import com.garrevan.zhinengnuanju.R;
import com.ralvitra.bleconfig.BleTestSupport;
import com.ralvitra.bleconfig.StandInHeater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.ApiServerCatalog;
import standin.ApiServerStore;

@RunWith(RobolectricTestRunner.class)
public class WifiSmartConfigStatusActivityTest extends ConfigTestSupport {

    private Activity open(int operType, String deviceId) throws Exception {
        // start, from the base class, launches the screen through its action with these extras.
        return start("app_wifi_smart_config_status", extras(operType, deviceId));
    }

    private Intent extras(int operType, String deviceId) {
        // deviceId is null when a new heater is added.
        Intent extras = new Intent(app, WifiSmartConfigStatusActivity.class);
        extras.putExtra("wifiSSID", "HomeNet");
        extras.putExtra("wifiPwd", "pw-2.4G");
        extras.putExtra("deviceModel", ApiServerCatalog.HEATER_MODEL);
        extras.putExtra("oper_type", operType);
        extras.putExtra("deviceId", deviceId);
        return extras;
    }

    @Test
    public void bleProvisioningBindsTheHeaterAtTheCloud() throws Exception {
        StandInHeater heater = heater("HT7700A1", "A4:C1:38:00:00:01");
        heater.powerOn();
        Activity screen = open(4, null);
        // Up to 8 s of real time for the bind to reach the store, then up to 3 s for the screen to
        // close.
        BleTestSupport.await("bind", 8000, () -> store.binding(alice.uid, "HT7700A1") != null);
        BleTestSupport.await("screen closes", 3000, screen::isFinishing);
        assertEquals("HomeNet", heater.ssid);
        assertEquals("pw-2.4G", heater.password);
        // Exactly one SSID frame reached the heater.
        assertEquals(1, heater.ssidFrames);
        assertTrue(store.binding(alice.uid, "HT7700A1").host);
    }

    @Test
    public void aHeaterReportedOffTheMainThreadIsConfiguredToo() throws Exception {
        StandInHeater heater = heater("HT7700A6", "A4:C1:38:00:00:06");
        open(4, null);
        Thread radio = new Thread(heater::powerOn); // a stack reporting scans on a thread of its own
        radio.start();
        // join ensures all scan reports came from the other thread before the wait begins.
        radio.join();
        BleTestSupport.await("bind", 8000, () -> store.binding(alice.uid, "HT7700A6") != null);
    }

    @Test
    public void aHeaterBoundElsewhereOffersItsResetAndOtherErrorsShowTheirText() throws Exception {
        StandInHeater heater = heater("HT7700A7", "A4:C1:38:00:00:07");
        ApiServerStore.Account bob = store.addAccount("bob", "secret");
        // bob holds the heater as host, so alice's add ends in the bind-limit dialog showing
        // ApiServerStore.BIND_LIMIT.
        store.bind(bob.uid, "HT7700A7", true);
        heater.powerOn();
        Activity screen = open(4, null);
        BleTestSupport.await("bind limit dialog", 8000, () -> ShadowDialog.getLatestDialog() instanceof DialogWrapper);
        assertEquals(screen.getString(R.string.tip_add_max_count, ApiServerStore.BIND_LIMIT),
                ((DialogWrapper) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
        MessageHub.sendMsg(2040, "device list failed"); // an unlisted code with its reason
        idle();
        assertEquals("device list failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingTheScreenEndsItsBleSession() throws Exception {
        ActivityController<WifiSmartConfigStatusActivity> c =
                Robolectric.buildActivity(WifiSmartConfigStatusActivity.class, extras(4, null)).setup();
        idle();
        // The screen is destroyed before the heater powers on; after 500 ms of real time and an
        // idle, the heater has seen no connection.
        c.pause().stop().destroy();
        StandInHeater heater = heater("HT7700A8", "A4:C1:38:00:00:08");
        heater.powerOn();
        Thread.sleep(500);
        idle();
        assertEquals(0, heater.connections);
    }

    @Test
    public void aDeniedBlePermissionClosesTheScreen() throws Exception {
        // With both location permissions denied, the screen asks for them; the answer reuses its
        // request code and denies each one asked.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Activity screen = open(4, null);
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        int[] denied = new int[asked.requestedPermissions.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void smartConfigAloneFindsAndBindsTheHeater() throws Exception {
        StandInHeater heater = heater("HT7700A2", "A4:C1:38:00:00:02");
        // The heater's SmartConfig port is set as a system property before opening, and powerOn is
        // never called, so the heater can only be found through SmartConfig.
        System.setProperty("smartconfig.port", String.valueOf(heater.listenSmartConfig()));
        Activity screen = open(4, null);
        BleTestSupport.await("bind", 8000, () -> store.binding(alice.uid, "HT7700A2") != null);
        BleTestSupport.await("screen closes", 3000, screen::isFinishing);
        assertEquals("HomeNet", heater.ssid);
        await(2003); // the device list reloaded after the bind must not turn it into a failure
        idle();
        // No retry button and the tip_user_device_binded toast show the result stayed a success.
        assertEquals(View.GONE, screen.findViewById(R.id.retry_btn).getVisibility());
        assertEquals(screen.getString(R.string.tip_user_device_binded), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wifiUpdateOfABoundHeaterEndsInSuccess() throws Exception {
        StandInHeater heater = heater("HT7700A3", "A4:C1:38:00:00:03");
        // alice already holds the heater as host, and the update is opened with its did.
        store.bind(alice.uid, "HT7700A3", true);
        heater.powerOn();
        Activity screen = open(5, "HT7700A3");
        BleTestSupport.await("screen closes", 8000, screen::isFinishing);
        idle();
        assertEquals("pw-2.4G", heater.password);
        // its own 3005 notice must not turn the result into a failure
        assertEquals(screen.getString(R.string.tip_update_wifi_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resetOverBleClearsTheHeatersUsers() throws Exception {
        StandInHeater heater = heater("HT7700A5", "A4:C1:38:00:00:05");
        store.bind(alice.uid, "HT7700A5", true);
        heater.powerOn();
        Activity screen = open(6, "HT7700A5");
        // The reset is done once the store lists no users for the heater.
        BleTestSupport.await("reset", 8000, () -> store.usersOf("HT7700A5").isEmpty());
        BleTestSupport.await("screen closes", 3000, screen::isFinishing);
    }

    @Test
    public void aHeaterThatNeverAnswersEndsInTheTimeoutErrorThenRetryBindsIt() throws Exception {
        // connectCloud runs before the heater powers on and the screen opens.
        connectCloud();
        StandInHeater heater = heater("HT7700A4", "A4:C1:38:00:00:04");
        heater.answers = false;
        heater.powerOn();
        Activity screen = open(4, null);
        // Moves the main looper's clock on 61 s without real waiting, past the screen's timeout,
        // which shows the retry button, the error tip and the failure toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.retry_btn).getVisibility());
        assertEquals(screen.getString(R.string.config_err_phone_net_err),
                ((TextView) screen.findViewById(R.id.tv_conn_tip)).getText().toString());
        assertEquals(screen.getString(R.string.tip_add_device_fail), ShadowToast.getTextOfLatestToast());

        heater.answers = true;
        // With the heater answering again, retry alone leads to a binding.
        screen.findViewById(R.id.retry_btn).performClick();
        BleTestSupport.await("bind", 8000, () -> !store.usersOf("HT7700A4").isEmpty());
    }
}
