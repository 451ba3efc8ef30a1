/*
 * Sets up, before each test, a local cloud and HTTP API that share one CloudStore holding alice's
 * heater. It points the app's server settings at them through system properties, starts
 * CloudService under Robolectric and logs the SDK in. It then puts the heater into
 * DeviceTypeManager and DeviceManager. A MessageHub subclass copies every message it handles into
 * messages, which await polls and drains by code. Subclasses may override model() and open panels
 * with open(); opened screens, the service, both servers and the device caches are torn down after
 * each test.
 */
package com.garrevan.garrevan.view;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import androidx.core.content.FileProvider;

import com.garrevan.base.core.MessageHub;
import com.garrevan.base.define.Constant;
import com.garrevan.base.define.ServerConfig;
import com.garrevan.base.domain.Device;
import com.garrevan.base.util.ActivityHolder;
import com.garrevan.garrevan.logic.AccountHolder;
import com.garrevan.garrevan.service.DeviceManager;
import com.garrevan.view.manager.DeviceTypeManager;
import com.garrevan.zhinengnuanju.AppDriver;
import com.ixritec.ralvitra.RalvitraSDK;
import com.ixritec.ralvitra.bean.export.User;
import com.ixritec.ralvitra.core.MessageManager;
import com.ixritec.ralvitra.service.CloudService;
import com.ixritec.ralvitra.util.AppState;
import com.ixritec.ralvitra.util.Server;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.ApiServer;
import standin.ApiServerCatalog;
import standin.ApiServerStore;
import standin.CloudServer;
import standin.CloudStore;

/**
 * A device panel's surroundings: the stand-in cloud and API server with alice's heater, the IoT
 * client logged in as alice, and the heater in the app's device cache as Home puts it there.
 */
public abstract class PanelTestSupport {
    /**
     * One id shared by the store entry, the cached Device and the deviceId extra in open(), so all
     * three must stay equal.
     */
    protected static final String DID = "HT0001";

