/*
 * Runs the Bluetooth network-configuration screen. It checks the Bluetooth permission, location
 * services and Bluetooth state, then starts a BleNetConfig session that sends the Wi-Fi
 * credentials to the device, and it shows progress on three step icons. Session callbacks are
 * moved onto the UI thread and handled by handleConfigMessage and handleDeviceInfo. Messages from
 * the app hub arrive in handleMsg. A one-second timer counts elapsed seconds and fails the attempt
 * at the timeout. onConfigFailed is the shared failure path: it stops the session, switches to the
 * error view and picks a toast or a dialog. The callbacks coordinate through the configuring,
 * currentStep, elapsedSeconds, targetDeviceId and resetRequested fields.
 */
package com.garrevan.garrevan.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.gyf.barlibrary.ImmersionBar;
import com.ralvitra.bleconfig.BleConfigManager;
import com.ralvitra.bleconfig.BleNetConfig;
import com.ralvitra.bleconfig.BleNetConfig.ConfigMessage;
import com.ralvitra.bleconfig.ConfigListener;
import com.ralvitra.bleconfig.DeviceModelInfo;
import com.ralvitra.bleconfig.DeviceSearchRspInfo;
import com.ralvitra.bleconfig.FoundDevice;
import com.garrevan.base.CloudWindowApp;
import com.garrevan.base.LocationService;
import com.garrevan.base.core.DialogWrapper;
import com.garrevan.base.core.MessageHub;
import com.garrevan.base.core.RootActivity;
import com.garrevan.base.define.AppConfig;
import com.garrevan.base.define.Constant;
import com.garrevan.base.domain.Device;
import com.garrevan.base.domain.Msg;
import com.garrevan.base.util.ActivityHolder;
import com.garrevan.base.util.DialogFactory;
import com.garrevan.base.util.LogUtil;
import com.garrevan.base.util.MsgParser;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.base.util.PermissionUtil;
import com.garrevan.base.util.ToastUtil;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.DeviceBindApi;
import com.garrevan.garrevan.config.DeviceCodeParser;
import com.garrevan.garrevan.service.DeviceManager;
import com.ixritec.ralvitra.RalvitraSDK;
import com.ixritec.ralvitra.bean.export.DeviceModelMapInfo;

import org.json.JSONObject;

