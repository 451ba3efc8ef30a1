package com.ralvitra.bleconfig;

/**
 * Shared string constants: a BLE device-name prefix and one fixed device model.
 */
public final class Constant {
    /**
     * 蓝牙设备名前缀
     */
    public static final String BLE_DEVICE_FIX_PRE = "MTLINK";

    /**
     * 燃气热水器型号
     */
    public static final String WJL_RANRE_FIX_MODEL = "yhsqgg";
}
