/*
 * Runs the home screen: a vertical device list whose header view carries weather, air quality, an
 * add-device prompt, a smart-scene entry and the network, server and login banners, all driven by
 * numeric messages that handleMessage routes to small handlers. Most list changes end in
 * refreshDeviceList, which rebuilds the adapter data from DeviceManager's snapshot, filtered by
 * the group set through setGroup. Long-press or the row's more button opens showDeviceMenu, whose
 * share, pin-to-top, rename, unbind and rebind actions send requests whose results come back as
 * messages that dismiss the shared loading dialog. Pull-to-refresh posts a 5000 ms timeout, and
 * the handlers that stop the spinner also remove that timeout. Scrolling recolors the top bar
 * through updateHeaderAlpha, which depends on header sizes measured after the first layout pass.
 */
package com.garrevan.garrevan.view;

import android.Manifest;
import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chad.library.adapter.base.listener.OnItemLongClickListener;
import com.gyf.barlibrary.ImmersionBar;
import com.garrevan.base.CloudWindowApp;
import com.garrevan.base.LocationService;
import com.garrevan.base.ProductCatalog;
import com.garrevan.base.core.DialogWrapper;
import com.garrevan.base.core.MessageHub;
import com.garrevan.base.data.DBUtil;
import com.garrevan.base.define.AppConfig;
import com.garrevan.base.domain.DeviceGroup;
import com.garrevan.base.domain.Device;
import com.garrevan.base.domain.Msg;
import com.garrevan.base.data.PreferenceUtils;
import com.garrevan.base.util.ActivityHolder;
import com.garrevan.base.util.DialogFactory;
import com.garrevan.base.util.LogUtil;
import com.garrevan.base.util.MsgParser;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.base.util.PermissionUtil;
import com.garrevan.base.util.ToastUtil;
import com.garrevan.baseapp.R;
import com.garrevan.view.custom.RoundImageView;
import com.garrevan.view.domain.DeviceType;
import com.garrevan.view.manager.DeviceTypeManager;
import com.garrevan.view.util.DeviceResourceHelper;
import com.garrevan.view.util.WeatherCache;
import com.garrevan.garrevan.adapter.ActionIntents;
import com.garrevan.garrevan.adapter.DeviceBindApi;
import com.garrevan.garrevan.util.DeviceListUtil;
import com.garrevan.garrevan.util.StatusBarUtil;
import com.garrevan.garrevan.logic.AccountHolder;
import com.garrevan.garrevan.util.WeatherApi;
import com.garrevan.garrevan.design.DesignStateManager;
import com.garrevan.garrevan.service.AppVersionUtil;
import com.garrevan.garrevan.service.DeviceManager;
import com.garrevan.garrevan.view.adapter.HomeDeviceListAdapter;
import com.ixritec.ralvitra.RalvitraSDK;
import com.ixritec.ralvitra.bean.export.User;
import com.ixritec.ralvitra.manager.message.channel.UpdateProgressMessage;
import com.ixritec.ralvitra.util.EnumData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 首页
 */
public class HomeFragmentNew extends BaseHomeFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener{

    // Positions of the device menu's entries (home_device_oper_menu).
    public static final int MENU_SHARE = 0;
    /**
     * Each MENU_ value is compared with the clicked row index in showDeviceMenu's listener, so
     * these numbers must follow the string array's order; for product codes starting with "200"
     * the array's last entry is not offered.
     */
    public static final int MENU_PIN_TOP = 1;
    public static final int MENU_RENAME = 2;
    public static final int MENU_UNBIND = 3;
    public static final int MENU_REBIND = 4;

    private static final String TAG = HomeFragmentNew.class.getSimpleName();

    protected View topBar;
    protected View infoLayout;
    protected View weatherLayout;
    protected View moreView;
    protected View extraView;
    protected View footerView;
    protected ImageButton groupButton;
    protected ImageButton addButton;
    protected TextView titleView;
    protected SwipeRefreshLayout refreshLayout;
    /**
     * Height of the header's top block, measured once in setListeners' global layout listener; it
     * stays 0 until that first layout has run.
     */
    protected int headerHeight;
    /**
     * Status bar height plus 48 dp, the distance left under the top bar; updateHeaderAlpha
     * subtracts it from headerHeight to get the scroll range for the fade.
     */
    protected int headerStartOffset;
    // 网络未连接
    protected View netErrorText;
    // 未连接服务器
    protected View serverErrorText;
    private RelativeLayout loginTipLayout;

    private TextView loginText;
    private ImageView loginCloseButton;

    private TextView[] textViews = new TextView[5];
    private RelativeLayout[] layouts = new RelativeLayout[5];
    private RoundImageView[] avatarViews = new RoundImageView[5];

    private RecyclerView recyclerView;
    private HomeDeviceListAdapter deviceAdapter;

    protected View addDeviceLayout;
    protected View addDeviceButton;
    protected View headerTopLayout;



    private static final String MODE_UPGRADE = "upgrade";
    private static final String MODE_DOWNLOAD = "download";
    private static final String MODE_EDIT_NAME = "edit_name";

    private boolean isInitialized = false;
    /**
     * Set in onCreate and cleared by the first checkAppUpdate that finds version data, so the
     * upgrade prompt appears at most once per fragment creation.
     */
    private boolean versionCheckPending = false;
    private int viewMode = 1;
    private Map<RelativeLayout, AnimatorSet> animators = new HashMap<RelativeLayout, AnimatorSet>();


    /**
     * Null means the full device list is shown; non-null switches refreshDeviceList to group mode
     * built from filteredDeviceIds.
     */
    protected DeviceGroup deviceFilter;

    /**
     * Holds the loading dialog opened by showLoading; dismissLoading nulls it, so repeated dismiss
     * calls do nothing.
     */
    private DialogWrapper loadingDialog;
    /**
     * Shared by the delete, rename and transfer-host dialogs, so onDeviceDeleted can close
     * whichever of them is open for a device the host removed.
     */
    private DialogWrapper deleteDialog;


    /**
     * The device action menu from showDeviceMenu; onDeviceDeleted dismisses it when its device is
     * removed remotely.
     */
    private DialogWrapper operationDialog;
    /**
     * The owned device whose user list has been requested for unbinding; onUserListResult reads it
     * to choose the next dialog.
     */
    private Device pendingDevice;

    /**
     * True only between requesting a device's users and the first matching result, so user-list
     * messages arriving outside that window are ignored.
     */
    private boolean awaitingResult = false;
    /**
     * Id of the device whose menu was opened last; compared against deletion notices and cleared
     * after any delete notice while it is set.
     */
    private String selectedDeviceId;

    /**
     * Toggled by onAttach and onDetach; handleMessage, showWeather and showAirQuality return early
     * while it is false.
     */
    protected boolean isAttached = false;
    private ArrayList<Device> reorderedDevices;
    private int reorderFromPosition;
    /**
     * District from the latest location fix; compared with the cached "weather_loc" value and
     * written back by fetchWeather.
     */
    private String district;
    private boolean hasFetchedNews = false;
    /**
     * Set by onDisconnectRequested; setServerErrorVisible only shows the server banner once this
     * is true.
     */
    private boolean isLoggingOut = false;
    /**
     * Title restored after login and title-reset messages; when null the handlers fall back to
     * R.string.title_yuulink.
     */
    private String defaultTitle;
    protected View smartSceneLayout;
    private TextView locationText;
    private TextView weatherText;
    private TextView tempText;

    /**
     * Created with no looper argument, so it binds to the thread that builds the fragment; it
     * carries the version check and the refresh timeout.
     */
    private Handler handler = new Handler();

    /**
     * Posted five seconds after onLoadData. Without network it does nothing; with cached version
     * data it compares at once, otherwise it requests the version, and message 9000 also routes to
     * checkAppUpdate.
     */
    private Runnable versionCheckTask = new Runnable() {
        @Override
        public void run() {
            if (!NetworkUtil.isNetworkAvailable(activity)){
                return;
            }
            if (ActivityHolder.appVersion != null){
                checkAppUpdate();
            }else{
                DeviceBindApi.requestAppVersion(AppConfig.channelName);
            }
        }
    };

