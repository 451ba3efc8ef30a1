package com.garrevan.zhinengnuanju;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;

import androidx.viewpager.widget.ViewPager;

import com.garrevan.base.data.PreferenceUtils;
import com.garrevan.garrevan.view.SplashActivity;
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
        assertTrue(AppDriver.click(s.getDialog().getWindow().getDecorView(), s.getString(R.string.read_and_agree)));
        AppDriver.idleFor(2100);
        assertTrue(splash.isFinishing());
        return (MainActivity) AppDriver.follow(splash);
    }

    @Test
    public void launcherReachesMainScreenWithFourTabs() throws Exception {
        MainActivity main = startToMain();
        assertTrue(PreferenceUtils.getBoolean("read_and_agree_protocol", false));
        ViewPager pager = main.findViewById(R.id.id_viewpager);
        assertEquals(4, pager.getAdapter().getCount());
        assertTrue(pager.getAdapter().instantiateItem(pager, 0) instanceof HomeFragment);
        assertTrue(pager.getAdapter().instantiateItem(pager, 1) instanceof MallFragment);
        assertTrue(pager.getAdapter().instantiateItem(pager, 2) instanceof FindFragment);
        assertTrue(pager.getAdapter().instantiateItem(pager, 3) instanceof MeFragment);
        assertEquals(MainActivity.HOME_INDEX, MainActivity.currentTab);

        // a tap on a tab and a swipe both change the current tab
        main.findViewById(R.id.indicator_me).performClick();
        assertEquals(MainActivity.ME_INDEX, MainActivity.currentTab);
        assertEquals(3, pager.getCurrentItem());
        pager.setCurrentItem(MainActivity.MALL_INDEX, true);
        AppDriver.idle();
        assertEquals(MainActivity.MALL_INDEX, MainActivity.currentTab);

        // back on Home leaves the app
        main.findViewById(R.id.indicator_home).performClick();
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    @Test
    public void decliningThePrivacyTermsEndsTheApp() throws Exception {
        SplashActivity splash = (SplashActivity) AppDriver.launch();
        assertTrue(AppDriver.click(splash.getDialog().getWindow().getDecorView(), splash.getString(R.string.think_about_it)));
        AppDriver.idleFor(300);
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(PreferenceUtils.getBoolean("read_and_agree_protocol", false));
    }
}
