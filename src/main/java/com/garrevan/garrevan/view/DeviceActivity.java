/*
 * Shows one device's control panel inside a container activity and reacts to app-wide messages
 * about that device. processLogic looks the device up by the "deviceId" extra and shows the
 * loading view. The first window focus then builds the panel with ViewRenderer, places it in the
 * frame, requests fresh status and syncs device info. handleMsg routes numeric message codes to
 * other screens through ActionIntents, toggles the offline hint, closes dialogs, and runs the
 * rename, share and delete flows; a delete by the owner may first fetch the device's users and
 * hand the host role on. exit() finishes the activity and tears down the panel and shared state
 * after a short delay.
 */
package com.garrevan.garrevan.view;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.garrevan.base.CloudWindowApp;
import com.garrevan.base.ProductCatalog;
import com.garrevan.base.core.DialogWrapper;
import com.garrevan.base.core.DialogWrapper.EditDialog;
import com.garrevan.base.core.DialogWrapper.OnConfirmListener;
import com.garrevan.base.core.RootActivity;
import com.garrevan.base.define.AppConfig;
import com.garrevan.base.domain.Device;
import com.garrevan.base.domain.Msg;
import com.garrevan.base.util.ActivityHolder;
import com.garrevan.base.util.DialogFactory;
import com.garrevan.base.util.LogUtil;
import com.garrevan.base.util.MsgParser;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.base.util.ToastUtil;
import com.garrevan.baseapp.R;
import com.garrevan.view.domain.DeviceView;
import com.garrevan.view.render.ViewRenderer;
import com.garrevan.view.control.ViewCommands;
import com.garrevan.view.control.ViewController;
import com.garrevan.view.widget.BaseContainer;
import com.garrevan.view.widget.BaseView;
import com.garrevan.garrevan.adapter.ActionIntents;
import com.garrevan.garrevan.adapter.DeviceBindApi;
import com.garrevan.garrevan.adapter.DeviceStateSync;
import com.garrevan.garrevan.adapter.ShareManager;
import com.garrevan.garrevan.util.CheckUtil;
import com.garrevan.garrevan.service.DeviceManager;
import com.ixritec.ralvitra.RalvitraSDK;
import com.ixritec.ralvitra.bean.export.User;
import com.ixritec.ralvitra.util.EnumData;

import java.util.List;

/**
 * 设备运行面板容器
 */
public class DeviceActivity extends BaseContainer {

    private final static String TAG = DeviceActivity.class.getSimpleName();
    /**
     * Frame that receives the panel's scroll or relative container at index 0 in the focus
     * runnable; exit() empties it.
     */
    private FrameLayout containerLayout = null;
    // 当前设备实例
    protected Device device = null;
    // 设备面板构建实例
    private DeviceView deviceView = null;
    /**
     * Shown when the device is neither online nor connected; toggled by the focus runnable and by
     * the 9001, 2006 and 2005 handlers.
     */
    private View offlineStatusLayout;
    /**
     * Visible from processLogic until the focus runnable has tried to build the panel; it is
     * hidden even when building throws.
     */
    private View loadingLayout;
    // 重试次数
    private int queryRetryCount = 1;
    /**
     * Set when a delete starts from the menu; a user-list result (2056 or 2057) only acts while it
     * is true, and clears it once it has opened a dialog or shown the final error.
     */
    private boolean awaitingHostCheck = false;
    /**
     * Holds the latest delete, rename or host-transfer confirm dialog; each show method overwrites
     * it.
     */
    private DialogWrapper actionDialog;
    /**
     * Set when the activity object is created; exit() compares against it to keep the panel open
     * for at least one second.
     */
    private long startTime = System.currentTimeMillis();
    /**
     * Created anew for each 2034 share message; exit() closes its sheet if one was made.
     */
    private ShareManager shareManager;

    /**
     * 查找第一个设置了背景的控件，沿第一个子控件向下查找
     */
    private String findFirstBkImg(BaseView rootView) {
        // Only the first-child chain is walked, so siblings are never checked: a root with no
        // background whose first child has "#FFFFFF" returns "#FFFFFF" even if a later child has
        // another value. A leaf with no background gives null.
        if (rootView != null && rootView.getBkImg() != null) {
            return rootView.getBkImg();
        }

        if (rootView.getChildren() != null && rootView.getChildren().size() > 0) {
            return findFirstBkImg(rootView.getChildren().get(0));
        }

        return null;
    }

