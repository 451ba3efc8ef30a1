/*
 * Tests the charging centre web screen through the Java object its WebView exposes under the name
 * cloud, with a MockWebServer answering the HTTP calls that object makes. open() builds the
 * screen, finds the WebView by walking the view tree and takes the CloudBridge from Robolectric's
 * shadow. Each test calls bridge methods and then polls the main looper, sleeping between polls,
 * until the page is called back. One test covers asyncReq and openChargingRecord; the other covers
 * selectDevice and the SIM card data sent for the chosen device. The web server is shut down after
 * each test.
 */
package com.garrevan.garrevan.view;

import android.app.Application;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.garrevan.base.CloudBridge;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.ApiTestSupport;
import com.garrevan.garrevan.adapter.DeviceBindApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import standin.ApiServerCatalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The charging centre page, its "cloud" bridge and the card data it is given, with the stand-in API server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChargingCenterWebActivityTest extends ApiTestSupport {

    private MockWebServer web;
    private ChargingCenterWebActivity screen;
    private ShadowWebView page;
    private CloudBridge cloud;

    @Before
    public void open() throws Exception {
        web = new MockWebServer();
        web.start();
        screen = Robolectric.buildActivity(ChargingCenterWebActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The search starts at fragment_root_layout, so the WebView must sit somewhere under that
        // view.
        page = shadowOf(findWebView(screen.findViewById(R.id.fragment_root_layout)));
        // getJavascriptInterface returns the object registered under the name cloud, which lets
        // the test call the bridge directly instead of through page script.
        cloud = (CloudBridge) page.getJavascriptInterface("cloud");
    }

    @After
    public void close() throws Exception {
        web.shutdown();
    }

    @Test
    public void pageLoadsAndItsServerCallsReachThePage() throws Exception {
        // Before any bridge call, the last loaded URL is the page address held in the
        // charging_center_web string.
        assertEquals(screen.getString(R.string.charging_center_web), page.getLastLoadedUrl());

        pointAt(web.url("/").toString().replaceAll("/$", ""));
        web.enqueue(new MockResponse().setHeader("Content-Type", "application/json")
                .setBody("{\"code\":0,\"url\":\"http:\\/\\/pay.example\\/o1\"}"));
        // The recorded request must be a POST to the same path with the JSON body unchanged.
        cloud.asyncReq("/v1/charge/order", "{\"imei\":\"8612\"}");
        RecordedRequest request = web.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("POST", request.getMethod());
        assertEquals("/v1/charge/order", request.getPath());
        assertEquals("{\"imei\":\"8612\"}", request.getBody().readUtf8());
        // backslashes of the answer are dropped before it reaches the page
        waitForPage("updateHttpResult('{\"code\":0,\"url\":\"http://pay.example/o1\"}')");

        // no server answering: the page gets a failure
        cloud.asyncReq("http://127.0.0.1:1/v1/charge/order", null);
        // Only the start of the failure answer, up to code -1, is matched, so the rest of the
        // error text may vary.
        waitForPage("updateHttpResult('{\"code\":-1,");

        cloud.openChargingRecord();
        // Idled first so that any work the bridge posted to the main looper has run before the
        // started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("app_device_charging_record", shadowOf(screen).getNextStartedActivity().getAction());
    }

    @Test
    public void chosenDeviceGetsTheSimCardTheServerHoldsForItOrTheRefusal() throws Exception {
        // Both devices are bound to alice, but only d1 gets a SIM card, so one pick succeeds and
        // the other is refused.
        for (String did : new String[]{"d1", "d2"}) {
            store.addDevice(did, ApiServerCatalog.HEATER_MODEL, "key-" + did, "Heater " + did, null);
            store.bind(alice.uid, did, true);
        }
        store.addSimCard("d1", "8612", "8986", "2025-12-31");
        // The device list is fetched from the server before the picker is used, and await(2003)
        // waits for it.
        DeviceBindApi.requestDeviceList();
        await(2003);

        cloud.selectDevice();
        shadowOf(Looper.getMainLooper()).idle();
        // selectDevice starts the picker for a result; receiveResult below returns a deviceId as
        // if the picker had finished.
        Intent select = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("app_device_charging_sel_device", select.getAction());
        shadowOf(screen).receiveResult(select, Activity.RESULT_OK, new Intent().putExtra("deviceId", "d1"));
        // Polls up to 100 times, 50 ms apart (about 5 s), until any JavaScript has been evaluated
        // on the page.
        for (int i = 0; i < 100 && page.getLastEvaluatedJavascript() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Only the end of the call is matched: its last five arguments are 8612, 2025-12-31, d1,
        // 8612 and 8986, the values given to addSimCard.
        assertTrue(page.getLastEvaluatedJavascript(),
                page.getLastEvaluatedJavascript().endsWith(",'8612','2025-12-31','d1','8612','8986')"));

        shadowOf(screen).receiveResult(select, Activity.RESULT_OK, new Intent().putExtra("deviceId", "d2"));
        // d2 has no card, so the same kind of polling waits for the "no SIM card" toast instead of
        // page JavaScript.
        for (int i = 0; i < 100 && !"no SIM card".equals(ShadowToast.getTextOfLatestToast()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals("no SIM card", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Results reach the page as javascript: URLs guarded by a typeof check on updateHttpResult, so
     * this searches getLastLoadedUrl and asserts that guard. It gives up after 100 polls of 50 ms,
     * reporting the last URL.
     */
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

    /**
     * Depth-first search that returns the first WebView found, or null when the tree holds none.
     */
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
