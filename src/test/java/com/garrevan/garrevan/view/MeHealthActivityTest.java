/*
 * Robolectric tests of MeHealthActivity, the screen showing today's steps and a daily target. The
 * screen's layout depends on whether a step counter sensor was registered through the
 * SensorManager shadow before it is built. The first test stores today's count by inserting a row
 * in the step table under a date in DBUtil.STEP_DATE_FORMAT. setTarget changes the target through
 * the edit dialog, found by its confirm text with clickText. Checks then read both the screen and
 * PreferenceUtils under MeHealthActivity.TARGET_STEPS_KEY.
 */
package com.garrevan.garrevan.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.garrevan.base.core.DialogWrapper;
import com.garrevan.base.data.CloudDbHelper;
import com.garrevan.base.define.Constant;
import com.garrevan.base.data.DBUtil;
import com.garrevan.base.data.DbConstants;
import com.garrevan.base.data.PreferenceUtils;
import com.garrevan.base.util.ActivityHolder;
import com.garrevan.base.util.ToastUtil;
import com.garrevan.baseapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** The step screen: today's steps, the daily target and its range, phones without a step counter. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MeHealthActivityTest {
    /**
     * The Robolectric application, which is new for each test.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void useThisApplicationsDatabase() {
        // Set before any activity is built, so the database and log code it reaches use this
        // test's application and files directory.
        ActivityHolder.appContext = context;
        Constant.logDir = context.getFilesDir() + "/log";
    }

    /**
     * Without this call the phone has no step counter, and the not-supported layout shows instead.
     */
    private void addStepCounter() {
        SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER));
    }

    private static String text(MeHealthActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Opens the target dialog, types the value and confirms. */
    private static void setTarget(MeHealthActivity a, String value) {
        // The EditDialog is taken from ShadowDialog right after the click, so it must be the
        // newest dialog.
        a.findViewById(R.id.set_target_step).performClick();
        DialogWrapper.EditDialog dialog = (DialogWrapper.EditDialog) ShadowDialog.getLatestDialog();
        dialog.getEditText().setText(value);
        clickText(dialog.getWindow().getDecorView(), a.getString(R.string.confirm));
    }

    /**
     * Depth-first search for a shown TextView whose text matches exactly, returning what
     * performClick returns. A match whose performClick returns false does not stop the search, so
     * later children are still tried. It returns false when nothing clicked.
     */
    private static boolean clickText(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) {
            return v.performClick();
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (clickText(g.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void showsTodaysStepsAndTheTargetAndSetsANewTarget() {
        addStepCounter();
        ContentValues cv = new ContentValues();
        // The date is formatted with the same pattern the screen uses for today, so 4321 counts as
        // today's steps.
        cv.put(DbConstants.STEP_DATE_COL, ToastUtil.formatTime(System.currentTimeMillis(), DBUtil.STEP_DATE_FORMAT));
        cv.put(DbConstants.STEP_COUNT_STEP_COL, 4321);
        new CloudDbHelper(context).insertRow(DbConstants.STEP_COUNT_TABLE, null, cv);

        MeHealthActivity a = Robolectric.buildActivity(MeHealthActivity.class).setup().get();

        assertEquals(View.VISIBLE, a.findViewById(R.id.step_container).getVisibility());
        assertEquals("4321", text(a, R.id.today_steps));
        // No target has been saved yet, so the screen shows the default of 7000.
        assertEquals(a.getString(R.string.step, "7000"), text(a, R.id.target_steps));

        setTarget(a, "8000");
        assertEquals(a.getString(R.string.step, "8000"), text(a, R.id.target_steps));
        // The new target is stored as the string "8000".
        assertEquals("8000", PreferenceUtils.getString(MeHealthActivity.TARGET_STEPS_KEY, null));
    }

    @Test
    public void aTargetOutsideOneTo500000IsRefused() {
        addStepCounter();
        MeHealthActivity a = Robolectric.buildActivity(MeHealthActivity.class).setup().get();

        // 0 is below the range, 600000 is above it, and "" has no number. Each must give the
        // step_range toast and leave 7000 shown.
        for (String value : new String[]{"0", "600000", ""}) {
            // Clearing the toasts first makes the latest toast come from this attempt only; the
            // value is the assert message, so a failure names the input.
            ShadowToast.reset();
            setTarget(a, value);
            assertEquals(value, a.getString(R.string.step_range), ShadowToast.getTextOfLatestToast());
            assertEquals(a.getString(R.string.step, "7000"), text(a, R.id.target_steps));
        }
        // With "7000" as the fallback, this passes whether nothing was saved or 7000 was.
        assertEquals("7000", PreferenceUtils.getString(MeHealthActivity.TARGET_STEPS_KEY, "7000"));
    }

    @Test
    public void withoutAStepCounterTheNotSupportedLayoutShows() {
        // No sensor is added, so step_container and set_target_step hide and not_support_ll shows.
        MeHealthActivity a = Robolectric.buildActivity(MeHealthActivity.class).setup().get();

        assertEquals(View.GONE, a.findViewById(R.id.step_container).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.not_support_ll).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.set_target_step).getVisibility());
    }
}
