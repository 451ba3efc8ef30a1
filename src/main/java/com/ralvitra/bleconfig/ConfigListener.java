package com.ralvitra.bleconfig;

/**
 * Callbacks the app implements; BleNetConfig's forwarder calls them for manager events, and
 * onConfig also carries failed precondition checks.
 */
public interface ConfigListener {
    /**
     * 发现蓝牙设备
     */
    void onFindDevice(FoundDevice foundDevice);

    /**
     * 返回设备信息
     */
    void onReceiveDeviceInfo(DeviceSearchRspInfo deviceSearchRspInfo);

    /**
     * 返回当前连接设备上报的型号
     */
    void onReceiveThirdModel(String model);

    /**
     * 返回当前设备配置状态
     */
    void onConfig(BleNetConfig.ConfigMessage configMessage);
}
