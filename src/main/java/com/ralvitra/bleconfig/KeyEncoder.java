/*
 * Turns key bytes into one unbroken hex string by stripping the spaces from HexUtil's output.
 */
package com.ralvitra.bleconfig;

/**
 * 把设备回复中的密钥字节转成绑定接口使用的字符串：大写十六进制，无分隔。
 */
final class KeyEncoder {
    private KeyEncoder() {
    }

    static String encode(byte[] keyBytes) {
        return HexUtil.toHexString(keyBytes).replace(" ", "");
    }
}
