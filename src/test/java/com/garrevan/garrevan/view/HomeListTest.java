package com.garrevan.garrevan.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garrevan.base.core.MessageHub;
import com.garrevan.base.data.GroupManager;
import com.garrevan.base.util.ActivityHolder;
import com.garrevan.base.util.LogUtil;
import com.garrevan.garrevan.logic.AccountHolder;
import com.garrevan.zhinengnuanju.AppDriver;
import com.garrevan.zhinengnuanju.R;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import standin.ApiServerCatalog;
import standin.ApiServerStore;

@RunWith(RobolectricTestRunner.class)
public class HomeListTest extends HomeTestSupport {

    @Test
    public void listShowsTheAccountsDevicesByGroupAndState() throws Exception {
        // Added as d3, d2, d1, while the list below shows d1, d2, d3: the shown order is not the
        // order of adding.
        addDevice("d3", "Study", true, true);
        addDevice("d2", "Bedroom", true, false);
        addDevice("d1", "Living room", true, true);
        ApiServerStore.Group upstairs = store.addGroup(alice.uid, "Upstairs");
        store.setGroupMembers(alice.uid, upstairs.id, Arrays.asList("d2", "d3"));
        openHome();
        assertEquals(Arrays.asList("Living room", "Bedroom", "Study"), shownNames());
        assertEquals("Online", stateOf("d1"));
        assertEquals("Offline", stateOf("d2"));

        // the heater drops off the cloud: the next list load shows it offline
        store.setOnline("d1", false);
        reload();
        assertEquals("Offline", stateOf("d1"));

        // the group chosen in the drawer lists only its members
        home.setGroup(GroupManager.getInstance().getGroup(upstairs.id), true);
        assertEquals(Arrays.asList("Bedroom", "Study"), shownNames());
        // With no group chosen, every device shows again.
        home.setGroup(null, true);
        assertEquals(3, shownNames().size());

        // the device was reset elsewhere: the notice removes it at once
        MessageHub.sendMsg(9017, "{\"officialId\":\"reset\",\"deviceId\":\"d3\"}");
        idle();
        assertEquals(Arrays.asList("Living room", "Bedroom"), shownNames());
    }