    /**
     * Device ids of the current group, copied from the filter in setGroup; refreshDeviceList keeps
     * only snapshot devices whose id is in this set.
     */
    private HashSet<String> filteredDeviceIds;
    /**
     * Taken from the application on the first requestLocationAndWeather call and reused after
     * that, along with the single listener.
     */
    private LocationService locationClient;
    private BDAbstractLocationListener locationListener;
    /**
     * Device whose tap started a resource download; handed to the adapter when message 2097
     * reports the resource loaded and then cleared, so only the most recent tap is remembered.
     */
    private String pendingDeviceId = null;

    /**
     * Starts the initial background work: weather only when coarse location permission is already
     * granted, latest news when the "firstGetLatestNews" preference (default true) allows it with
     * network present, and the device list only if the server is already connected; otherwise
     * later login messages rebuild the list.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (PermissionUtil.hasPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)){
            requestLocationAndWeather();
        }


        if (PreferenceUtils.getBoolean("firstGetLatestNews", true)
                && NetworkUtil.isNetworkAvailable(activity) && !hasFetchedNews) {
            // 首次启动时请求最新消息
            DeviceBindApi.requestLatestNews(String.valueOf(AppConfig.channelName), 5);
        }
        if (RalvitraSDK.getMessageManager().isServerConnected()){
            DeviceBindApi.requestDeviceList();
        }
    }


    /**
     * Marks the fragment attached so message and weather handlers start acting; onDetach clears
     * the flag again.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        isAttached = true;
    }

    /**
     * Routes clicks by view id. Both add buttons open the category list only for a logged-in user
     * and send everyone else to login; the group button assumes the host activity is MainActivity.
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.btn_group) { // 分组
            ((MainActivity) activity).openDrawerMenu();
        } else if (viewId == R.id.visual_layout){ // 可视化
            startActivity(ActionIntents.createActionIntent("app_virtual"));
        } else if (viewId == R.id.nologin_close_imgvw){
            setLoginTipVisible(false);
        } else if (viewId == R.id.nologin_txt) { // 显示登录页面
            startActivity(ActionIntents.createActionIntent("app_login"));
        } else if (viewId == R.id.btn_add || viewId == R.id.add_device_btn) {
            if (AccountHolder.isLoggedIn()) {
                startActivity(ActionIntents.createActionIntent("app_category_list2"));
            } else {
                startActivity(ActionIntents.createActionIntent("app_login"));
            }
        } else if (viewId == R.id.smart_scence_layout) {
            startActivity(ActionIntents.createActionIntent("app_smart_scene_list_new"));
        }else if (viewId == R.id.title){
            onHeaderTapped();
        }
    }

    /**
     * Arms the one-time upgrade check before the base class runs, so a check triggered during
     * creation already sees the flag.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        versionCheckPending = true;
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Runs after the base teardown; it cancels any running animator set and removes the
        // pending version check so it cannot fire after the fragment is destroyed.
        super.onDestroy();
        for ( Map.Entry<RelativeLayout,AnimatorSet> ant : animators.entrySet()){
            AnimatorSet animatorSet = ant.getValue();
            if (animatorSet != null && animatorSet.isRunning()){
                animatorSet.cancel();
            }
        }
        handler.removeCallbacks(versionCheckTask);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        isAttached = false;

    }

    /**
     * Pull-to-refresh entry. Without network it toasts and stops the spinner at once. Otherwise it
     * asks for the device list (only when the server is connected), weather and the five latest
     * news items, then arms a timeout that hides the spinner after refreshTimeoutMs if no
     * completion message arrives first.
     */
    @Override
    public void onRefresh() {
        if (!isAttached){
            return;
        }
        if (!NetworkUtil.isNetworkAvailable(ActivityHolder.appContext)) {
            ToastUtil.showToast(R.string.tip_network_unavailable);
            handler.removeCallbacks(refreshTimeoutTask);
            refreshLayout.setRefreshing(false);
            return;
        }
        if (RalvitraSDK.getMessageManager().isServerConnected()){
            DeviceBindApi.requestDeviceList();
        }
        requestLocationAndWeather();
        DeviceBindApi.requestLatestNews(String.valueOf(AppConfig.channelName), 5);
        // Removing before posting keeps a single timeout pending, so a second pull restarts the
        // 5000 ms window instead of stacking timers.
        handler.removeCallbacks(refreshTimeoutTask);
        handler.postDelayed(refreshTimeoutTask, refreshTimeoutMs);
    }

    @Override
    public void onResume() {
        // canScrollVertically(-1) is false only when the list cannot scroll up, so pull-to-refresh
        // is enabled only at the top; the same rule is applied in the scroll listener and
        // setNetworkState.
        super.onResume();
        WeatherCache.currentActivity = activity;
        if (!recyclerView.canScrollVertically(-1)) {
            refreshLayout.setEnabled(true);
        } else {
            refreshLayout.setEnabled(false);
        }
    }


    /**
     * Opens the type-matching screen for the device id in msg.obj, but only while resumed;
     * SINGLE_TOP lets repeated messages reuse the screen already on top.
     */
    protected void onDeviceTypeMatch(Message msg) {
        if (!isResumed()){
            return;
        }
        String deviceId = (String) msg.obj;
        if (deviceId == null) {
            return;
        }
        Intent intent = ActionIntents.createActionIntent("app_device_type_match");
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("deviceId", deviceId);
        startActivity(intent);
    }

    protected void onReloadDevices(Message msg) {
        refreshDeviceList();
    }


    protected void onTitleRestored(Message msg) {
        if (defaultTitle != null){
            titleView.setText(defaultTitle);
        } else {
            // 设置默认的title
            titleView.setText(R.string.title_yuulink);
        }
    }

    /**
     * Shows the logging-in title and hides the banners; setNetworkState(false) may show the login
     * tip when no password is saved, and the final call hides it again, so this order matters.
     */
    protected void onLoginStarted(Message msg) {
        String str = ToastUtil.getString(R.string.tip_title_logining);
        titleView.setText(str);
        setNetworkState(false);
        setServerErrorVisible(false);
        setLoginTipVisible(false);
    }

    /**
     * Login has finished: stops the spinner and its timeout, clears the network banner, restores
     * the title and rebuilds the list.
     */
    protected void onLoginFinished(Message msg) {
        handler.removeCallbacks(refreshTimeoutTask);
        refreshLayout.setRefreshing(false);
        setNetworkState(true);
        if (defaultTitle != null){
            titleView.setText(defaultTitle);
        } else {
            titleView.setText(R.string.title_yuulink);
        }
        refreshDeviceList();
    }


    /**
     * Acts only on a string payload that MsgParser turns into a message with official id "unbind"
     * or "reset". The device is removed from DeviceManager, the list is rebuilt, and if it is the
     * device whose menu was opened, that menu and any delete, rename or transfer dialog are
     * closed.
     */
    protected void onDeviceDeleted(Message msg) {
        if (!(msg.obj instanceof String))   return;
        String payload = (String) msg.obj;
        Msg message = MsgParser.parse(payload);
        if (message != null && ("unbind".equals(message.getOfficialId()) || "reset".equals(message.getOfficialId()))) {
            // deleted by host, request device list again.
            LogUtil.logInfo(TAG, "device has been deleted by host, request device list again");
            DeviceManager.getInstance().removeDevice(message.getDeviceId());
            refreshDeviceList();
            if (selectedDeviceId != null){
                if (selectedDeviceId.equals(message.getDeviceId())){
                    if (operationDialog != null && operationDialog.isShowing()){
                        operationDialog.dismiss();
                    }
                    if (deleteDialog != null && deleteDialog.isShowing()){
                        deleteDialog.dismiss();
                    }
                }
                // Cleared whenever a deletion notice arrives while an id is set, even when the ids
                // differ.
                selectedDeviceId = null;
            }
        }
    }

    /**
     * The argument to setNetworkState means "show network error", so the banner appears only when
     * the network is unavailable; the title returns to the app name, ignoring defaultTitle.
     */
    protected void onSessionReset(Message msg) {
        if (NetworkUtil.isNetworkAvailable(ActivityHolder.appContext)){
            setNetworkState(false);
        }else{
            // 没有网络
            setNetworkState(true);
        }
        titleView.setText(R.string.title_yuulink);
        refreshDeviceList();
    }

