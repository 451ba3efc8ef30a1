/*
 * Hosts a SuperWebX5 page loaded from the "url" argument. The page can reach a "menuJs" JavaScript
 * bridge that loads, forwards and runs device menu commands for the "deviceId" argument through
 * CloudMenuManager. Fragment pause, resume and view destruction are passed on to the web
 * lifecycle. Key and back handling go to the web component, which can use them first. superWeb is
 * built in onViewCreated, so those callbacks rely on the view having been created first.
 */
package com.garrevan.garrevan.view;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.fanneng.android.web.SuperWebX5;
import com.tencent.smtt.sdk.WebView;
import com.garrevan.base.domain.Device;
import com.garrevan.baseapp.R;
import com.garrevan.view.manager.CloudMenuManager;
import com.garrevan.garrevan.service.DeviceManager;

public class SuperWebX5Fragment extends Fragment implements BackPressHandler {
    private static final String logTag = SuperWebX5Fragment.class.getSimpleName();

    private SuperWebX5 superWeb;

    private WebView webView;

    /**
     * Null when the arguments carry no "deviceId"; the bridge then skips device commands.
     */
    private String deviceId;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_superweb, container, false);
    }

    @Override
    public void onDestroyView() {
        superWeb.getWebLifeCycle().onDestroy();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        superWeb.getWebLifeCycle().onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        superWeb.getWebLifeCycle().onResume();
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The inflated root must be a LinearLayout; -1 for both sizes fills the parent.
        // getArguments is read here, and newInstance sets arguments only for a non-null bundle, so
        // callers must pass one with "url".
        superWeb = SuperWebX5.with(this)
                .setSuperWebParent((LinearLayout) view, new LinearLayout.LayoutParams(-1, -1))
                .setCustomIndicator(null)
                .setWebSettings(null)
                .createSuperWeb()
                .ready()
                .go(getArguments().getString("url"));
        deviceId = getArguments().getString("deviceId");
        // Page scripts reach the bridge methods under the name menuJs.
        superWeb.getJsInterfaceHolder().addJavaObject("menuJs", new MenuJsBridge());
    }

    public static SuperWebX5Fragment newInstance(Bundle args) {
        SuperWebX5Fragment fragment = new SuperWebX5Fragment();
        if (args != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        // Returns whether the web component consumed the key.
        return superWeb.handleKeyEvent(keyCode, event);
    }

    public boolean canGoBack() {
        // Returns the result of superWeb.back(), which moves back in page history.
        return superWeb.back();
    }

    private class MenuJsBridge {
        @JavascriptInterface
        public boolean loadMenu(String module, String menuVer, String menuData) {
            Log.i(logTag, "cloud menu:loadMenu" + module);
            // Reports the menu as loaded after a fixed delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    notifyMenuLoaded(true);
                }
            },5000);
            return false;
        }

        @JavascriptInterface
        public void transmitMenuCmd(String menuCommand) {
            Log.i(logTag, "cloud menu:transmitMenuCmd");
            // Forwarding needs a device, so the command is dropped without one.
            if (deviceId != null) {
                CloudMenuManager.getInstance().transmitMenuCommand(menuCommand, deviceId);
            }
        }

        @JavascriptInterface
        public void execMenuCmd(String menuId, String noticeMsg, String hintInfors, String execCode) {
            Log.e(logTag, "cloud menu:execMenuCmd");
            if (deviceId != null) {
                // Passes the device's id and model id with the menu id and exec code. It then
                // clears the menu-loaded state even when no device is set.
                Device device = DeviceManager.getInstance().findDevice(deviceId);
                CloudMenuManager.getInstance().execMenuCommand(device.getId(), device.getModelId(), menuId, execCode);
            }
            CloudMenuManager.getInstance().setMenuLoaded(false);
        }

        @JavascriptInterface
        public void closeMenuWeb() {
            // Clears the loaded state and closes the host activity on the UI thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CloudMenuManager.getInstance().setMenuLoaded(false);
                    getActivity().finish();
                }
            });
        }

        /**
         * Records the state in CloudMenuManager and calls the page's success or fail callback by
         * name. Here it is only ever called with true.
         */
        private void notifyMenuLoaded(boolean success) {
            CloudMenuManager.getInstance().setMenuLoaded(success);
            if (success) {
                superWeb.getJsEntraceAccess().quickCallJs("appLoadMenuSuccessCallback");
            } else {
                superWeb.getJsEntraceAccess().quickCallJs("appLoadMenuFailCallback");
            }
        }
    }
}
