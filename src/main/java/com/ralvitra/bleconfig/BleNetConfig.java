/*
 * Wraps the BleConfigManager singleton for device scanning and network setup with an ssid and
 * password, and relays its status events to one ConfigListener. Each instance builds a single
 * forwarding ConfigStatusListener that reads the listener field on every event, so swapping the
 * listener needs no new forwarder. Each start call (justFindDevice, justFoundDevice, startConfig,
 * configDevice) first runs checkConditions, which reports the first unmet precondition through the
 * forwarder and aborts. Only after that is the forwarder registered and the manager called.
 * stopConfig, stopFindDevice, cancel and release unregister it.
 */
package com.ralvitra.bleconfig;

import android.content.Context;

/**
 * 蓝牙配网入口类
 */
public class BleNetConfig {

    private static final String TAG = "BleNetConfig";
    /**
     * 响应蓝牙配网的配置信息
     */
    public enum ConfigMessage {
        /**
         * 蓝牙已关闭
         */
        BLE_OFF,
        /**
         * 蓝牙已打开
         */
        BLE_ON,
        /**
         * 位置信息关闭
         */
        LOCATION_OFF,
        /**
         * 位置信息打开
         */
        LOCATION_ON,
        /**
         * 配置失败
         */
        CONFIG_FAIL,
        /**
         * 配置成功
         */
        CONFIG_SUCCESS,
        /**
         * 连接设备成功
         */
        CONN_DEVICE_SUCCESS,
        /**
         * 设备正在连接WiFi
         */
        DEVICE_CONNING_WIFI,
        /**
         * 设备正在连接服务器
         */
        DEVICE_CONNING_SERVER,
        /**
         * 设备已连接服务器
         */
        DEVICE_CONN_SERVER_SUCCESS,
        /**
         * 蓝牙不支持
         */
        BLE_NOT_SUPPORT,
        /**
         * 当前蓝牙已禁用，需要打开
         */
        BLE_DISABLE,
        /**
         * 需要开启位置信息
         */
        LOCATION_DISABLE,
        /**
         * 蓝牙权限未允许
         */
        NO_PERMISSION,
        /**
         * 设备型号错误
         */
        DEVICE_MODEL_ERROR,
        /**
         * 配置完成后连接断开
         */
        CONNECTION_CLOSED_CONFIG_SUCCESS,
        /**
         * 配置中连接断开，重新查找设备配置
         */
        CONNECTION_CLOSED_CONFIGED,
        /**
         * 配置中连接断开，稍后重新连接
         */
        CONNECTION_CLOSED_RECONNECTING,
        /**
         * 不在配置中时连接断开
         */
        CONNECTION_CLOSED_NOT_CONFIG;

    }

    /**
     * 蓝牙配置状态监听
     */
    private BleConfigManager.ConfigStatusListener statusListener;
    /**
     * 接收BleNetConfig配置响应监听
     */
    ConfigListener listener;

    private boolean configuring = false;

    /**
     * 初始化构造器
     * @param context 上下文
     * @param listener 配置状态监听
     */
    public BleNetConfig(Context context, ConfigListener listener) {
        // Keeps the application context rather than the one passed in, so the static holder never
        // pins an Activity; Logger reads it to name log files.
        AppContextHolder.appContext = context.getApplicationContext();

        this.listener = listener;
        // The forwarder is always made; with a null listener it is registered later, by
        // addConfigListener or a start call.
        statusListener = new BleConfigManager.ConfigStatusListener() {

            @Override
            public void onFoundDevice(FoundDevice foundDevice) {
                // Reads the field at event time, so a listener set later by addConfigListener is
                // used at once, and a null one drops the event.
                if (BleNetConfig.this.listener != null) {
                    BleNetConfig.this.listener.onFindDevice(foundDevice);
                }
            }

            @Override
            public void onReceiveDeviceInfo(DeviceSearchRspInfo deviceSearchRspInfo) {
                if (BleNetConfig.this.listener != null) {
                    BleNetConfig.this.listener.onReceiveDeviceInfo(deviceSearchRspInfo);
                }
            }

            @Override
            public void onReceiveThirdModel(String model) {
                if (BleNetConfig.this.listener != null) {
                    BleNetConfig.this.listener.onReceiveThirdModel(model);
                }
            }

            @Override
            public void onConfig(ConfigMessage configMessage) {
                if (BleNetConfig.this.listener != null) {
                    BleNetConfig.this.listener.onConfig(configMessage);
                }
            }

        };

        // Registered at once when a listener is given, so events raised before any start call are
        // still forwarded.
        if (listener != null) {
            BleConfigManager.instance().addConfigStatusListener(statusListener);
        }
    }

    /**
     * 获取模组log导出的保存路径
     * @return String 路径
     */
    public static String getModelLogPath() {
        return ModelLogManager.getInstance().getLogPath();
    }

    /**
     * Log日志初始化
     *
     * @param logPath 日志保存路径
     */
    public void setLogPath(Context context, String logPath) {
        // Uses the context saved by the constructor, not the argument, so an instance must exist
        // first. Logger.init ignores the path unless file logging is on, so calling enableLog with
        // fileLog false beforehand makes this do nothing.
        Logger.init(AppContextHolder.appContext, logPath);
    }

