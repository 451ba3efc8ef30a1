package com.garrevan.garrevan.util;

import java.util.List;

/**
 * Checks of the values the device panels take from the user and the server.
 */
public class CheckUtil {

    /**
     * Null and empty lists both fail.
     */
    public static boolean isListValid(List<?> list) {
        return list != null && !list.isEmpty();
    }

    /**
     * Not null and not only blanks.
     */
    public static boolean isStringValid(String text) {
        // trim drops every character up to a space, so tabs and line breaks count as blanks too.
        return text != null && text.trim().length() > 0;
    }
}