    /**
     * 设置沉浸式状态栏
     */
    private void setImmersionBar() {
        // Without the immersion bar helper nothing is styled; processLogic makes the same check
        // before it sets the translucent default.
        if (mImmersionBar == null) {
            return;
        }

        if (deviceView != null && deviceView.getMainContainer() != null) {
            BaseView rootWidget = deviceView.getMainContainer().getRootWidget();
            if (rootWidget != null) {
                // The background string is used as the status-bar colour only when it starts with
                // "#"; other values or null fall through to the half-transparent default below.
                String color = findFirstBkImg(rootWidget);
                if (color != null && color.startsWith("#")) {
                    // For a comma-separated value only the part before the first comma is used, so
                    // "#FFFFFF,#000000" becomes "#FFFFFF".
                    if (color.contains(",")) color = color.split(",")[0];
                    // 背景色接近白色时使用深色状态栏文字
                    if (color.length() == 7) {
                        // A 7-character "#RRGGBB" value is parsed whole as hex. "#FFFFFF" gives
                        // 16777215, which is above 16777160, so dark status-bar text is chosen;
                        // "#FFFFC7" gives 16777159 and keeps the default text.
                        if (Integer.valueOf(color.substring(1), 16) > 16777160) {
                            mImmersionBar.statusBarDarkFont(true);
                        }
                    } else {
                        // Any other length drops the first three characters, so "#80FFFFFF" is
                        // read as "FFFFFF"; the two digits right after "#" do not affect the
                        // dark-text choice.
                        if (Integer.valueOf(color.substring(3), 16) > 16777160) {
                            mImmersionBar.statusBarDarkFont(true);
                        }
                    }
                    LogUtil.logError(TAG, "设备页面沉浸式状态栏颜色：" + color);
                    // The full string, alpha digits included, is passed as the colour, and the
                    // return skips the default below.
                    mImmersionBar.fitsSystemWindows(true).statusBarColor(color).init();
                    return;
                }
            }
        }

        // Fallback when there is no panel, no root widget or no "#" background; processLogic
        // applies the same style before the panel exists.
        mImmersionBar.fitsSystemWindows(true).statusBarColor(R.color.half_transparent).init();
    }

    @Override
    public void exit() {
        // If the panel was opened less than a second ago, the calling thread sleeps a full 1000
        // ms, not just the remaining time, before closing.
        if (System.currentTimeMillis() - startTime < 1000) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
        }
        // Dialogs close and the activity finishes first; the panel teardown runs 150 ms later on a
        // Handler bound to the calling thread's looper, so it still runs after finish().
        closeDialog();
        finish();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (deviceView != null) {
                    // The "close" event reaches the panel before ViewController releases the
                    // container and clears its state.
                    deviceView.trigger("close", null);
                }

                LogUtil.logMessage(TAG, "主容器正常销毁");
                ViewController.getInstance().releaseContainer();
                ViewController.getInstance().clearAll();

                // Only non-local devices are reported closed to ViewCommands, which matches the
                // focus runnable, where only those devices set currentDeviceId.
                if (device != null && !device.isLocalOnly()) {
                    ViewCommands.closeDeviceView(device.getDid(), "0");
                }

