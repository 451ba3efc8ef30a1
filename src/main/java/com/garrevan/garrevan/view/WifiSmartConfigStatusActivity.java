/*
 * Drives the device network-configuration screen. It reads the Wi-Fi credentials, model and
 * operation type from the launching Intent, checks the BLE permission, location services and
 * Bluetooth, and then starts two paths at once: DeviceCodeParser.startFlow reporting to
 * cloudConfigListener, and BleNetConfig.startConfig reporting to bleConfigListener. Callbacks
 * reach the UI thread either through runOnUiThread or as MessageHub codes that handleMsg
 * dispatches. A one-second ticker on timerHandler counts up while isConfiguring is true and fails
 * the attempt after 60 ticks. On success, operType decides the action: bind the device with
 * addDevice, report a Wi-Fi update, or reset the device; showConfigError is the common failure
 * path that stops BLE and shows the retry UI.
 */
package com.garrevan.garrevan.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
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
import com.garrevan.base.domain.Msg;
import com.garrevan.base.util.ActivityHolder;
import com.garrevan.base.util.DialogFactory;
import com.garrevan.base.util.LogUtil;
import com.garrevan.base.util.MsgParser;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.base.util.PermissionUtil;
import com.garrevan.base.util.ToastUtil;
import com.garrevan.baseapp.R;
import com.garrevan.util.ScanResult;
import com.garrevan.view.state.DeviceStateChecker;
import com.garrevan.garrevan.adapter.ActionIntents;
import com.garrevan.garrevan.adapter.DeviceBindApi;
import com.garrevan.garrevan.config.DeviceCodeParser;
import com.garrevan.garrevan.service.DeviceManager;
import com.ixritec.ralvitra.RalvitraSDK;
import com.ixritec.ralvitra.bean.export.Device;
import com.ixritec.ralvitra.bean.export.DeviceModelMapInfo;

import org.json.JSONObject;

public class WifiSmartConfigStatusActivity extends BaseActivity implements View.OnClickListener
{

    private static String TAG = WifiSmartConfigStatusActivity.class.getSimpleName();

