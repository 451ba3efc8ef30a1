package com.ixritec.ralvitra.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Request signing for the HTTP API. sign() is the plain MD5 digest of the UTF-8 text as 32
 * lower-case hex characters; HttpManager signs METHOD + path + body + ts + apiKey with it, and the
 * server recomputes the same digest from what it received to check the "sign" header.
 */
public class SignUtil {

    public static String sign(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(32);
            for (byte b : digest) {
                // Each byte gives two hex digits, high nibble first. The masks drop the sign
                // extension of negative bytes, so the byte 0xA3 becomes "a3" rather than a
                // negative value.
                sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so reaching this line is not an expected case.
            throw new IllegalStateException(e);
        }
    }

    /** True for a non-empty string of decimal digits. */
    public static boolean isNumeric(String text) {
        if (text == null || text.isEmpty()) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            // Character.isDigit accepts any Unicode decimal digit, not only 0 to 9.
            if (!Character.isDigit(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private SignUtil() {
    }
}
