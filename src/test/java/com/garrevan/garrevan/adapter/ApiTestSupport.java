package com.garrevan.garrevan.adapter;

import com.ixritec.ralvitra.util.AppState;
import static org.junit.Assert.fail;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.garrevan.base.core.MessageHub;
import com.garrevan.base.define.Constant;
import com.garrevan.base.define.ServerConfig;
import com.garrevan.base.util.ActivityHolder;
import com.garrevan.garrevan.logic.AccountHolder;
import com.ixritec.ralvitra.bean.export.User;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.ApiServer;
import standin.ApiServerStore;
import standin.CloudStore;

/** Runs the app's HTTP layer against the stand-in API server, signed in as "alice". */
public abstract class ApiTestSupport {
    protected ApiServerStore store;
    /** The stand-in cloud's store on the same accounts and devices: alice can log in to the cloud too. */
    protected CloudStore cloudStore;
    protected ApiServer server;
    protected ApiServerStore.Account alice;
    /** Hub messages, received on a thread of their own (the app's main looper is left alone). */
    protected final List<Message> messages = Collections.synchronizedList(new ArrayList<Message>());
    private HandlerThread hubThread;
    private Handler hubHandler;

    @Before
    public void startServer() throws Exception {
        // Each test gets a fresh temporary folder, so files from one test never show up in
        // another.
        File dir = Files.createTempDirectory("api").toFile();
        Constant.baseDir = dir.getPath();
        Constant.cloudWindowDir = new File(dir, "cloudWindow").getPath();
        Constant.logDir = new File(Constant.cloudWindowDir, "log").getPath();
        new File(Constant.logDir).mkdirs();
        ActivityHolder.appContext = RuntimeEnvironment.getApplication();
        // Signed calls fail locally unless this is true (see the rename test that turns it off).
        AppState.cloudConnected = true;
        store = new ApiServerStore();
        server = new ApiServer(store);
        server.start();
        // The base URL is known only once the server has started, so the URL has to be set after
        // start.
        pointAt(server.url());
        // Built on the same store, so accounts added through either one share uids and keys.
        cloudStore = new CloudStore(store);
        alice = cloudStore.addAccount("alice", "secret");
        signIn(alice.uid, alice.apiKey);
        hubThread = new HandlerThread("hub");
        hubThread.start();
        hubHandler = new Handler(hubThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The looper recycles a message once it has been handled, so a copy is kept.
                messages.add(Message.obtain(msg));
            }
        };
        new MessageHub().addSelf(hubHandler);
    }

    @After
    public void stopServer() {
        // The handler is unregistered before its thread quits, so no broadcast is posted to a dead
        // looper.
        new MessageHub().removeSelf(hubHandler);
        hubThread.quit();
        server.stop();
        // Clearing the property keeps this server's URL from reaching tests that don't set it.
        System.clearProperty("ralvitra.api");
    }

    /** The app's setting for the API base URL. */
    protected static void pointAt(String base) {
        System.setProperty("ralvitra.api", base);
        // The property is read again here, so the new base applies to the requests that follow.
        ServerConfig.applyLocalOverrides();
    }

    protected static void signIn(String uid, String apiKey) {
        User u = new User();
        u.setUid(uid);
        u.setOpenId(uid);
        u.setAPIkey(apiKey);
        u.setPassword("secret");
        AccountHolder.user = u;
        ActivityHolder.user = u;
    }

    /**
     * Waits for the first hub message with code what and returns its payload once the broadcast
     * that carried it has reached the app's handlers too.
     */
    protected Object await(int what) {
        // Each wait is limited to 10 s.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            Message found = null;
            synchronized (messages) {
                for (Message m : messages) {
                    if (m.what == what) {
                        // The match is removed so a later await for the same code needs a new
                        // message. Removing while iterating is fine because the loop breaks right
                        // after.
                        messages.remove(m);
                        found = m;
                        break;
                    }
                }
            }
            if (found != null) {
                // the hub broadcasts under its lock, which removing a handler it does not hold takes
                new MessageHub().removeSelf(new Handler(hubThread.getLooper()));
                return found.obj;
            }
            if (System.currentTimeMillis() > end) {
                // The failure message lists the codes still queued, which shows what arrived
                // instead.
                fail("no message " + what + "; got " + codes());
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected List<Integer> codes() {
        List<Integer> res = new ArrayList<>();
        // A synchronized list still has to be locked by hand while it is iterated.
        synchronized (messages) {
            for (Message m : messages) {
                res.add(m.what);
            }
        }
        return res;
    }
}
