/*
 * Checks that switching ServerConfig to the test environment rebuilds USER_URL, DATA_URL and
 * API_URL_V2 on that environment's API_BASE_URL.
 */
package com.garrevan.base.define;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.After;
import org.junit.Test;

public class ServerConfigTest {

    @After
    public void backOnline() {
        // These URLs are static fields that setEnvironment rewrites, so each test resets to
        // ENV_ONLINE to keep its switch from reaching later tests.
        ServerConfig.setEnvironment(ServerConfig.ENV_ONLINE);
    }

    @Test
    public void anEnvironmentMovesTheV1UrlsToItsOwnServer() {
        String online = ServerConfig.USER_URL;
        ServerConfig.setEnvironment(ServerConfig.ENV_TEST);

        assertNotEquals(online, ServerConfig.USER_URL);
        assertEquals(ServerConfig.API_BASE_URL + "/v1/user", ServerConfig.USER_URL);
        assertEquals(ServerConfig.API_BASE_URL + "/v1/data", ServerConfig.DATA_URL);
        assertEquals(ServerConfig.API_BASE_URL + "/v2.0", ServerConfig.API_URL_V2);
    }
}
