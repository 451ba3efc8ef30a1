package com.garrevan.garrevan.view;

import com.ixritec.ralvitra.util.AppState;
import android.app.Application;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.garrevan.base.CloudBridge;
import com.garrevan.base.define.ServerConfig;
import com.garrevan.base.domain.Device;
import com.garrevan.base.domain.User;
import com.garrevan.base.define.Constant;
import com.garrevan.base.util.ActivityHolder;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.service.DeviceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The charging centre page, its "cloud" bridge and the card data it is given, with a local API server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChargingCenterWebActivityTest {

    private MockWebServer server;
    private ChargingCenterWebActivity screen;
    private ShadowWebView page;
    private CloudBridge cloud;

    @Before
    public void open() throws Exception {
        ActivityHolder.appContext = RuntimeEnvironment.getApplication();
        Constant.logDir = RuntimeEnvironment.getApplication().getFilesDir() + "/log";
        server = new MockWebServer();
        server.start();
        System.setProperty("ralvitra.api", server.url("/").toString().replaceAll("/$", ""));
        ServerConfig.applyLocalOverrides();
        AppState.cloudConnected = true;
        if (ActivityHolder.user == null) {
            ActivityHolder.user = new User();
        }
        screen = Robolectric.buildActivity(ChargingCenterWebActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        page = shadowOf(findWebView(screen.findViewById(R.id.fragment_root_layout)));
        cloud = (CloudBridge) page.getJavascriptInterface("cloud");
    }

    @After
    public void close() throws Exception {
        System.clearProperty("ralvitra.api");
        server.shutdown();
    }

    @Test
    public void pageLoadsAndItsServerCallsReachThePage() throws Exception {
        assertEquals(screen.getString(R.string.charging_center_web), page.getLastLoadedUrl());

        server.enqueue(new MockResponse().setHeader("Content-Type", "application/json")
                .setBody("{\"code\":0,\"url\":\"http:\\/\\/pay.example\\/o1\"}"));
        cloud.asyncReq("/v1/charge/order", "{\"imei\":\"8612\"}");
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("POST", request.getMethod());
        assertEquals("/v1/charge/order", request.getPath());
        assertEquals("{\"imei\":\"8612\"}", request.getBody().readUtf8());
        // backslashes of the answer are dropped before it reaches the page
        waitForPage("updateHttpResult('{\"code\":0,\"url\":\"http://pay.example/o1\"}')");

        // no server answering: the page gets a failure
        cloud.asyncReq("http://127.0.0.1:1/v1/charge/order", null);
        waitForPage("updateHttpResult('{\"code\":-1,");

        cloud.openChargingRecord();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("app_device_charging_record", shadowOf(screen).getNextStartedActivity().getAction());
    }

    @Test
    public void chosenDeviceGetsItsCardShownOnThePage() throws Exception {
        Device device = new Device();
        device.setDid("d1");
        device.setPid("pk1");
        device.setMac("AA:BB:CC:00:11:22");
        ArrayList<Device> devices = new ArrayList<>();
        devices.add(device);
        DeviceManager.getInstance().setDevices(devices);

        cloud.selectDevice();
        shadowOf(Looper.getMainLooper()).idle();
        Intent select = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("app_device_charging_sel_device", select.getAction());

        server.enqueue(new MockResponse().setHeader("Content-Type", "application/json")
                .setBody("{\"code\":0,\"data\":{\"imei\":\"8612\",\"ccid\":\"8986\",\"expireDate\":\"2025-12-31\"}}"));
        shadowOf(screen).receiveResult(select, Activity.RESULT_OK, new Intent().putExtra("deviceId", "d1"));
        assertEquals("/v1/device/imeiCard?productKey=pk1", server.takeRequest(10, TimeUnit.SECONDS).getPath());
        for (int i = 0; i < 100 && page.getLastEvaluatedJavascript() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals("updateSelectDeviceInfo('AA:BB:CC:00:11:22','8612','2025-12-31','d1','8612','8986')",
                page.getLastEvaluatedJavascript());

        server.enqueue(new MockResponse().setHeader("Content-Type", "application/json")
                .setBody("{\"code\":3,\"msg\":\"no SIM card\"}"));
        shadowOf(screen).receiveResult(select, Activity.RESULT_OK, new Intent().putExtra("deviceId", "d1"));
        server.takeRequest(10, TimeUnit.SECONDS);
        for (int i = 0; i < 100 && !"no SIM card".equals(ShadowToast.getTextOfLatestToast()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals("no SIM card", ShadowToast.getTextOfLatestToast());
    }

    private void waitForPage(String call) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String url = page.getLastLoadedUrl();
            if (url != null && url.contains(call)) {
                assertTrue(url.startsWith("javascript:if(typeof updateHttpResult == 'function')"));
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("page not called with " + call + ", last: " + page.getLastLoadedUrl());
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
