package com.garrevan.zhinengnuanju;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import com.garrevan.base.CloudWindowApp;
import com.garrevan.base.core.MessageHub;
import com.ixritec.ralvitra.bean.export.User;
import com.ixritec.ralvitra.core.MessageManager;
import com.ixritec.ralvitra.service.CloudService;
import com.ixritec.ralvitra.util.AppState;
import com.ixritec.ralvitra.util.Server;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * The app's own application in a fresh process, hosted the way Android hosts it: the process-wide
 * state of an earlier run in this JVM is gone, and binding CloudService reaches a running
 * CloudService (Robolectric binds nothing by itself).
 */
public class HostedApp extends ZhiNengNuanJuApplication {
    /**
     * Static, so shutDown can reach the service created by the last onCreate.
     */
    private static ServiceController<CloudService> cloudService;

    @Override
    public void onCreate() {
        // Reset before super.onCreate, so the app starts without state left by an earlier run in
        // this JVM.
        new MessageHub().clear();
        AppState.cloudClient = null;
        AppState.cloudConnected = false;
        AppState.user = new User();
        AppState.currentUser = new User();
        Server.loginAddr = null;
        CloudWindowApp.launched = false;
        CloudWindowApp.inFront = false;
        // The service is created and its binder registered before super.onCreate, so a bind made
        // while the app starts reaches it.
        cloudService = Robolectric.buildService(CloudService.class).create();
        IBinder binder = cloudService.get().onBind(new Intent(this, CloudService.class));
        shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, CloudService.class), binder);
        super.onCreate();
    }

    /** Ends the process's cloud connection (call after each run). */
    public static void shutDown() throws InterruptedException {
        // Only the first call after onCreate ends the service; later calls just clear the hub.
        // join(2000) waits on the message manager so the next run does not start while it is still
        // ending.
        if (cloudService != null) {
            cloudService.destroy();
            cloudService = null;
            MessageManager.getInstance().join(2000);
        }
        new MessageHub().clear();
    }
}