    protected CloudStore store;
    protected ApiServerStore.Account alice;
    protected Device device;
    /**
     * Copies of the hub's messages in arrival order; await removes the first match, so the same
     * code can be awaited again for a later message.
     */
    protected final List<Message> messages = new ArrayList<>();
    private CloudServer cloud;
    private ApiServer api;
    private ServiceController<CloudService> service;
    private MessageHub hub;
    /**
     * Every controller returned by open(), destroyed first in stopStandIns.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void startStandIns() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // under the app's files, which its FileProvider serves to the HTML panel
        File dir = Files.createTempDirectory(app.getFilesDir().toPath(), "panel").toFile();
        // Each test gets fresh base, cloudWindow and log folders under its own temp directory, so
        // files written by one test are not seen by the next.
        Constant.baseDir = dir.getPath();
        Constant.cloudWindowDir = new File(dir, "cloudWindow").getPath();
        Constant.logDir = new File(Constant.cloudWindowDir, "log").getPath();
        new File(Constant.logDir).mkdirs();
        ActivityHolder.appContext = app;
        ActivityHolder.htmlRootPath = Constant.cloudWindowDir;
        // Cleared here as well as in teardown, because a cached root for another filesDir would
        // not cover this test's temp directory.
        forgetFileProviderRoots();

        // store.api is the account and device data behind the HTTP server, so changes made over
        // HTTP and over the cloud link land in one place.
        store = new CloudStore(new ApiServerStore());
        alice = store.addAccount("alice", "secret");
        store.addHeater(alice.uid, DID, "Living room", model());
        cloud = new CloudServer(store);
        api = new ApiServer(store.api);
        api.start();
        // The cloud's host and login port and the API URL are set as system properties just before
        // ServerConfig.applyLocalOverrides() is called.
        System.setProperty("ralvitra.cloud", cloud.getHost() + ":" + cloud.getLoginPort());
        System.setProperty("ralvitra.api", api.url());
        ServerConfig.applyLocalOverrides();
        // The HTTP user is set before the SDK login below.
        signIn(alice);

        hub = new MessageHub() {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain copies the message, because the looper recycles the original once
                // handleMessage returns.
                messages.add(Message.obtain(msg));
            }
        };
        hub.addSelf(hub);

        // Static SDK state is reset before the service is created, so the login below starts with
        // no client, no connection and empty users.
        Server.loginAddr = null;
        AppState.cloudClient = null;
        AppState.cloudConnected = false;
        AppState.user = new User();
        AppState.currentUser = new User();
        service = Robolectric.buildService(CloudService.class).create();
        IBinder binder = service.get().onBind(new Intent(app, CloudService.class));
        // Robolectric binds no real service; registering this binder makes any bindService call
        // for CloudService, such as one made during init, receive it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CloudService.class), binder);
        RalvitraSDK.init(app, null);
        // Delivers whatever init posted to the main looper before the login is sent.
        idle();
        RalvitraSDK.login(new User("alice", "secret"));
        // The login is asynchronous; setup continues only once the hub has received code 1007.
        await(1007);

        // The cached device mirrors the store entry: same id, name, model and online state, with
        // resource version "1".
        device = new Device();
        device.setDid(DID);
        device.setName("Living room");
        device.setResVer("1");
        device.setDeviceType(model());
        device.setOnline(true);
        DeviceTypeManager.getInstance().addDevice(device);
        ArrayList<Device> devices = new ArrayList<>();
        devices.add(device);
        DeviceManager.getInstance().setDevices(devices);
    }

    @After
    public void stopStandIns() throws Exception {
        // Screens go first so none still uses the hub or service; the servers stop only after
        // MessageManager has been joined for up to 2000 ms.
        for (ActivityController<?> screen : screens) {
            screen.destroy();
        }
        hub.removeSelf(hub);
        service.destroy();
        MessageManager.getInstance().join(2000);
        cloud.stop();
        api.stop();
        // Empties both caches so the next test's setup starts with only its own device.
        DeviceManager.getInstance().setDevices(new ArrayList<Device>());
        DeviceTypeManager.getInstance().clear();
        forgetFileProviderRoots();
    }

    /** As in a fresh process: FileProvider keeps the folders of the first test's app it served. */
    private static void forgetFileProviderRoots() throws Exception {
        // sCache is FileProvider's private static map of cached path roots; reflection opens it so
        // it can be cleared.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** The heater's model (catalogue model code). */
    protected String model() {
        // Used for both the store's heater and the cached Device, so an override changes both
        // together.
        return ApiServerCatalog.HEATER_MODEL;
    }

    /** Opens the panel screen on the heater; it is destroyed after the test. */
    protected <T extends Activity> ActivityController<T> open(Class<T> screen) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("deviceId", DID);
        // setup() takes the activity through create, start and resume before it is returned.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller;
    }

    /** Signs the HTTP API calls in as the account. */
    protected static void signIn(ApiServerStore.Account account) {
        User u = new User();
        // The account's uid doubles as the openId, and the password is fixed to "secret", the
        // password these tests create accounts with.
        u.setUid(account.uid);
        u.setOpenId(account.uid);
        u.setAPIkey(account.apiKey);
        u.setPassword("secret");
        AccountHolder.user = u;
        ActivityHolder.user = u;
    }

    protected static void idle() {
        // Runs every task already due on the main looper without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the hub message with code what and returns its payload. */
    protected Object await(final int what) {
        // A one-element array lets the lambda hand the payload back out.
        final Object[] found = new Object[1];
        AppDriver.await("message " + what, () -> {
            for (Message m : messages) {
                if (m.what == what) {
                    // Removing inside the for-each is safe only because the lambda returns at
                    // once, before the iterator moves on.
                    messages.remove(m);
                    found[0] = m.obj;
                    return true;
                }
            }
            return false;
        });
        // Null when the matching message carried no obj.
        return found[0];
    }
}
