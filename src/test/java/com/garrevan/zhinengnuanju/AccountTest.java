/*
 * Drives the account flows end to end against a local API server and a cloud login server that
 * share one ApiServerStore. Their addresses are passed to the app through the ralvitra.* system
 * properties and applied by ServerConfig.applyLocalOverrides(). Each test starts the app through
 * AppDriver or StartTest.startToMain and taps the login, Me tab and drawer widgets. Replies arrive
 * on network threads, so the tests poll AccountHolder, widget texts or the message manager with
 * AppDriver.await. After each test the app's cloud connection is ended before the servers stop,
 * and the properties are cleared so they do not leak into later test classes.
 */
package com.garrevan.zhinengnuanju;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.garrevan.base.define.ServerConfig;
import com.garrevan.garrevan.adapter.ActionIntents;
import com.garrevan.garrevan.logic.AccountHolder;
import com.garrevan.garrevan.view.LoginActivity;
import com.garrevan.zhinengnuanju.view.MainActivity;
import com.garrevan.zhinengnuanju.view.MyAccountActivity;
import com.ixritec.ralvitra.RalvitraSDK;

import java.io.ByteArrayOutputStream;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import standin.ApiServer;
import standin.ApiServerStore;
import standin.CloudServer;
import standin.CloudStore;
import standin.OtherPhone;