    /**
     * Request code that openLocationSettings passes to startActivityForResult and that
     * onActivityResult matches to re-check location services.
     */
    public static final int REQUEST_LOCATION_SETTINGS = 101;// 启动GPS
    /**
     * The ticker divides this by 1000, so 60000 becomes a limit of 60 one-second ticks.
     */
    private static final int CONFIG_TIMEOUT_MS = 60000; // 配网超时（毫秒）
    private View backImg = null;
    private TextView titleText = null;
    private View topBar = null;
    private View configingImg = null;
    private View errStatusImg = null;
    private ImageView circle1Img = null;
    private ImageView circle3Img = null;
    private TextView tipText = null;
    private View retryBtn = null;
    private String wifiSsid = null;
    private String wifiPassword = null;
    private String deviceId = null;
    /**
     * Set true by startConfig and false by showConfigError and finishAddDevice. The ticker only
     * counts while it is true, and the device-online, reconnect and abort handlers only act while
     * it is true.
     */
    private boolean isConfiguring = false;
    private View configErrReasonLayout = null;
    private ImageView connDeviceImg = null;
    private ImageView sendInfoImg = null;
    private ImageView deviceNetImg = null;
    private TextView deviceNetText = null;
    private View seeReasonView = null;
    private TextView seeFailReasonText = null;
    private View configingStatusLayout = null;
    private Animation connDeviceAnim = null;
    private Animation sendInfoAnim = null;
    private Animation deviceNetAnim = null;
    private Animation rotateAnim = null;
    /**
     * Created once in processLogic and reused by every retry; startConfig, showConfigError and the
     * 2095 branch call it directly.
     */
    private BleNetConfig bleNetConfig = null;
    protected LocationService locationService;
    /**
     * Read from the "oper_type" extra, with 4 as the default. With 4 the found device is bound via
     * addDevice; with 5 success sends code 3005 and shows the Wi-Fi-updated toast; with 6 the
     * device named by deviceId is reset.
     */
    private int operType;
    /**
     * Last BLE progress step reached; showConfigError uses it to mark which of the three step
     * icons failed.
     */
    private int currentStep;
    /**
     * True from startConfig until startStepAnimations runs. While it is true the step icons are
     * not shown, and showConfigError leaves them untouched.
     */
    private boolean isConfigStart = true;
    private String deviceModel = null;
    /**
     * Second model name that handleDeviceInfo accepts in bind mode besides deviceModel.
     */
    private String deviceOldModel = null;
    /**
     * Device info last received over BLE; the reset dialog falls back to it when no cloud scan
     * result exists.
     */
    private DeviceSearchRspInfo foundDeviceInfo = null;
    /**
     * Set by cancelConfig and cleared by startConfig. It turns startStepAnimations into a no-op
     * once the scan or success path has taken over, so a late BLE find cannot redraw the step
     * layout.
     */
    private boolean configStopped = false;
    /**
     * Id of the device being bound. handleScanResult or the bind path of handleDeviceInfo set it,
     * the device-online, reconnect and finish handlers read it, and finishAddDevice clears it.
     */
    private String foundDeviceId;
    protected DeviceCodeParser configHelper = null;
    private int deviceConfigType;
    // 使用百度的sdk获取定位
    private BDAbstractLocationListener locationListener = new BDAbstractLocationListener()
    {
        @Override
        public void onReceiveLocation(BDLocation bdLocation)
        {
            // A null location is ignored and the service keeps running, so a later callback can
            // still deliver a fix.
            if (bdLocation == null)
            {
                return;
            }
            // 根据错误码定位是否成功
            if (bdLocation.getLocType() == BDLocation.TypeNetWorkLocation)
            {
                if (bdLocation.getLocType() == BDLocation.TypeNetWorkLocation)
                { // 网络定位成功
                    // A coordinate equal to Double.MIN_VALUE counts as no fix. The global
                    // ActivityHolder coordinates change only when both values are valid, and
                    // addDevice later sends them.
                    if (bdLocation.getLatitude() != Double.MIN_VALUE && bdLocation.getLongitude() != Double.MIN_VALUE)
                    {
                        ActivityHolder.longitude = String.valueOf(bdLocation.getLongitude());
                        ActivityHolder.latitude = String.valueOf(bdLocation.getLatitude());
                        LogUtil.logError(TAG, "设备添加时所在位置：lon=" + ActivityHolder.longitude + " lat=" + ActivityHolder.latitude);
                    }
                    else
                    {
                        LogUtil.logError(TAG, "设备添加时所在位置:error");
                    }
                    // Location updates stop after the first network-type result, whether or not
                    // its coordinates were usable.
                    locationService.stop();
                }
            }
        }
    };
    /**
     * Created on the thread that constructs the activity (the main thread), so the ticker and
     * shareCheckTask run there and can touch views.
     */
    private Handler timerHandler = new Handler();
    /**
     * Reset to 0 by startConfig, showConfigError, handleScanResult and handleDeviceInfo.
     */
    private int elapsedSeconds = 0;
    private Runnable timeoutTicker = new Runnable()
    {

        @Override
        public void run()
        {
            try
            {
                if (isConfiguring)
                {
                    elapsedSeconds++;
                    // The tick reposts itself before it checks the limit. startConfig posts the
                    // first tick at 1 s; the 60th run makes elapsedSeconds 60, which is at least
                    // 60000/1000, so showConfigError runs and sets isConfiguring false. The
                    // already-posted next run then does nothing, and the chain ends.
                    timerHandler.postDelayed(timeoutTicker, 1000);
                    if (elapsedSeconds >= CONFIG_TIMEOUT_MS / 1000)
                    {
                        showConfigError(null);
                    }
                }
            }
            catch (Exception e)
            {
                // An exception inside a tick, including one from showConfigError, is printed
                // rather than propagated to the main looper, and no further tick is posted after
                // it.
                e.printStackTrace();
            }
        }
    };
    /**
     * Pulses circle1Img. processLogic starts it, startConfig restarts it only if it is not
     * running, and showConfigError and onDestroy cancel it.
     */
    private AnimatorSet circleAnimator = new AnimatorSet();
    /**
     * currentStep moves from 0 to 1 on CONN_DEVICE_SUCCESS, to 2 on DEVICE_CONN_SERVER_SUCCESS,
     * and to 3 in the bind path of handleDeviceInfo. showConfigError has no branch for 3, so at
     * that step no icon is marked as failed.
     */
    private final int stepIdle = 0;
    private final int stepDeviceConnected = 1;
    private final int stepServerConnected = 2;
    private final int stepFinished = 3;
    /**
     * Receives BleNetConfig callbacks; every callback that changes views is wrapped in
     * runOnUiThread.
     */
    private ConfigListener bleConfigListener = new ConfigListener()
    {
        @Override
        public void onConfig(final ConfigMessage configMessage)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    handleConfigMessage(configMessage);
                }
            });
        }

        @Override
        public void onFindDevice(FoundDevice foundDevice)
        {
            LogUtil.logDebug(TAG, "onFindDevice : " + foundDevice.getDeviceName() + ", current model : " + deviceModel);
            // Only a device whose model matches deviceModel, ignoring case, starts the step
            // animations; when deviceModel is null every found device is ignored.
            if (deviceModel == null || !deviceModel.equalsIgnoreCase(foundDevice.getDeviceModel()))
                return;

            // startStepAnimations changes views, so it runs on the UI thread.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    startStepAnimations();
                }
            });
        }

        @Override
        public void onReceiveDeviceInfo(final DeviceSearchRspInfo deviceSearchRspInfo)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    handleDeviceInfo(deviceSearchRspInfo);
                }
            });
        }

        @Override
        public void onReceiveThirdModel(String model)
        {
            // The model is forwarded without a thread switch. The 2095 branch of handleMsg is
            // where a DeviceModelMapInfo is checked and its model and pin are sent back over BLE.
            DeviceBindApi.requestModelMap(model);
        }
    };
    /**
     * Posted 10 s ahead by handleDeviceReconnect when the device is not yet online or shared. When
     * it runs it calls finishAddDevice without checking again; finishAddDevice and onDestroy
     * remove it.
     */
    private final Runnable shareCheckTask = new Runnable()
    {

        @Override
        public void run()
        {
            finishAddDevice();

        }
    };
    /**
     * Set when a cloud scan result matches the expected model; the reset dialog uses it ahead of
     * foundDeviceInfo.
     */
    private ScanResult lastScanResult;
    /**
     * Fully qualified because the simple name ConfigListener is already imported from the BLE
     * package.
     */
    private com.garrevan.util.ConfigListener cloudConfigListener = new com.garrevan.util.ConfigListener()
    {

        @Override
        public void onApConfigCode(ApConfigCodeMessage message)
        {

        }

        @Override
        public void onScanResult(ScanResult scanResult)
        {
            String foundDeviceId = scanResult.getDeviceId();
            // Looks up the scanned id in the local device list: an unknown id goes out as 3019,
            // which handleScanResult binds, and a known id goes out as 3022, which
            // handleConfigSuccess handles.
            com.garrevan.base.domain.Device device = DeviceManager.getInstance().findDevice(foundDeviceId);

            if (device == null)
            {
                MessageHub.sendMsg(3019, scanResult);
            }
            else
            {
                MessageHub.sendMsg(3022, scanResult);
            }
        }

        @Override
        public void onTimeout()
        {
            // Unlike onScanResult, the timeout switches threads directly because showConfigError
            // changes views.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    showConfigError(null);
                }
            });
        }

    };
    /**
     * Set when the user confirms a reset in the bind-limit dialog. Afterwards a failure whose
     * payload is neither a String nor a JSONObject, in bind mode, shows reset_fail and closes the
     * loading dialog instead of the generic failure toast.
     */
    private boolean resetPending;

    @Override
    protected void findViewById()
    {
        backImg = findViewById(R.id.back_img);
        titleText = findViewById(R.id.title);
        topBar = findViewById(R.id.top);
        configingImg = findViewById(R.id.img_conn_status_configing);
        errStatusImg = findViewById(R.id.img_conn_status_err);
        circle1Img = findViewById(R.id.img_config_circle1);
        circle3Img = findViewById(R.id.img_config_circle3);
        tipText = findViewById(R.id.tv_conn_tip);
        retryBtn = findViewById(R.id.retry_btn);
        configErrReasonLayout = findViewById(R.id.config_err_reason_layout);
        seeReasonView = findViewById(R.id.tv_config_err_see_reason);
        deviceNetText = findViewById(R.id.tv_device_conn_network);
        connDeviceImg = findViewById(R.id.img_conn_device);
        sendInfoImg = findViewById(R.id.img_send_info);
        deviceNetImg = findViewById(R.id.img_device_conn_network);
        seeFailReasonText = findViewById(R.id.tv_see_fail_reason);
        configingStatusLayout = findViewById(R.id.configing_status_layout);
    }

    @Override
    protected void handleMsg(Message msg)
    {
        switch (msg.what)
        {
            // 9027 finishes the screen and 9028 shows the error state. Any code not listed here
            // falls to the default branch, which also shows the error state (3005, which this
            // screen sends itself, is listed so that a successful Wi-Fi update is not shown as one).
            case 9027:
            {
                finishOrRetry(msg, true);
                break;
            }
            case 9028:
            {
                finishOrRetry(msg, false);
                break;
            }
            case 3015:
            {
                showErrorText(msg);
                break;
            }
            case 3018:
            {
                handleServerUnconnected(msg);
                break;
            }
            case 2005:
            {
                handleDeviceOnline(msg);
                break;
            }
            case 9017:
            {
                handleDeviceDeleted(msg);
                break;

            }
            case 9001:
            {
                handleConfigAborted(msg);
                break;
            }
            case 2096:
            {
                ToastUtil.showToast((String) msg.obj);
                // Shows the text carried by the message and stops BLE, but leaves the screen in
                // its current state without switching to the error view.
                if(null != bleNetConfig){
                    bleNetConfig.stopConfig();
                }
                break;
            }
            case 2003:
            {
                handleDeviceReconnect(msg);
                break;
            }
            case 3022:
            {
                handleConfigSuccess(msg);
                break;
            }
            case 2095:
            {
                DeviceModelMapInfo modelInfo = (DeviceModelMapInfo) msg.obj;
                if (modelInfo != null)
                {
                    // The returned model must equal deviceModel, ignoring case; a null deviceModel
                    // also counts as a mismatch. The return leaves handleMsg at once.
                    if (deviceModel == null || !deviceModel.equalsIgnoreCase(modelInfo.getModel()))
                    {
                        showConfigError(getString(R.string.device_model_not_match));
                        return;
                    }

                    // Takes the casing from the reply before passing the model and pin to the
                    // device over BLE.
                    deviceModel = modelInfo.getModel();
                    DeviceModelInfo deviceModelInfo = new DeviceModelInfo();
                    deviceModelInfo.setDeviceModel(deviceModel);
                    deviceModelInfo.setDevicePin(modelInfo.getModelPin());
                    bleNetConfig.sendDeviceModelInfo(deviceModelInfo);
                }
                break;
            }
            case 3019:
            {
                handleScanResult(msg);
                break;
            }
            case 3005:
            {
                // this screen's own "Wi-Fi updated" notice to other screens
                break;
            }
            default:
            {
                showConfigError(msg.obj);
            }

        }

    }

    @Override
    protected void initImmersionBar()
    {
        mImmersionBar = ImmersionBar.with(this);
        // statusBarDarkFont(false) gives light status bar icons over the screen's top bar.
        mImmersionBar.statusBarDarkFont(false).keyboardEnable(true, 51).init();
    }

    @Override
    protected void loadViewLayout()
    {
        setContentView(R.layout.activity_wifi_config_status);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is ignored; the settings screen gives no useful result, so location services
        // are queried again.
        if (requestCode == REQUEST_LOCATION_SETTINGS)
        {
            if (BleConfigManager.instance().isLocationServiceOpen())
            {
                if (BleConfigManager.instance().isBleEnable())
                {
                    startConfig();
                }
                else
                {
                    // With Bluetooth off, configuration waits for BLE_ON, which
                    // handleConfigMessage turns into startConfig.
                    BleConfigManager.instance().openBle();
                }

            }
            else
            {
                ToastUtil.showToast(ActivityHolder.appContext.getApplicationContext(), R.string.tip_location_permission_not_allowed);
                finish();
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // Releases the code flow and stops BLE before the default back handling finishes the
        // screen, as the back image does.
        if (configHelper != null)
            configHelper.release(deviceModel);
        if (bleNetConfig != null)
            bleNetConfig.stopConfig();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        if (id == R.id.back_img)
        {
            if (configHelper != null)
                configHelper.release(deviceModel);
            if (bleNetConfig != null)
                bleNetConfig.stopConfig();
            finish();
        }
        else if (id == R.id.retry_btn)
        {
            // A retry requires Wi-Fi on and a usable network. It also requires a connected server,
            // except with operType 5, which may retry without one.
            if (!NetworkUtil.isWifiEnabled(this))
            {
                ToastUtil.showToast(R.string.tip_wifi_not_open);
                return;
            }
            if (!NetworkUtil.isNetworkAvailable(this))
            {
                ToastUtil.showToast(R.string.tip_network_unavailable);
                return;
            }
            if (!RalvitraSDK.getMessageManager().isServerConnected())
            {
                if (operType != 5)
                {
                    ToastUtil.showToast(R.string.tip_server_unconnect);
                    return;
                }
            }
            startConfig();
        }
        else if (id == R.id.tv_config_err_see_reason)
        {
            // Opens the failure-reason help page in WebViewActivity, passing the URL and title as
            // extras.
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("url", getString(R.string.url_config_device_fail_reason));
            intent.putExtra("title", getString(R.string.conn_device));
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The ticker, the pending share check, any location callbacks and the BLE session must be
        // removed here, or they could fire on a destroyed activity.
        timerHandler.removeCallbacks(timeoutTicker);
        timerHandler.removeCallbacks(shareCheckTask);
        if (bleNetConfig != null)
            bleNetConfig.stopConfig();
        if (locationService != null)
        {
            locationService.unregisterListener(locationListener);
            locationService.stop();
        }
        if (configHelper != null)
        {
            configHelper.release(deviceModel);
        }
        if (circleAnimator != null)
            circleAnimator.cancel();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Only request code 4 is handled here; other codes go to the superclass.
        final int REQUEST_BLE_PERMISSION = 4;
        switch (requestCode)
        {
            case REQUEST_BLE_PERMISSION: // ble
                // A denial, or an empty result array (for example an interrupted request), closes
                // the screen.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    checkLocationPermission();
                }
                else
                {
                    ToastUtil.showToast(ActivityHolder.appContext.getApplicationContext(), R.string.tip_location_permission_not_allowed);
                    finish();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void processLogic() throws Exception
    {
        ImmersionBar.setTitleBar(this, topBar);
        titleText.setText(R.string.conn_device);
        Intent intent = getIntent();
        wifiSsid = intent.getStringExtra("wifiSSID");
        wifiPassword = intent.getStringExtra("wifiPwd");
        deviceModel = intent.getStringExtra("deviceModel");
        deviceOldModel = intent.getStringExtra("deviceOldModel");
        // Without extras, operType is 4 and deviceConfigType is 1. deviceId is read only for 5 and
        // 6, so it stays null in bind mode.
        operType = intent.getIntExtra("oper_type", 4);
        deviceConfigType = intent.getIntExtra("deviceConfigType", 1);
        if (operType == 5 || operType == 6)
        {
            deviceId = intent.getStringExtra("deviceId");
        }
        locationService = ((CloudWindowApp) getApplication()).locationService;
        // All BLE callbacks go to bleConfigListener; the same object is reused across retries.
        bleNetConfig = new BleNetConfig(ActivityHolder.appContext, bleConfigListener);
        bleNetConfig.enableLog(false, true, 7);
        bleNetConfig.setLogPath(ActivityHolder.appContext, Constant.logDir);
        rotateAnim = AnimationUtils.loadAnimation(this, R.anim.rotate_repeat);
        rotateAnim.setDuration(3000);
        rotateAnim.setInterpolator(new LinearInterpolator());
        // circle1Img pulses to 1.2x scale and back every 3 s without end, and circle3Img rotates
        // once per 3 s. Both start here, before the permission and Bluetooth checks finish.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(circle1Img, "scaleX", 1.0f, 1.2f, 1.0f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(circle1Img, "scaleY", 1.0f, 1.2f, 1.0f);
        scaleX.setRepeatCount(ValueAnimator.INFINITE);
        scaleX.setRepeatMode(ValueAnimator.RESTART);
        scaleY.setRepeatCount(ValueAnimator.INFINITE);
        scaleY.setRepeatMode(ValueAnimator.RESTART);
        circleAnimator.setDuration(3000);
        circleAnimator.playTogether(scaleX, scaleY);
        circleAnimator.start();
        circle3Img.startAnimation(rotateAnim);
        // Each step icon loads its own counter-clockwise animation, 2 s per turn.
        // handleConfigMessage and showConfigError clear them one at a time.
        connDeviceAnim = AnimationUtils.loadAnimation(this, R.anim.counterclockwise_rotate_repeat);
        connDeviceAnim.setDuration(2000);
        connDeviceAnim.setInterpolator(new LinearInterpolator());
        sendInfoAnim = AnimationUtils.loadAnimation(this, R.anim.counterclockwise_rotate_repeat);
        sendInfoAnim.setDuration(2000);
        sendInfoAnim.setInterpolator(new LinearInterpolator());
        deviceNetAnim = AnimationUtils.loadAnimation(this, R.anim.counterclockwise_rotate_repeat);
        deviceNetAnim.setDuration(2000);
        deviceNetAnim.setInterpolator(new LinearInterpolator());

        configHelper = new DeviceCodeParser(this);
        // From API 23 a missing BLE permission is requested first and the flow resumes in
        // onRequestPermissionsResult; otherwise the location-services check runs at once.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
            if (!BleConfigManager.instance().selfBlePermissionGranted())
            {
                PermissionUtil.requestLocationPermission(WifiSmartConfigStatusActivity.this);
            }
            else
            {
                checkLocationPermission();
            }
        }
        else
        {
            if (BleConfigManager.instance().isBleEnable())
            {
                // Below API 23 there is no location check. startConfig is posted so that it runs
                // after processLogic returns rather than inside it.
                new Handler().post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        startConfig();
                    }
                });
            }
            else
            {
                BleConfigManager.instance().openBle();
            }
        }
    }

    @Override
    protected void setListener()
    {
        backImg.setOnClickListener(this);
        retryBtn.setOnClickListener(this);
        seeReasonView.setOnClickListener(this);
    }

    protected void handleScanResult(Message msg)
    {
        // cancelConfig stops BLE and sets configStopped, and the ticker is stopped. isConfiguring
        // stays true so that handleDeviceOnline and handleDeviceReconnect can still finish the
        // binding.
        cancelConfig();
        timerHandler.removeCallbacks(timeoutTicker);
        elapsedSeconds = 0;

        ScanResult scanResult = (ScanResult) msg.obj;
        // A scan result is used only with a non-null id and a supported model. matchModel returns
        // the model name to bind with, or null on a mismatch, which fails the attempt.
        if (scanResult.getDeviceId() != null && DeviceCodeParser.isModelSupported(scanResult.getModel()))
        {
            String matchedModel = DeviceCodeParser.matchModel(deviceModel, scanResult.getModel());
            if (matchedModel != null)
            {
                foundDeviceId = scanResult.getDeviceId();
                // Binding sends the scan's key and timestamp together with whatever coordinates
                // locationListener last stored globally.
                addDeviceToCloud(scanResult.getDeviceId(), matchedModel, scanResult.getKey(), scanResult.getTimestamp());
                lastScanResult = scanResult;
            }
            else
            {
                showConfigError(null);

                ToastUtil.showToast(RootActivity.context, R.string.tip_device_type_not_matching);
                LogUtil.logMessage(TAG, "扫码信息与设备信息不匹配");
            }
        }
        else
        {
            showConfigError(null);
        }

        // The attempt is recorded on every branch, including the failures, with the scanned id,
        // which may be null.
        if (configHelper != null)
            configHelper.record(deviceModel, scanResult.getDeviceId());
    }

    protected void showErrorText(Message msg)
    {
        Object txt = null;
        // Only a String or JSONObject payload is passed on; anything else becomes null, which
        // gives the generic failure toast.
        if (msg.obj instanceof String || msg.obj instanceof JSONObject)
            txt = msg.obj;
        showConfigError(txt);
    }

    protected void handleServerUnconnected(Message msg)
    {
        showConfigError(getString(R.string.server_unconnect));
    }

    protected void handleDeviceOnline(Message msg)
    {
        // Acts only in bind mode during an attempt. The binding finishes once the cloud copy of
        // the found device is online or shared; otherwise nothing happens.
        if (isConfiguring && operType == 4)
        {
            com.garrevan.base.domain.Device cloudDevice = DeviceManager.getInstance().findDevice(foundDeviceId);
            if (cloudDevice != null)
            {
                if (cloudDevice.isOnline() || cloudDevice.isShared())
                {
                    finishAddDevice();
                }
            }
        }

    }

    protected void handleDeviceReconnect(Message msg)
    {
        // If the device is not yet ready, the check is repeated once after 10 s. Each 2003 message
        // may post another task, and finishAddDevice removes every pending one.
        if (isConfiguring && foundDeviceId != null && operType == 4)
        {
            com.garrevan.base.domain.Device device = DeviceManager.getInstance().findDevice(foundDeviceId);
            if (device != null && (device.isOnline() || device.isShared()))
            {
                finishAddDevice();
            }
            else
            {
                timerHandler.postDelayed(shareCheckTask, 10000);// 10秒后再次检查
            }
        }
    }

    protected void handleConfigAborted(Message msg)
    {
        // The code flow is released even when no attempt is running; the error state is shown only
        // during an attempt.
        if (configHelper != null)
            configHelper.release(deviceModel);
        if (isConfiguring)
        {
            showConfigError(null);
        }
    }

    protected void handleDeviceDeleted(Message msg)
    {
        if (msg.obj instanceof String)
        {
            Msg message = MsgParser.parse((String) msg.obj);
            // Closes the screen only with operType 5 or 6, when the parsed message names this
            // screen's deviceId and its official id is "unbind" or "reset".
            if (message != null && deviceId != null && (operType == 6 || operType == 5) && deviceId.equals(message.getDeviceId()))
            {
                if ("unbind".equals(message.getOfficialId()) || "reset".equals(message.getOfficialId()))// 删除的消息
                {
                    LogUtil.logError(TAG, "device has been deleted,finish");
                    finish();
                }
            }
        }
    }

    private void startStepAnimations()
    {
        if (configStopped)
            return;

        // Clearing isConfigStart lets showConfigError mark the failing step icon from now on.
        isConfigStart = false;
        if (configHelper != null)
            configHelper.release(deviceModel);
        // Every new find resets all three icons to not-started and spins them, so progress is
        // always shown from the first step.
        currentStep = stepIdle;
        connDeviceImg.setImageResource(R.drawable.icon_not_start);
        sendInfoImg.setImageResource(R.drawable.icon_not_start);
        deviceNetImg.setImageResource(R.drawable.icon_not_start);
        connDeviceImg.startAnimation(connDeviceAnim);
        sendInfoImg.startAnimation(sendInfoAnim);
        deviceNetImg.startAnimation(deviceNetAnim);
        configErrReasonLayout.setVisibility(View.GONE);
        configingStatusLayout.setVisibility(View.VISIBLE);
    }

    private void cancelConfig()
    {
        // Only the BLE session stops here; the ticker and isConfiguring are left to the caller.
        configStopped = true;
        if (bleNetConfig != null)
            bleNetConfig.stopConfig();
    }

    protected void handleConfigSuccess(Message msg)
    {
        cancelConfig();
        // The payload is null when 3022 comes from handleDeviceInfo; with operType 4 or 5 that
        // only shows a toast and finishes.
        ScanResult scanResult = (ScanResult) msg.obj;
        if (operType == 4)
        {
            ToastUtil.showToast(R.string.tip_user_device_binded);
        }
        else if (operType == 5)
        {
            MessageHub.sendMsg(3005);
            ToastUtil.showToast(R.string.tip_update_wifi_success);
        }
        else if (operType == 6)
        {
            // A reset is sent only when the scanned id equals the id this screen was opened for.
            if (scanResult.getDeviceId() != null && scanResult.getDeviceId().equals(deviceId))
            {
                DeviceBindApi.resetDevice(scanResult.getDeviceId(), scanResult.getKey(), scanResult.getTimestamp());
            }
            else
            {
                LogUtil.logError(TAG, "不该走到的地方，finish");
                showConfigError(null);
            }
        }

        if (scanResult != null && configHelper != null)
            configHelper.record(deviceModel, scanResult.getDeviceId());
        // With operType 6 the screen stays open to wait for the reset outcome; every other type
        // finishes here.
        if (operType != 6)
        {
            finish();
        }
    }

    private void checkLocationPermission()
    {
        if (BleConfigManager.instance().isLocationServiceOpen())
        {
            if (BleConfigManager.instance().isBleEnable())
            {
                startConfig();
            }
            else
            {
                BleConfigManager.instance().openBle();
            }
        }
        else
        {
            // The dialog cannot be dismissed without a choice: cancel closes the screen, and
            // settings opens the location settings for a result.
            new AlertDialog.Builder(this).setTitle(R.string.notify_title).setMessage(R.string.need_open_gps_notify).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    ToastUtil.showToast(ActivityHolder.appContext.getApplicationContext(), R.string.tip_location_permission_not_allowed);
                    finish();
                }
            }).setPositiveButton(R.string.setting, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    // startActivityForResult is issued on this context cast to Activity; the
                    // result reaches onActivityResult here only when that Activity is this screen.
                    openLocationSettings(RootActivity.context);
                }
            }).setCancelable(false).show();
        }
    }

    private void handleConfigMessage(ConfigMessage configMessage)
    {
        // CONFIG_SUCCESS marks only the send-info step; the device-network icon is completed later
        // by handleDeviceInfo.
        if (configMessage == ConfigMessage.CONFIG_SUCCESS)
        {
            sendInfoImg.clearAnimation();
            sendInfoImg.setImageResource(R.drawable.icon_finish);
        }
        else if (configMessage == ConfigMessage.CONFIG_FAIL)
        {
            showConfigError(null);
        }
        else if (configMessage == ConfigMessage.CONN_DEVICE_SUCCESS)
        {
            currentStep = stepDeviceConnected;
            connDeviceImg.clearAnimation();
            connDeviceImg.setImageResource(R.drawable.icon_finish);
        }
        else if (configMessage == ConfigMessage.DEVICE_CONN_SERVER_SUCCESS)
        {
            // No icon changes at this step; it only decides which icon showConfigError marks if
            // the attempt fails.
            currentStep = stepServerConnected;
        }
        else if (configMessage == ConfigMessage.BLE_ON)
        {
            // Configuration resumes after openBle once Bluetooth reports on.
            startConfig();
        }
        else if (configMessage == ConfigMessage.BLE_OFF)
        {
            showConfigError(null);
        }
        else if (configMessage == ConfigMessage.DEVICE_MODEL_ERROR)
        {
            showConfigError(getString(R.string.device_model_not_match));
        }
    }

    private void startConfig()
    {
        // Puts the screen back into the connecting state. The step layout stays hidden until
        // onFindDevice reports a matching device.
        retryBtn.setVisibility(View.GONE);
        configingImg.setVisibility(View.VISIBLE);
        errStatusImg.setVisibility(View.GONE);
        if (!circleAnimator.isRunning())
        {
            circleAnimator.start();
        }
        circle3Img.startAnimation(rotateAnim);
        tipText.setText(R.string.device_config_connecting);
        tipText.setTextColor(ContextCompat.getColor(this, R.color.c3));
        configErrReasonLayout.setVisibility(View.GONE);
        configingStatusLayout.setVisibility(View.GONE);
        isConfiguring = true;
        elapsedSeconds = 0;
        // Pending ticks are removed before a new one is posted. Without this, a retry within a
        // second of a failure would let the old pending tick see isConfiguring true and keep
        // going, so two chains would each add 1 per second and time out after about 30 s.
        timerHandler.removeCallbacks(timeoutTicker);
        timerHandler.postDelayed(timeoutTicker, 1000);

        isConfigStart = true;
        configStopped = false;
        // The code flow gets 1 in bind mode and 2 for the other types.
        if (operType == 4)
            configHelper.startFlow(deviceModel, wifiSsid, wifiPassword, 1, cloudConfigListener);
        else
            configHelper.startFlow(deviceModel, wifiSsid, wifiPassword, 2, cloudConfigListener);
        // The BLE session runs alongside the code flow; whichever reports first through its
        // listener drives the outcome.
        bleNetConfig.startConfig("MTLINK", deviceModel, deviceOldModel, wifiSsid, wifiPassword, false);
        // The location listener is registered only when AppConfig.autoLogin is set; the service is
        // started in either case.
        if (AppConfig.autoLogin)
        {
            locationService.registerListener(locationListener);
            locationService.start();
        }
        locationService.start();
    }

    protected void finishOrRetry(Message msg, boolean finish)
    {
        if (finish)
        {
            finish();
        }
        else
        {
            showConfigError(null);
        }
    }

    private void showConfigError(Object msg)
    {
        // Setting isConfiguring false ends the ticker chain at its next run and stops the
        // device-online and reconnect handlers from finishing a failed attempt.
        isConfiguring = false;
        elapsedSeconds = 0;
        ToastUtil.showToast(R.string.tip_add_device_fail);
        circleAnimator.cancel();
        circle3Img.clearAnimation();
        configingImg.setVisibility(View.GONE);
        errStatusImg.setVisibility(View.VISIBLE);
        retryBtn.setVisibility(View.VISIBLE);
        tipText.setText(R.string.config_err_phone_net_err);
        tipText.setTextColor(ContextCompat.getColor(this, R.color.theme_color_blue));
        configErrReasonLayout.setVisibility(View.VISIBLE);
        configingStatusLayout.setVisibility(View.GONE);
        bleNetConfig.stopConfig();
        // Step icons are marked only after a matching device was found. The mark goes on the step
        // after the last one completed: for example, with currentStep 1 the send-info icon gets
        // the not-finished mark.
        if (!isConfigStart)
        {
            if (currentStep == stepIdle)
            {
                connDeviceImg.clearAnimation();
                connDeviceImg.setImageResource(R.drawable.icon_not_finish);
            }
            else if (currentStep == stepDeviceConnected)
            {
                sendInfoImg.clearAnimation();
                sendInfoImg.setImageResource(R.drawable.icon_not_finish);
            }
            else if (currentStep == stepServerConnected)
            {
                deviceNetImg.clearAnimation();
                deviceNetImg.setImageResource(R.drawable.icon_not_finish);
                deviceNetText.setText(R.string.device_con_net_timeout);
            }
        }
        // The generic failure toast above is always shown first. operType 5 or 6 then adds its own
        // toast and ignores msg; otherwise a String payload is shown as is.
        if (operType == 5)
        {
            ToastUtil.showToast(R.string.tip_update_wifi_fail);
        }
        else if (operType == 6)
        {
            ToastUtil.showToast(R.string.tip_reset_device_fail);
        }
        else if (msg instanceof String)
        {
            ToastUtil.showToast((String) msg);
        }
        else if (msg instanceof JSONObject)
        {
            JSONObject jsonObject = (JSONObject) msg;
            // A missing "code" gives -1, so only a payload with 20069 opens the dialog; other JSON
            // codes add no further toast.
            int errorCode = jsonObject.optInt("code", -1);
            if (20069 == errorCode)
            {
                final DialogWrapper dialog = DialogFactory.createDialog(this, 1);
                dialog.setTitle(getString(R.string.notify_reset_wifi_change_title));
                int maxDeviceNum = 0;
                try
                {
                    // A missing or non-numeric "bindLimit" makes Integer.valueOf throw, and the
                    // count stays 0; "5" gives 5.
                    maxDeviceNum = Integer.valueOf(jsonObject.optString("bindLimit"));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                dialog.setMessage(getString(R.string.tip_add_max_count, maxDeviceNum));
                dialog.showContent();
                dialog.setCancelable(false);
                dialog.setPositiveButton(getString(R.string.reset), new DialogWrapper.OnConfirmListener()
                {
                    @Override
                    public void onConfirm()
                    {
                        // When there is no network or no server the dialog stays open so the user
                        // can try again.
                        if (!NetworkUtil.isNetworkAvailable(WifiSmartConfigStatusActivity.this))
                        {
                            ToastUtil.showToast(R.string.tip_network_unavailable);
                            return;
                        }
                        if (!RalvitraSDK.getMessageManager().isServerConnected())
                        {
                            ToastUtil.showToast(R.string.reset_fail);
                            return;
                        }
                        // Set before the request so that a failing reset, routed back through
                        // showConfigError, shows reset_fail and closes the loading dialog.
                        resetPending = true;
                        // 从云端重置
                        if (lastScanResult != null)
                            DeviceBindApi.resetDevice(lastScanResult.getDeviceId(), lastScanResult.getKey(), lastScanResult.getTimestamp());
                        else // found over BLE
                            DeviceBindApi.resetDevice(foundDeviceInfo.getDeviceId(), foundDeviceInfo.getKey(), String.valueOf(foundDeviceInfo.getTimestamp()));
                        // Loading dialog that the resetPending branch of showConfigError dismisses
                        // on failure.
                        showDialog(getString(R.string.reset_loading), 60, false);
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        }
        else if (resetPending)
        {
            ToastUtil.showToast(R.string.reset_fail);
            resetPending = false;
            closeDialog();
        }
        else
        {
            ToastUtil.showToast(R.string.tip_add_device_fail);
        }

    }

    private void finishAddDevice()
    {
        // Removes any pending re-check, so this method cannot run twice through shareCheckTask.
        timerHandler.removeCallbacks(shareCheckTask);
        com.garrevan.base.domain.Device device = DeviceManager.getInstance().findDevice(foundDeviceId);
        // The device page opens only when the device passes DeviceStateChecker; the success toast
        // and finish happen either way.
        if (DeviceStateChecker.isReady(device))
        {
            Intent intent = ActionIntents.createActionIntent("app_device_type_match");
            intent.putExtra("deviceId", foundDeviceId);
            intent.putExtra("launchFrom", "addDevice");
            startActivity(intent);
        }
        ToastUtil.showToast(R.string.share_device_success);
        foundDeviceId = null;
        isConfiguring = false;
        if (bleNetConfig != null)
            bleNetConfig.stopConfig();
        finish();
    }

    protected void addDeviceToCloud(String deviceId, String deviceModel, String key, String timestamp)
    {
        // The fifth argument is passed as null; latitude and longitude come from the globals that
        // locationListener fills.
        DeviceBindApi.addDevice(deviceId, deviceModel, key, timestamp, null, ActivityHolder.latitude, ActivityHolder.longitude);
    }

    private void openLocationSettings(Context context)
    {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        ((Activity) context).startActivityForResult(intent, REQUEST_LOCATION_SETTINGS);
    }

    private void handleDeviceInfo(DeviceSearchRspInfo deviceInfo)
    {
        // The device reported its info over BLE, so the timeout and the BLE session both stop
        // before the result is used.
        timerHandler.removeCallbacks(timeoutTicker);
        elapsedSeconds = 0;
        LogUtil.logDebug(TAG, "handleDeviceInfo 1");
        if (bleNetConfig != null)
            bleNetConfig.stopConfig();
        deviceNetImg.clearAnimation();
        deviceNetImg.setImageResource(R.drawable.icon_finish);
        foundDeviceInfo = deviceInfo;
        // This local shadows the field, which is set only in the bind path below.
        String foundDeviceId = deviceInfo.getDeviceId();
        // Looks the device up in the SDK's device manager, not in the DeviceManager used by the
        // cloud listener.
        Device device = RalvitraSDK.getDeviceManager().getDevice(foundDeviceId);

        if (operType == 4)
        {
            LogUtil.logDebug(TAG, "handleDeviceInfo 2 :" + deviceModel + "," + deviceOldModel + "," + deviceInfo.getDeviceModel());
            // The reported model must equal deviceModel or deviceOldModel, ignoring case. For
            // example, with deviceModel "A1" and deviceOldModel "A0", a reported "a0" is accepted.
            if (!deviceModel.equalsIgnoreCase(deviceInfo.getDeviceModel()) && !(deviceOldModel != null && deviceOldModel.equalsIgnoreCase(deviceInfo.getDeviceModel())))
            {
                showConfigError(getString(R.string.device_model_not_match));
                return;
            }

            // A device the SDK already knows counts as bound: the screen sends 3022 with no
            // payload and closes.
            if (device != null)
            {
                ToastUtil.showToast(R.string.tip_user_device_binded);
                MessageHub.sendMsg(3022, null);
                finish();
            }
            else
            {
                currentStep = stepFinished;
                LogUtil.logDebug(TAG, "handleDeviceInfo 3 : ");
                // Binding needs a reported id and a supported model; otherwise the attempt fails.
                if (deviceInfo.getDeviceId() != null && DeviceCodeParser.isModelSupported(deviceInfo.getDeviceModel()))
                {
                    this.foundDeviceId = deviceInfo.getDeviceId();
                    DeviceBindApi.addDevice(deviceInfo.getDeviceId(), deviceInfo.getDeviceModel(), deviceInfo.getKey(), String.valueOf(deviceInfo.getTimestamp()), null, ActivityHolder.latitude, ActivityHolder.longitude);
                }
                else
                {
                    LogUtil.logDebug(TAG, "handleDeviceInfo 4 : ");
                    showConfigError(null);
                }
            }
        }
        else if (operType == 5)
        {
            // The Wi-Fi update counts as done as soon as the device answers over BLE; both notices
            // are sent before the screen closes.
            MessageHub.sendMsg(3005);
            ToastUtil.showToast(R.string.tip_update_wifi_success);
            MessageHub.sendMsg(3022, null);
            finish();
        }
        else if (operType == 6)
        {
            // For reset, the device that answered must be the one this screen was opened for.
            if (deviceId != null && deviceId.equals(foundDeviceId))
            {
                // The reset uses the key and timestamp the device reported over BLE.
                DeviceBindApi.resetDevice(deviceId, deviceInfo.getKey(), String.valueOf(deviceInfo.getTimestamp()));
            }
            else
            {
                LogUtil.logError(TAG, "不该走到的地方，finish");
                showConfigError(null);
            }
        }
    }
}
