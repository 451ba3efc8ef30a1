package com.ixritec.ralvitra;

import android.content.Context;

import com.ixritec.ralvitra.bean.export.User;
import com.ixritec.ralvitra.manager.DeviceManager;
import com.ixritec.ralvitra.manager.RequestManager;
import com.ixritec.ralvitra.service.CloudServiceClient;
import com.ixritec.ralvitra.util.AppState;

/**
 * Entry of the cloud client. The app calls init once at start: it creates the CloudServiceClient,
 * which starts and binds CloudService (the cloud connection); getMessageManager() is that client.
 */
public class RalvitraSDK {

    public interface IInitCallback {
        void onSuccess();

        void onFailed(String json);
    }

    private static final RequestManager requestManager = new RequestManager();

    /**
     * Keeps the application context, not the caller's, so an activity passed in is not held. A
     * second call reuses the existing client and only runs its init again.
     */
    public static void init(Context context, IInitCallback callback) {
        AppState.context = context.getApplicationContext();
        if (AppState.cloudClient == null) {
            AppState.cloudClient = new CloudServiceClient(AppState.context);
        }
        AppState.cloudClient.init(callback);
    }

    /**
     * Logs the user in to the cloud: at once when the service is bound, else when it connects
     * (the client then logs in the current user).
     */
    public static void login(User user) {
        // Set before the client call, so a client that logs in later on connect still finds this
        // user.
        AppState.currentUser = user;
        // init must have run first, since cloudClient is created only there.
        AppState.cloudClient.login(user);
    }

    public static CloudServiceClient getMessageManager() {
        return AppState.cloudClient;
    }

    public static DeviceManager getDeviceManager() {
        return DeviceManager.getInstance();
    }

    public static RequestManager getRequestManager() {
        return requestManager;
    }

    public static User getCurrentUser() {
        return AppState.currentUser;
    }
}