/** Logging in through the IoT client against the stand-in cloud, the Me tab, the saved account and the group drawer, kick-out and logging out. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostedApp.class)
public class AccountTest {
    private CloudServer cloud;
    private ApiServer api;
    private ApiServerStore apiStore;
    private CloudStore store;
    /**
     * The account most tests log in with. The nickname and avatar set on it are what the Me tab is
     * expected to show.
     */
    private ApiServerStore.Account alice;

    @Before
    public void startServers() throws Exception {
        apiStore = new ApiServerStore();
        store = new CloudStore(apiStore);
        alice = store.addAccount("alice", "secret");
        alice.nickname = "Alice Wang";
        cloud = new CloudServer(store);
        api = new ApiServer(apiStore);
        api.start();
        // The cloud value is the host and the login port joined by a colon. applyLocalOverrides()
        // is called only after both properties are set, so it sees this run's addresses.
        System.setProperty("ralvitra.cloud", cloud.getHost() + ":" + cloud.getLoginPort());
        System.setProperty("ralvitra.api", api.url());
        ServerConfig.applyLocalOverrides();
    }

    @After
    public void stopServers() throws Exception {
        // The app's cloud connection is ended before the servers it talks to are stopped.
        HostedApp.shutDown();
        cloud.stop();
        api.stop();
        System.clearProperty("ralvitra.cloud");
        System.clearProperty("ralvitra.api");
    }

    /**
     * Fills in the account and password fields and taps the login button. It does not wait, so
     * callers then wait for the screen to finish or for an error text to appear.
     */
    private static void logIn(LoginActivity login, String account, String password) {
        ((EditText) login.findViewById(R.id.login_account)).setText(account);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
    }

    /** Logs in on the login screen, then starts the app to its main screen. */
    private static MainActivity startLoggedIn() throws Exception {
        // The login screen is started straight from the app_login intent. The test waits for it to
        // finish, which happens on success, before launching from the launcher, so the login is
        // complete when the main screen comes up.
        final LoginActivity login = (LoginActivity) AppDriver.start(ActionIntents.createActionIntent("app_login"));
        logIn(login, "alice", "secret");
        AppDriver.await("login", login::isFinishing);
        return StartTest.startToMain();
    }

    @Test
    public void loginShowsTheAccountOnTheMeTabAndLogoutEndsTheSession() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4x4 PNG is stored as Alice's avatar, so the avatar check below can recognise it by its
        // width of 4.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        alice.avatar = api.url() + "/files/avatar/" + apiStore.saveAvatar(alice.uid, "face.png", png.toByteArray());
        final MainActivity main = StartTest.startToMain();
        main.findViewById(R.id.indicator_me).performClick();
        ViewPager pager = main.findViewById(R.id.id_viewpager);
        // instantiateItem returns the fragment the pager adapter holds for the Me position, and
        // its view holds the name and avatar widgets.
        View me = ((Fragment) pager.getAdapter().instantiateItem(pager, MainActivity.ME_INDEX)).getView();
        final TextView name = me.findViewById(R.id.me_login_txt);
        assertEquals(main.getString(R.string.me_login), name.getText().toString());

        name.performClick();
        // the back arrow leaves the login screen
        final LoginActivity left = (LoginActivity) AppDriver.follow(main);
        left.findViewById(R.id.back_img).performClick();
        assertTrue(left.isFinishing());
        name.performClick();
        final LoginActivity login = (LoginActivity) AppDriver.follow(main);
        logIn(login, "alice", "secret");
        AppDriver.await("login", login::isFinishing);
        // The login screen finishes only on a successful login, so the login state can be checked
        // right after the wait.
        assertTrue(AccountHolder.isLoggedIn());

        // The nickname is fetched after login, so the test polls until the name field shows it.
        AppDriver.await("profile on the Me tab", () -> "Alice Wang".contentEquals(name.getText()));
        // the avatar is downloaded and shown
        final ImageView avatar = me.findViewById(R.id.me_login_img);
        // Polling stops once the image's bitmap is 4 pixels wide, the size of the PNG stored
        // above.
        AppDriver.await("avatar", () -> ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 4);

        // logged in, the name opens my account (left by its back arrow), where logging out ends the session
        name.performClick();
        Activity accountLeft = AppDriver.follow(main);
        accountLeft.findViewById(R.id.back_img).performClick();
        assertTrue(accountLeft.isFinishing());
        name.performClick();
        final MyAccountActivity account = (MyAccountActivity) AppDriver.follow(main);
        assertTrue(AppDriver.texts(account.getWindow().getDecorView()).contains("alice"));
        // click returns false if no shown view on the account screen has the logout text, which
        // fails the assertion. idle then lets the logout run to its end.
        assertTrue(AppDriver.click(account.getWindow().getDecorView(), account.getString(R.string.logout)));
        AppDriver.idle();
        assertTrue(account.isFinishing());
        assertFalse(AccountHolder.isLoggedIn());
        // After logout the name field goes back to the me_login prompt.
        assertEquals(main.getString(R.string.me_login), name.getText().toString());

        // another account logs in: its requests are signed as its own, and the Me tab shows it
        store.addAccount("bob", "pw").nickname = "Bob Li";
        name.performClick();
        final LoginActivity second = (LoginActivity) AppDriver.follow(main);
        logIn(second, "bob", "pw");
        AppDriver.await("second login", second::isFinishing);
        AppDriver.await("second profile on the Me tab", () -> "Bob Li".contentEquals(name.getText()));
        // ShadowToast records every toast shown during the test, so this check covers both
        // accounts' sessions.
        assertFalse(ShadowToast.showedToast("signature refused"));
    }

    @Test
    public void wrongPasswordOrEmptyFieldIsShownOnTheLoginScreen() throws Exception {
        final LoginActivity login = (LoginActivity) AppDriver.start(ActionIntents.createActionIntent("app_login"));
        final TextView error = login.findViewById(R.id.login_error);
        // An empty password is refused on the screen itself, so the error text is checked at once,
        // without waiting for a reply.
        logIn(login, "alice", "");
        assertEquals(login.getString(R.string.tip_input_password), error.getText().toString());

        logIn(login, "alice", "wrong");
        // The wrong password goes to the server, and its refusal text arrives later. The screen
        // stays open and no one is logged in.
        AppDriver.await("refusal", () -> "wrong password".contentEquals(error.getText()));
        assertEquals(View.VISIBLE, error.getVisibility());
        assertFalse(login.isFinishing());
        assertFalse(AccountHolder.isLoggedIn());

        // no WeChat app on this device: the screen says so
        login.findViewById(R.id.login_wechat).performClick();
        // The same error field shows this tip, replacing the refusal text.
        assertEquals(login.getString(R.string.tip_wechat_not_installed), error.getText().toString());
    }

    @Test
    public void theSavedAccountIsLoggedInAgainWhenTheAppStartsAgainAndTheDrawerListsItsGroups() throws Exception {
        // The group is added before the first login. The drawer is later expected to hold 2
        // entries, with this group at position 1.
        apiStore.addGroup(alice.uid, "Bedroom");
        startLoggedIn();
        // the process ends; Android starts the app again from its launcher
        HostedApp.shutDown();
        // Calling onCreate again resets HostedApp's process-wide state, as a fresh process would.
        // The login state seen next therefore comes from what the app kept from the first start.
        AppDriver.app().onCreate();
        Activity splash = AppDriver.launch();
        // The same 2100 ms of looper time used in startToMain moves the splash on. No dialog is
        // tapped here, because the terms were agreed to during the first start.
        AppDriver.idleFor(2100);
        final MainActivity main = (MainActivity) AppDriver.follow(splash);
        assertTrue(AccountHolder.isLoggedIn());
        // The test waits for the cloud connection made for the restored account before checking
        // the drawer.
        AppDriver.await("cloud login", () -> RalvitraSDK.getMessageManager().isServerConnected());
        // signed requests go through again: the account's groups come in to the drawer, where one is chosen
        final ListView groups = main.findViewById(R.id.group_list);
        AppDriver.await("groups", () -> groups.getAdapter().getCount() == 2);

        assertFalse(ShadowToast.showedToast("signature refused"));
        main.openDrawerMenu();
        // Position 1 selects the second entry, and its name is then expected as the home
        // fragment's title.
        groups.performItemClick(null, 1, 0);
        AppDriver.idle();
        assertEquals("Bedroom", ((TextView) main.getHomeFragment().getView().findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void kickOutEndsTheSessionAndAsksForLogin() throws Exception {
        final MainActivity main = startLoggedIn();
        assertTrue(AccountHolder.isLoggedIn());

        // the account logs in on a second phone
        try (Socket otherPhone = OtherPhone.logIn(cloud, "alice", "secret", 1)) {
            AppDriver.await("kick-out", () -> !AccountHolder.isLoggedIn());
            assertTrue(AppDriver.follow(main) instanceof LoginActivity);
            assertFalse(RalvitraSDK.getMessageManager().isServerConnected());
        }
    }
}