    /**
     * 开启/关闭日志模块
     *
     * @param consoleLog 是否输出到控制台
     * @param fileLog    是否写入日志文件
     * @param days       日志保留天数
     */
    public void enableLog(boolean consoleLog, boolean fileLog, int days) {
        // Also deletes old log files in Logger's current directory, keeping those dated within the
        // given number of days and keeping all when days is zero or less. Call it after setLogPath
        // so the cleanup reaches the chosen directory.
        Logger.configure(consoleLog, fileLog, days);
    }

    /**
     * 打开蓝牙
     */
    public boolean openBle() {
        return BleConfigManager.instance().openBle();
    }

    /**
     * 释放蓝牙资源
     */
    public void release() {
        //去除配置状态监听
        stopConfig();

        //蓝牙资源关闭
        BleConfigManager.instance().release();
    }

    /**
     * 添加配置状态监听器
     */
    public void addConfigListener(ConfigListener listener) {
        this.listener = listener;
        // The same forwarder object is taken out and put back, so only the listener field changes.
        BleConfigManager.instance().removeConfigStatusListener(statusListener);
        BleConfigManager.instance().addConfigStatusListener(statusListener);
    }

    /**
     * 是否支持蓝牙
     */
    public boolean isSupportBle() {
        return BleConfigManager.instance().isSupportBle();
    }

    /**
     * 蓝牙是否已启用
     */
    public boolean isBleEnable() {
        return BleConfigManager.instance().isBleEnable();
    }

    /**
     * 仅查找周围设备信息
     */
    public void justFindDevice(String filter) {
        // On failure nothing is registered, yet the reason still reaches the listener, since
        // checkConditions calls the forwarder directly.
        if (checkConditions()) {
            if (statusListener != null) {
                BleConfigManager.instance().addConfigStatusListener(statusListener);
            }
            BleConfigManager.instance().justFoundDevice(filter);
        }
    }

    /**
     * 仅查找周围设备信息
     */
    public void justFoundDevice(String[] filters) {
        if (checkConditions()) {
            if (statusListener != null) {
                BleConfigManager.instance().addConfigStatusListener(statusListener);
            }
            BleConfigManager.instance().justFoundDevice(filters);
        }
    }

    /**
     * 启动查找配置设备
     */
    public void startConfig(String deviceName, String deviceModel, String deviceOldModel, String ssid, String password, boolean needThirdDeviceModel) {
        if (checkConditions()) {
            if (statusListener != null) {
                BleConfigManager.instance().addConfigStatusListener(statusListener);
            }
            BleConfigManager.instance().startConfig(deviceName, deviceModel, deviceOldModel, ssid, password, needThirdDeviceModel);
        }
    }

    /**
     * 停止配网
     */
    public void stopConfig() {
        if (statusListener != null) {
            BleConfigManager.instance().removeConfigStatusListener(statusListener);
        }
        BleConfigManager.instance().stopConfig();
    }

    /**
     * 停止查找设备
     */
    public void stopFindDevice() {
        // Unlike stopConfig, this removes the forwarder and stops only the scan, without calling
        // the manager's stopConfig.
        BleConfigManager.instance().removeConfigStatusListener(statusListener);
        BleConfigManager.instance().stopScanLeDevice(false);
    }

    /**
     * 连接指定设备并进行配置
     */
    public void configDevice(FoundDevice device, String ssid, String password, boolean needThirdDeviceModel) {
        if (checkConditions()) {
            if (statusListener != null) {
                BleConfigManager.instance().addConfigStatusListener(statusListener);
            }
            BleConfigManager.instance().connectDevice(device, ssid, password, needThirdDeviceModel);
        }
    }

    /**
     * 向设备发送型号信息
     */
    public void sendDeviceModelInfo(DeviceModelInfo deviceModelInfo) {
        BleConfigManager.instance().sendDeviceModelInfo(deviceModelInfo);
    }

    /**
     * 请求模组日志内容
     */
    public void requestReceiveModelLog(boolean request) {
        // ModelLogManager is re-initialised on every call, also when request is false.
        ModelLogManager.getInstance().init(true, 7);
        BleConfigManager.instance().requestReceiveModelLog(request);
    }

    /**
     * 检查配网前置条件，不满足时通过监听回调原因
     */
    private boolean checkConditions() {
        // Checks run in a fixed order and only the first failure is reported: with permission
        // missing and Bluetooth disabled, the listener gets NO_PERMISSION alone.
        ConfigMessage msg = null;
        if (!BleConfigManager.instance().selfBlePermissionGranted()) {
            msg = ConfigMessage.NO_PERMISSION;
        } else if (!BleConfigManager.instance().isLocationServiceOpen()) {
            msg = ConfigMessage.LOCATION_DISABLE;
        } else if (!BleConfigManager.instance().isSupportBle()) {
            msg = ConfigMessage.BLE_NOT_SUPPORT;
        } else if (!BleConfigManager.instance().isBleEnable()) {
            msg = ConfigMessage.BLE_DISABLE;
        }
        if (msg != null) {
            if (statusListener != null) {
                // Called directly on the forwarder, not through the manager, so it is delivered
                // even when the forwarder is not registered, as long as listener is non-null.
                statusListener.onConfig(msg);
            }
        }
        return msg == null;
    }

    /**
     * 取消配置信息，一般用于在配网过程中，取消配网
     */
    public void cancel() {
        // Cancelling only stops configuration; unlike release, it does not call the manager's
        // release.
        Logger.info(TAG, "取消配网");

        //停止配网
        stopConfig();
    }
}
