/*
 * Shows today's step count, read from the database, next to a target step count kept in
 * preferences, which defaults to 7000. Both values are read again on every resume, so changes made
 * elsewhere appear when the screen returns. processLogic hides the step views and the target
 * button when StepSupportChecker reports that counting is not supported. A numeric dialog edits
 * the target: the value must lie in 1..500000, is saved as text and updates the label, and message
 * 1037 is sent only when the saved text changes.
 */
package com.garrevan.garrevan.view;

import android.annotation.SuppressLint;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gyf.barlibrary.ImmersionBar;
import com.garrevan.base.core.DialogWrapper;
import com.garrevan.base.core.MessageHub;
import com.garrevan.base.data.DBUtil;
import com.garrevan.base.data.PreferenceUtils;
import com.garrevan.base.util.StepSupportChecker;
import com.garrevan.base.util.ToastUtil;
import com.garrevan.baseapp.R;

public class MeHealthActivity extends BaseActivity {
    private TextView todaySteps;
    private TextView targetSteps;
    private RelativeLayout stepContainer;
    private LinearLayout notSupportLayout;
    private View setTargetButton;
    private int todayStepCount;
    /**
     * The preference key; its value is stored as a decimal string, not an int.
     */
    public static final String TARGET_STEPS_KEY = "_targetSteps_";

    @Override
    protected void findViewById() {
        this.todaySteps = findViewById(R.id.today_steps);
        this.targetSteps = findViewById(R.id.target_steps);
        this.stepContainer = findViewById(R.id.step_container);
        this.notSupportLayout = findViewById(R.id.not_support_ll);
        this.setTargetButton =  findViewById(R.id.set_target_step);
    }
    @Override
    protected void initImmersionBar() {
        mImmersionBar = ImmersionBar.with(this);
        mImmersionBar.init();
    }
    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_health);
    }
    @SuppressLint({"StringFormatInvalid", "StringFormatMatches"})
    @Override
    protected void onResume() {
        super.onResume();
        String targetSteps = PreferenceUtils.getString(TARGET_STEPS_KEY,"7000");
        todayStepCount =  DBUtil.getInstance().getTodayStepCount();
        todaySteps.setText(String.valueOf(todayStepCount));
        // The target string is formatted into the R.string.step text.
        this.targetSteps.setText(getString(R.string.step,targetSteps));
    }
    @Override
    protected void processLogic() throws Exception {
        StepSupportChecker checker = new StepSupportChecker(this);
        // On unsupported devices the set-target button is hidden as well; the supported branch
        // leaves the button as the layout sets it.
        if (!checker.isSupported()) {
             stepContainer.setVisibility(View.GONE);
             notSupportLayout.setVisibility(View.VISIBLE);
             setTargetButton.setVisibility(View.GONE);
        }else{

            stepContainer.setVisibility(View.VISIBLE);
             notSupportLayout.setVisibility(View.GONE);
        }
    }
    /**
     * Reacts only to the set_target_step id; other views are ignored.
     */
    public void processClick(View v) {
        final int id = v.getId();
        if (id == R.id.set_target_step) {
            // Captured before the dialog opens so that onConfirm can tell whether the value
            // changed.
            final String oldTargetSteps = PreferenceUtils.getString(TARGET_STEPS_KEY, "7000");
            DialogWrapper.Builder builder = new DialogWrapper.Builder(this, true);
            builder.setTitle(R.string.dialog_title);
            final EditText input = builder.getInputView();
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
            input.setText(oldTargetSteps);
            // Caps input at six digits (at most 999999); the range check below narrows that to
            // 500000.
            builder.setMaxLength(6);
            builder.setPositiveButton(R.string.confirm, new DialogWrapper.OnConfirmListener() {
                @SuppressLint({"StringFormatInvalid", "StringFormatMatches"})
                @Override
                public void onConfirm() {
                    String targetSteps = input.getText().toString();
                    int targetStep;
                    try {
                        // Empty input throws NumberFormatException and shows the range toast.
                        targetStep = Integer.valueOf(targetSteps);
                    } catch (NumberFormatException e) {
                        ToastUtil.showToast(MeHealthActivity.this, R.string.step_range);
                        return;
                    }
                    // For example, 600000 and 0 are both rejected, while 1 and 500000 are
                    // accepted.
                    if (targetStep > 500000 || targetStep <= 0) {
                        ToastUtil.showToast(MeHealthActivity.this, R.string.step_range);
                        return;
                    }
                    // Saves the parsed number, so input "07000" is stored as "7000".
                    PreferenceUtils.putStrings(new String[] { TARGET_STEPS_KEY }, new String[] { String.valueOf(targetStep) });
                    MeHealthActivity.this.targetSteps.setText(getString(R.string.step,targetStep));
                    todayStepCount = DBUtil.getInstance().getTodayStepCount();
                    // The comparison is on text: entering 7000 when "7000" is stored sends no
                    // message.
                    if (!String.valueOf(targetStep).equals(oldTargetSteps)) {
                        MessageHub.sendMsg(1037);
                    }
                }
            });
            builder.show();
        }
    }
}
