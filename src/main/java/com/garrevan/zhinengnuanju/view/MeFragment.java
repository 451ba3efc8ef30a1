/*
 * Sets this app's status-bar style for the shared me page: dark icons over a transparent bar,
 * reapplied on resume when the me tab is current and on visibility changes.
 */
package com.garrevan.zhinengnuanju.view;

import com.gyf.barlibrary.ImmersionBar;
import com.garrevan.base.util.LogUtil;

public class MeFragment extends com.garrevan.garrevan.view.MeFragment {

    @Override
    protected void initImmersionBar() {
        // Any exception during setup is only logged. If ImmersionBar.with throws, immersionBar
        // keeps its old value, and the later reapply calls skip it while it is null.
        try {
            immersionBar = ImmersionBar.with(this);
            immersionBar.statusBarDarkFont(true)
                    .transparentBar()
                    .keyboardEnable(true)
                    .navigationBarWithKitkatEnable(false)
                    .init();
        } catch (Exception e) {
            LogUtil.logMessage("MeFragment", e.getMessage());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(MainActivity.currentTab == MainActivity.ME_INDEX) {
            if (null != immersionBar) {
                immersionBar.statusBarDarkFont(true).transparentBar().init();
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(null != immersionBar) {
            immersionBar.statusBarDarkFont(true).transparentBar().init();
        }
    }

}
