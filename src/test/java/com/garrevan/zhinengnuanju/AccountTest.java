package com.garrevan.zhinengnuanju;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.garrevan.base.define.ServerConfig;
import com.garrevan.garrevan.adapter.ActionIntents;
import com.garrevan.garrevan.logic.AccountHolder;
import com.garrevan.garrevan.view.LoginActivity;
import com.garrevan.zhinengnuanju.view.MainActivity;
import com.garrevan.zhinengnuanju.view.MyAccountActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.ApiServer;
import standin.ApiServerStore;
import standin.CloudServer;
import standin.CloudStore;

/** Logging in through the IoT client against the stand-in cloud, the Me tab, and logging out. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostedApp.class)
public class AccountTest {
    private CloudServer cloud;
    private ApiServer api;

    @Before
    public void startServers() throws Exception {
        ApiServerStore apiStore = new ApiServerStore();
        CloudStore store = new CloudStore(apiStore);
        store.addAccount("alice", "secret").nickname = "Alice Wang";
        cloud = new CloudServer(store);
        api = new ApiServer(apiStore);
        api.start();
        System.setProperty("ralvitra.cloud", cloud.getHost() + ":" + cloud.getLoginPort());
        System.setProperty("ralvitra.api", api.url());
        ServerConfig.applyLocalOverrides();
    }

    @After
    public void stopServers() throws Exception {
        HostedApp.shutDown();
        cloud.stop();
        api.stop();
        System.clearProperty("ralvitra.cloud");
        System.clearProperty("ralvitra.api");
    }

    private static void logIn(LoginActivity login, String account, String password) {
        ((EditText) login.findViewById(R.id.login_account)).setText(account);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
    }

    @Test
    public void loginShowsTheAccountOnTheMeTabAndLogoutEndsTheSession() throws Exception {
        final MainActivity main = StartTest.startToMain();
        main.findViewById(R.id.indicator_me).performClick();
        ViewPager pager = main.findViewById(R.id.id_viewpager);
        View me = ((Fragment) pager.getAdapter().instantiateItem(pager, MainActivity.ME_INDEX)).getView();
        final TextView name = me.findViewById(R.id.me_login_txt);
        assertEquals(main.getString(R.string.me_login), name.getText().toString());

        name.performClick();
        final LoginActivity login = (LoginActivity) AppDriver.follow(main);
        logIn(login, "alice", "secret");
        AppDriver.await("login", login::isFinishing);
        assertTrue(AccountHolder.isLoggedIn());
        AppDriver.await("profile on the Me tab", () -> "Alice Wang".contentEquals(name.getText()));

        // logged in, the name opens my account, where logging out ends the session
        name.performClick();
        final MyAccountActivity account = (MyAccountActivity) AppDriver.follow(main);
        assertTrue(AppDriver.texts(account.getWindow().getDecorView()).contains("alice"));
        assertTrue(AppDriver.click(account.getWindow().getDecorView(), account.getString(R.string.logout)));
        AppDriver.idle();
        assertTrue(account.isFinishing());
        assertFalse(AccountHolder.isLoggedIn());
        assertEquals(main.getString(R.string.me_login), name.getText().toString());
    }

    @Test
    public void wrongPasswordOrEmptyFieldIsShownOnTheLoginScreen() throws Exception {
        final LoginActivity login = (LoginActivity) AppDriver.start(ActionIntents.createActionIntent("app_login"));
        final TextView error = login.findViewById(R.id.login_error);
        logIn(login, "alice", "");
        assertEquals(login.getString(R.string.tip_input_password), error.getText().toString());

        logIn(login, "alice", "wrong");
        AppDriver.await("refusal", () -> "wrong password".contentEquals(error.getText()));
        assertEquals(View.VISIBLE, error.getVisibility());
        assertFalse(login.isFinishing());
        assertFalse(AccountHolder.isLoggedIn());
    }
}