public class BleConfigStatusActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Passed to startActivityForResult when the location settings screen is opened;
     * onActivityResult matches on it to re-check location and Bluetooth.
     */
    public static final int REQUEST_CODE_LOCATION = 101;
    private ImageView rotatingCircleView;
    private Animation rotateAnimation;

    protected String wifiSsid;
    protected String wifiPassword;
    protected String addType;
    /**
     * Model passed to startConfig. When addType is "700" it is replaced by a fixed value instead
     * of the intent extra.
     */
    protected String deviceModel;
    /**
     * Model that the device's reported model must match in handleDeviceInfo. It starts from the
     * intent or from deviceModel, and handleMsg case 2095 may overwrite it with the mapped model.
     */
    protected String expectedModel;
    /**
     * Second accepted model: a device whose report does not match expectedModel still passes if it
     * matches this, case-insensitively.
     */
    protected String oldDeviceModel;

    private View topBar;
    private View backButton;
    private TextView titleText;

    private View configingView;
    private View errView;
    protected BleNetConfig bleNetConfig;

    protected LocationService locationService;

    private View configingLayout;

    private TextView connTipText;

    private View errReasonLayout;
    private View seeReasonButton;
    private View retryButton;

    private ImageView pulseCircleView;
    private AnimatorSet pulseAnimatorSet = new AnimatorSet();

    private TextView connNetworkText;

    private ImageView deviceIcon;
    private ImageView sendInfoIcon;
    private ImageView networkIcon;
    private TextView seeFailReasonText;

    /**
     * True from startConfigFlow until onConfigFailed or cancelConfig. The timer keeps ticking only
     * while this is set, and cases 2003 and 2005 act only while it is set.
     */
    private boolean configuring = false;
    private int configType;

    /**
     * Seconds counted by timerRunnable. It is reset to 0 when device info arrives and on failure,
     * but not when a new attempt starts.
     */
    private int elapsedSeconds = 0;

    /**
     * Last device report. It is kept so the "too many bindings" dialog in onConfigFailed can reset
     * that device.
     */
    private DeviceSearchRspInfo foundDeviceInfo;

    private Animation deviceIconAnim;
    private Animation sendIconAnim;
    private Animation networkIconAnim;

    /**
     * Operation mode from the intent, default 4. Mode 4 binds a new device, mode 5 reports a Wi-Fi
     * update, and mode 6 resets the device named by targetDeviceId.
     */
    private int operType;
    /**
     * For modes 5 and 6 this comes from the intent. For mode 4 it is set in handleDeviceInfo once
     * the device reports, so cases 2003 and 2005 can look it up.
     */
    private String targetDeviceId;
    private int configFrom;

    /**
     * 2 * 60 * 1000 = 120000 ms. The timer compares seconds, so the attempt fails on the 120th
     * one-second tick.
     */
    private static final int CONFIG_TIMEOUT_MS = 2 * 60 * 1000;

    /**
     * Step reached so far. onConfigFailed uses it to mark only that step's icon as failed.
     * stepFinish matches none of its branches, so a failure after device info marks no icon.
     */
    private int currentStep;
    private final int stepDeviceConn = 0;
    private final int stepInfoSend = 1;
    private final int stepNetworkConn = 2;
    private final int stepFinish = 3;
    /**
     * Set when the reset dialog starts a reset. The next failure that carries no JSON reason then
     * shows the reset-failure toast, closes the loading dialog and clears the flag.
     */
    private boolean resetRequested = false;
    private BDAbstractLocationListener locationListener =
            new BDAbstractLocationListener() {
                @Override
                public void onReceiveLocation(BDLocation location) {
                    // Only network-based fixes are used; a null location or any other fix type is
                    // ignored and the service keeps running.
                    if (location == null || location.getLocType() != BDLocation.TypeNetWorkLocation) {
                        return;
                    }
                    if (location.getLocType() == BDLocation.TypeNetWorkLocation) {
                        // A coordinate equal to Double.MIN_VALUE counts as no fix. Otherwise the
                        // coordinates are stored as strings in ActivityHolder, where
                        // sendDeviceInfo later reads them.
                        if (location.getLatitude() != Double.MIN_VALUE
                                && location.getLongitude() != Double.MIN_VALUE) {
                            ActivityHolder.longitude = String.valueOf(location.getLongitude());
                            ActivityHolder.latitude = String.valueOf(location.getLatitude());
                            LogUtil.logWarn(
                                    TAG,
                                    "设备添加时所在位置：lon=" + ActivityHolder.longitude + " lat="
                                            + ActivityHolder.latitude
                            );
                        } else {
                            LogUtil.logWarn(
                                    TAG,
                                    "设备添加时所在位置:error"
                            );
                        }
                        // Stops after the first network fix, whether it was valid or not, so the
                        // position is taken once per start.
                        locationService.stop();
                    }
                }

    };
    
    /**
     * Device-info and config-state callbacks are posted to the UI thread because their handlers
     * touch views. onReceiveThirdModel and onFindDevice run on whatever thread the session calls
     * them on.
     */
    private ConfigListener configListener = new ConfigListener() {

        @Override
        public void onReceiveDeviceInfo(DeviceSearchRspInfo info) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleDeviceInfo(info);
                }
            });
        }

        @Override
        public void onReceiveThirdModel(String model) {
            // Requests the model mapping for a model reported by the device; this listener does
            // not wait for the result.
            DeviceBindApi.requestModelMap(model);
        }

        @Override
        public void onFindDevice(FoundDevice device) {
            LogUtil.logDebug(TAG, "onFindDevice : " + device.getDeviceName());
        }

        @Override
        public void onConfig(final ConfigMessage message) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleConfigMessage(message);
                }
            });
        }

    };

    /**
     * Posted with a 10-second delay by case 2003 and removed in onDestroy. When it runs, it stops
     * the session and closes the screen.
     */
    private Runnable exitRunnable = new Runnable() {

        @Override
        public void run() {
            cancelConfig();
        }
    };
    private Handler handler = new Handler();
    // Counts seconds while configuring and fails once the timeout is reached
    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            // The tick re-posts itself before checking the timeout. The chain ends on the first
            // tick after configuring turns false, for example after onConfigFailed.
            try {
                if (configuring) {
                    elapsedSeconds++;
                    handler.postDelayed(this, 1000);
                    if (elapsedSeconds >= CONFIG_TIMEOUT_MS / 1000) {
                        onConfigFailed(null);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    @Override
    protected void findViewById() {
        backButton = findViewById(R.id.back_img);
        titleText = findViewById(R.id.title);
        topBar = findViewById(R.id.top);
        configingView = findViewById(R.id.img_conn_status_configing);
        errView = findViewById(R.id.img_conn_status_err);
        pulseCircleView = findViewById(R.id.img_config_circle1);
        rotatingCircleView = findViewById(R.id.img_config_circle3);
        connNetworkText = findViewById(R.id.tv_device_conn_network);

        deviceIcon = findViewById(R.id.img_conn_device);
        sendInfoIcon = findViewById(R.id.img_send_info);
        networkIcon = findViewById(R.id.img_device_conn_network);
        seeFailReasonText = findViewById(R.id.tv_see_fail_reason);
        retryButton = findViewById(R.id.retry_btn);
        connTipText = findViewById(R.id.tv_conn_tip);
        errReasonLayout = findViewById(R.id.config_err_reason_layout);
        seeReasonButton = findViewById(R.id.tv_config_err_see_reason);
        configingLayout = findViewById(R.id.configing_status_layout);
    }

    @Override
    protected void handleMsg(Message msg) {
        Msg parsedMsg;
        switch (msg.what) {
            // The mapped model is checked only when configFrom is 1, and then it must equal
            // expectedModel ignoring case, or the attempt fails. If it passes, or configFrom is
            // anything else, the mapped model becomes expectedModel and is sent with its pin to
            // the device.
            case 2095:
                DeviceModelMapInfo deviceModelMapInfo = (DeviceModelMapInfo) msg.obj;
                if (deviceModelMapInfo != null) {
                    if (configFrom == 1) {
                        if (expectedModel == null || !expectedModel.equalsIgnoreCase(deviceModelMapInfo.getModel())) {
                            onConfigFailed(getString(R.string.device_model_not_match));
                            return;
                        }
                    }
                    expectedModel = deviceModelMapInfo.getModel();
                    DeviceModelInfo deviceModelInfo = new DeviceModelInfo();
                    deviceModelInfo.setDeviceModel(expectedModel);
                    deviceModelInfo.setDevicePin(deviceModelMapInfo.getModelPin());
                    bleNetConfig.sendDeviceModelInfo(deviceModelInfo);
                }

                break;
            // Shows the given text and stops the session without switching to the error view.
            case 2096:
                ToastUtil.showToast((String) msg.obj);
                if (bleNetConfig != null) {
                    bleNetConfig.stopConfig();
                }
                break;
            // Shows the failure state and closes the screen at once.
            case 3018:
                onConfigFailed(null);
                finish();
                break;
            case 9027:
                finish();
                break;
            // msg.obj becomes the failure reason. A JSONObject with code 20069 leads to the reset
            // dialog in onConfigFailed, and a non-empty String is shown as the toast.
            case 3015:
                onConfigFailed(msg.obj);
                break;
            case 9028:
                onConfigFailed(null);
                break;
            // Bind mode only: once the device being bound is known locally and online, the session
            // ends and the screen closes.
            case 2005: {
                if (configuring && targetDeviceId != null && operType == 4) {
                    Device device = DeviceManager.getInstance().findDevice(targetDeviceId);
                    if (device != null && device.isOnline()) {
                        cancelConfig();
                    }
                }
                break;
            }
            // Like case 2005, but when the device is not yet online, the screen closes 10 seconds
            // later through exitRunnable, unless the activity is destroyed first.
            case 2003: {
                if (configuring && targetDeviceId != null && operType == 4) {
                    Device device = DeviceManager.getInstance().findDevice(targetDeviceId);
                    if (device != null && device.isOnline()) {
                        cancelConfig();
                    } else {
                        handler.postDelayed(exitRunnable, 10 * 1000);
                    }
                }
                break;
            }
            // In modes 5 and 6, a hub message whose device id equals targetDeviceId and whose
            // officialId is "unbind" or "reset" closes the screen, since that device was removed.
            case 9017:
                if (msg.obj instanceof String) {
                    parsedMsg = MsgParser.parse((String) msg.obj);
                    if (parsedMsg != null && targetDeviceId != null) {
                        if ((operType == 6 || operType == 5) && targetDeviceId.equals(parsedMsg.getDeviceId())
                                && ("unbind".equals(parsedMsg.getOfficialId()) || "reset".equals(parsedMsg.getOfficialId()))) {
                            LogUtil.logWarn(TAG, "device has been deleted,finish");
                            finish();
                        }
                    }
                }

                break;
            default:
                break;
        }
    }

    @Override
    protected void initImmersionBar() {
        mImmersionBar = ImmersionBar.with(this);
        mImmersionBar.statusBarDarkFont(false).keyboardEnable(true, 51)
                .init();
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_ble_config_status);
    }

    /**
     * On return from the location settings screen, location is checked again. If Bluetooth is off,
     * it is turned on, and the BLE_ON callback later starts the flow. If location is still off,
     * the screen closes with a toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_LOCATION:
                if (BleConfigManager.instance().isLocationServiceOpen()) {
                    if (BleConfigManager.instance().isBleEnable()) {
                        startConfigFlow();
                    } else {
                        BleConfigManager.instance().openBle();
                    }
                } else {
                    ToastUtil.showToast(ActivityHolder.appContext.getApplicationContext(),
                            R.string.tip_location_permission_not_allowed);
                    finish();
                }
                break;
        }
    }

    /**
     * Stops the session before the default back handling closes the screen.
     */
    @Override
    public void onBackPressed() {
        if (bleNetConfig != null) {
            bleNetConfig.stopConfig();
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back_img) {
            if (bleNetConfig != null) {
                bleNetConfig.stopConfig();
            }
            finish();
        } else if (id == R.id.retry_btn) {
            // Retrying restarts the whole flow, which resets the icons and restarts the timer.
            startConfigFlow();
        } else if (id == R.id.tv_config_err_see_reason) {
            Intent intent = new Intent(BleConfigStatusActivity.this,
                    WebViewActivity.class);
            intent.putExtra("url", getString(R.string.url_config_device_fail_reason));
            intent.putExtra("title", getString(R.string.conn_device));
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the pending timer tick and the pending exit task.
        handler.removeCallbacks(timerRunnable);
        handler.removeCallbacks(exitRunnable);
        // Detaches the location listener and stops the service so no further fixes are delivered
        // to this screen.
        if (locationService != null) {
            locationService.unregisterListener(locationListener);
            locationService.stop();
        }
        if (bleNetConfig != null) {
            bleNetConfig.stopConfig();
        }
        // The three step animations are created in processLogic; they are cleared from the icons
        // and cancelled here.
        deviceIcon.clearAnimation();
        sendInfoIcon.clearAnimation();
        networkIcon.clearAnimation();
        deviceIconAnim.cancel();
        sendIconAnim.cancel();
        networkIconAnim.cancel();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            // Request code 4 is taken to be the BLE permission request from processLogic. A denial,
            // or an empty result array (the request was interrupted), shows a message and finishes
            // the screen.
            case PermissionUtil.REQUEST_LOCATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkLocationPermission();
                } else {
                    ToastUtil.showToast(ActivityHolder.appContext.getApplicationContext(),
                            R.string.tip_location_permission_not_allowed);
                    finish();
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }
    }

    /**
     * Reads the intent extras, builds the session and the animations, and then takes the first
     * permission or Bluetooth check. Missing extras fall back to configFrom 1, oper_type 4 and
     * deviceConfigType 3.
     */
    @Override
    protected void processLogic() throws Exception {
        ImmersionBar.setTitleBar(this, topBar);
        titleText.setText(R.string.conn_device);
        Intent intent = getIntent();
        wifiSsid = intent.getStringExtra("wifiSSID");
        wifiPassword = intent.getStringExtra("wifiPwd");
        addType = intent.getStringExtra("deviceAddType");
        configFrom = intent.getIntExtra("deviceConfigFrom", 1);
        LogUtil.logDebug(TAG, "配置来自 ：" + configFrom);
        // Add type "700" sends a fixed model, and startConfig also passes true for that type.
        if ("700".equals(addType)) {
            deviceModel = "yhsqgg";
        } else {
            deviceModel = intent.getStringExtra("deviceModel");
        }
        // For configFrom 1 the expected model stays the intent's model, even when deviceModel was
        // replaced for type "700". Otherwise the expected model equals whatever deviceModel
        // became.
        if (configFrom == 1) {
            expectedModel = intent.getStringExtra("deviceModel");
        } else {
            expectedModel = deviceModel;
        }
        oldDeviceModel = intent.getStringExtra("deviceOldModel");
        operType = intent.getIntExtra("oper_type", 4);
        configType = intent.getIntExtra("deviceConfigType", 3);
        if (operType == 5 || operType == 6) {
            targetDeviceId = intent.getStringExtra("deviceId");
        }
        locationService =
                ((CloudWindowApp)getApplication()).locationService;
        // The session reports back through configListener, so all later progress flows through
        // handleConfigMessage and handleDeviceInfo.
        bleNetConfig = new BleNetConfig(ActivityHolder.appContext, configListener);
        bleNetConfig.enableLog(false, true, 7);
        bleNetConfig.setLogPath(ActivityHolder.appContext, Constant.logDir);

        rotateAnimation = AnimationUtils
                .loadAnimation(this, R.anim.rotate_repeat);
        rotateAnimation.setDuration(3000);
        rotateAnimation.setInterpolator(new LinearInterpolator());

        // The pulse scales from 1 to 1.2 and back to 1 on both axes over 3 seconds, repeating
        // without end until onConfigFailed cancels it.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(pulseCircleView,
                "scaleX", 1f, 1.2f, 1f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(pulseCircleView,
                "scaleY", 1f, 1.2f, 1f);
        scaleX.setRepeatCount(ObjectAnimator.INFINITE);
        scaleX.setRepeatMode(ObjectAnimator.RESTART);
        scaleY.setRepeatCount(ObjectAnimator.INFINITE);
        scaleY.setRepeatMode(ObjectAnimator.RESTART);
        pulseAnimatorSet.setDuration(3000);
        pulseAnimatorSet.playTogether(scaleX, scaleY);

        pulseAnimatorSet.start();

        rotatingCircleView.startAnimation(rotateAnimation);

        deviceIconAnim = AnimationUtils.loadAnimation(this,
                R.anim.counterclockwise_rotate_repeat);
        deviceIconAnim.setDuration(2000);
        deviceIconAnim.setInterpolator(new LinearInterpolator());
        sendIconAnim = AnimationUtils.loadAnimation(this,
                R.anim.counterclockwise_rotate_repeat);
        sendIconAnim.setDuration(2000);
        sendIconAnim.setInterpolator(new LinearInterpolator());
        networkIconAnim = AnimationUtils.loadAnimation(this,
                R.anim.counterclockwise_rotate_repeat);
        networkIconAnim.setDuration(2000);
        networkIconAnim.setInterpolator(new LinearInterpolator());

        // On Android 6.0 and later, the Bluetooth permission is checked first, and a grant
        // continues in onRequestPermissionsResult. Earlier versions only need Bluetooth to be on.
        // Posting startConfigFlow runs it after the current setup call returns.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!BleConfigManager.instance().selfBlePermissionGranted()) {
                PermissionUtil.requestBlePermission(BleConfigStatusActivity.this);
            } else {
                checkLocationPermission();
            }
        } else {
            if (BleConfigManager.instance().isBleEnable()) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        startConfigFlow();
                    }
                });
            } else {
                BleConfigManager.instance().openBle();
            }
        }
    }

    @Override
    protected void setListener() {
        backButton.setOnClickListener(this);
        retryButton.setOnClickListener(this);
        seeReasonButton.setOnClickListener(this);
    }

    /**
     * Used when the bound device comes online or the exit delay runs out. Clearing configuring
     * also stops the timer chain.
     */
    private void cancelConfig() {
        configuring = false;
        bleNetConfig.stopConfig();
        finish();
    }

    /**
     * Requires location services, then Bluetooth. If Bluetooth is off, openBle is called, and the
     * BLE_ON callback starts the flow. If location is off, a dialog that cannot be dismissed
     * offers settings or cancel, and cancel closes the screen.
     */
    private void checkLocationPermission() {
        if (BleConfigManager.instance().isLocationServiceOpen()) {
            if (BleConfigManager.instance().isBleEnable()) {
                startConfigFlow();
            } else {
                BleConfigManager.instance().openBle();
            }
        } else {
            new AlertDialog.Builder(BleConfigStatusActivity.this)
                    .setTitle(R.string.notify_title)
                    .setMessage(R.string.need_open_gps_notify)
                    .setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialog, int which) {
                                    ToastUtil
                                            .showToast(
                                                    ActivityHolder.appContext.getApplicationContext(),
                                                    R.string.tip_location_permission_not_allowed);
                                    finish();
                                }
                            })
                    .setPositiveButton(R.string.setting,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialog, int which) {
                                    // RootActivity.context is cast to Activity in
                                    // openLocationSettings, so it must hold an Activity for this
                                    // to work.
                                    openLocationSettings(RootActivity.context);
                                }
                            }).setCancelable(false).show();
        }
    }

    /**
     * Resets the screen to the in-progress state, starts a new session and restarts the timer. It
     * runs for the first attempt, for each retry, and when Bluetooth turns on.
     */
    private void startConfigFlow() {
        configuring = true;
        configingView.setVisibility(View.VISIBLE);
        errView.setVisibility(View.GONE);
        if (!pulseAnimatorSet.isRunning()) {
            pulseAnimatorSet.start();
        }
        rotatingCircleView.startAnimation(rotateAnimation);
        // The service is started either way. The listener that records coordinates is attached
        // only when autoLogin is set.
        if(AppConfig.autoLogin) {
            locationService.registerListener(locationListener);
            locationService.start();
        }
        locationService.start();
        retryButton.setVisibility(View.INVISIBLE);
        // A new attempt begins at the device-connection step, and all three icons go back to
        // not-started with spinning animations.
        currentStep = stepDeviceConn;

        deviceIcon.setImageResource(R.drawable.icon_not_start);
        sendInfoIcon.setImageResource(R.drawable.icon_not_start);
        networkIcon.setImageResource(R.drawable.icon_not_start);
        deviceIcon.startAnimation(deviceIconAnim);
        sendInfoIcon.startAnimation(sendIconAnim);
        networkIcon.startAnimation(networkIconAnim);
        errReasonLayout.setVisibility(View.GONE);
        configingLayout.setVisibility(View.VISIBLE);
        connTipText.setText(R.string.device_config_connecting);
        connTipText.setTextColor(ContextCompat.getColor(BleConfigStatusActivity.this,
                R.color.c3));
        startConfig();
        // Removing a pending tick first keeps a retry from running two timer chains at once.
        handler.removeCallbacks(timerRunnable);
        handler.postDelayed(timerRunnable,
                1000);
    }

    /**
     * Device info ends the Bluetooth phase. The timer is stopped so binding or reset cannot time
     * out here, and the session is stopped.
     */
    private void handleDeviceInfo(DeviceSearchRspInfo info) {
        handler.removeCallbacks(timerRunnable);
        elapsedSeconds = 0;
        LogUtil.logDebug(TAG, "handleDeviceInfo 1");
        if (bleNetConfig != null) {
            bleNetConfig.stopConfig();
        }
        networkIcon.clearAnimation();
        networkIcon.setImageResource(R.drawable.icon_finish);
        foundDeviceInfo = info;
        String deviceId = info.getDeviceId();
        Device device =
                DeviceManager.getInstance().findDevice(deviceId);
        // Bind mode accepts the reported model when it matches expectedModel or oldDeviceModel,
        // ignoring case. For example, expected "A1" and reported "a1" passes, while reported "B2"
        // with no old model fails with the mismatch text.
        if (operType == 4) {
            LogUtil.logDebug(TAG, "handleDeviceInfo 2 :" + expectedModel + "," + oldDeviceModel + ","
                    + info.getDeviceModel());
            if (!expectedModel.equalsIgnoreCase(info.getDeviceModel())) {
                if (oldDeviceModel == null || !oldDeviceModel.equalsIgnoreCase(info.getDeviceModel())) {
                    onConfigFailed(getString(R.string.device_model_not_match));
                    return;
                }
            }
            // A device already in the local list is reported as already bound, hub message 3022 is
            // sent and the screen closes, without calling addDevice.
            if (device != null) {
                ToastUtil.showToast(R.string.tip_user_device_binded);
                MessageHub.sendMsg(3022, null);
                finish();
            } else {
                currentStep = stepFinish;
                LogUtil.logDebug(TAG, "handleDeviceInfo 3 : ");
                // The device is added only when it reported an id and DeviceCodeParser supports
                // its model. Its id is kept so cases 2003 and 2005 can detect it coming online.
                if (info.getDeviceId() != null && DeviceCodeParser.isModelSupported(info.getDeviceModel())) {
                    targetDeviceId = info.getDeviceId();
                    sendDeviceInfo(info);
                } else {
                    LogUtil.logDebug(TAG, "handleDeviceInfo 4 : ");
                    onConfigFailed(null);
                }
            }
        } else {
            // Update mode succeeds as soon as the device reports. Hub messages 3005 and 3022 are
            // sent before the screen closes.
            if (operType == 5) {
                MessageHub.sendMsg(3005);
                ToastUtil.showToast(R.string.tip_update_wifi_success);
                MessageHub.sendMsg(3022, null);
                finish();
            } else {
                if (operType == 6) {
                    // Reset mode resets only the device named in the intent. A different reported
                    // id counts as a failure.
                    if (targetDeviceId != null && targetDeviceId.equals(deviceId)) {
                        DeviceBindApi.resetDevice(targetDeviceId,
                                info.getKey(), String.valueOf(info
                                        .getTimestamp()));
                    } else {
                        LogUtil.logWarn(TAG, "不该走到的地方，finish");
                        onConfigFailed(null);
                    }
                }
            }
        }
    }


    /**
     * The fixed first argument goes to the session unchanged. The last argument is true only for
     * add type "700".
     */
    protected void startConfig() {
        String ssid = "MTLINK";
        bleNetConfig.startConfig(ssid, deviceModel, oldDeviceModel, wifiSsid, wifiPassword, "700".equals(addType));
    }

    /**
     * Shared failure path for timeout, session errors, Bluetooth off, model mismatch and hub
     * errors. It stops the session and animations, marks the current step's icon as failed, shows
     * the retry controls and then picks a message.
     */
    protected void onConfigFailed(Object reason) {
        configuring = false;
        elapsedSeconds = 0;
        bleNetConfig.stopConfig();
        pulseAnimatorSet.cancel();
        rotatingCircleView.clearAnimation();
        configingView.setVisibility(View.GONE);
        errView.setVisibility(View.VISIBLE);
        if (currentStep == stepDeviceConn) {
            deviceIcon.clearAnimation();
            deviceIcon.setImageResource(R.drawable.icon_not_finish);
        } else {
            if (currentStep == stepInfoSend) {
                sendInfoIcon.clearAnimation();
                sendInfoIcon.setImageResource(R.drawable.icon_not_finish);
            } else {
                if (currentStep == stepNetworkConn) {
                    networkIcon.clearAnimation();
                    networkIcon.setImageResource(R.drawable.icon_not_finish);
                    connNetworkText.setText(R.string.device_con_net_timeout);
                }
            }
        }
        retryButton.setVisibility(View.VISIBLE);
        errReasonLayout.setVisibility(View.VISIBLE);
        configingLayout.setVisibility(View.GONE);
        connTipText.setText(R.string.config_err_phone_net_err);
        connTipText.setTextColor(ContextCompat.getColor(BleConfigStatusActivity.this,
                R.color.theme_color_blue));
        // Update mode and reset mode each show their own toast whatever the reason. Only bind mode
        // looks at the reason.
        if (operType == 5) {
            ToastUtil.showToast(R.string.tip_update_wifi_fail);
        } else {
            if (operType == 6) {
                ToastUtil.showToast(R.string.tip_reset_device_fail);
            } else {
                if (reason instanceof JSONObject) {
                    JSONObject jsonObject = (JSONObject) reason;
                    // Code 20069 with a known device opens a dialog offering to reset that device.
                    // Any other JSON reason shows the generic add-failure toast.
                    if (20069 == jsonObject.optInt("code", -1) && foundDeviceInfo != null) {
                        final DialogWrapper dialog = DialogFactory
                                .createDialog(BleConfigStatusActivity.this, 1);
                        dialog.setTitle(getString(R.string.notify_reset_wifi_change_title));
                        // A missing or non-numeric "bindLimit" is caught and leaves 0 in the
                        // message.
                        int bindLimit = 0;
                        try {
                            bindLimit = Integer.valueOf(jsonObject.optString("bindLimit"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        dialog.setMessage(getString(R.string.tip_add_max_count, bindLimit));
                        dialog.showContent();
                        dialog.setCancelable(false);
                        dialog.setPositiveButton(getString(R.string.reset),
                                new DialogWrapper.OnClickListener() {
                                    @Override
                                    public void onClick() {
                                        // The reset needs both a network and a server connection.
                                        // Otherwise the dialog stays open and a toast explains
                                        // why.
                                        if (NetworkUtil.isNetworkAvailable(BleConfigStatusActivity.this)) {
                                            if (RalvitraSDK.getMessageManager().isServerConnected()) {
                                                resetRequested = true;
                                                DeviceBindApi.resetDevice(
                                                        foundDeviceInfo
                                                                .getDeviceId(),
                                                        foundDeviceInfo
                                                                .getKey(), String
                                                                .valueOf(foundDeviceInfo
                                                                        .getTimestamp()));
                                                showDialog(getString(R.string.reset_loading),60,false);
                                                dialog.dismiss();
                                            } else {
                                                ToastUtil.showToast(R.string.reset_fail);
                                            }
                                        } else {
                                            ToastUtil.showToast(R.string.tip_network_unavailable);
                                        }
                                    }
                                });
                        dialog.show();
                    } else {
                        ToastUtil.showToast(R.string.tip_add_device_fail);
                    }
                } else if (resetRequested) {
                    ToastUtil.showToast(R.string.reset_fail);
                    resetRequested = false;
                    closeDialog();
                } else {
                    // A non-empty String reason is shown as is. A null or empty reason, or any
                    // other type, falls back to the generic add-failure toast.
                    if (reason instanceof String) {
                        String message = (String) reason;
                        if (!TextUtils.isEmpty(message)) {
                            ToastUtil.showToast(message);
                            return;
                        }
					}
					ToastUtil.showToast(R.string.tip_add_device_fail);
                }
			}
        }
    }

    /**
     * The timestamp is sent as a string. The coordinates are the ones the location listener last
     * stored in ActivityHolder, so they may be from an earlier fix.
     */
    protected void sendDeviceInfo(DeviceSearchRspInfo devInfo) {
        DeviceBindApi.addDevice(devInfo.getDeviceId(),
                devInfo.getDeviceModel(), devInfo.getKey(),
                String.valueOf(devInfo.getTimestamp()), null,
                ActivityHolder.latitude,
                ActivityHolder.longitude);
    }

    /**
     * Moves the step icons forward from session state. Connecting to the device advances to the
     * send step, and the device reaching the server advances to the network step. CONFIG_SUCCESS
     * marks the send icon done without changing the step. BLE_ON starts a new attempt.
     */
    private void handleConfigMessage(ConfigMessage configMessage) {
        if (configMessage == ConfigMessage.CONFIG_SUCCESS) {
            sendInfoIcon.clearAnimation();
            sendInfoIcon.setImageResource(R.drawable.icon_finish);
        } else if (configMessage == ConfigMessage.CONFIG_FAIL) {
            onConfigFailed(null);
        } else if (configMessage == ConfigMessage.CONN_DEVICE_SUCCESS) {
            currentStep = stepInfoSend;
            deviceIcon.clearAnimation();
            deviceIcon.setImageResource(R.drawable.icon_finish);
        } else if (configMessage == ConfigMessage.DEVICE_CONN_SERVER_SUCCESS) {
            currentStep = stepNetworkConn;
        } else if (configMessage == ConfigMessage.BLE_ON) {
            startConfigFlow();
        } else if (configMessage == ConfigMessage.BLE_OFF) {
            onConfigFailed(null);
        } else if (configMessage == ConfigMessage.DEVICE_MODEL_ERROR) {
            onConfigFailed(getString(R.string.device_model_not_match));
        }
    }

    /**
     * The context is cast to Activity, so the result comes back to whichever activity it is, with
     * REQUEST_CODE_LOCATION.
     */
    private void openLocationSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        ((Activity) context).startActivityForResult(intent, REQUEST_CODE_LOCATION);
    }

}
