/*
 * Shows one device's control page in a WebView and relays events between the app's message loop
 * and the page's JavaScript. processLogic looks up the device from the launching intent's deviceId
 * and may ask the SDK for fresh status. initWebView then loads the device's index.html from the
 * app assets or from the html root path, and the page stays hidden behind a loading layout until
 * showWebViewIfReady reveals it. handleMsg switches on message codes: some push JSON to page
 * functions through callJsFunction, others open screens by action intent, close dialogs or finish.
 * Deleting a device uses waitingUserList and retryCount to fetch the user list first, then picks
 * between a plain delete and a host transfer.
 */
package com.garrevan.garrevan.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ProgressBar;

import androidx.core.content.FileProvider;

import com.gyf.barlibrary.ImmersionBar;
import com.garrevan.base.CloudJsInterface;
import com.garrevan.base.ProductCatalog;
import com.garrevan.base.core.DialogWrapper;
import com.garrevan.base.core.RootActivity;
import com.garrevan.base.data.DBUtil;
import com.garrevan.base.define.AppConfig;
import com.garrevan.base.domain.Device;
import com.garrevan.base.domain.Msg;
import com.garrevan.base.util.ActivityHolder;
import com.garrevan.base.util.DialogFactory;
import com.garrevan.base.util.LogUtil;
import com.garrevan.base.util.MsgParser;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.base.util.ToastUtil;
import com.garrevan.base.util.WebViewUtil;
import com.garrevan.baseapp.R;
import com.garrevan.view.control.ViewController;
import com.garrevan.view.widget.BaseContainer;
import com.garrevan.garrevan.adapter.ActionIntents;
import com.garrevan.garrevan.adapter.DeviceBindApi;
import com.garrevan.garrevan.adapter.ShareManager;
import com.garrevan.garrevan.logic.AccountHolder;
import com.garrevan.garrevan.service.DeviceManager;
import com.garrevan.garrevan.util.CheckUtil;
import com.ixritec.ralvitra.RalvitraSDK;
import com.ixritec.ralvitra.bean.export.User;
import com.ixritec.ralvitra.manager.message.device.DeviceInfoReportMessage;
import com.ixritec.ralvitra.util.EnumData;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

/**
 * menuDialog is shared by every dialog method below, so opening one replaces the reference to the
 * one before.
 */
public class ShowDevice extends BaseContainer {
    private static final String TAG = ShowDevice.class.getSimpleName();

    protected WebView webView;
    private DialogWrapper menuDialog;
    private View loadingLayout;
    /**
     * Set only for pages not served from assets; showWebViewIfReady matches finished URLs against
     * it, so it stays null for asset pages.
     */
    private String baseUrl;
    /**
     * Filled by processLogic; it stays null until then or when the lookup fails, which several
     * handlers check before use.
     */
    protected Device device = null;
    /**
     * Counts user-list fetch attempts for one delete; it is reset to 1 when a delete starts, and
     * failures refetch while it is at most 3, so one delete sends at most four requests.
     */
    private int retryCount = 1;
    /**
     * True from the start of a delete until the user list arrives or retries run out; a list that
     * arrives while it is false is ignored.
     */
    private boolean waitingUserList = false;

    @Override
    public void exit() {
        // Any open dialog is dismissed before finishing; back navigation and several message codes
        // end here.
        closeDialog();
        finish();
    }

    @Override
    protected void findViewById() {
        webView = (WebView) findViewById(R.id.web_device);
        loadingLayout = findViewById(R.id.loading_layout);
    }