    @Test
    public void tapOpensThePanelExceptWhileTheFirmwareUpgrades() throws Exception {
        addDevice("d1", "Living room", true, true);
        logInToCloud();
        openHome();
        tap("d1");
        // getNextStartedActivity takes the intent off the shadow's queue.
        Intent panel = shadowOf(main).getNextStartedActivity();
        // its model's resources in the app hold the XML panel
        assertEquals("app_xml_device", panel.getAction());
        assertEquals("d1", panel.getStringExtra("deviceId"));

        // firmware progress from the cloud: the row shows the upgrade and a tap opens nothing until it is done
        cloudStore.upgrade("d1", 2);
        AppDriver.await("upgrading", () -> "Upgrading".equals(stateOf("d1")));
        // Cleared so the null below can only come from the tap on the upgrading row.
        shadowOf(main).clearNextStartedActivities();
        tap("d1");
        assertNull(shadowOf(main).getNextStartedActivity());
        cloudStore.upgrade("d1", 7);
        // The toast names the device.
        AppDriver.await("upgraded", () -> "Living room: firmware upgraded".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Online", stateOf("d1"));

        // the heater reports a fault: its row says so
        cloudStore.fault("d1");
        AppDriver.await("fault", () -> "Fault".equals(stateOf("d1")));
    }

    @Test
    public void aModelWithoutResourcesHasThemDownloadedThenOpensItsPage() throws Exception {
        store.addDevice("d2", ApiServerCatalog.BLE_HEATER_MODEL, "key-d2", "Bedroom", null);
        store.bind(alice.uid, "d2", true);
        openHome();
        // Cleared so the null after the first tap reflects that tap alone.
        shadowOf(main).clearNextStartedActivities();
        // the app holds no resources of the model: the tap fetches its package from the API
        tap("d2");
        assertNull(shadowOf(main).getNextStartedActivity());
        await(2097);
        // unpacked, it holds the HTML page, which the next tap opens
        tap("d2");
        assertEquals("app_web_device", shadowOf(main).getNextStartedActivity().getAction());
        // a device of the model added later opens the same page
        store.addDevice("d3", ApiServerCatalog.BLE_HEATER_MODEL, "key-d3", "Hall", null);
        store.bind(alice.uid, "d3", true);
        // The device added afterwards reaches the list only through a reload.
        reload();
        tap("d3");
        assertEquals("app_web_device", shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void fourTitleTapsWithinTwoSecondsMailTheLogs() throws Exception {
        // Port 0 with dynamicPort lets the server pick a free port, and the real one is read back
        // for the app below.
        GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
        mail.setUser("logsender@mail.example", "logsender@mail.example", "MAIL_PASSWORD_PLACEHOLDER");
        mail.start();
        try {
            System.setProperty("garrevan.smtp.host", "127.0.0.1");
            System.setProperty("garrevan.smtp.port", String.valueOf(mail.getSmtp().getPort()));
            // the mail is set up once per process: this test's server is taken up afresh
            Field f = LogUtil.class.getDeclaredField("mailMessage");
            f.setAccessible(true);
            f.set(null, null);
            openHome();
            View title = home.getView().findViewById(R.id.title);
            // Three quick taps send nothing. The fourth, still within two seconds, sends the logs.
            for (int i = 0; i < 3; i++) {
                title.performClick();
            }
            assertEquals(0, mail.getReceivedMessages().length);
            title.performClick();
            // The mail is awaited for up to 10000 ms rather than expected at once.
            assertTrue(mail.waitForIncomingEmail(10000, 1));
        } finally {
            // The server is stopped and the properties cleared even on failure, so no later test
            // mails a closed port.
            mail.stop();
            System.clearProperty("garrevan.smtp.host");
            System.clearProperty("garrevan.smtp.port");
        }
    }

    @Test
    public void pullToRefreshStopsAfterFiveSecondsWithoutAnswer() throws Exception {
        openHome();
        SwipeRefreshLayout refresh = home.getView().findViewById(R.id.device_refresh);
        // The spinner is turned on by hand, as a swipe would, before onRefresh.
        refresh.setRefreshing(true);
        home.onRefresh();
        // After 4900 ms of looper time the spinner is still on. 200 ms more, 5100 in all, passes
        // five seconds and stops it.
        ShadowLooper.idleMainLooper(4900, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(refresh.isRefreshing());
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertFalse(refresh.isRefreshing());

        // without a network the pull ends at once with a notice
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the pull must end without any looper time passing.
        shadowOf(cm).setActiveNetworkInfo(null);
        refresh.setRefreshing(true);
        home.onRefresh();
        assertFalse(refresh.isRefreshing());
        assertEquals(app().getString(R.string.tip_network_unavailable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bannersFollowNetworkServerAndLogin() throws Exception {
        openHome();
        View header = home.weatherLayout;
        View netError = header.findViewById(R.id.net_error_txt);
        View serverError = header.findViewById(R.id.tv_not_connect_server);
        View loginTip = header.findViewById(R.id.nologin_tip_layout);
        assertEquals(View.GONE, netError.getVisibility());

        // the server connection is lost while signed in
        ActivityHolder.logoutOnDisconnect = false;
        MessageHub.sendMsg(1010);
        idle();
        assertEquals(View.VISIBLE, serverError.getVisibility());
        MessageHub.sendMsg(1007);
        idle();
        assertEquals(View.GONE, serverError.getVisibility());

        // signed out: the login tip opens the login screen
        AccountHolder.user.setPassword("");
        MessageHub.sendMsg(9011);
        idle();
        assertEquals(View.VISIBLE, loginTip.getVisibility());
        header.findViewById(R.id.nologin_txt).performClick();
        assertEquals("app_login", shadowOf(main).getNextStartedActivity().getAction());

        // the network goes: only the network banner shows
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        MessageHub.sendMsg(1001);
        idle();
        assertEquals(View.VISIBLE, netError.getVisibility());
        assertEquals(View.GONE, loginTip.getVisibility());
    }
}
