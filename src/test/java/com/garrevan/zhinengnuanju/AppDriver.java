/*
 * Helpers that drive Robolectric activities the way Android would: they resolve intents through
 * the package manager, build and set up the target activity, and run the main looper so that
 * posted work happens. Tests chain launch or start with follow, which takes the intent the
 * previous screen sent. They use await to poll conditions fed by background threads. click and
 * texts walk the view tree depth first and skip any view that is not VISIBLE, together with all
 * its children.
 */
package com.garrevan.zhinengnuanju;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Starts the app's screens the way Android does: from the launcher, then by the intents they send. */
public class AppDriver {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the screen the launcher opens. */
    public static Activity launch() throws Exception {
        // The launcher intent comes from the package manager for this package; start then resolves
        // it like any other intent.
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return start(intent);
    }

    /** Starts the activity Android resolves the intent to. */
    public static Activity start(Intent intent) throws Exception {
        // MATCH_DEFAULT_ONLY keeps only activities that accept the default category, as an
        // implicit startActivity requires. If nothing matches, the test fails with the intent in
        // the message.
        ResolveInfo info = app().getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (info == null) {
            throw new AssertionError("no screen for " + intent);
        }
        ActivityInfo ai = info.activityInfo;
        // For an activity-alias, targetActivity names the class to build; otherwise name is the
        // class itself.
        String name = ai.targetActivity != null ? ai.targetActivity : ai.name;
        Class<? extends Activity> cls = Class.forName(name).asSubclass(Activity.class);
        // setup() runs the activity through create, start, post-create, resume and visible in
        // order. idle() then runs whatever those steps posted to the main looper.
        Activity a = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return a;
    }

    /** Follows the next screen the activity opened; null if none. */
    public static Activity follow(Activity from) throws Exception {
        // getNextStartedActivity removes the intent from the shadow's queue, so each started
        // screen can be followed only once.
        Intent next = shadowOf(from).getNextStartedActivity();
        return next == null ? null : start(next);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until the condition holds (10 s at most: network replies come from threads). */
    public static void await(String what, java.util.function.BooleanSupplier condition) {
        // The condition is checked before the first pass, so one that already holds returns at
        // once. Each later pass drains the main looper, so callbacks posted by worker threads run,
        // then sleeps 10 ms of real time.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Clicks the first shown button or text with this text under root. */
    public static boolean click(View root, String text) {
        // A hidden view ends the search for its whole subtree, so text inside hidden containers is
        // never clicked.
        if (root.getVisibility() != View.VISIBLE) {
            return false;
        }
        // Button extends TextView, so buttons match here too. The text must match exactly;
        // contentEquals compares against any CharSequence the view holds.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            root.performClick();
            idle();
            return true;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                // Children are tried in index order and the first match ends the search, so a
                // later view with the same text is never clicked.
                if (click(g.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The shown texts under root, in layout order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) {
                // Buttons are wrapped in brackets so they can be told apart from plain text; empty
                // or null texts are left out.
                out.add((v instanceof Button ? "[" + t + "]" : t.toString()));
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }
}