    protected void onTitleReset(Message msg) {
        setNetworkState(false);
        setServerErrorVisible(false);
        if (defaultTitle != null){
            titleView.setText(defaultTitle);
        } else {
            titleView.setText(R.string.title_yuulink);
        }
        setLoginTipVisible(false);

    }


    /**
     * When the app is configured to log out on disconnect, it clears the saved password, drops
     * every connection and broadcasts 1021, which this fragment handles as onLogout. Otherwise it
     * shows the server banner; isLoggingOut is set first because setServerErrorVisible needs it.
     */
    protected void onDisconnectRequested(Message msg) {
        isLoggingOut = true;
        if (ActivityHolder.logoutOnDisconnect){
            AccountHolder.savePassword("");
            RalvitraSDK.getMessageManager().disconnectAllConnections();
            MessageHub.sendMsg(1021);
        } else {
            setServerErrorVisible(true);
        }
    }


    /**
     * Message 1012 takes the same path as 1010; onDeviceEditResultAlt does the same for 1011.
     */
    protected void onDisconnectRequest(Message msg) {
        onDisconnectRequested(msg);
    }

    /**
     * Asks for a fresh device list after a bind; the answer arrives as a list message that
     * rebuilds the view.
     */
    protected void onDeviceBound(Message msg) {
        LogUtil.logInfo(TAG, "\u8bbe\u5907\u7ed1\u5b9a\u6210\u529f\uff0c\u53d1\u9001\u8bbe\u5907\u5217\u8868\u67e5\u8be2\u547d\u4ee4");
        DeviceBindApi.requestDeviceList();
    }

    /**
     * Recolors the top bar after the header is laid out, so the colors match the current scroll
     * offset.
     */
    @Override
    protected void onHeaderLayout() {
        if (recyclerView != null){
            updateHeaderAlpha(recyclerView);
        }
    }

