package com.garrevan.base.errorcode;

import android.content.Context;

import com.garrevan.base.util.ActivityHolder;

/**
 * Maps a server result code to the text shown to the user. The texts are string resources named
 * "error_code_" + code; a code without one has no message (null).
 */
public class ErrorCodeManager {
    private static ErrorCodeManager instance;

    public static synchronized ErrorCodeManager getInstance() {
        if (instance == null) {
            instance = new ErrorCodeManager();
        }
        return instance;
    }

    public String getMessage(int code) {
        return getMessage(String.valueOf(code));
    }

    public String getMessage(String code) {
        Context ctx = ActivityHolder.appContext;
        // Returns null before the application context is set, so errors that early show no text.
        if (code == null || ctx == null) {
            return null;
        }
        // '-' is not allowed in resource names, so code -3 looks up error_code__3.
        int id = ctx.getResources().getIdentifier("error_code_" + code.replace('-', '_'), "string",
                ctx.getPackageName());
        return id == 0 ? null : ctx.getString(id);
    }
}
