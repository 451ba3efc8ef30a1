/*
 * Runs the SDK's cloud client end to end under Robolectric against an in-process CloudServer and
 * ApiServer, with one account and one heater seeded for each test. setUp points the client at both
 * servers through system properties and resets the static AppState. It also binds CloudService by
 * hand and registers a MessageHub that copies every message into received. Each test drives the
 * SDK or changes the server-side store, then polls with await, which drains the main looper and
 * takes the first copied message with the wanted code. tearDown unregisters the hub and stops the
 * service, then waits for the MessageManager thread and stops both servers, in that order.
 */
package com.ixritec.ralvitra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;

import com.garrevan.base.core.MessageHub;
import com.garrevan.base.define.ServerConfig;
import com.garrevan.base.util.ActivityHolder;
import com.ixritec.ralvitra.bean.export.User;
import com.ixritec.ralvitra.core.MessageManager;
import com.ixritec.ralvitra.manager.message.device.DeviceBroadcastMessage;
import com.ixritec.ralvitra.service.CloudInterface;
import com.ixritec.ralvitra.service.CloudService;
import com.ixritec.ralvitra.service.JobHandleService;
import com.ixritec.ralvitra.service.MessageHandler;
import com.ixritec.ralvitra.socket.result.BroadcastResult;
import com.ixritec.ralvitra.util.AppState;
import com.ixritec.ralvitra.util.Server;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import standin.ApiServer;
import standin.ApiServerStore;
import standin.CloudServer;
import standin.CloudStore;
import standin.OtherPhone;

