package com.ixritec.ralvitra.util;

import android.content.Context;

import com.ixritec.ralvitra.bean.export.User;
import com.ixritec.ralvitra.service.CloudServiceClient;

/**
 * Process-wide state of the cloud client: the service side keeps {@link #user}, the app side
 * {@link #currentUser}.
 */
public class AppState {
    /** user the service logs in with */
    public static User user = new User();
    /** user as the app (client side) knows it */
    public static User currentUser = new User();
    /**
     * These fields are static, so they live as long as the process. Every caller shares one copy.
     */
    public static Context context;
    public static CloudServiceClient cloudClient;
    public static boolean cloudConnected = false;
    /** server clock minus local clock, ms */
    public static long serverTimeOffset = 0;
}