    @Override
    protected void handleMsg(Message msg) {
        // Without a WebView every message is dropped after logging, including those that only open
        // other screens.
        if (webView == null) {
            LogUtil.logMessage(TAG, "初始化webview出错，无法显示设备详情");
            return;
        }

        switch (msg.what) {
        case 1007:
        case 1010:
        case 1011:
            // Whether these responses close the dialog depends on the shared ActivityHolder flag.
            if (ActivityHolder.closeDialogOnResponse) {
                closeDialog();
            }
            break;
        case 2005:
        case 2006:
            if (msg.obj != null) {
                // The page is reloaded only when msg.obj names this device; ids of other devices
                // are ignored.
                if (device != null && device.getDeviceId().equals(msg.obj)) {
                    WebViewUtil.loadDevicePage(device, webView);
                }
            }
            break;
        case 2060:
            exit();
            break;
        case 2061:
            // The payload is a JSON string whose source id comes from sid when present, otherwise
            // from from; it reaches the page's post function unchanged only if that id is this
            // device's, and parse errors are logged and dropped.
            String stateData = (String) msg.obj;
            if (stateData != null) {
                try {
                    JSONObject jData = new JSONObject(stateData);
                    String from = null;
                    if (jData.has("sid")) {
                        from = jData.optString("sid");
                    } else {
                        from = jData.optString("from");
                    }
                    if (device.getDeviceId().equals(from)) {
                        callJsFunction("post", stateData);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.logMessage(TAG, "DEVICE_STATUS_CHANGE error:" + e.getMessage());
                }
            }
            break;
        case 2081:
            String menuStateData = (String) msg.obj;
            if (menuStateData != null) {
                try {
                    JSONObject jData = new JSONObject(menuStateData);
                    // Here the id is read only from from, and that key is removed before the rest
                    // goes to menuPost; e.g. {"from":"d1","x":1} for device d1 becomes
                    // menuPost('{"x":1}').
                    String from = jData.optString("from");
                    if (device.getDeviceId().equals(from)) {
                        jData.remove("from");
                        callJsFunction("menuPost", jData.toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.logMessage(TAG, "DEVICE_MENU_STATUS_CHANGE error:" + e.getMessage());
                }
            }
            break;
        case 2082:
            String errorData = (String) msg.obj;
            // The raw payload is logged before parsing, so it shows up even when malformed or
            // meant for another device; matching then works as in the status case and the
            // unchanged string goes to fault.
            LogUtil.logError(TAG, "h5 fault=" + errorData);
            if (errorData != null) {
                try {
                    JSONObject jData = new JSONObject(errorData);
                    String from = null;
                    if (jData.has("sid")) {
                        from = jData.optString("sid");
                    } else {
                        from = jData.optString("from");
                    }
                    if (device.getDeviceId().equals(from)) {
                        callJsFunction("fault", errorData);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.logMessage(TAG, "DEVICE_FAULT_CHANGE error:" + e.getMessage());
                }
            }
            break;
        case 1001:
        case 1021:
        case 3003:
            exit();
            break;
        case 2011:
            // Sends the name currently held by the device object to the page's updateDeviceName.
            callJsFunction("updateDeviceName", device.getName());
            break;
        case 2039:
            if (device != null) {
                // msg.obj, when present, is passed as the attr extra in its toString form,
                // together with this device's id.
                Intent intent = ActionIntents.createActionIntent("app_device_about");
                if (msg.obj != null) {
                    intent.putExtra("attr", msg.obj.toString());
                }
                intent.putExtra("deviceId", device.getDeviceId());
                startActivity(intent);
            }
            break;
        case 2064:
            // The report's product, key and result are turned into strings under the keys 1004,
            // 1005 and 1006 inside an as object, so the page's post receives {"as":{...}}.
            DeviceInfoReportMessage message = (DeviceInfoReportMessage) msg.obj;
            try {
                JSONObject as = new JSONObject();
                as.put("1004", String.valueOf(message.getProduct()));
                as.put("1005", String.valueOf(message.getKey()));
                as.put("1006", String.valueOf(message.getResult()));
                JSONObject argsObj = new JSONObject();
                argsObj.put("as", as);
                callJsFunction("post", argsObj.toString());
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.logMessage(TAG, "DEVICE_INFO_REPORT error:" + e.getMessage());
            }
            break;
        case 9001:
            // neither online state is set: tell the page the device is offline
            if (device != null && !device.isOnline() && !device.isLanOnline()) {
                if (webView != null) {
                    // Unlike callJsFunction, this calls offline directly, with no check that the
                    // page defines it.
                    webView.loadUrl("javascript:offline()");
                }
            }
            break;
        case 9018:
            refreshUnreadMsgCount(msg);
            break;
        case 9027:
            if (device == null) {
                return;
            }
            // The screen is finished only when the id in msg.obj is this device's.
            String devId = (String) msg.obj;
            if (device.getDeviceId().equals(devId)) {
                finish();
            }
            break;
        case 9032:
            closeDialog();
            break;
        case 2032:
            if (device == null) {
                return;
            }
            // Both the network and the SDK server connection are needed; the toast names whichever
            // is missing, checking the network first, and nothing else runs.
            if (!(NetworkUtil.isNetworkAvailable(ShowDevice.this) && RalvitraSDK.getMessageManager().isServerConnected())) {
                if (!NetworkUtil.isNetworkAvailable(ShowDevice.this)) {
                    ToastUtil.showToast(R.string.tip_network_unavailable);
                } else if (!RalvitraSDK.getMessageManager().isServerConnected()) {
                    ToastUtil.showToast(R.string.tip_server_unconnect);
                }
                return;
            }
            {
                Intent intent = ActionIntents.createActionIntent("app_share_device");
                // The shared device id comes from msg.obj, not from the device field.
                intent.putExtra("deviceId", (String) msg.obj);
                startActivity(intent);
            }
            break;
        case 2033:
            {
                // Opens the message list filtered to type typeDevice for the id in msg.obj.
                Intent intent = ActionIntents.createActionIntent("app_msg_list");
                intent.putExtra("msgType", "typeDevice");
                intent.putExtra("deviceId", (String) msg.obj);
                startActivity(intent);
            }
            break;
        case 2034:
            // Same network and server precondition as the share-screen case.
            if (!(NetworkUtil.isNetworkAvailable(ShowDevice.this) && RalvitraSDK.getMessageManager().isServerConnected())) {
                if (!NetworkUtil.isNetworkAvailable(ShowDevice.this)) {
                    ToastUtil.showToast(R.string.tip_network_unavailable);
                } else if (!RalvitraSDK.getMessageManager().isServerConnected()) {
                    ToastUtil.showToast(R.string.tip_server_unconnect);
                }
                return;
            }
            // The sheet is prepared, filled by shareDevice, then shown; shareDevice leaves it
            // unfilled when no device is loaded.
            ShareManager manager = new ShareManager(this);
            manager.prepareSheet();
            shareDevice(manager);
            manager.showShareSheet();
            break;
        case 2035:
            // Renaming needs the same network and server connection.
            if (!(NetworkUtil.isNetworkAvailable(ShowDevice.this) && RalvitraSDK.getMessageManager().isServerConnected())) {
                if (!NetworkUtil.isNetworkAvailable(ShowDevice.this)) {
                    ToastUtil.showToast(R.string.tip_network_unavailable);
                } else if (!RalvitraSDK.getMessageManager().isServerConnected()) {
                    ToastUtil.showToast(R.string.tip_server_unconnect);
                }
                return;
            }
            showRenameDialog(device);
            break;
        case 2036:
            if (!(NetworkUtil.isNetworkAvailable(ShowDevice.this) && RalvitraSDK.getMessageManager().isServerConnected())) {
                if (!NetworkUtil.isNetworkAvailable(ShowDevice.this)) {
                    ToastUtil.showToast(R.string.tip_network_unavailable);
                } else  if (!RalvitraSDK.getMessageManager().isServerConnected()) {
                    ToastUtil.showToast(R.string.tip_server_unconnect);
                }
                return;
            }
            // A shared device can be deleted directly; otherwise the user list is fetched so the
            // reply case can decide whether the host must hand the device over first.
            if (device.isShared()) {
                confirmDeleteDevice(device);
            } else {
                DeviceBindApi.getDeviceUsers(device.getDeviceId());
            }
            // Arms handling of the list reply and restarts the retry budget for this delete.
            waitingUserList = true;
            retryCount = 1;
            break;
        case 2037:
            openRebindGuide(device);
            break;
        case 2055:
            {
                Intent intent = ActionIntents.createActionIntent("app_device_users");
                // This screen takes the device id under the key did rather than deviceId.
                intent.putExtra("did", device.getDeviceId());
                startActivity(intent);
            }
            break;
        case 2056:
            LogUtil.logError(TAG, "get user list success");
            if (msg.obj != null && waitingUserList) {
                // The flag is cleared first, so a duplicate reply for the same delete does
                // nothing.
                waitingUserList = false;
                List<User> list = (List<User>) msg.obj;
                LogUtil.logError(TAG, "检查当前用户是否设备的主人");
                // A null or empty list, or a single user, leaves no one to hand over to, so a
                // plain delete follows; with two or more users the transfer dialog opens instead.
                if (!CheckUtil.isListValid(list) || list.size() == 1) {
                    confirmDeleteDevice(device);
                } else if (list.size() > 1) {
                    showTransferHostDialog(device, list);
                }
            }
            break;
        case 2057:
            LogUtil.logError(TAG, "get user list error:" + msg.obj);
            // retry fetching the user list a limited number of times
            if (device != null && device.getDeviceId() != null && retryCount <= 3) {
                // Failures at counts 1, 2 and 3 refetch, giving three retries after the first
                // request; the next failure gives up and clears waitingUserList.
                retryCount++;
                DeviceBindApi.getDeviceUsers(device.getDeviceId());
                break;
            }
            waitingUserList = false;
            break;
        default:
            break;
        }
    }

    @Override
    protected void initImmersionBar() {
        // Fits the layout to the system windows and tints the status bar half transparent.
        mImmersionBar = ImmersionBar.with(this);
        mImmersionBar.fitsSystemWindows(true)
                .statusBarColor(R.color.half_transparent).init();
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.show_device);
    }

    @Override
    public void onBackPressed() {
        // Back walks the page's own history first and leaves the screen only when the WebView
        // cannot go back.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            exit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The WebView is cleared, detached from its parent and destroyed; the shared current
        // device id is then reset so it no longer points at this device.
        if (webView != null) {
            webView.clearCache(true);
            webView.clearHistory();
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) {
                parent.removeView(webView);
            }
            webView.removeAllViews();
            webView.destroy();
        }
        ActivityHolder.currentDeviceId = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The page is paused and resumed together with the activity through WebViewUtil.
        WebViewUtil.pause(webView);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registers this screen as ViewController's current activity each time it returns to the
        // front.
        ViewController.currentActivity = this;
        WebViewUtil.resume(webView);
    }

    @Override
    protected void processLogic() throws Exception {
        String deviceId = getIntent().getStringExtra("deviceId");
        device = DeviceManager.getInstance().findDevice(deviceId);
        // A missing or unknown id finishes the screen before any view work, leaving device null
        // for the handlers.
        if (device == null) {
            LogUtil.logMessage(TAG, "processLogic device null");
            finish();
            return;
        }

        // Status is queried only for a device online by LAN or server; with sharing enabled it is
        // always refreshed, otherwise only when no status is held or it has expired.
        if (device.isLanOnline() || device.isOnline()) {
            if (AppConfig.shareEnabled) {
                RalvitraSDK.getMessageManager().queryDeviceStatus(device.getDeviceId());
            } else {
                if (device.getStatus() == null || device.isStatusExpired()) {
                    RalvitraSDK.getMessageManager().queryDeviceStatus(device.getDeviceId());
                }
            }
        }

        // Only pages not served from assets sync device info and mark this device as current in
        // ActivityHolder.
        if (!device.isLocalHtml()) {
            DeviceBindApi.syncDeviceInfo(device.getDeviceId());
            ActivityHolder.currentDeviceId = device.getDeviceId();
        }

        // The page stays hidden behind the loading layout until showWebViewIfReady reveals it.
        webView.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);

        initWebView();
    }

    private void showRenameDialog(Device device) {
        // The edit dialog is prefilled with the current name, limited to 40 characters, and asks
        // for focus and the keyboard on its field.
        menuDialog = DialogFactory.createDialog(this, DialogFactory.TYPE_EDIT);
        menuDialog.setTitle(getString(R.string.menu_edit));
        menuDialog.setMessage(device.getName());
        ((DialogWrapper.EditDialog) menuDialog)
                .setMaxLength(40);
        ToastUtil.requestFocusAndShowKeyboard(((DialogWrapper.EditDialog) menuDialog)
                .getEditText(), 0);

        menuDialog.show();
        // The listener is attached after show; an empty or unchanged name shows a toast and keeps
        // the dialog open, while any other name sends a rename request and lets it close.
        menuDialog.setPositiveButton(null,
                new DialogWrapper.OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        String nickName = ((DialogWrapper.EditDialog) menuDialog).getEditText()
                                .getText().toString();
                        if (!CheckUtil.isStringValid(nickName) || nickName
                                .equals(device.getName())) {
                            ToastUtil.showToast(R.string.same_name_tip);
                            menuDialog.setDismissOnConfirm(false);
                        } else {
                            DeviceBindApi.renameDevice(device.getDeviceId(),
                                    nickName);
                            menuDialog.setDismissOnConfirm(true);
                        }
                    }
                });
    }

    protected void addCloudInterface(String deviceId) {
        // Exposes a CloudJsInterface for this device to page scripts as cloud; initWebView calls
        // this before loadUrl so the object exists in the loaded page.
        webView.addJavascriptInterface(new CloudJsInterface(deviceId, this), "cloud");
    }

    private void confirmDeleteDevice(Device device) {
        menuDialog = DialogFactory.createDialog(this, DialogFactory.TYPE_CONFIRM);
        menuDialog.setTitle(R.string.menu_del);
        menuDialog.setMessage(getString(R.string.tip_del, device.getName()));
        menuDialog.show();
        menuDialog.setPositiveButton(null,
                new DialogWrapper.OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        // Confirming checks only that a network exists, not the server connection,
                        // before asking DeviceBindApi to delete the device.
                        if (!(NetworkUtil.isNetworkAvailable(ShowDevice.this))) {
                            ToastUtil.showToast(R.string.tip_network_unavailable);
                            return;
                        } else {
                            DeviceBindApi.deleteDevice(device);
                        }
                    }
                });
    }

    protected void callJsFunction(String method, String data) {
        // calls the page's js function with a single string argument if it is defined
        String escaped = data == null ? null : data.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
        // The data is escaped for a single-quoted JS string, backslashes first so later escapes
        // are not doubled, then quotes and line breaks; e.g. post with a'b runs post('a\'b'), and
        // null data is joined as the text null, so the page gets the string 'null'.
        String value = "javascript:if(typeof " + method + " == 'function') { "
                + method + "('" + escaped + "') } else { console.log('function: " + method + " not defined') }";
        if (webView != null) {
            webView.loadUrl(value);
        }
    }

    @SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
    private void initWebView() {
        ProgressBar progressBar = new ProgressBar(RootActivity.context,
                null, android.R.attr.progressBarStyle);
        progressBar
                .setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
        Drawable drawable = RootActivity.context
                .getResources().getDrawable(
                        R.anim.progress);
        progressBar.setIndeterminateDrawable(drawable);
        progressBar.requestLayout();
        // Returning false keeps every navigation inside this WebView.
        webView.setWebViewClient(new WebViewClient(){

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Both page finish and full progress call showWebViewIfReady, whichever fires
                // first; its isShown check stops a second reveal.
                showWebViewIfReady(view);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (100 == newProgress) {
                    showWebViewIfReady(view);
                }
            }
        });

        // JavaScript is enabled for the page and its cloud interface; LOAD_NO_CACHE makes each
        // load fetch afresh, and text zoom is fixed at 100 so the system font size does not scale
        // the page.
        WebSettings setting = webView.getSettings();
        // 启用应用缓存
        setting.setAppCacheEnabled(true);
        // 允许加载图片资源
        setting.setBlockNetworkImage(false);

        setting.setBuiltInZoomControls(false);
        setting.setSupportZoom(true);
        setting.setJavaScriptEnabled(true);
        setting.setCacheMode(WebSettings.LOAD_NO_CACHE);
        setting.setTextZoom(100);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // Consumes long presses so the WebView's default long-press handling does not start.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        final String deviceId = device.getDeviceId();
        addCloudInterface(deviceId);
        // Asset pages load from the device's html directory under android_asset; other pages load
        // from the html root path, as a FileProvider content URI from Android N and as a plain
        // file URI before.
        if (device.isLocalHtml()) {
            webView.loadUrl("file:///android_asset/" + device.getHtmlDir()
                    + "/index.html");
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                baseUrl = FileProvider.getUriForFile(this, getPackageName() + ".fileProvider", new File(ActivityHolder.htmlRootPath)).toString();
            } else {
                baseUrl = Uri.fromFile(new File(ActivityHolder.htmlRootPath)).toString();
            }
            String url = baseUrl + File.separator + device.getHtmlDir() + "/index.html";
            LogUtil.logDebug(TAG, "url : " + url);
            webView.loadUrl(url);
        }
    }

    private void showWebViewIfReady(WebView view) {
        final String url = view.getUrl();
        // Only URLs under baseUrl or the asset root count. While the WebView is hidden each such
        // event calls loadDevicePage, and the view is swapped in only for an index.html URL; once
        // it is visible, later events do nothing.
        if (device != null && url != null) {
            if ((baseUrl != null && url.startsWith(baseUrl))//加载外部的url
                    || url.startsWith("file:///android_asset/")) {//本地html资源
                if (!webView.isShown()) {//防止多次触发加载和显示
                    WebViewUtil.loadDevicePage(device, webView);
                    if (url.endsWith("index.html")) {
                        loadingLayout.setVisibility(View.GONE);
                        webView.setVisibility(View.VISIBLE);
                        LogUtil.logDebug(TAG, "setWebViewShow webDevice VISIBLE");
                    }
                }
            }
        }
    }


    private void shareDevice(ShareManager manager) {
        if (device != null) {
            // By default the text points at the download page; for the two listed product codes
            // the buy URL and label replace both the URL and the text, while the title uses the
            // device name and the image is the launcher icon.
            String deviceCode = ProductCatalog.getInstance().getNameByCode(
                    device.getModel());
            String deviceName = device.getName();
            String shareUrl = AppConfig.downloadPageUrl;
            String shareType = getResources().getString(R.string.download);
            String shareContent = getString(R.string.share_content_device,
                    deviceName, shareType, shareUrl);
            if (deviceCode != null && (deviceCode.equals("300SCT007P01") || deviceCode.equals("300SCT007P04"))) {
                shareUrl = getResources().getString(R.string.buy_url);
                shareType = getResources().getString(R.string.buy);
                shareContent = getString(R.string.share_content_device,
                        deviceName, shareType, shareUrl);
            }
            LogUtil.logError(TAG, "device share content:" + shareContent);
            manager.setShareDescription(shareContent);
            manager.setShareTitle(getString(R.string.share_device_category, deviceName));
            manager.setShareUrl(shareUrl);
            manager.setShareImageRes(R.drawable.ic_launcher_rectangular);
        }
    }

    private void showTransferHostDialog(Device device, final List<User> userList) {
        menuDialog = DialogFactory.createDialog(this, DialogFactory.TYPE_CONFIRM);
        menuDialog.setTitle(R.string.menu_del);
        menuDialog.setMessage(getString(R.string.host_delete_warn));
        menuDialog.show();
        menuDialog.setPositiveButton(R.string.go_tranfer, new DialogWrapper.OnConfirmListener() {
            @Override
            public void onConfirm() {
                // The arrays hold one entry fewer than the user count and take only users whose
                // host value is 0, keeping names and uids aligned by index; e.g. three users, one
                // with another host value, give two entries.
                final String[] names = new String[userList.size() - 1];
                final String[] uids = new String[userList.size() - 1];
                int pos = 0;
                for (User user : userList) {
                    if (user.getHost() == 0) {
                        names[pos] = user.getNickname();
                        uids[pos] = user.getUid();
                        ++pos;
                    }
                }
                // The picker and the later confirmation use the inherited dialog field, not
                // menuDialog.
                dialog = DialogFactory.createDialog(ShowDevice.this, DialogFactory.TYPE_LIST);
                dialog.setTitle(R.string.title_transfer_host_to);
                dialog.setItems(names);
                dialog.show();
                dialog.getListView().setOnItemClickListener(
                        new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent,
                                    View view, final int pos, long id) {
                                // Picking a name closes the list and opens a confirmation naming
                                // that user; on confirm, with a network, the device is unbound as
                                // HOST_UNBIND, passing the uid at the same index.
                                dialog.dismiss();
                                dialog = DialogFactory
                                        .createDialog(ShowDevice.this, DialogFactory.TYPE_CONFIRM);
                                dialog.setMessage(getString(
                                        R.string.tip_tranfer_warn,
                                        names[pos]));
                                dialog.hideTitle();
                                dialog.show();
                                dialog.setPositiveButton(null,
                                        new DialogWrapper.OnConfirmListener() {
                                            @Override
                                            public void onConfirm() {
                                                if (!(NetworkUtil
                                                        .isNetworkAvailable(ShowDevice.this))) {
                                                    ToastUtil
                                                            .showToast(R.string.tip_network_unavailable);
                                                    return;
                                                } else {
                                                    DeviceBindApi.unbindDevice(device.getDeviceId(),
                                                            EnumData.UnbindType.HOST_UNBIND,
                                                            uids[pos]);
                                                }
                                            }
                                        });
                            }
                        });
            }
        });
    }


    public void openRebindGuide(Device device) {
        // Opens the add-device guide in rebind mode with the device id, model and a fixed
        // oper_type extra.
        Intent intent = ActionIntents.createActionIntent("app_add_guide");
        intent.putExtra("bindDevice", "rebind");
        intent.putExtra("deviceId", device.getDeviceId());
        intent.putExtra("deviceModel", device.getModel());
        intent.putExtra("oper_type", 5);
        startActivity(intent);
    }

    private void refreshUnreadMsgCount(Message msg){
        // Payloads that are not strings or fail to parse are ignored; for a message about this
        // device, the unread count for this device, type typeDevice and the current user is read
        // from the local database and sent as text to updateUnreadMsgCount.
        if (!(msg.obj instanceof String)) {
            return;
        }
        Msg message = null;
        String payload = (String) msg.obj;
        message = MsgParser.parse(payload);
        if (message == null) {
            return;
        }
        if (device.getDeviceId().equals(message.getDeviceId())) {
            String count = String.valueOf(DBUtil.getInstance().countUnreadMsg(message.getDeviceId(), "typeDevice", AccountHolder.user.getUid()));
            callJsFunction("updateUnreadMsgCount", count);
        }
    }

}