/**
 * The cloud client as the app runs it (RalvitraSDK → CloudServiceClient → CloudService →
 * MessageManager) against the stand-in cloud on this machine; results are read where the screens
 * read them, as MessageHub codes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CloudClientTest {

    /**
     * Heater id seeded in setUp, looked up in the device list and matched against the from and
     * deviceId fields the server sends.
     */
    private static final String DID = "HT0001";

    private CloudStore store;
    private CloudServer cloud;
    private ApiServer api;
    private ServiceController<CloudService> service;
    /**
     * Message.obtain copies each message because the Looper recycles the original once
     * handleMessage returns; await removes the entries it returns.
     */
    private final List<Message> received = new ArrayList<>();
    private MessageHub hub;
    /**
     * Account id returned by addAccount, compared with the server's session counts and with the
     * SDK's current user.
     */
    private String uid;

    @Before
    public void setUp() throws Exception {
        // Both servers are built over the same ApiServerStore instance, and the account and heater
        // go into the CloudStore that wraps it.
        ApiServerStore apiStore = new ApiServerStore();
        store = new CloudStore(apiStore);
        uid = store.addAccount("alice", "secret").uid;
        store.addHeater(uid, DID, "Living room");
        cloud = new CloudServer(store);
        api = new ApiServer(apiStore);
        api.start();
        // The properties are set before applyLocalOverrides runs and are cleared in tearDown, so
        // each test's client is aimed at the servers of its own setUp.
        System.setProperty("ralvitra.cloud", cloud.getHost() + ":" + cloud.getLoginPort());
        System.setProperty("ralvitra.api", api.url());
        ServerConfig.applyLocalOverrides();
        // Static state outlives a test in the same JVM, so the saved login address, client,
        // connection flag and both users are reset here.
        Server.loginAddr = null;
        AppState.cloudClient = null;
        AppState.cloudConnected = false;
        AppState.user = new User();
        AppState.currentUser = new User();

        Application app = RuntimeEnvironment.getApplication();
        // the app's application sets this: a login makes the account the app's current one
        ActivityHolder.appContext = app;
        // Robolectric does not bind services by itself: the binder from onBind is registered for
        // CloudService's component so a later bindService from the SDK receives it.
        service = Robolectric.buildService(CloudService.class).create();
        IBinder binder = service.get().onBind(new Intent(app, CloudService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CloudService.class), binder);
        hub = new MessageHub() {
            @Override
            public void handleMessage(Message msg) {
                received.add(Message.obtain(msg));
            }
        };
        // tearDown removes the same instance with removeSelf.
        hub.addSelf(hub);
        RalvitraSDK.init(app, null);
        // Runs whatever init posted to the main looper before the test body starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() throws Exception {
        hub.removeSelf(hub);
        service.destroy();
        // Waits at most two seconds for the MessageManager thread to end before the servers are
        // stopped.
        MessageManager.getInstance().join(2000);
        cloud.stop();
        api.stop();
        System.clearProperty("ralvitra.cloud");
        System.clearProperty("ralvitra.api");
    }

    /**
     * Polls every 20 ms until timeoutMs passes. Each round drains the main looper, then removes
     * and returns the first copy whose what matches, so two awaits for the same code need two
     * separate messages. Returns null on timeout. Tests use that with a long wait to fail, and
     * with a short one such as 300 ms to show a code did not come.
     */
    private Message await(int what, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Message m : received) {
                if (m.what == what) {
                    received.remove(m);
                    return m;
                }
            }
            Thread.sleep(20);
        }
        return null;
    }

    private void login() throws InterruptedException {
        RalvitraSDK.login(new User("alice", "secret"));
        assertNotNull("login result 1007", await(1007, 5000));
    }

    @Test
    public void loginConnectsAndBringsTheDeviceList() throws Exception {
        // One login must leave exactly one server session for the account, and the device list
        // must already hold the seeded heater with its name and online state.
        login();
        assertTrue(RalvitraSDK.getMessageManager().isServerConnected());
        assertFalse(RalvitraSDK.getMessageManager().isConnectingServer());
        assertEquals(1, cloud.sessionCount(uid));
        assertEquals(uid, RalvitraSDK.getCurrentUser().getOpenId());
        com.ixritec.ralvitra.bean.export.Device device = RalvitraSDK.getDeviceManager().getDevice(DID);
        assertNotNull(device);
        assertEquals("Living room", device.getName());
        assertTrue(device.isOnline());
    }

    @Test
    public void statusQueryAndCommandChangeTheHeater() throws Exception {
        login();
        // The first 2061 answers the query with the seeded values. The command then changes keys
        // 101 and 102, and a second 2061 carries the new values with key 103 at 18, while the
        // store itself now holds 24.
        RalvitraSDK.getMessageManager().queryDeviceStatus(DID);
        Message status = await(2061, 5000);
        assertNotNull("status 2061", status);
        JSONObject json = new JSONObject((String) status.obj);
        assertEquals(DID, json.getString("from"));
        assertEquals(0, json.getJSONObject("as").getInt("101"));
        assertEquals(20, json.getJSONObject("as").getInt("102"));

        RalvitraSDK.getMessageManager().sendData(DID, "{\"as\":{\"101\":1,\"102\":24}}");
        Message pushed = await(2061, 5000);
        assertNotNull("pushed status 2061", pushed);
        JSONObject as = new JSONObject((String) pushed.obj).getJSONObject("as");
        assertEquals(1, as.getInt("101"));
        assertEquals(24, as.getInt("102"));
        assertEquals(18, as.getInt("103"));
        assertEquals(24, store.status(DID).getInt("102"));
    }

    @Test
    public void deviceGoingOfflineIsReportedAndItsQueryFails() throws Exception {
        login();
        // Only the store is changed, with no client call, so the 2006 with the heater id as obj
        // must be pushed by the server.
        store.setOnline(DID, false);
        Message offline = await(2006, 5000);
        assertNotNull("offline 2006", offline);
        assertEquals(DID, offline.obj);
        assertFalse(RalvitraSDK.getDeviceManager().getDevice(DID).isOnline());

        RalvitraSDK.getMessageManager().queryDeviceStatus(DID);
        // After the offline report a query yields 2009 and marks the device, and no status 2061
        // arrives within 300 ms.
        assertNotNull("query failed 2009", await(2009, 5000));
        assertTrue(RalvitraSDK.getDeviceManager().getDevice(DID).isQueryFailed());
        assertNull(await(2061, 300));
    }

    @Test
    public void unbindTakesTheDeviceFromTheAccount() throws Exception {
        login();
        // Unbinding in the store alone must produce the 9017 notice and drop the heater from the
        // SDK's device list.
        store.unbind(uid, DID);
        Message notice = await(9017, 5000);
        assertNotNull("unbind notice 9017", notice);
        JSONObject json = new JSONObject((String) notice.obj);
        assertEquals("unbind", json.getString("officialId"));
        assertEquals(DID, json.getString("deviceId"));
        assertNull(RalvitraSDK.getDeviceManager().getDevice(DID));
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        // A refused login reports 1010 with the server's reason as obj, sends no 1007 and opens no
        // session. An unknown account is refused the same way with its own reason.
        RalvitraSDK.login(new User("alice", "wrong"));
        Message refused = await(1010, 5000);
        assertNotNull("refusal 1010", refused);
        assertEquals("wrong password", refused.obj);
        assertNull(await(1007, 300));
        assertFalse(RalvitraSDK.getMessageManager().isServerConnected());
        assertEquals(0, cloud.sessionCount(uid));

        RalvitraSDK.login(new User("bob", "secret"));
        assertEquals("unknown account", await(1010, 5000).obj);
    }

    @Test
    public void kickOutReachesTheAppAs1009AndStaysOut() throws Exception {
        login();
        // Bob is logged in first, so the test also shows that another account's login does not
        // push the app out.
        String bob = store.addAccount("bob", "pw").uid;
        // the account logs in on an iPhone
        try (Socket bobsPhone = OtherPhone.logIn(cloud, "bob", "pw", 1);
                Socket iPhone = OtherPhone.logIn(cloud, "alice", "secret", 2)) {
            // The 1009 text must contain IOS, and the client is already disconnected when the test
            // reads it.
            Message kicked = await(1009, 5000);
            assertNotNull("kick-out 1009", kicked);
            assertTrue(((String) kicked.obj).contains("IOS"));
            assertFalse(RalvitraSDK.getMessageManager().isServerConnected());
            // no automatic login after a kick-out
            assertNull(await(1007, MessageManager.RECONNECT_DELAY_MS + 1000));
            // the new login's session stays, and so does the other account's
            assertEquals(1, cloud.sessionCount(uid));
            assertEquals(1, cloud.sessionCount(bob));
        }
    }

    @Test
    public void lostConnectionIsReportedAndLoggedInAgain() throws Exception {
        login();
        // Closing the sessions on the server side must be reported as 9001 and 10002. Within
        // RECONNECT_DELAY_MS plus three seconds the client starts a login itself (9004), which
        // ends in 1007 with again exactly one session.
        cloud.dropSessions(uid);
        assertNotNull("link down 9001", await(9001, 5000));
        assertNotNull("network error on home 10002", await(10002, 1000));
        assertFalse(RalvitraSDK.getMessageManager().isServerConnected());
        assertFalse(AppState.cloudConnected);
        assertNotNull("login started 9004", await(9004, MessageManager.RECONNECT_DELAY_MS + 3000));
        assertNotNull("logged in again 1007", await(1007, 5000));
        assertTrue(RalvitraSDK.getMessageManager().isServerConnected());
        assertEquals(1, cloud.sessionCount(uid));
    }

    @Test
    public void initTakesTheServerClockAndReportsSuccessOnce() throws Exception {
        // results[0] counts onSuccess calls and results[1] counts onFailed; init runs here a
        // second time after setUp's call without a callback.
        final int[] results = new int[2];
        AppState.serverTimeOffset = Long.MIN_VALUE;
        RalvitraSDK.init(RuntimeEnvironment.getApplication(), new RalvitraSDK.IInitCallback() {
            @Override
            public void onSuccess() {
                results[0]++;
            }

            @Override
            public void onFailed(String json) {
                results[1]++;
            }
        });
        long end = System.currentTimeMillis() + 5000;
        // Drains the main looper until either callback has run or five seconds pass; the asserts
        // then need exactly one success and no failure.
        while (results[0] + results[1] == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(1, results[0]);
        assertEquals(0, results[1]);
        assertTrue(Math.abs(AppState.serverTimeOffset) < 5000);
    }

    @Test
    public void bindingSchedulesTheKeepAliveJobThatRestartsTheService() {
        Application app = RuntimeEnvironment.getApplication();
        // the app's application sets this: a login makes the account the app's current one
        ActivityHolder.appContext = app;
        boolean jobStarted = false;
        // Drains every service start the application recorded since setUp and notes whether any of
        // them targeted JobHandleService.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            jobStarted |= JobHandleService.class.getName().equals(i.getComponent().getClassName());
        }
        assertTrue(jobStarted);
        // Starting JobHandleService must schedule the job with id 8, repeating every 15 minutes
        // and persisted across reboots.
        JobHandleService job = Robolectric.buildService(JobHandleService.class).create().startCommand(0, 1).get();
        JobInfo info = app.getSystemService(JobScheduler.class).getPendingJob(8);
        assertEquals(15 * 60 * 1000L, info.getIntervalMillis());
        assertTrue(info.isPersisted());

        // onStartJob returning false tells JobScheduler the work is already done; its only visible
        // effect is a start of CloudService.
        assertFalse(job.onStartJob(null));
        assertEquals(CloudService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aLoginAddressWithoutAPortIsNotUsed() throws Exception {
        // The call goes through the binder stub the app uses; the address has a host and a colon
        // but an empty port.
        CloudInterface.CloudInterfaceStub.asInterface(service.get().onBind(null)).setLoginAddress("127.0.0.1:");
        // the app starts the service again each time it binds; the second start reads the address
        service.startCommand(0, 2).startCommand(0, 3);
        // The portless address is never stored, and the login afterwards still reaches the servers
        // from setUp.
        assertNull(Server.loginAddr);
        login();
    }

    @Test
    public void aDeviceAnsweringOnTheLanReachesTheApp() throws Exception {
        // The fields are written in the order BroadcastResult.CREATOR reads them, and
        // setDataPosition(0) rewinds so createFromParcel starts at the first one.
        Parcel p = Parcel.obtain();
        p.writeInt(0);
        p.writeInt(2200);
        p.writeString(null);
        p.writeString(DID);
        p.writeString("127.0.0.1");
        p.writeInt(8899);
        p.writeString("2.1");
        p.setDataPosition(0);
        // postResult is called directly, so no network traffic is involved; the code the app then
        // receives is 2200 with a DeviceBroadcastMessage as obj.
        MessageHandler.postResult(BroadcastResult.CREATOR.createFromParcel(p));
        Message found = await(2200, 5000);
        assertNotNull("broadcast 2200", found);
        assertTrue(found.obj instanceof DeviceBroadcastMessage);
    }

    @Test
    public void logoutEndsTheSessionWithoutReconnecting() throws Exception {
        login();
        // The server's session count is polled for up to three seconds, because the disconnect
        // need not be done when the call returns.
        RalvitraSDK.getMessageManager().disconnectAllConnections();
        long end = System.currentTimeMillis() + 3000;
        while (cloud.sessionCount(uid) > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(0, cloud.sessionCount(uid));
        assertFalse(RalvitraSDK.getMessageManager().isServerConnected());
    }
}
