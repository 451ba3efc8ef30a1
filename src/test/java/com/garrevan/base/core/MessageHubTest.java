/*
 * Tests MessageHub instances built on a Handler.Callback. They register with addSelf and receive
 * each code and optional object sent by the static sendMsg through the main looper, which is why
 * every send is followed by idle(). The screen tests use MeHealthActivity: 1001 finishes it, 9009
 * finishes it only when the sender matches ActivityHolder.exitFrom, and 2078 shows its toast once
 * per process.
 */
package com.garrevan.base.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.garrevan.base.define.Constant;
import com.garrevan.base.util.ActivityHolder;
import com.garrevan.garrevan.view.MeHealthActivity;
import com.ixritec.ralvitra.bean.SenderMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The message hub: broadcast to every registered handler, and the codes RootActivity acts on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MessageHubTest {

    @Before
    public void useThisApplicationsSettings() {
        ActivityHolder.appContext = RuntimeEnvironment.getApplication();
        Constant.logDir = ActivityHolder.appContext.getFilesDir() + "/log";
    }

    /**
     * The callback logs "name:what:obj" into the shared list so the tests can see which hub got
     * which message. A missing obj prints as null.
     */
    private static MessageHub recorder(final List<String> seen, final String name) {
        return new MessageHub(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                seen.add(name + ":" + msg.what + ":" + msg.obj);
                return true;
            }
        });
    }

    @Test
    public void sendMsgReachesEveryRegisteredHandlerUntilItIsRemoved() {
        List<String> seen = new ArrayList<>();
        MessageHub a = recorder(seen, "a");
        MessageHub b = recorder(seen, "b");
        a.addSelf(a);
        b.addSelf(b);

        MessageHub.sendMsg(2011, "d1");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(seen.contains("a:2011:d1"));
        assertTrue(seen.contains("b:2011:d1"));

        // removeSelf returns true for a registered hub. After that only a receives 2005, which is
        // sent without an object.
        assertTrue(b.removeSelf(b));
        seen.clear();
        MessageHub.sendMsg(2005);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, seen.size());
        assertEquals("a:2005:null", seen.get(0));
        // The registration is static, so a is removed to keep it out of later tests.
        a.removeSelf(a);
    }

    @Test
    public void aScreenClosesOnLogoutAndOnTheExitSenderOnly() {
        ActivityController<MeHealthActivity> first = Robolectric.buildActivity(MeHealthActivity.class).setup();
        MessageHub.sendMsg(1001);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(first.get().isFinishing());
        first.destroy();

        ActivityController<MeHealthActivity> second = Robolectric.buildActivity(MeHealthActivity.class).setup();
        // exitFrom names the only sender whose 9009 closes the screen, so "other" must leave the
        // screen open.
        ActivityHolder.exitFrom = "upgrade";
        MessageHub.sendMsg(9009, new SenderMessage("other"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(second.get().isFinishing());
        MessageHub.sendMsg(9009, new SenderMessage("upgrade"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(second.get().isFinishing());
        second.destroy();
        // Reset so the static value does not leak into other tests.
        ActivityHolder.exitFrom = null;
    }

    @Test
    public void aSecondLoadingDialogReplacesTheFirst() {
        ActivityController<MeHealthActivity> screen = Robolectric.buildActivity(MeHealthActivity.class).setup();
        screen.get().showDialog("Loading");
        DialogWrapper first = screen.get().getDialog();
        // The second dialog replaces the first. After closeDialog, neither dialog may still be
        // showing.
        screen.get().showDialog("Saving", 0, true);
        screen.get().closeDialog();
        assertFalse(first.isShowing());
        assertFalse(screen.get().getDialog().isShowing());
        screen.destroy();
    }

    @Test
    public void theRemoveTimerTipShowsOncePerProcess() {
        ActivityController<MeHealthActivity> screen = Robolectric.buildActivity(MeHealthActivity.class).setup();
        // Clears the once-per-process flag so the first tip shows whatever order the tests run in.
        com.garrevan.base.util.IRDeviceGlobal.removeTimerTipShown = false;
        ShadowToast.reset();
        MessageHub.sendMsg(2078, "Heater");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Heater"));
        ShadowToast.reset();
        // The flag is now set, so a second 2078 shows no toast.
        MessageHub.sendMsg(2078, "Heater");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getLatestToast());
        screen.destroy();
    }
}
