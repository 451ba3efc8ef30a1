/*
 * Covers the first start from the launcher: the privacy dialog on SplashActivity, the main
 * screen's four pager tabs, the Find and Mall tabs, and declining the terms. startToMain is also
 * used by other test classes to reach MainActivity. It taps the agree button, advances the looper
 * by 2100 ms and follows the intent the splash sent. After each test HostedApp.shutDown() ends the
 * process's cloud connection.
 */
package com.garrevan.zhinengnuanju;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.garrevan.base.data.PreferenceUtils;
import com.garrevan.garrevan.view.SplashActivity;
import com.garrevan.garrevan.view.WebViewActivity;
import com.garrevan.zhinengnuanju.view.FindFragment;
import com.garrevan.zhinengnuanju.view.HomeFragment;
import com.garrevan.zhinengnuanju.view.MainActivity;
import com.garrevan.zhinengnuanju.view.MallFragment;
import com.garrevan.zhinengnuanju.view.MeFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The app started from the launcher: privacy terms, then the main screen and its four tabs. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostedApp.class)
public class StartTest {

    @After
    public void endProcess() throws Exception {
        HostedApp.shutDown();
    }

    /** Agrees on the splash screen and follows the app to its main screen. */
    static MainActivity startToMain() throws Exception {
        Activity splash = AppDriver.launch();
        assertTrue(splash instanceof SplashActivity);
        SplashActivity s = (SplashActivity) splash;
        assertTrue(s.getDialog().isShowing());
        // click returns false when no shown view in the dialog has the agree text, which fails
        // here instead of at a later step.
        assertTrue(AppDriver.click(s.getDialog().getWindow().getDecorView(), s.getString(R.string.read_and_agree)));
        // The looper is advanced by 2100 ms, after which the splash must be finishing and must
        // have sent its next intent.
        AppDriver.idleFor(2100);
        assertTrue(splash.isFinishing());
        // The cast fails the caller if the splash sent anything other than MainActivity.
        return (MainActivity) AppDriver.follow(splash);
    }

    @Test
    public void launcherReachesMainScreenWithFourTabs() throws Exception {
        MainActivity main = startToMain();
        // Agreeing stores read_and_agree_protocol as true; the declining test checks that it stays
        // false.
        assertTrue(PreferenceUtils.getBoolean("read_and_agree_protocol", false));
        ViewPager pager = main.findViewById(R.id.id_viewpager);
        assertEquals(4, pager.getAdapter().getCount());
        // Each position is checked for its fragment class, in the order Home, Mall, Find, Me.
        assertTrue(pager.getAdapter().instantiateItem(pager, 0) instanceof HomeFragment);
        assertTrue(pager.getAdapter().instantiateItem(pager, 1) instanceof MallFragment);
        assertTrue(pager.getAdapter().instantiateItem(pager, 2) instanceof FindFragment);
        assertTrue(pager.getAdapter().instantiateItem(pager, 3) instanceof MeFragment);
        // currentTab is static, so it shows the last tab change made in this process.
        assertEquals(MainActivity.HOME_INDEX, MainActivity.currentTab);

        // a tap on a tab and a swipe both change the current tab
        main.findViewById(R.id.indicator_me).performClick();
        assertEquals(MainActivity.ME_INDEX, MainActivity.currentTab);
        assertEquals(3, pager.getCurrentItem());
        // setCurrentItem with smooth scrolling acts as the swipe; currentTab must follow it just
        // as it follows a tap.
        pager.setCurrentItem(MainActivity.MALL_INDEX, true);
        AppDriver.idle();
        assertEquals(MainActivity.MALL_INDEX, MainActivity.currentTab);

        // back on Home leaves the app
        main.findViewById(R.id.indicator_home).performClick();
        // onKeyDown is called directly with a back key-down event while Home is the current tab.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    @Test
    public void findTabOpensHelpAndHotlineAndMallTabBrowsesTheMall() throws Exception {
        MainActivity main = startToMain();
        ViewPager pager = main.findViewById(R.id.id_viewpager);
        main.findViewById(R.id.indicator_find).performClick();
        View find = ((Fragment) pager.getAdapter().instantiateItem(pager, MainActivity.FIND_INDEX)).getView();
        find.findViewById(R.id.layout_help).performClick();
        // follow starts the screen the Find tab sent, expected to be a WebViewActivity loaded with
        // url_question.
        Activity help = AppDriver.follow(main);
        assertTrue(help instanceof WebViewActivity);
        assertEquals(main.getString(R.string.url_question), shadowOf((WebView) help.findViewById(R.id.web_view)).getLastLoadedUrl());
        find.findViewById(R.id.layout_sail).performClick();
        // The dial intent is only read from the queue and checked, not started.
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + main.getString(R.string.service_hotline_num), dial.getDataString());

        // the mall page; on a page reached from it, refresh reloads that page and back returns through the history
        main.findViewById(R.id.indicator_mall).performClick();
        View mall = ((Fragment) pager.getAdapter().instantiateItem(pager, MainActivity.MALL_INDEX)).getView();
        WebView web = mall.findViewById(R.id.mall_web);
        String home = main.getString(R.string.url_mall);
        assertEquals(home, shadowOf(web).getLastLoadedUrl());
        // Two history entries and a finished load of the item page place the WebView one page
        // below the mall home, which shows the back arrow.
        shadowOf(web).pushEntryToHistory(home);
        shadowOf(web).pushEntryToHistory(home + "item/1");
        shadowOf(web).getWebViewClient().onPageFinished(web, home + "item/1");
        assertEquals(View.VISIBLE, mall.findViewById(R.id.back_img).getVisibility());
        mall.findViewById(R.id.btn_fun1).performClick();
        // After btn_fun1 is tapped, the item page's URL must still be the last one loaded.
        assertEquals(home + "item/1", shadowOf(web).getLastLoadedUrl());
        mall.findViewById(R.id.back_img).performClick();
        // Back calls goBack on the WebView exactly once instead of leaving the tab.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
    }

    @Test
    public void decliningThePrivacyTermsEndsTheApp() throws Exception {
        SplashActivity splash = (SplashActivity) AppDriver.launch();
        assertTrue(AppDriver.click(splash.getDialog().getWindow().getDecorView(), splash.getString(R.string.think_about_it)));
        // The decline is checked after only 300 ms of looper time, far less than the 2100 ms used
        // after agreeing.
        AppDriver.idleFor(300);
        assertTrue(splash.isFinishing());
        // Declining starts no next screen and leaves the agreement flag false.
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(PreferenceUtils.getBoolean("read_and_agree_protocol", false));
    }
}
