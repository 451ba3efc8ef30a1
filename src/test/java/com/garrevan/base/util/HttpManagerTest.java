/*
 * Runs HttpHelper against MockWebServer under Robolectric in three cases: a cacheable GET sent
 * twice reaches the server only once, a URL with an empty last query value ends in onError, and a
 * port with no listener ends in onNetworkError. Each test hands HttpHelper an ApiRequest built by
 * recorder, whose callbacks append a tag string to a list that the assertions then read.
 */
package com.garrevan.base.util;

import static org.junit.Assert.assertEquals;

import com.garrevan.base.request.ApiRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class HttpManagerTest {

    @Test
    public void aCacheableAnswerIsServedFromTheClientsCache() throws Exception {
        final List<String> bodies = new ArrayList<>();
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setHeader("Content-Type", "application/json")
                .setHeader("Cache-Control", "max-age=60").setBody("{\"v\":1}"));
        server.start();
        try {
            // The nanoTime suffix makes the path new on every run, so no response cached earlier
            // under the same URL can answer the first request.
            String url = server.url("/v1/app/version" + System.nanoTime()).toString();
            for (int i = 0; i < 2; i++) {
                HttpHelper.sendWithoutParams(recorder(url, bodies));
            }
        } finally {
            server.shutdown();
        }

        assertEquals(2, bodies.size());
        assertEquals("{\"v\":1}", bodies.get(1));
        // There are two callbacks but only one hit on the server: the max-age=60 header let the
        // second call be answered from the cache.
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void aUrlTheCheckRejectsEndsInOnError() {
        final List<String> results = new ArrayList<>();
        // a query with an empty last value (a device without a product key)
        HttpHelper.sendRequest(recorder("http://localhost/v1/device/imeiCard?productKey=", results));
        assertEquals(1, results.size());
        assertEquals("error invalid url", results.get(0));
    }

    @Test
    public void aSyncRequestThatCannotConnectEndsInOnNetworkError() throws Exception {
        MockWebServer server = new MockWebServer();
        server.start();
        String url = server.url("/v1/app/version").toString();
        // Shutting the server down right after reading its URL leaves a port that nothing listens
        // on, so the connection attempt fails.
        server.shutdown();
        final List<String> results = new ArrayList<>();
        HttpHelper.sendWithoutParams(recorder(url, results));
        assertEquals(Collections.singletonList("network error"), results);
    }

    /** An unsigned GET whose answers are written to out: the body, "error msg" or "network error". */
    private static ApiRequest recorder(String url, final List<String> out) {
        return new ApiRequest("GET", url, null) {
            @Override
            public void onSuccess(String body) {
                out.add(body);
            }

            @Override
            public void onError(String msg) {
                out.add("error " + msg);
            }

            @Override
            public void onNetworkError() {
                out.add("network error");
            }
        }.setSign(false);
    }
}