                if (containerLayout != null) {
                    containerLayout.removeAllViews();
                }
                if (device != null) {
                    device.setLoading(false);
                }
                if (deviceView != null) {
                    deviceView.setMainContainer(null);
                }
                if (shareManager != null) {
                    shareManager.closeSheet();
                }
                // Resets the id that the focus runnable stored for non-local devices.
                ActivityHolder.currentDeviceId = null;
            }
        }, 150);
    }

    @Override
    protected void findViewById() {
        super.findViewById();
        // The three views are looked up after the base class runs its own lookup; processLogic and
        // the focus runnable use them without null checks.
        containerLayout = (FrameLayout) findViewById(R.id.container_frame_layout);
        offlineStatusLayout = findViewById(R.id.offline_status_layout);
        loadingLayout = findViewById(R.id.loading_layout);
    }

    @Override
    protected void handleMsg(Message msg) {
        // Dispatches on msg.what. For several codes msg.obj carries a device id string that is
        // compared with the current device; 9017 and 9018 carry a raw string for MsgParser, and
        // 2056 carries a user list.
        switch (msg.what) {
            case 2039: { // 点击设备关于
                if (device != null) {
                    Intent intent = ActionIntents.createActionIntent("app_device_about");
                    if (msg.obj != null) {
                        // The optional attribute text is passed on to the about screen as "attr".
                        intent.putExtra("attr", msg.obj.toString());
                    }
                    intent.putExtra("deviceId", device.getDid());
                    startActivity(intent);
                }
            }
            break;
            case 1021: { // 强制关闭
                // For 1021, exitActivity runs and then handleExitMsg, and each of them calls
                // exit().
                exitActivity(msg);
            }
            // 继续执行关闭设备面板
            case 1001: { // 关闭设备面板
                handleExitMsg(msg);
            }
            break;
            case 1007: {
                // 1007, 1010 and 1011 all end in closeDialogIfNeeded, which closes the dialog only
                // when ActivityHolder.closeDialogOnResponse is set.
                closeDialogIfNeeded(msg);
            }
            break;
            case 1010: {
                handleCloseMsg(msg);
            }
            break;
            case 1011: {
                handleDismissMsg(msg);
            }
            break;
            case 2006:
                showOfflineIfMatch(msg);
                break;
            case 9017: { // 设备被删除（解绑、重置）
                handleUnbindMsg(msg);
            }
            break;
            case 9001: { // 设备离线
                showOfflineLayout(msg);
            }
            break;
            case 2005: { // 设备在线
                hideOfflineLayout(msg);
            }
            break;
            case 3003: {
                exitIfSameDevice(msg, true);
            }
            break;
            case 9018: {
                handleDeviceNotify(msg);
            }
            break;
            case 2062: {
                startDeviceTypeMatch(msg);
            }
            break;
            case 2011: {
                // The dialog closes whatever the result; only 2011 then re-sends "init" to the
                // panel.
                dismissDialogOnResult(msg, true);
                // the panel shows the new name, as ShowDevice's page is told it
                if (deviceView != null) {
                    deviceView.trigger("init", null);
                }
            }
            break;
            case 2012: {
                dismissDialogOnResult(msg, false);
            }
            break;
            case 9032:
                // 9032 closes the dialog quietly; 9033 closes it and shows msg.obj as a toast when
                // it is present.
                closeDialogWithError(msg, true);
                break;
            case 9033:
                closeDialogWithError(msg, false);
                break;
            // 分享设备
            case 2032: {
                Intent intent = ActionIntents.createActionIntent("app_share_device");
                // msg.obj is cast to String, so any other type fails with ClassCastException.
                intent.putExtra("deviceId", (String) msg.obj);
                startActivity(intent);
            }
            break;
            // 分享
            case 2034: {
                // A new ShareManager replaces any earlier one; the sheet is prepared, then filled
                // with content, then shown.
                shareManager = new ShareManager(this);
                shareManager.prepareSheet();
                setupShareContent(shareManager);
                shareManager.showShareSheet();
            }
            break;
            // 修改名称
            case 2035: {
                // showEditNameDialog reads device.getName() at once, so device must be set when
                // 2035 arrives.
                showEditNameDialog(device);
            }
            break;
            // 删除设备
            case 2036: {
                // device is used without a null check. A shared user deletes directly; the owner
                // first gets the device's users to see whether the host must be handed on.
                // awaitingHostCheck is set even in the direct branch, so a later user-list result
                // can still open a dialog.
                if (!device.isOwner()) {
                    showDeleteDialog(device);
                } else {
                    DeviceBindApi.getDeviceUsers(device.getDid());
                }
                awaitingHostCheck = true;
                queryRetryCount = 1;
            }
            break;
            case 2033: {
                // 进入设备消息列表
                Intent intent = ActionIntents.createActionIntent("app_msg_list");
                intent.putExtra("msgType", "typeDevice");
                // Opens the message list filtered to one device, whose id comes from msg.obj and
                // not from the current device.
                intent.putExtra("deviceId", (String) msg.obj);
                startActivity(intent);
            }
            break;
            // 2037 restarts the add guide in rebind mode for the current device.
            case 2037: {
                // 重新绑定设备
                startAddGuide(device);
            }
            break;
            case 2055: {
                // 进入设备的用户列表
                Intent intent = ActionIntents.createActionIntent("app_device_users");
                // Uses the current device's id, not msg.obj.
                intent.putExtra("did", device.getDid());
                startActivity(intent);
            }
            break;
            case 2056: {
                // 用户列表查询成功
                handleUserListResult(msg, true);
            }
            break;
            case 2057: {
                // 用户列表查询失败
                handleUserListResult(msg, false);
            }
            break;
            case 9027: {
                // 9027 calls finish() directly instead of exit(), so the delayed panel teardown in
                // exit() does not run; device is null-checked before its id is compared.
                if (null != device && device.getDid().equals((String) msg.obj)) {
                    finish();
                }
            }
            break;
            default:
                break;
        }
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_device);
    }

    @Override
    public void onAttachedToWindow() {
        // ViewRenderer adjusts the window decor before the base class handles the attachment.
        ViewRenderer.applyDecor(getWindow().getDecorView());
        super.onAttachedToWindow();
    }

    @Override
    public void onBackPressed() {
        exit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks this panel as ViewController's current activity on every resume.
        ViewController.currentActivity = this;
        // 回到前台
        if (!CloudWindowApp.inFront) {
            // Only a resume after the app was marked as backgrounded tells the SDK that the app
            // runs in front.
            CloudWindowApp.inFront = true;
            RalvitraSDK.getMessageManager().runInFront();
        }
        // 需要时查询所有设备状态
        if (CloudWindowApp.needsStatusQuery) {
            // needsStatusQuery is read on every resume and is not reset here, so each resume
            // queries all devices while it stays set.
            RalvitraSDK.getMessageManager().queryAllDevStatus();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // 退到后台
        if (!ToastUtil.isAppInForeground(this)) {
            // inFront is cleared only when the whole app, not just this activity, has left the
            // foreground; this pairs with the check in onResume.
            CloudWindowApp.inFront = false;
            RalvitraSDK.getMessageManager().recordRunningStatus(true);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // 加载完成页面、并且还未创建过界面时创建面板
        if (hasFocus && deviceView == null && device != null) {
            // The build happens once per panel: deviceView stays null until createDeviceView
            // returns a view, so a null result lets the next focus gain try again. Posting the
            // work defers it until after the focus callback returns.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!device.isLocalOnly()) {
                            // Only non-local devices are recorded as the current device; exit()
                            // clears the record.
                            ActivityHolder.currentDeviceId = device.getDid();
                        }

                        // 设备信息包装
                        deviceView = ViewRenderer.createDeviceView(device);
                        if (deviceView != null) {
                            // 屏幕适配：可滚动时，主容器需布局至可滚动容器中
                            RelativeLayout realContainer = new RelativeLayout(RootActivity.context);
                            // When the renderer reports a scrollable panel, the container goes
                            // inside a full-size ScrollView with its scrollbar hidden; otherwise
                            // it fills the frame directly. Index 0 places it behind any children
                            // the frame already holds.
                            if (ViewRenderer.isScrollable()) {
                                ScrollView scrollView = new ScrollView(RootActivity.context);
                                containerLayout.addView(scrollView, 0);
                                // getLayoutParams is read after addView, and the params are then
                                // widened to fill the parent.
                                ViewGroup.LayoutParams scrollParams = scrollView.getLayoutParams();
                                scrollParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                scrollParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                                scrollView.addView(realContainer);
                                scrollView.setVerticalScrollBarEnabled(false);
                            } else {
                                containerLayout.addView(realContainer, 0);
                                ViewGroup.LayoutParams realParams = realContainer.getLayoutParams();
                                realParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                realParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                            }

                            // 绘制主容器
                            realContainer.addView(deviceView.getMainView());

                            // A mask view with ARGB 0x77000000 is laid over the panel, registered
                            // with ViewController and then hidden, so it starts invisible each
                            // time the panel is built.
                            View contentMaskView = new View(RootActivity.context);
                            contentMaskView.setBackgroundColor(0x77000000);
                            realContainer.addView(contentMaskView);
                            ViewController.getInstance().registerView(contentMaskView);
                            contentMaskView.setVisibility(View.GONE);

                            deviceView.showMain();
                        }


                        // Status is queried only for non-local devices that are online or
                        // connected: every time when AppConfig.shareEnabled is set, otherwise only
                        // when no attributes are cached or the device asks for a refresh.
                        if (device != null && !device.isLocalOnly()
                                && (device.isConnected() || device.isOnline())) {
                            // 显示设备面板前先做刷新查询，保证面板数据是最新状态
                            if (AppConfig.shareEnabled) {
                                RalvitraSDK.getMessageManager().queryDeviceStatus(
                                        device.getDid());
                            } else if (device.getAttrs() == null || device.needsRefresh()) {
                                RalvitraSDK.getMessageManager().queryDeviceStatus(
                                        device.getDid());
                            }
                        }
                    } catch (Exception e2) {
                        // Any failure while building is logged and swallowed, so the loading view
                        // is still hidden and the sync and offline check below still run.
                        e2.printStackTrace();
                        LogUtil.logMessage("zsf", "XML格式错误");
                    }

                    // 隐藏加载界面
                    loadingLayout.setVisibility(View.GONE);

                    if (device != null && null != device.getDid()) {
                        // 同步数据
                        if (!device.isLocalOnly()) {
                            // Device info is synced for every non-local device that has an id,
                            // offline ones included.
                            DeviceBindApi.syncDeviceInfo(device.getDid());
                        }

                        // 显示离线提示界面
                        if (!device.isOnline() && !device.isConnected()) {
                            // The offline hint reflects the state at build time; later 9001, 2006
                            // and 2005 messages update it.
                            offlineStatusLayout.setVisibility(View.VISIBLE);
                        } else {
                            offlineStatusLayout.setVisibility(View.GONE);
                        }
                    }

                    // The delayed init needs cached attributes, because their string form is saved
                    // through DeviceStateSync.
                    if (device != null && device.getAttrs() != null) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // If the panel failed to build, or exit() has detached its
                                // container in the meantime, the init is skipped.
                                if (deviceView == null) {
                                    return;
                                }
                                if (deviceView.getMainContainer() == null) {
                                    return;
                                }
                                // The "init" event fires before the state is saved. The 150 ms
                                // sleep then blocks the handler's thread before needRequery is
                                // checked, and a true result for a non-local device triggers one
                                // more status query.
                                deviceView.getMainContainer().fireEvent("init", (String) null);
                                try {
                                    DeviceStateSync.saveState(device.getDid(), device.getAttrs().toString());
                                    Thread.sleep(150);
                                    if (deviceView.needRequery() && !device.isLocalOnly()) {
                                        LogUtil.logError(TAG, "由于存在未更新的定时器，需要重新查询");
                                        RalvitraSDK.getMessageManager().queryDeviceStatus(
                                                device.getDid());
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 10);
                    }

                    // Runs after the build attempt so the status bar can take its colour from the
                    // panel's background; with no panel it keeps the default.
                    setImmersionBar();
                }
            });
        }
    }

    @Override
    protected void processLogic() throws Exception {
        // The id comes from the "deviceId" extra. If DeviceManager has no such device, the
        // activity finishes, and because device stays null the focus runnable never builds a
        // panel.
        String did = getIntent().getStringExtra("deviceId");
        device = DeviceManager.getInstance().findDevice(did);
        if (device == null) {
            LogUtil.logMessage(TAG, "未找到设备");
            finish();
        } else {
            offlineStatusLayout.setVisibility(View.GONE);
            // Loading stays visible until the focus runnable runs; the offline hint stays hidden
            // until the device state has been checked.
            loadingLayout.setVisibility(View.VISIBLE);

            if (mImmersionBar != null) {
                mImmersionBar.fitsSystemWindows(true).statusBarColor(R.color.half_transparent).init();
            }
        }
    }

    /**
     * 条件性关闭弹框
     */
    protected void closeDialogIfNeeded(Message msg) {
        // When ActivityHolder.closeDialogOnResponse is false the dialog stays open.
        if (ActivityHolder.closeDialogOnResponse) {
            closeDialog();
        }
    }

    /**
     * 接收到关闭消息时处理逻辑
     */
    protected void handleExitMsg(Message msg) {
        // Forwards to exit(), so the one-second minimum and the delayed teardown apply.
        exit();
    }

    /**
     * 条件性关闭弹框
     */
    protected void handleCloseMsg(Message msg) {
        // Same behaviour as 1007; being protected, it can be overridden separately from
        // closeDialogIfNeeded.
        closeDialogIfNeeded(msg);
    }

    /**
     * 条件性关闭弹框
     */
    protected void handleDismissMsg(Message msg) {
        closeDialogIfNeeded(msg);
    }

    /**
     * 开启设备模式调整引导界面
     */
    protected void startDeviceTypeMatch(Message msg) {
        if (device != null) {
            Intent intent = ActionIntents.createActionIntent("app_device_type_match");
            // SINGLE_TOP reuses the match screen if it is already at the top of the task instead
            // of stacking another copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("deviceId", device.getDid());
            startActivity(intent);
        }
    }

    /**
     * 设备离线时显示离线提示
     */
    protected void showOfflineLayout(Message msg) {
        // Unlike showOfflineIfMatch, 9001 does not compare msg.obj; it only checks the current
        // device's own state.
        if (device != null && !device.isOnline() && !device.isConnected()) {
            offlineStatusLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 接收到设备删除消息时处理逻辑
     */
    protected void handleDeviceNotify(Message msg) {
        if (msg.obj instanceof String) {
            // msg.obj is parsed only when it is a String; a null parse result or another device's
            // id is ignored.
            Msg m = MsgParser.parse((String) msg.obj);
            if (m != null && device.getDid().equals(m.getDeviceId())) {
                // The removal is passed on to ViewCommands; unlike handleUnbindMsg, this handler
                // leaves the activity open.
                ViewCommands.onDeviceRemoved(device.getDid());
            }
        }
    }

    /**
     * 接收到设备解绑消息
     */
    protected void handleUnbindMsg(Message msg) {
        if (msg.obj instanceof String) {
            Msg m = MsgParser.parse((String) msg.obj);
            // Finishes only for this device and only when the parsed official id is "unbind" or
            // "reset"; finish() is called directly, so exit()'s delayed teardown is skipped.
            if (m != null && device.getDid().equals(m.getDeviceId())
                    && ("unbind".equals(m.getOfficialId())
                    || "reset".equals(m.getOfficialId()))) {
                LogUtil.logError(TAG, "device has been deleted by host, finish");
                finish();
            }
        }
    }

    /**
     * 关闭离线提示
     */
    protected void hideOfflineLayout(Message msg) {
        // 2005 hides the hint whenever the id matches, without checking the device's own online
        // flags.
        if (msg.obj != null && device != null
                && device.getDid().equals(msg.obj)) {
            offlineStatusLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 主控或被控设备离线时退出
     *
     * @param isSrc 主控/被控设备之一
     */
    protected void exitIfSameDevice(Message msg, boolean isSrc) {
        // Compares the current device's id with msg.obj and closes through exit() when they match.
        if (device != null && device.getDid().equals(msg.obj)) {
            exit();
        }
    }

    /**
     * 关闭弹框，非静默时提示错误信息
     */
    protected void closeDialogWithError(Message msg, boolean silent) {
        if (silent) {
            closeDialog();
        } else {
            closeDialog();
            if (msg.obj != null) {
                // The toast text is msg.obj cast to String.
                ToastUtil.showToast((String) msg.obj);
            }
        }
    }

    /**
     * 消息对应当前设备且设备离线时显示离线提示
     */
    protected void showOfflineIfMatch(Message msg) {
        // Both the id and the device's own flags must show offline before the hint appears, so a
        // 2006 message for a device that reports itself online does nothing.
        if (msg.obj != null && device != null && device.getDid().equals(msg.obj)
                && !device.isOnline() && !device.isConnected()) {
            offlineStatusLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 操作结果返回后关闭弹框
     *
     * @param success 是否成功
     */
    protected void dismissDialogOnResult(Message msg, boolean success) {
        // The dialog closes for both success and failure.
        closeDialog();
    }

    /**
     * 处理设备用户列表查询结果
     */
    protected void handleUserListResult(Message msg, boolean success) {
        if (success) {
            // 查询成功时，仅有当前用户则直接删除，否则提示移交设备主人
            LogUtil.logError(TAG, "get user list success");
            // A result that arrives with no delete pending, or with no list, is ignored.
            if (msg.obj != null && awaitingHostCheck) {
                awaitingHostCheck = false;
                List<User> users = (List<User>) msg.obj;
                LogUtil.logError(TAG, "检查当前用户是否设备的主人");
                // An invalid list or a single user leads straight to the delete confirm. With
                // three users, for example, the transfer dialog opens and lists the users whose
                // host value is 0.
                if (!CheckUtil.isListValid(users) || users.size() == 1) {
                    showDeleteDialog(device);
                } else if (users.size() > 1) {
                    // 提示执行分享设备移交流程
                    showTransferHostDialog(device, users);
                }
            }
        } else {
            LogUtil.logError(TAG, "get user list error:" + msg.obj);
            if (msg.obj != null && awaitingHostCheck) {
                // queryRetryCount starts at 1 and is incremented before each retry, which allows
                // three retries at counts 1, 2 and 3. After that the error text is shown. Each
                // delete started from the menu resets the counter.
                if (device != null && device.getDid() != null && queryRetryCount <= 3) {
                    ++queryRetryCount;
                    // 重试
                    DeviceBindApi.getDeviceUsers(device.getDid());
                    return;
                }
                // Reached once the retries are used up, or at once when there is no device id; the
                // flag is cleared before the error toast.
                awaitingHostCheck = false;
                ToastUtil.showToast((String) msg.obj);
            }
        }
    }

    /**
     * 设置分享内容
     */
    private void setupShareContent(ShareManager shareManager) {
        if (device != null) {
            // The model code is mapped to a catalog name, and only that name is compared with the
            // two codes below.
            String model = ProductCatalog.getInstance().getNameByCode(device.getModel());
            String deviceName = device.getName();
            String url = AppConfig.downloadPageUrl;
            // By default the text holds the device name, the download label and the download page
            // URL.
            String desc = getString(R.string.share_content_device, deviceName, getResources().getString(R.string.download), url);
            // For these two catalog names the text switches to the buy label and buy link, and the
            // share URL set below follows the same link.
            if (null != model && (model.equals("300SCT007P01") || model.equals("300SCT007P04"))) {
                url = getResources().getString(R.string.buy_url);
                desc = getString(R.string.share_content_device, deviceName, getResources().getString(R.string.buy), url);
            }
            LogUtil.logError(TAG, "device share content:" + desc);
            shareManager.setShareDescription(desc);
            shareManager.setShareTitle(getString(R.string.share_device_category, deviceName));
            shareManager.setShareUrl(url);
            // Title, URL and app icon are set after the description. With no device nothing is set
            // here, yet the 2034 handler still shows the sheet.
            shareManager.setShareImageRes(R.drawable.ic_launcher_rectangular);
        }
    }

    /**
     * 强制关闭Activity
     */
    protected void exitActivity(Message msg) {
        // Called only for 1021, after which handleExitMsg also runs.
        exit();
    }

    private void showDeleteDialog(final Device device) {
        // The confirm dialog is stored in actionDialog and shown before its confirm listener is
        // attached.
        actionDialog = DialogFactory.createDialog(this, DialogFactory.TYPE_CONFIRM);
        actionDialog.setTitle(R.string.menu_del);
        actionDialog.setMessage(getString(R.string.tip_del, device.getName()));
        actionDialog.show();
        actionDialog.setPositiveButton(null, new OnConfirmListener() {
            @Override
            public void onConfirm() {
                // The network is checked on confirm, not when the dialog opens; with no network
                // only a toast appears and nothing is deleted.
                if (!NetworkUtil.isNetworkAvailable(DeviceActivity.this)) {
                    ToastUtil.showToast(R.string.tip_network_unavailable);
                } else {
                    DeviceBindApi.deleteDevice(device);
                }
            }
        });
    }


    private void showEditNameDialog(final Device device) {
        actionDialog = DialogFactory.createDialog(this, DialogFactory.TYPE_EDIT);
        actionDialog.setTitle(getString(R.string.menu_edit));
        // The current name becomes the dialog message, and the next line limits input to 40
        // characters.
        actionDialog.setMessage(device.getName());
        ((EditDialog) actionDialog).setMaxLength(40);
        // Focus and the keyboard are requested with a 0 delay before the dialog is shown.
        ToastUtil.requestFocusAndShowKeyboard(((EditDialog) actionDialog).getEditText(), 0);
        actionDialog.show();

        actionDialog.setPositiveButton(null, new OnConfirmListener() {
            @Override
            public void onConfirm() {
                // The text is read at confirm time and compared with the name the device had when
                // the dialog opened.
                String deviceName = ((EditDialog) actionDialog).getEditText().getText().toString();
                // An invalid or unchanged name shows the same-name tip and keeps the dialog open;
                // a changed name is sent to renameDevice.
                if (!CheckUtil.isStringValid(deviceName) || deviceName.equals(device.getName())) {
                    ToastUtil.showToast(R.string.same_name_tip);
                    actionDialog.setDismissOnConfirm(false);
                } else {
                    // 请求接口保存新名称
                    DeviceBindApi.renameDevice(device.getDid(), deviceName);
                    actionDialog.setDismissOnConfirm(true);
                }
            }
        });
    }

    private void showTransferHostDialog(final Device device, final List<User> users) {
        actionDialog = DialogFactory.createDialog(this, DialogFactory.TYPE_CONFIRM);
        actionDialog.setTitle(R.string.menu_del);
        actionDialog.setMessage(getString(R.string.host_delete_warn));
        actionDialog.show();
        actionDialog.setPositiveButton(R.string.go_tranfer, new OnConfirmListener() {
            @Override
            public void onConfirm() {
                // Both arrays hold one fewer entry than the user list. With three users, two slots
                // are filled, in list order, from users whose host value is 0, so the same index
                // pairs a nickname with its uid.
                final String[] nicknames = new String[users.size() - 1];
                final String[] uids = new String[users.size() - 1];
                int cnt = 0;
                for (User user : users) {
                    if (user.getHost() == 0) {
                        nicknames[cnt] = user.getNickname();
                        uids[cnt] = user.getUid();
                        ++cnt;
                    }
                }
                // The inherited dialog field is reused: it holds the list first, then the transfer
                // confirm after an item is picked.
                dialog = DialogFactory.createDialog(DeviceActivity.this, DialogFactory.TYPE_LIST);
                dialog.setTitle(R.string.title_transfer_host_to);
                dialog.setItems(nicknames);
                dialog.show();
                dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, final int position,
                                            long id) {
                        dialog.dismiss();
                        dialog = DialogFactory.createDialog(DeviceActivity.this, DialogFactory.TYPE_CONFIRM);
                        dialog.setMessage(getString(R.string.tip_tranfer_warn,
                                nicknames[position]));
                        // The final confirm has no negative button.
                        dialog.hideNegativeButton();
                        dialog.show();
                        dialog.setPositiveButton(null, new OnConfirmListener() {
                            @Override
                            public void onConfirm() {
                                // The network is checked at confirm; when it is available the
                                // device is unbound with HOST_UNBIND and the uid of the chosen
                                // user.
                                if (!NetworkUtil.isNetworkAvailable(DeviceActivity.this)) {
                                    ToastUtil.showToast(R.string.tip_network_unavailable);
                                } else {
                                    // 移交设备给用户
                                    DeviceBindApi.unbindDevice(device.getDid(),
                                            EnumData.UnbindType.HOST_UNBIND,
                                            uids[position]);
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * 开始添加向导
     */
    public void startAddGuide(final Device device) {
        // Opens the add guide in rebind mode with the device id, the model and an oper_type of 5;
        // device must be non-null.
        Intent intent = ActionIntents.createActionIntent("app_add_guide");
        intent.putExtra("bindDevice", "rebind");
        intent.putExtra("deviceId", device.getDid());
        intent.putExtra("deviceModel", device.getModel());
        intent.putExtra("oper_type", 5);
        startActivity(intent);
    }

}
