package com.garrevan.base.util;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.content.pm.PackageManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixritec.ralvitra.util.SignUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Toasts, plus the small text, time, hashing and view helpers the screens share.
 */
public class ToastUtil {
    /** Input filter type of device and group names: no emoji or other symbols. */
    public static final int FILTER_NAME = 0;

    private static Toast toast;

    /**
     * Falls back on the current activity when no application context is set. It may return null:
     * showToast then does nothing, but getString(int, ...) calls it directly and needs one of the
     * two set.
     */
    private static Context appContext() {
        return ActivityHolder.appContext != null ? ActivityHolder.appContext : ActivityHolder.currentActivity;
    }

    public static void showToast(String text) {
        showToast(appContext(), text);
    }

    public static void showToast(int resId) {
        Context ctx = appContext();
        if (ctx != null) {
            showToast(ctx, ctx.getString(resId));
        }
    }

    /**
     * Unlike showToast(Context, String), this overload needs a non-null context, since getString
     * is called before the null check.
     */
    public static void showToast(Context context, int resId) {
        showToast(context, context.getString(resId));
    }

    /** One toast at a time: a new text replaces the one showing. */
    public static void showToast(Context context, String text) {
        if (context == null || text == null) {
            return;
        }
        // Cancelling the previous toast keeps repeated messages from queueing up one after
        // another.
        if (toast != null) {
            toast.cancel();
        }
        // The application context is used so the static toast never holds on to an activity.
        toast = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT);
        toast.show();
    }

    public static String getString(int resId, Object... args) {
        return appContext().getString(resId, args);
    }

    /** The trimmed text of a view, "" when it has none. */
    public static String getTextString(TextView view) {
        CharSequence text = view.getText();
        return text == null ? "" : text.toString().trim();
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Only the process named after the package is looked at. The result is false when the process
     * list is null or that process is not in it.
     */
    public static boolean isAppInForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (info.processName.equals(context.getPackageName())) {
                return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    /** True when GPS or network location is switched on. */
    public static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    public static int dpToPx(Context context, int dp) {
        // applyDimension returns a float and the cast truncates it. For example, 8 dp at density
        // 2.75 gives 22.0, so 22 px; 1 dp at 1.5 gives 1 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    /** Adds an input filter of the given type, keeping the filters already set. */
    public static void setInputFilter(EditText editText, int type) {
        // The filters are copied into a growable list because Arrays.asList is fixed-size; filters
        // set earlier, such as a length limit, stay in force.
        List<InputFilter> filters = new ArrayList<>(Arrays.asList(editText.getFilters()));
        if (type == FILTER_NAME) {
            filters.add(new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    // Returning null accepts the typed text unchanged; a new string is returned
                    // only when something was dropped. Both halves of a surrogate pair are
                    // dropped, so emoji outside the BMP disappear whole. For example, "ab😀c"
                    // becomes "abc".
                    StringBuilder sb = new StringBuilder();
                    boolean changed = false;
                    for (int i = start; i < end; i++) {
                        char c = source.charAt(i);
                        int t = Character.getType(c);
                        if (Character.isSurrogate(c) || t == Character.OTHER_SYMBOL) {
                            changed = true;
                        } else {
                            sb.append(c);
                        }
                    }
                    return changed ? sb.toString() : null;
                }
            });
        }
        editText.setFilters(filters.toArray(new InputFilter[0]));
    }

    /** Gives the list inside a list dialog thin dividers and side padding. */
    public static void styleDialogList(Context context, View contentView) {
        ListView list = findList(contentView);
        if (list != null) {
            list.setDivider(new ColorDrawable(0xFFE5E5E5));
            // The divider height is 1 px, not dp, so it stays a hairline on every density.
            list.setDividerHeight(1);
            int pad = dpToPx(context, 8);
            list.setPadding(pad, 0, pad, 0);
        }
    }

    /**
     * Depth-first search that checks the view itself first; the first ListView found wins.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Focuses the field, puts the cursor at the end and opens the keyboard after delayMs. */
    public static void requestFocusAndShowKeyboard(final EditText editText, int delayMs) {
        // The cursor is moved to the end before focusing. The keyboard is requested only after
        // delayMs, via the view's message queue. SHOW_IMPLICIT lets the input method decline.
        editText.setSelection(editText.getText().length());
        editText.requestFocus();
        editText.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) editText.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        }, delayMs);
    }

    /** Sets the error text shown on the view; null clears it. */
    public static void setTextOrNull(TextView view, CharSequence error) {
        view.setError(error);
    }

    public static String formatTime(long millis, String pattern) {
        // A new SimpleDateFormat is made on every call because instances are not thread-safe. The
        // pattern is applied in the default locale and time zone.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    /** MD5 of the text as lower-case hex, cut to length characters (32 is the whole digest). */
    public static String hash(String text, int length) {
        String hex = SignUtil.sign(text);
        // A length at or above the hex length returns it whole; 16 returns the first 16
        // characters.
        return length < hex.length() ? hex.substring(0, length) : hex;
    }

    /** HMAC-SHA1 of data under key, as lower-case hex. */
    public static String computeSign(byte[] data, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            // The key is used as UTF-8 bytes. Any failure, including a null key, yields null
            // rather than an exception, so callers must handle null.
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
            return toHex(mac.doFinal(data));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The name a downloaded file is stored under: the URL's query is cut off and characters a
     * file name can't hold become '_'.
     */
    public static String normalizeFileName(String name) {
        if (name == null) {
            return null;
        }
        int q = name.indexOf('?');
        if (q >= 0) {
            name = name.substring(0, q);
        }
        return name.replaceAll("[\\\\/:*?\"<>|\\s]", "_");
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xff stops negative bytes from printing as "ffffff..". Each byte gives
            // two digits, so a 20-byte HMAC-SHA1 gives 40 characters.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
