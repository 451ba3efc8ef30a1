/*
 * Collects permission names and launches requests for them. An instance keeps its Context and
 * gathers names in b through the chained a(String), a(String[]) and a(List). a(e_2) then runs the
 * g checks and either answers the callback at once or passes the request to the handler from a().
 * Static fields d, e and f are shared by all instances, so a(c_2), a(boolean) and b(boolean)
 * affect every later request.
 */
package com.hjq.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

public final class k {

    /**
     * Request code given to every startActivityForResult call here, in b(Activity, List) and
     * a(Fragment, List), so the caller's result handler can pick out those results.
     */
    public static final int c = 1025;

    private final Context a;
    private static c_2 d;
    /**
     * Null means unset: a(Context) then fills it once from the app's FLAG_DEBUGGABLE flag, and
     * a(boolean) overrides it for all later requests.
     */
    private static Boolean e;
    private static boolean f;

    /**
     * Null until the first add; a(List) on an empty builder keeps the caller's list object itself,
     * so later adds write into that same list.
     */
    private List<String> b;

    private k(Context context) {
        this.a = context;
    }

    public static void a(boolean z) {
        e = z;
    }

    public static k b(Fragment fragment) {
        // getActivity() returns null for a detached fragment; the builder then holds a null
        // Context and a(e_2) returns without calling the callback.
        return c(fragment.getActivity());
    }

    public static k c(Context context) {
        return new k(context);
    }

    private static boolean a(Context context) {
        if (e == null) {
            e = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        }

        return e;
    }

    public static void b(boolean z) {
        f = z;
    }

    public static void c(Context context, String[] strArr) {
        c(context, i.a(strArr));
    }

    private static boolean b() {
        return f;
    }

    public static void c(Context context, List<String> list) {
        // A FragmentActivity from i.b takes the result path with request code c. Any other Context
        // is not an Activity, so Android needs FLAG_ACTIVITY_NEW_TASK and no result comes back.
        FragmentActivity fragmentActivity = i.b(context);
        if (fragmentActivity != null) {
            b(fragmentActivity, list);
            return;
        }
        Intent intent = h.a(context, list);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static boolean b(Context context, String[] strArr) {
        return b(context, i.a(strArr));
    }

    public static void a(c_2 handler) {
        d = handler;
    }

    public static boolean b(Context context, List<String> list) {
        return i.b(context, list);
    }

    static c_2 a() {
        // Created lazily on first use unless a(c_2) has installed a handler; each callback passes
        // this handler itself on to b_2, with b(..., z) going to b_2.a and a(..., z) to b_2.b.
        if (d == null) {
            d = new c_2() {
                @Override
                public void a(FragmentActivity fragmentActivity, e_2 callback, List<String> list) {
                    b_2.a(this, fragmentActivity, callback, list);
                }

                @Override
                public void b(FragmentActivity fragmentActivity, e_2 callback, List<String> list, boolean z) {
                    b_2.a(this, fragmentActivity, callback, list, z);
                }

                @Override
                public void a(FragmentActivity fragmentActivity, e_2 callback, List<String> list, boolean z) {
                    b_2.b(this, fragmentActivity, callback, list, z);
                }
            };
        }

        return d;
    }

    public static boolean b(String str) {
        return i.a(str);
    }

    public static void b(Context context) {
        c(context, (List<String>) null);
    }

    public static void b(Context context, String permission) {
        c(context, i.a(new String[]{permission}));
    }

    public static void b(Activity activity, String permission) {
        b(activity, i.a(new String[]{permission}));
    }

    public k a(String permission) {
        if (b == null) {
            b = new ArrayList<>(1);
        }

        b.add(permission);

        return this;
    }

    public static void b(Activity activity, String[] strArr) {
        b(activity, i.a(strArr));
    }

    public static void b(Activity activity, List<String> list) {
        activity.startActivityForResult(h.a(activity, list), c);
    }

    public k a(String[] strArr) {
        return a(i.a(strArr));
    }

    public k a(List<String> list) {
        if (b == null) {
            b = list;
        } else {
            b.addAll(list);
        }

        return this;
    }

    public void a(e_2 callback) {
        // A null Context, possible from b(Fragment), ends the request silently; the callback is
        // not called.
        if (a == null) {
            return;
        }

        boolean isDebugEnable = a(a);
        FragmentActivity fragmentActivity = i.b(a);
        // Each failed g.a check stops the request without calling the callback.
        if (!g.a(fragmentActivity, isDebugEnable)) {
            return;
        }

        if (!g.a(b, isDebugEnable)) {
            return;
        }

        if (isDebugEnable) {
            g.a(a, b, b());
            g.a(b);
            g.b(a, b);
        }
        g.b(b);
        if (isDebugEnable) {
            g.a(a, b);
        }
        // When i.b(a, b) returns true, the callback gets the full list with true and the handler
        // is never reached.
        if (i.b(a, b)) {
            if (callback != null) {
                callback.a(b, true);
            }
            return;
        }
        a().a(fragmentActivity, callback, b);
    }

    public static boolean a(Context context, String str) {
        return i.b(context, str);
    }

    public static List<String> a(Context context, String[] strArr) {
        return a(context, i.a(strArr));
    }

    public static List<String> a(Context context, List<String> list) {
        return i.a(context, list);
    }

    public static boolean a(Activity activity, String str) {
        return i.a(activity, str);
    }

    public static boolean a(Activity activity, String[] strArr) {
        return a(activity, i.a(strArr));
    }

    public static boolean a(Activity activity, List<String> list) {
        return i.a(activity, list);
    }

    public static void a(Fragment fragment) {
        a(fragment, (List<String>) null);
    }

    public static void a(Fragment fragment, String str) {
        a(fragment, i.a(new String[]{str}));
    }

    public static void a(Fragment fragment, String[] strArr) {
        a(fragment, i.a(strArr));
    }

    public static void a(Fragment fragment, List<String> list) {
        FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        fragment.startActivityForResult(h.a(activity, list), c);
    }
}
