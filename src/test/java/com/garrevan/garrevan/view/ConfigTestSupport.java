package com.garrevan.garrevan.view;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.garrevan.base.CloudWindowApp;
import com.garrevan.base.ProductCatalog;
import com.garrevan.garrevan.adapter.ApiTestSupport;
import com.ixritec.ralvitra.RalvitraSDK;
import com.ixritec.ralvitra.bean.export.User;
import com.ixritec.ralvitra.util.Server;
import com.ralvitra.bleconfig.BleTestSupport;
import com.ralvitra.bleconfig.StandInHeater;
import com.garrevan.zhinengnuanju.HostedApp;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.List;

import standin.ApiServerCatalog;
import standin.ApiServerStore;
import standin.CloudServer;
import standin.CloudStore;

/**
 * Network config screens against the stand-ins: the HTTP API server (signed in as alice), the
 * product catalogue loaded from it, a phone with location, Bluetooth and Wi-Fi on, and heaters
 * that answer over BLE (and SmartConfig on loopback).
 */
@Config(application = HostedApp.class)
public abstract class ConfigTestSupport extends ApiTestSupport {
    protected static final byte[] KEY = {0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88};
    protected Application app;
    /**
     * Controllers of every started screen, so closeAll can destroy them after each test.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /** Powered off after each test. */
    protected final List<StandInHeater> heaters = new ArrayList<>();
    private CloudServer cloud;

    @Before
    public void phoneReady() throws Exception {
        app = RuntimeEnvironment.getApplication();
        BleTestSupport.phoneReady(app);
        ((CloudWindowApp) app).onPrivacyAgreed();
        ProductCatalog.getInstance().selectProduct(ApiServerCatalog.TID, true);
        // Both messages are awaited before any test starts a screen.
        await(2017);
        await(2099);
        // SmartConfig goes to loopback; a port nobody listens on unless a test's heater does
        try (DatagramSocket unused = new DatagramSocket()) {
            System.setProperty("smartconfig.port", String.valueOf(unused.getLocalPort()));
        }
        System.setProperty("smartconfig.host", "127.0.0.1");
    }

    @After
    public void closeAll() throws Exception {
        // Screens go first, then heaters are powered off, the app shut down and the cloud stopped;
        // the properties are cleared so the next test starts without them.
        for (ActivityController<?> c : screens) {
            c.pause().stop().destroy();
        }
        for (StandInHeater h : heaters) {
            h.powerOff();
        }
        HostedApp.shutDown();
        if (cloud != null) {
            cloud.stop();
        }
        System.clearProperty("smartconfig.port");
        System.clearProperty("smartconfig.host");
        System.clearProperty("ralvitra.cloud");
        System.clearProperty("ralvitra.api");
    }

    /** A Wi-Fi heater of the catalogue, known to the cloud under did with the key it sends. */
    protected StandInHeater heater(String did, String mac) {
        StandInHeater h = new StandInHeater("MTLINK_" + ApiServerCatalog.HEATER_MODEL, mac, "A4:C1:38:00:00:99", did,
                ApiServerCatalog.HEATER_MODEL, KEY);
        store.addDevice(did, ApiServerCatalog.HEATER_MODEL, h.keyText(), "Heater " + did, null);
        heaters.add(h);
        return h;
    }

    /** Starts the screen Android resolves the action to, with these extras. */
    protected Activity start(String action, Intent extras) throws Exception {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(extras);
        // MATCH_DEFAULT_ONLY finds only activities declaring CATEGORY_DEFAULT, hence the category
        // added above; with no match resolveActivity gives null and this line throws.
        ActivityInfo ai = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo;
        return start(Class.forName(ai.name).asSubclass(Activity.class), intent);
    }

    protected Activity start(Class<? extends Activity> cls, Intent intent) {
        // setup() takes the screen through create, start and resume; the controller is kept for
        // closeAll.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
        screens.add(c);
        idle();
        return c.get();
    }

    /** Logs the app's cloud client in to a stand-in cloud sharing the API server's data. */
    protected void connectCloud() throws Exception {
        // The cloud store is built on the API server's store, so devices added to either are seen
        // by both.
        CloudStore cloudStore = new CloudStore(store);
        ApiServerStore.Account me = cloudStore.addAccount("carol", "secret");
        signIn(me.uid, me.apiKey);
        cloud = new CloudServer(cloudStore);
        // The cloud and API addresses are set before applyLocalOverrides and the SDK login that
        // follow.
        System.setProperty("ralvitra.cloud", cloud.getHost() + ":" + cloud.getLoginPort());
        System.setProperty("ralvitra.api", server.url());
        com.garrevan.base.define.ServerConfig.applyLocalOverrides();
        Server.loginAddr = null;
        RalvitraSDK.getMessageManager().bindCloudService();
        idle();
        RalvitraSDK.login(new User("carol", "secret"));
        // Waits for message 1007, then polls up to 5 s until the message manager reports a
        // connection.
        await(1007);
        BleTestSupport.await("cloud login", 5000, () -> RalvitraSDK.getMessageManager().isServerConnected());
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
