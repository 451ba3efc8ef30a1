/*
 * Hex dump and big-endian int-to-bytes helpers.
 */
package com.ralvitra.bleconfig;

public class HexUtil {
    private static final String TAG = "HexUtil";

    public static String toHexString(byte[] bytes) {
        StringBuilder str = new StringBuilder();
        for (byte by : bytes) {
            int data = by & 0xFF;
            String hex = Integer.toHexString(data);
            if (hex.length() == 1) {
                // One-digit values are padded to two, and every byte gets a leading space: {0x0A,
                // 0xFF} gives " 0A FF".
                str.append(" 0").append(hex);
            } else {
                str.append(" ").append(hex);
            }
        }
        return str.toString().toUpperCase();
    }

    /**
     *  将 int 强转成4个字节的byte数组
     */
    public static byte[] intToBytes(int value) {
        byte[] src = new byte[4];
        for (int i = 0; i < 4; i++) {
            // Most significant byte first: i = 0 shifts by 24, so 0x01020304 gives {1, 2, 3, 4}.
            src[i] = (byte) ((value >> ((3 - i) * 8)) & 0xFF);
        }
        return src;
    }
}