    /**
     * Shows the cached district and cached weather at once, then starts one location request. The
     * listener and client are created on the first call only, and the request is made only when
     * AppConfig.autoLogin is set; a valid fix stops the client and unregisters the listener, so
     * each call gets at most one fix.
     */
    protected void requestLocationAndWeather() {
        String loc = PreferenceUtils.getString("weather_loc", "");
        locationText.setText(loc);
        String cache = PreferenceUtils.getString("weather",null);
        // A corrupt cached JSON string is caught and logged, leaving the previous weather views
        // unchanged.
        if (!TextUtils.isEmpty(cache)){
            JSONObject json = null;
            try {
                json = new JSONObject(cache);
                showWeather(json);
                LogUtil.logInfo(TAG, "使用本地缓存的天气信息");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (locationClient == null){
            locationClient = ((CloudWindowApp)activity.getApplication()).locationService;
            locationListener = new BDAbstractLocationListener() {
                @Override
                public void onReceiveLocation(BDLocation location) {
                    // Ignores null fixes, server-error fixes, fixes received without network and
                    // fixes whose latitude or longitude equals Double.MIN_VALUE.
                    if (location == null || location.getLocType() == BDLocation.TypeServerError) {
                        return;
                    }
                    LogUtil.logInfo("LOC","lat="+location.getLatitude()+" lon="+location.getLongitude());
                    if (!NetworkUtil.isNetworkAvailable(ActivityHolder.appContext)){
                        LogUtil.logInfo(TAG, "网络连接不可用");
                        return;
                    }
                    if (location.getLatitude() == Double.MIN_VALUE){
                        return;
                    }
                    if (location.getLongitude() == Double.MIN_VALUE){
                        return;
                    }
                    district = location.getAddress().district;
                    locationClient.stop();
                    locationClient.unregisterListener(locationListener);
                    locationText.setText(district);
                    long lastTime = WeatherCache.getInstance().getUpdateTime();
                    String locCache = PreferenceUtils.getString("weather_loc","");
                    String cache = PreferenceUtils.getString("weather",null);

                    // Refetches when no weather is cached, the district changed, the cache is
                    // older than 12 hours (43,200,000 ms) or its time lies in the future. Example:
                    // updated 13 hours ago gives 46,800,000 ms, which exceeds the limit, so
                    // fetchWeather runs; updated 2 hours ago in the same district keeps the cache.
                    if (TextUtils.isEmpty(cache) || !locCache.equals(district) || System.currentTimeMillis() - lastTime > 3600 * 1000 * 12
                            || (System.currentTimeMillis() - lastTime) <= 0   ){
                        // 用经纬度进行查询天气
                        LogUtil.logInfo(TAG, "本地缓存的天气信息已超过一小时或位置改变，重新请求天气");
                        fetchWeather(location);
                    }
                }
            };
        }
        if (AppConfig.autoLogin){
            locationClient.registerListener(locationListener);
            locationClient.start();
        }
    }

    /**
     * Stops the spinner when the layout exists, then rebuilds the list whether or not it does.
     */
    protected void onRefreshStopped(Message msg) {
        if (refreshLayout != null) {
            handler.removeCallbacks(refreshTimeoutTask);
            refreshLayout.setRefreshing(false);
        }
        refreshDeviceList();
    }

    /**
     * Messages 2005 and 2006 both arrive here; each marks the one device online in the adapter
     * without rebuilding the list.
     */
    protected void onOnlineStatusChanged(String deviceId){
        if (deviceAdapter != null){
            LogUtil.logInfo(TAG, "setOnlineStatus deviceId : " + deviceId);
            deviceAdapter.updateItemStatus(deviceId, HomeDeviceListAdapter.STATE_ONLINE);
        }
    }


    /**
     * Handles the user list fetched before unbinding an owned device, and only while
     * awaitingResult is set. On success a list of one user or an empty list leads to the plain
     * delete dialog, while more than one user leads to the host-transfer dialog. On failure the
     * error text in msg.obj is toasted; both paths close the loading dialog opened in
     * showDeviceMenu.
     */
    protected void onUserListResult(Message msg, boolean success) {
        if (success){
            if (msg.obj != null && pendingDevice != null && awaitingResult) {
                dismissLoading();
                awaitingResult = false;
                List<User> userList = (List<User>) msg.obj;
                if (DeviceListUtil.isNotEmpty(userList)) {
                    if (userList.size() == 1) {
                        showDeleteDialog(pendingDevice);
                    } else if (userList.size() > 1) {
                        showTransferHostDialog(pendingDevice, userList);
                    }
                } else {
                    showDeleteDialog(pendingDevice);
                }
            }
        }else{
            if (msg.obj != null && awaitingResult){
                awaitingResult = false;
                dismissLoading();
                ToastUtil.showToast((String) msg.obj);
            }
        }
    }

    /**
     * Shows the upgrade prompt only when the stored version info has force equal to 1.
     */
    protected void onForceUpgradeRequested(Message msg) {
        if (ActivityHolder.appVersion.getForce() == 1) {
            AppVersionUtil.showUpgrade(ActivityHolder.appContext);
        }
    }


    @Override
    protected void onVisibilityChanged() {
        super.onVisibilityChanged();
        if (refreshLayout != null && refreshLayout.isRefreshing()){
            handler.removeCallbacks(refreshTimeoutTask);
            refreshLayout.setRefreshing(false);
        }
        if (immersionBar != null){
            immersionBar.init();
        }
    }

    /**
     * On success msg.obj is the unbound device id, and the device row is deleted from the local
     * database for the current user before the list is rebuilt; on failure msg.obj is the error
     * text to toast.
     */
    protected void onUnbindResult(Message msg, boolean success) {
        if (success){
            dismissLoading();
            ToastUtil.showToast(activity,R.string.tip_unbind_device_success);
            DBUtil.getInstance().deleteDevice((String) msg.obj,AccountHolder.user.getUid());
            refreshDeviceList();
        }else{
            dismissLoading();
            ToastUtil.showToast((String) msg.obj);
        }
    }

    /**
     * Refreshes the loaded device's row and passes the id remembered when a tap started the
     * download, then forgets that id.
     */
    protected void onResourceLoaded(String deviceId) {
        if (deviceAdapter != null){
            deviceAdapter.updateItem(deviceId, HomeDeviceListAdapter.STATE_REFRESHED, pendingDeviceId);
            pendingDeviceId = null;
        }
    }

    /**
     * Wires the click, refresh and adapter listeners. The global layout listener removes itself on
     * the first layout and measures the header. Example: a 72 px status bar and 48 dp at density 3
     * (144 px) give headerStartOffset 216.
     */
    @Override
    protected void setListeners() {
        titleView.setOnClickListener(this);
        addButton.setOnClickListener(this);
        groupButton.setOnClickListener(this);
        loginCloseButton.setOnClickListener(this);
        loginText.setOnClickListener(this);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.theme_color_blue);
        weatherLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
              weatherLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                headerHeight = headerTopLayout.getHeight();
                headerStartOffset = StatusBarUtil.getStatusBarHeight(activity) + ToastUtil.dpToPx(activity, 48);
            }
        });
        smartSceneLayout.setOnClickListener(this);
        addDeviceButton.setOnClickListener(this);
        // A tap opens the device screen only after passing these checks in order: no firmware
        // upgrade running, a known device type (an unknown type is registered and the tap ends),
        // resources not loading, resource version checked once and resources present locally. A
        // failed version or presence check starts a download and remembers the device id for
        // message 2097.
        deviceAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position) {
                Device device = (Device) adapter.getItem(position);
                if (device != null){
                    if (device.isUpgrading()){
                        LogUtil.logDebug(TAG,"固件升级中");
                        return;
                    }
                    DeviceTypeManager registry = DeviceTypeManager.getInstance();
                    DeviceType deviceType = registry.findDeviceType(device.getDeviceType());
                    if (deviceType == null){
                        LogUtil.logDebug(TAG,"type 为空 添加");
                        DeviceTypeManager.getInstance().addDevice(device);
                        return;
                    }
                    // 资源加载中时不跳转
                    if (deviceType.getStatus() == DeviceType.Status.Loading){
                        LogUtil.logDebug(TAG,"设备资源加载中");
                        return;
                    }
                    if (deviceType.getStatus() == DeviceType.Status.None){//未检测资源
                        if (!DeviceResourceHelper.checkResourceVersion(device.getResourceVersion(),device.getResourceId(),device.getDeviceType())){
                            pendingDeviceId = device.getDeviceId();
                            DeviceResourceHelper.download(deviceType);
                            return;
                        }else{
                            deviceType.localCheck();
                        }
                    }
                    // 检测设备资源是否存在，不存在则先下载
                    if (!DeviceResourceHelper.exists(device.getResourceId(), deviceType)) {
                        LogUtil.logDebug(TAG,"设备资源不存在，下载");
                        pendingDeviceId = device.getDeviceId();
                        DeviceResourceHelper.download(deviceType);
                        return;
                    }
                    Intent intent ;
                    // Devices that DesignStateManager reports as web devices open the web screen;
                    // all others open the layout-based screen.
                    if (DesignStateManager.getInstance().isWebDevice(device)){
                        intent = ActionIntents.createActionIntent("app_web_device");
                    } else {
                        intent = ActionIntents.createActionIntent("app_xml_device");
                    }
                    intent.putExtra("deviceId", device.getDeviceId());
                    startActivity(intent);
                }
            }
        });
        // Long-press and the row's more button both open the same menu; returning true consumes
        // the long-press.
        deviceAdapter.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(@NonNull BaseQuickAdapter adapter, @NonNull View view, int position) {
                showDeviceMenu((Device) adapter.getItem(position), position);
                return true;
            }
        });
        deviceAdapter.setOnItemChildClickListener(new OnItemChildClickListener() {
            @Override
            public void onItemChildClick(@NonNull BaseQuickAdapter adapter, @NonNull View view, int position) {
                if (view.getId() == R.id.img_more){
                    showDeviceMenu((Device) adapter.getItem(position), position);
                }
            }
        });

    }

    /**
     * Rebuilds the adapter data from a fresh snapshot. Nothing happens until both header views
     * exist. All-devices mode clears the list for a logged-out user and shows the add prompt when
     * the list is empty and not loading or failed, then the span count overrides it: 1 forces it
     * visible, 2 forces it hidden, 3 keeps the earlier choice. Example: logged in, four devices,
     * span 3, state not loading gives a hidden prompt.
     */
    protected void refreshDeviceList() {
        if (addDeviceLayout != null && smartSceneLayout != null) {
            ArrayList<Device> list;
            if (deviceFilter == null) {
                list = DeviceManager.getInstance().snapshotDevices();
                if (!AccountHolder.isLoggedIn()) {
                    // When no user is logged in, the device list is cleared so no devices are
                    // shown. The list is the manager's snapshot, so the manager keeps its own.
                    list.clear();
                    if (getSpanCount() == 0) {
                        addDeviceLayout.setVisibility(View.GONE);
                    } else if (getSpanCount() == 1 || getSpanCount() == 3) {
                        addDeviceLayout.setVisibility(View.VISIBLE);
                    }
                } else if (ActivityHolder.deviceListState != ActivityHolder.LIST_STATE_LOADING
                        && ActivityHolder.deviceListState != ActivityHolder.LIST_STATE_ERROR) {
                    if (list.isEmpty()) {
                        addDeviceLayout.setVisibility(View.VISIBLE);
                    } else {
                        addDeviceLayout.setVisibility(View.GONE);
                    }
                } else {
                    addDeviceLayout.setVisibility(View.GONE);
                }
                if (getSpanCount() == 1) {
                    addDeviceLayout.setVisibility(View.VISIBLE);
                } else if (getSpanCount() == 2) {
                    addDeviceLayout.setVisibility(View.GONE);
                }
                if (isSmartSceneVisible()) {
                    smartSceneLayout.setVisibility(View.VISIBLE);
                } else {
                    smartSceneLayout.setVisibility(View.GONE);
                }
            } else {
                // Group mode keeps snapshot devices whose id is in filteredDeviceIds, in snapshot
                // order; without an id set the list stays empty. The smart-scene entry is hidden
                // here.
                list = new ArrayList<>();
                ArrayList<Device> allDevices = DeviceManager.getInstance().snapshotDevices();
                if (filteredDeviceIds != null) {
                    for (Device device : allDevices) {
                        if (filteredDeviceIds.contains(device.getDeviceId())) {
                            list.add(device);
                        }
                    }
                }
                if (getSpanCount() == 1) {
                    addDeviceLayout.setVisibility(View.VISIBLE);
                } else {
                    addDeviceLayout.setVisibility(View.GONE);
                }
                smartSceneLayout.setVisibility(View.GONE);
            }
            BaseQuickAdapter adapter = deviceAdapter;
            if (adapter != null) {
                // The raw cast lets the typed snapshot list replace the adapter's data, which
                // redraws the rows.
                adapter.setList((Collection) list);
            }
        }
    }

    private void dismissLoading(){
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * On success it requests a new list and leaves the loading dialog open until a list message
     * reaches onDeviceListLoaded; on failure it closes the dialog and toasts any error text.
     */
    protected void onOperationResult(Message msg, boolean success) {
        if (success) {
            // 刷新设备列表
            DeviceBindApi.requestDeviceList();
        } else {
            dismissLoading();
            if (msg.obj != null) ToastUtil.showToast((String) msg.obj);
        }
    }

    /**
     * 刷新完成
     */
    protected void onRefreshComplete(Message msg) {
        // The loading dialog and login tip are hidden before the null check, so they close even
        // when the refresh layout does not exist.
        dismissLoading();
        setLoginTipVisible(false);
        if (refreshLayout == null) {
            return;
        }
        handler.removeCallbacks(refreshTimeoutTask);
        refreshLayout.setRefreshing(false);
    }

    protected void onDeviceListUpdated(Message msg) {
        onDeviceListLoaded(msg);
    }

    /**
     * After rebuilding the list and setting the network banner, it opens login through an implicit
     * intent with action "app_login" and the app-name category, not through ActionIntents.
     */
    protected void onLogout(Message msg) {
        refreshDeviceList();

        if (NetworkUtil.isNetworkAvailable(ActivityHolder.appContext)) {
            setNetworkState(false);
        } else {
            setNetworkState(true);
        }

        final Intent intent = new Intent("app_login");
        intent.addCategory(AppConfig.defaultAppName);
        startActivity(intent);
    }

    /**
     * Routes message codes to handlers and drops every message while detached. Some codes share a
     * handler: 2005 and 2006, 2030 and 2098, 9010 and 10002, 1010, 1011 and 1012, and the plain
     * list rebuilds 2007, 2043 and 2099; 1009 and 9011 only hide the network banner.
     */
    @Override
    protected void handleMessage(Message msg) {
        if (!isAttached) {
            return;
        }
        switch (msg.what) {
            case 1001:
                onSessionReset(msg);
                break;
            case 1007:
                onTitleReset(msg);
                break;
            case 1009:
                setNetworkState(false);
                break;
            case 1010:
                onDisconnectRequested(msg);
                break;
            case 1011:
                onDeviceEditResultAlt(msg);
                break;
            case 1012:
                onDisconnectRequest(msg);
                break;
            case 1021:
                onLogout(msg);
                break;
            case 1033:
                onForceUpgradeRequested(msg);
                break;
            case 2003:
                onRefreshComplete(msg);
                break;
            case 2005:
            case 2006:
                onOnlineStatusChanged((String) msg.obj);
                break;
            case 2007:
                refreshDeviceList();
                break;
            case 2008:
                onDeviceListUpdated(msg);
                break;
            case 2011:
                onDeviceEditResult(msg, true);
                break;
            case 2012:
                onDeviceEditResult(msg, false);
                break;
            case 2030:
            case 2098:
                onDeviceLoaded(msg);
                break;
            case 2040:
                onDeviceListLoaded(msg);
                break;
            case 2043:
                onReloadDevices(msg);
                break;
            case 2056:
                onUserListResult(msg, true);
                break;
            case 2057:
                onUserListResult(msg, false);
                break;
            case 2062:
                onDeviceTypeMatch(msg);
                break;
            case 2097:
                onResourceLoaded((String) msg.obj);
                break;
            case 2099:
                refreshDeviceList();
                break;
            case 3003:
                onUnbindResult(msg, true);
                break;
            case 3004:
                onUnbindResult(msg, false);
                break;
            case 3028:
                onOperationResult(msg, true);
                break;
            case 3029:
                onOperationResult(msg, false);
                break;
            case 9000:
                checkAppUpdate();
                break;
            case 9001:
                onRefreshStopped(msg);
                break;
            case 9004:
                onLoginStarted(msg);
                break;
            case 9009:
                onUpgradeProgress((UpdateProgressMessage) msg.obj);
                break;
            case 9010:
            case 10002:
                onLoginFinished(msg);
                break;
            case 9011:
                setNetworkState(false);
                break;
            case 9012:
                onTitleRestored(msg);
                break;
            case 9017:
                onDeviceDeleted(msg);
                break;
            case 9035:
                onDeviceFault(msg);
                break;
            case 10034:
                onHomeMessageUnhandled(msg);
                break;
            case 10035:
                onHomeMessageIgnored(msg);
                break;
            case 10037:
                requestLocationAndWeather();
                break;
            default:
                break;
        }
    }

    /**
     * Starts with light status bar icons over the transparent header; updateHeaderAlpha switches
     * them to dark once the bar becomes mostly opaque.
     */
    @Override
    protected void initImmersionBar() {
        immersionBar = ImmersionBar.with(this);
        immersionBar.statusBarDarkFont(false)
                .keyboardEnable(true).navigationBarWithKitkatEnable(false)
                .init();
    }

    /**
     * Runs the first data pass: applies the immersive title bar when configured, rebuilds the list
     * 50 ms later, sets the banners from the network and saved-password state, schedules the
     * version check five seconds out and applies the smart-scene visibility.
     */
    @Override
    protected void onLoadData() {
        if (ActivityHolder.immersiveTitleBar) {
            ImmersionBar.setTitleBar(activity, topBar);
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshDeviceList();
            }
        }, 50);
        if (!NetworkUtil.isNetworkAvailable(ActivityHolder.appContext)){

            setNetworkState(true);

        }else{
            // A non-empty saved password counts as a session: the login tip is hidden, and the
            // title reads logging in while the server connection is still being made.
            if (!TextUtils.isEmpty(AccountHolder.user.getPassword())){
                setLoginTipVisible(false);
                if (RalvitraSDK.getMessageManager().isConnectingServer()){
                    titleView.setText(ToastUtil.getString(R.string.tip_title_logining));
                }

            }else{
                // 未登录
                setLoginTipVisible(true);
            }
        }
        handler.postDelayed(versionCheckTask,1000 * 5);
        updateSmartSceneVisibility(DeviceManager.getInstance().snapshotDevices());
    }

    /**
     * Redraws a single row as refreshed without rebuilding the list or passing a pending id.
     */
    protected void onDeviceRefreshed(String deviceId) {
        if (deviceAdapter != null){
            deviceAdapter.updateItem(deviceId, HomeDeviceListAdapter.STATE_REFRESHED, null);
        }
    }

    /**
     * Only stores the title; unlike setTitle it does not touch the title view.
     */
    @Override
    protected void setDefaultTitle(String title){
        this.defaultTitle = title;
    }

    /**
     * Confirming rechecks the network at that moment; with network it shows the loading dialog and
     * sends the delete request, otherwise it only toasts.
     */
    private void showDeleteDialog(final Device device) {
        deleteDialog = DialogFactory.createDialog(activity, DialogFactory.TYPE_CONFIRM);
        deleteDialog.setTitle(R.string.menu_del);
        deleteDialog.setMessage(getString(R.string.tip_del, device.getName()));
        deleteDialog.show();
        deleteDialog.setPositiveButton(null, new DialogWrapper.OnConfirmListener() {
            @Override
            public void onConfirm() {
                if (!NetworkUtil.isNetworkAvailable(ActivityHolder.appContext)){
                    ToastUtil.showToast(R.string.tip_network_unavailable);
                }else{
                    showLoading(activity.getString(R.string.operating));
                    DeviceBindApi.deleteDevice(device);
                }
            }
        });
    }

    /**
     * Rename dialog, stored in deleteDialog so a remote deletion can close it. Input is limited to
     * 40 characters on one line with the name filter. A name used by another device is refused and
     * the dialog is asked to stay open; keeping the same name is allowed. A valid name sends the
     * rename and lets the dialog close again.
     */
    private void showEditDialog(final Device device) {
        deleteDialog = DialogFactory.createDialog(activity, DialogFactory.TYPE_EDIT);
        deleteDialog.setTitle(getString(R.string.menu_edit));
        deleteDialog.setMessage(device.getName());
        ((DialogWrapper.EditDialog)deleteDialog).setMaxLength(40);
        ((DialogWrapper.EditDialog)deleteDialog).getEditText().setSingleLine(true);
        ToastUtil.setInputFilter(((DialogWrapper.EditDialog)deleteDialog).getEditText(),ToastUtil.FILTER_NAME);
        deleteDialog.show();
        deleteDialog.setPositiveButton(null, new DialogWrapper.OnConfirmListener() {
            @Override
            public void onConfirm() {
                // Returning here leaves the dismiss flag as the previous confirmation set it.
                if (!NetworkUtil.isNetworkAvailable(activity)){
                    ToastUtil.showToast(R.string.tip_network_unavailable);
                    return;
                }

                String newDevName = ((DialogWrapper.EditDialog)deleteDialog).getEditText().getText().toString();

                if (DeviceListUtil.isNameExists(newDevName) && !newDevName.equals(device.getName())){
                    ToastUtil.showToast(R.string.same_name_tip);
                    deleteDialog.setDismissOnConfirm(false);
                    return;
                }
                showLoading(activity.getString(R.string.operating));
                DeviceBindApi.renameDevice(device.getDeviceId(), newDevName);
                deleteDialog.setDismissOnConfirm(true);
            }
        });
    }

    /**
     * Replaces the loadingDialog reference with a new dialog, so only the newest loading dialog
     * can be closed by dismissLoading.
     */
    private void showLoading(String tip){
        loadingDialog = DialogFactory.createLoadingDialog(activity);
        loadingDialog.setTitle(tip);
        loadingDialog.show();
    }

    /**
     * Taps counted by onHeaderTapped; lastTapTime marks the first tap of the current series.
     */
    private int tapCount = 0;
    private long lastTapTime = 0;
    /**
     * How long a pull-to-refresh spinner may run before refreshTimeoutTask hides it.
     */
    private int refreshTimeoutMs = 5000;
    /**
     * Hides the spinner when no completion message stopped it first; every handler that stops the
     * spinner removes this task as well.
     */
    private Runnable refreshTimeoutTask = new Runnable() {

        @Override
        public void run() {
            if (refreshLayout != null) {
                refreshLayout.setRefreshing(false);
            }
        }
    };

    // 2秒内连续点击标题多次，上传日志
    private void onHeaderTapped() {
        // The first tap stamps the time; the fourth tap sends logs only if it comes within 2000 ms
        // of the first, and the count resets after the fourth tap either way. Example: taps at 0,
        // 400, 900 and 1500 ms send logs; taps at 0, 800, 1600 and 2500 ms do not.
        tapCount++;

        if (tapCount == 1) {
            lastTapTime = System.currentTimeMillis();
        }

        if (tapCount > 3) {
            if (System.currentTimeMillis() - lastTapTime <= 2000) {
                lastTapTime = 0;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Log sending runs on a new thread, and its outcome is toasted back on the
                        // UI thread.
                        final boolean suc = LogUtil.sendLogEmail();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (suc) {
                                    ToastUtil.showToast("发送成功");
                                } else {
                                    ToastUtil.showToast("发送失败");
                                }
                            }
                        });
                    }
                }).start();
            }

            tapCount = 0;
        }
    }

    protected void onDeviceEditResultAlt(Message msg) {
        onDisconnectRequested(msg);
    }

    /**
     * Closes loading, shows the message text only when a pull-to-refresh spinner was running,
     * stops that spinner and rebuilds the list; nothing is rebuilt if the refresh layout does not
     * exist.
     */
    protected void onDeviceListLoaded(Message msg) {
        dismissLoading();
        if (refreshLayout != null) {
            if (refreshLayout.isRefreshing()) {
                String str = (String) msg.obj;
                if (str != null) {
                    ToastUtil.showToast(str);
                }
                handler.removeCallbacks(refreshTimeoutTask);
                refreshLayout.setRefreshing(false);
            }
            refreshDeviceList();
        }
    }

    /**
     * Success expects the renamed Device in msg.obj and updates just its row; failure expects
     * error text and leaves the list as it was.
     */
    protected void onDeviceEditResult(Message msg, boolean success) {
        if (success) {
            final Device device = (Device) msg.obj;
            dismissLoading();
            if (deviceAdapter != null && device != null){
                deviceAdapter.updateItemStatus(device.getDeviceId(), HomeDeviceListAdapter.STATE_RENAMED);
            }
            ToastUtil.showToast(activity, R.string.tip_device_edit_success);
        } else { // 修改设备名失败不刷新列表
            dismissLoading();

            String msgStr = (String) msg.obj;
            if (msgStr != null) {
                ToastUtil.showToast(msgStr);
            }
        }
    }

    private void setLoginTipVisible(boolean shown) {
        if (shown) {
            loginTipLayout.setVisibility(View.VISIBLE);
        } else {
            loginTipLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Handles firmware progress for a device the user has. The device's upgrading flag stays true
     * for every status other than 4, 7 and 8, and while it is set, taps on that row are ignored.
     * Success also syncs the device info. The row is marked STATE_UPGRADING for every status,
     * terminal ones included.
     */
    private void onUpgradeProgress(UpdateProgressMessage msg) {
        if (msg == null) {
            LogUtil.logError(TAG, "设备升级进度为空");
            return;
        }

        final Device dev = DeviceManager.getInstance().findDevice(msg.getFrom());
        if (dev == null) {
            LogUtil.logError(TAG, "用户没有该设备，无法固件升级：did=" + msg.getFrom());
            return;
        }

        // 4、8：升级失败；7：升级成功
        dev.setUpgrading(msg.getStatus() != 4 && msg.getStatus() != 7 && msg.getStatus() != 8);
        switch (msg.getStatus()) {
            case 4:
            case 8:
                ToastUtil.showToast(getString(R.string.module_upgrade_fail, dev.getName()));
                break;
            case 7:
                ToastUtil.showToast(getString(R.string.module_upgrade_success, dev.getName()));
                DeviceBindApi.syncDeviceInfo(dev.getDeviceId());
                break;
        }
        if (deviceAdapter != null){
            LogUtil.logInfo(TAG, "setUpgradingPercent");
            deviceAdapter.updateItemStatus(dev.getDeviceId(), HomeDeviceListAdapter.STATE_UPGRADING);
        }
    }

    /**
     * Empty hook for message 10035, which subclasses can override.
     */
    protected void onHomeMessageIgnored(Message msg) {

    }

    /**
     * Empty hook for message 10034, which subclasses can override.
     */
    protected void onHomeMessageUnhandled(Message msg) {

    }

    protected  View getInfoLayout(){
        return infoLayout;
    }

    @Override
    protected View inflateView(LayoutInflater inflater) {
        // Inflated without a parent, so the root's layout parameters come from the container that
        // adds the view.
        return inflater.inflate(R.layout.fragment_home_new,null);
    }

    @SuppressLint("WrongConstant")
    @Override
    protected void initViews(View contentView) {
        LogUtil.logDebug(TAG,"findViewById");
        refreshLayout = (SwipeRefreshLayout) contentView.findViewById(R.id.device_refresh);
        recyclerView = (RecyclerView) contentView.findViewById(R.id.recycler_view);
        groupButton = (ImageButton) contentView.findViewById(R.id.btn_group);
        titleView = contentView.findViewById(R.id.title);
        // defaultTitle can still be null here, which leaves the title empty until a title message
        // or setTitle arrives.
        titleView.setText(defaultTitle);
        addButton = contentView.findViewById(R.id.btn_add);
        topBar = contentView.findViewById(R.id.top);
        DefaultItemAnimator animator = new DefaultItemAnimator(){
            @Override
            public boolean canReuseUpdatedViewHolder(RecyclerView.ViewHolder viewHolder) {
                return true;
            }
        };
        recyclerView.setItemAnimator(animator);
        if (deviceAdapter == null){
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
            linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
            recyclerView.setLayoutManager(linearLayoutManager);
            deviceAdapter = new HomeDeviceListAdapter(null);
            weatherLayout = LayoutInflater.from(activity).inflate(R.layout.layout_weather_sport_new, recyclerView,
                    false);
            addDeviceLayout = weatherLayout.findViewById(R.id.add_device_layout);
            addDeviceButton = weatherLayout.findViewById(R.id.add_device_btn);
            headerTopLayout = weatherLayout.findViewById(R.id.header_top_layout);
            smartSceneLayout = weatherLayout.findViewById(R.id.smart_scence_layout);
            deviceAdapter.setHeaderView(weatherLayout);
            // The info header is optional; this class returns false, so only subclasses that
            // enable it get a second header below the weather block.
            if (hasHeaderInfo()){
                infoLayout = LayoutInflater.from(activity).inflate(R.layout.layout_home_info,
                        recyclerView,
                        false);
                deviceAdapter.addHeaderView(infoLayout);
            }
            recyclerView.setHasFixedSize(true);
            recyclerView.addOnScrollListener(scrollListener);
            recyclerView.setItemAnimator(null);//消除更新动画
            recyclerView.setAdapter(deviceAdapter);
            recyclerView.setItemViewCacheSize(6);
        }
        netErrorText = weatherLayout.findViewById(R.id.net_error_txt);
        serverErrorText = weatherLayout.findViewById(R.id.tv_not_connect_server);
        loginTipLayout = (RelativeLayout)weatherLayout.findViewById(R.id.nologin_tip_layout);
        loginText = (TextView)weatherLayout.findViewById(R.id.nologin_txt);
        loginCloseButton = (ImageView) weatherLayout.findViewById(R.id.nologin_close_imgvw);
        locationText = (TextView) weatherLayout.findViewById(R.id.txt_location);
        tempText = (TextView) weatherLayout.findViewById(R.id.txt_temp);
        weatherText = (TextView) weatherLayout.findViewById(R.id.txt_weather);
        airCountText = (TextView) weatherLayout.findViewById(R.id.txt_air_count);
        airLevelText = (TextView) weatherLayout.findViewById(R.id.txt_air_level);
        airLevelLabel = weatherLayout.findViewById(R.id.label_air_level);
    }

    /**
     * Stores the title as the default for later restores and updates the view when it exists.
     */
    @Override
    protected void setTitle(String title){
        defaultTitle = title;
        if (titleView != null){
            titleView.setText(title);
        }
    }

    /**
     * Changes the group shown. With autoRefresh false the caller must trigger refreshDeviceList
     * itself before the change becomes visible.
     */
    @Override
    public void setGroup(DeviceGroup filter, boolean autoRefresh) {
        deviceFilter = filter;

        if (filter != null) {
            // The filter's id set is captured when the filter is set. Changes to the category
            // later are not seen until setGroup is called again.
            filteredDeviceIds = filter.getDeviceIds();
        } else if (filteredDeviceIds != null) {
            filteredDeviceIds = null;
        }

        if (autoRefresh) {
            refreshDeviceList();
        }
    }

    /**
     * Shown when an owned device has several users. The first confirmation opens a list of users
     * whose host value is 0, the arrays being sized one less than the user count. Picking one asks
     * for confirmation, then sends a host unbind that names that user's uid. Example: three users
     * including one host give two entries, and choosing the second sends uids[1].
     */
    private void showTransferHostDialog(Device device, final List<User> userList) {
        deleteDialog = DialogFactory.createDialog(activity, DialogFactory.TYPE_CONFIRM);
        deleteDialog.setTitle(R.string.menu_del);
        deleteDialog.setMessage(getString(R.string.host_delete_warn));
        deleteDialog.show();
        deleteDialog.setPositiveButton(R.string.go_tranfer, new DialogWrapper.OnConfirmListener() {
            @Override
            public void onConfirm() {
                int len = userList.size() - 1;
                final String[] names = new String[len];
                final String[] uids = new String[len];
                int idx = 0;
                for (User user : userList) {
                    // 只有childUser时，host=0， 才继续
                    if (user.getHost() != 0){
                        continue;
                    }

                    names[idx] = TextUtils.isEmpty(user.getNickname()) ? "unknown"
                            : user.getNickname();
                    uids[idx] = user.getUid();
                    idx++;
                }

                final DialogWrapper dlg = DialogFactory.createDialog(activity, DialogFactory.TYPE_LIST);

                ToastUtil.styleDialogList(activity, dlg.getContentView());
                dlg.setTitle(R.string.title_transfer_host_to);
                dlg.setItems(names);
                dlg.show();
                dlg.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                        dlg.dismiss();

                        final DialogWrapper dlgExc = DialogFactory.createDialog(activity, DialogFactory.TYPE_CONFIRM);
                        dlgExc.setMessage(getString(R.string.tip_tranfer_warn, names[position]));
                        dlgExc.hideTitle();
                        dlgExc.show();
                        dlgExc.setPositiveButton(null, new DialogWrapper.OnConfirmListener() {

                            @Override
                            public void onConfirm() {
                                if (!NetworkUtil.isNetworkAvailable(ActivityHolder.appContext)){
                                    ToastUtil.showToast(R.string.tip_network_unavailable);
                                    return;
                                }
                                showLoading(activity.getString(R.string.operating));
                                DeviceBindApi.unbindDevice(device.getDeviceId(), EnumData.UnbindType.HOST_UNBIND,uids[position]);
                            }
                        });
                    }
                });
            }
        });
    }

    private void shareDevice(String devId) {
        Intent jumpIntent = ActionIntents.createActionIntent("app_share_device");
        jumpIntent.putExtra("deviceId", devId);
        startActivity(jumpIntent);
    }

    /**
     * Opens the add guide in rebind mode with the device's id and model; the extras are read by
     * that screen.
     */
    public void startRebind(Device device){
        Intent jumpIntent = ActionIntents.createActionIntent("app_add_guide");
        jumpIntent.putExtra("bindDevice", "rebind");
        jumpIntent.putExtra("deviceId", device.getDeviceId());
        jumpIntent.putExtra("deviceModel", device.getModel());
        jumpIntent.putExtra("oper_type", 5);
        startActivity(jumpIntent);
    }

    /**
     * Builds the action menu for a row and records the device as selectedDeviceId. When
     * ProductCatalog returns a code starting with "200", the last entry is left off. The clicked
     * index is matched against the MENU_ constants, and the menu is dismissed after any choice.
     */
    private void showDeviceMenu(final Device device,final int position) {
        final String[] menus = getResources().getStringArray(R.array.home_device_oper_menu);
        final int menuCount = menus.length;

        operationDialog = DialogFactory.createDialog(activity, DialogFactory.TYPE_LIST);
        selectedDeviceId = device.getDeviceId();
        operationDialog.setTitle("" + device.getName());
        operationDialog.show();
        String productCode;
        if (!TextUtils.isEmpty(productCode = ProductCatalog.getInstance().getNameByCode(device.getDeviceType()))){
            if (productCode.startsWith("200")){
                // 去掉最后一项菜单
                String[] shortMenu = new String[menuCount - 1] ;
                System.arraycopy(menus,0,shortMenu,0,menuCount - 1);
                operationDialog.setItems(shortMenu);
            }else{
                operationDialog.setItems(menus);
            }
        }else{
            operationDialog.setItems(menus);
        }

        operationDialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
                switch (which) {
                    case MENU_SHARE: // 分享
                        shareDevice(device.getDeviceId());
                        break;

                    // A row at position 0 is already first; otherwise the network is checked
                    // before any request.
                    case MENU_PIN_TOP: // 置顶
                        if (position == 0) {
                            ToastUtil.showToast(R.string.tip_already_in_top);
                            break;
                        }
                        if (!NetworkUtil.isNetworkAvailable(activity)){
                            ToastUtil.showToast(R.string.tip_network_unavailable);
                            break;
                        }
                        ArrayList<Device> deviceList = DeviceManager.getInstance().snapshotDevices();

                        // The adapter position is mapped to the device's index in the manager's
                        // list, and the device moves from there to index 0.
                        int topPos = deviceList.indexOf(deviceAdapter.getData().get(position));
                        LogUtil.logInfo(TAG, "置顶设备的原位置：" + topPos);
                        JSONObject reorderMsg = DeviceListUtil.buildSortJson(
                                topPos, 0, deviceList);
                            reorderedDevices = deviceList;
                            reorderFromPosition = position;
                            // When buildSortJson returns null, no request is sent and no loading
                            // dialog opens.
                            if (reorderMsg != null) {
                                showLoading(activity.getString(R.string.operating));
                                DeviceBindApi.sortDevices(reorderMsg);
                            }
                        break;

                    case MENU_RENAME:
                        showEditDialog(device);
                        break;

                    case MENU_UNBIND: // 解绑
                        if (!NetworkUtil.isNetworkAvailable(activity)){
                            ToastUtil.showToast(R.string.tip_network_unavailable);
                        }else{
                            // A shared device is deleted directly. For a device the user owns, the
                            // user list is fetched first, and onUserListResult then chooses
                            // between a plain delete and a host transfer. The loading dialog
                            // opened for the fetch stays up until onUserListResult dismisses it.
                            if (device.isShared()){
                                showDeleteDialog(device);
                            }else{
                                showLoading(activity.getString(R.string.operating));
                                pendingDevice = device;
                                awaitingResult = true;
                                DeviceBindApi.getDeviceUsers(device.getDeviceId());
                            }
                        }
                        break;
                    case MENU_REBIND:// 重新配网
                        startRebind(device);
                        break;
                }

                operationDialog.dismiss();
            }
        });
    }

    /**
     * Computes how far the header has scrolled: a first visible position past 0 means it is fully
     * gone, otherwise the top of item 0 is used; -1 with no visible item leaves 0. The distance
     * over headerHeight minus headerStartOffset sets the bar's white alpha. Example: 600 and 216
     * give 384; scrolling 192 px gives alpha 127 with white icons, 256 px gives 170, which
     * switches to dark grey icons and dark status text. Beyond 384 the bar is opaque.
     */
    protected Integer updateHeaderAlpha(RecyclerView recyclerView) {
        LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
        int headerTop = 0;
        if (lm != null){
            int pos = lm.findFirstVisibleItemPosition();
            if (pos > 0) {
                headerTop = headerHeight;
            } else {
                View topChild = lm.findViewByPosition(pos);

                if (topChild != null) {
                    headerTop = topChild.getTop();
                }
            }
        }

        int stickyHeight = headerHeight - headerStartOffset;
        int absTop = Math.abs(headerTop);
        int topBackground;
        int topColor;

        // 根据上滑距离计算顶栏透明度
        if (absTop <= stickyHeight) {
            int grey = 255;
            float rate = (float) absTop / stickyHeight;
            int alpha = (int) (grey * rate);

            topBackground = Color.argb(alpha, 0xff, 0xff, 0xff);

            if (immersionBar != null){
                if (alpha >= 160){
                    immersionBar.statusBarDarkFont(true).init();
                } else {
                    immersionBar.statusBarDarkFont(false).init();
                }
            }
            grey = 255;
            if (alpha >= 160){
                topColor = Color.argb(grey, 0x55, 0x55, 0x55);
            } else {
                topColor = Color.argb(grey, 0xFF, 0xFF, 0xFF);
            }
        } else {
            topBackground = Color.argb(255, 0xff, 0xff, 0xff);
            topColor = Color.argb(255, 0x55, 0x55, 0x55);
            if (immersionBar != null){
                immersionBar.statusBarDarkFont(true).init();
            }
        }

        topBar.setBackgroundColor(topBackground);
        groupButton.setColorFilter(topColor);
        addButton.setColorFilter(topColor);
        titleView.setTextColor(ColorStateList.valueOf(topColor));
        return topColor;
    }

    /**
     * Needs version data and the pending flag. A remote code above the installed one marks a new
     * version and shows the upgrade prompt; example: remote 42 against installed 40 prompts. The
     * flag is cleared in both outcomes.
     */
    private void checkAppUpdate() {
        if (ActivityHolder.appVersion == null || !versionCheckPending){
            return;
        }
        int curVersionCode = AppVersionUtil.getVersionCode(activity);
        int version = ActivityHolder.appVersion.getVersionCode();

        LogUtil.logInfo(TAG, "APP最新版本码：" + version + "\t" + "当前版本码：" + curVersionCode);
        if (version > curVersionCode){
            ActivityHolder.appVersion.setFindNewVersion(true);
            // 需要更新
            AppVersionUtil.showUpgrade(activity);
        } else {
            //不需要更新
            ActivityHolder.appVersion.setFindNewVersion(false);
        }
        versionCheckPending = false;
    }

    /**
     * true shows the network banner and disables pull-to-refresh; false hides it, shows the login
     * tip and hides the server banner when no password is saved, and enables refresh only at the
     * top of the list.
     */
    private void setNetworkState(boolean netError){
        if (netError){
            refreshLayout.setEnabled(false);
            loginTipLayout.setVisibility(View.GONE);
            serverErrorText.setVisibility(View.GONE);
            netErrorText.setVisibility(View.VISIBLE);
        } else {
            netErrorText.setVisibility(View.GONE);
            if (TextUtils.isEmpty(AccountHolder.user.getPassword())){
                serverErrorText.setVisibility(View.GONE);
                setLoginTipVisible(true);
            }
            // Pull-to-refresh is enabled only when the list is at the top.
            if (!recyclerView.canScrollVertically(-1)){
                refreshLayout.setEnabled(true);
            }else{
                refreshLayout.setEnabled(false);
            }
        }
    }

    /**
     * Queries weather on a new thread, saves the result with its time and the current district,
     * then shows it on the UI thread if the activity is still set; a null result changes nothing.
     */
    private void fetchWeather(final BDLocation location){
        new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONObject weather = WeatherApi.queryWeather(String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()));
                if (weather != null){
                    WeatherCache.getInstance().save(weather,System.currentTimeMillis());
                    PreferenceUtils.putValues(new String[]{"weather_loc"},new Object[]{district});
                    Activity act = activity;
                    if (act != null){
                        act.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showWeather(weather);
                            }
                        });
                    }

                }
            }
        }).start();

    }

    /**
     * Reads "now.temperature" and "now.weather"; a missing key throws JSONException and stops the
     * update, possibly after the temperature is set. Weather text longer than five characters
     * right-aligns both views, and later shorter texts keep that alignment. Air quality comes from
     * the optional "aqiDetail" object.
     */
    protected void showWeather(JSONObject json){
        if (!isAttached){
            return;
        }
        if (json != null){
            try {
                JSONObject now = json.getJSONObject("now");
                String temp= now.getString("temperature");
                String weather = now.getString("weather");
                tempText.setText(String.format("%s°",temp));
                if (weather.length() > 5){
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(tempText.getLayoutParams());
                    params.gravity = Gravity.RIGHT;
                    tempText.setLayoutParams(params);
                    params = new LinearLayout.LayoutParams(weatherText.getLayoutParams());
                    params.gravity = Gravity.RIGHT;
                    weatherText.setLayoutParams(params);
                }
                weatherText.setText(weather);
                weatherText.setVisibility(View.VISIBLE);
                JSONObject aqi = now.optJSONObject("aqiDetail");
                showAirQuality(aqi);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }


    /**
     * A show request only takes effect with network present, isLoggingOut set and a saved
     * password; it then disables refresh and swaps the login tip for the server banner. A hide
     * request always hides it.
     */
    private void setServerErrorVisible(boolean isShow){
        if (isShow){
            if (NetworkUtil.isNetworkAvailable(ActivityHolder.appContext)){
                if (isLoggingOut && !TextUtils.isEmpty(AccountHolder.user.getPassword())){
                    refreshLayout.setEnabled(false);
                    loginTipLayout.setVisibility(View.GONE);
                    serverErrorText.setVisibility(View.VISIBLE);
                }
            }
        } else {
            serverErrorText.setVisibility(View.GONE);
        }
    }

    /**
     * Subclass hook; this class always allows adding.
     */
    protected boolean isAddEnabled(){
        return true;
    }

    /**
     * Only used by refreshDeviceList to decide the add prompt's visibility; 3 here keeps the
     * empty-list rule.
     */
    protected int getSpanCount(){
        return 3;
    }

    /**
     * Subclass hook deciding whether the smart-scene entry may appear in the all-devices view.
     */
    protected boolean isSmartSceneVisible(){
        return true;
    }

    private TextView airCountText;
    private TextView airLevelText;
    private View airLevelLabel;

    /**
     * optString yields an empty string for a missing "aqi" or "quality" key, so those views can be
     * blanked; afterwards the header-changed hook runs.
     */
    protected void showAirQuality(JSONObject aqi){
        if (!isAttached){
            return;
        }
        if (aqi != null) {
            String aircount = aqi.optString("aqi");
            String airlevel = aqi.optString("quality");
            airCountText.setText(aircount);
            airLevelText.setText(airlevel);
            airLevelLabel.setVisibility(View.VISIBLE);
            onHeaderContentChanged();
        }
    }

    @Override
    public void onHeaderContentChanged(){
    }

    /**
     * Hides the smart-scene entry when the subclass disables it.
     */
    private void updateSmartSceneVisibility(List<Device> deviceList){
        if (isSmartSceneVisible()){
            smartSceneLayout.isShown();
        } else {
            smartSceneLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Subclass hook; true makes initViews add the info header under the weather block.
     */
    protected boolean hasHeaderInfo(){
        return false;
    }

    /**
     * On every scroll it enables pull-to-refresh only at the top of the list and recolors the top
     * bar from the new offset.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (!recyclerView.canScrollVertically(-1)) {
                refreshLayout.setEnabled(true);
            } else {
                refreshLayout.setEnabled(false);
            }
            updateHeaderAlpha(recyclerView);
        }
    };

    /**
     * Message 9035 carries the device id in msg.obj; only that row is marked faulty.
     */
    protected void onDeviceFault(Message msg) {
        if (deviceAdapter != null){
            String d = (String) msg.obj;
            LogUtil.logInfo(TAG, "onFault deviceId : " + d);
            deviceAdapter.updateItemStatus(d, HomeDeviceListAdapter.STATE_FAULT);
        }
    }

    /**
     * Messages 2030 and 2098 redraw the one device's row as refreshed without passing a pending
     * id.
     */
    protected void onDeviceLoaded(Message msg) {
        if (deviceAdapter != null){
            LogUtil.logInfo(TAG, "onDeviceLoaded : " + (String) msg.obj);
            deviceAdapter.updateItem((String) msg.obj, HomeDeviceListAdapter.STATE_REFRESHED, null);
        }
    }

}
