/*
 * Base activity that gives subclasses a fixed setup order and a shared message handler. onCreate
 * applies window flags, records itself as the current activity and registers its MessageHub for
 * broadcasts. It then calls the subclass hooks in order: loadViewLayout, findViewById, setListener
 * and processLogic. The handler consumes a few message codes itself and passes the rest to
 * handleRootMsg, and onDestroy closes the dialog and unregisters the handler.
 */
package com.garrevan.base.core;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.FragmentActivity;

import butterknife.ButterKnife;

import com.gyf.barlibrary.ImmersionBar;
import com.garrevan.base.R;
import com.garrevan.base.errorcode.ErrorCodeManager;
import com.garrevan.base.util.ActivityHolder;
import com.garrevan.base.util.DialogFactory;
import com.garrevan.base.util.IRDeviceGlobal;
import com.garrevan.base.util.LogUtil;
import com.garrevan.base.util.ToastUtil;
import com.ixritec.ralvitra.bean.SenderMessage;

import org.json.JSONObject;

public class RootActivity extends FragmentActivity {
    protected static String TAG = RootActivity.class.getSimpleName();
    /**
     * A static field that holds the most recently created or resumed activity. It is cleared when
     * that activity is destroyed.
     */
    protected static Context context = null;
    public LayoutInflater inflater;
    protected Bundle savedInstanceState;
    protected DialogWrapper dialog = null;
    protected DialogWrapper infoDialog = null;
    protected ImmersionBar mImmersionBar;
    /**
     * Returns true for every message, so Handler.handleMessage is never reached. Codes 1001 and
     * 1021 always close the dialog and finish, and 2078 is consumed here. Code 9009 finishes only
     * when the sender's from equals ActivityHolder.exitFrom; otherwise it falls through to
     * handleRootMsg.
     */
    protected MessageHub handler = new MessageHub(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1001:
                case 1021:
                    closeDialog();
                    exit();
                    return true;
                case 2078:
                    if (!IRDeviceGlobal.removeTimerTipShown) { //避免重复弹出
                        // The flag lives in IRDeviceGlobal, so the toast is shown once across all
                        // activities, not once per activity.
                        IRDeviceGlobal.removeTimerTipShown = true;
                        Object obj = msg.obj;
                        if (obj instanceof String) {
                            String str = (String) obj;
                            if (str != null) {
                                ToastUtil.showToast(ToastUtil.getString(R.string.ir_tip_remove_timer_tasks, str));
                            }
                        }
                    }
                    return true;
                case 9009:
                    SenderMessage sender = (SenderMessage) msg.obj;
                    if (sender != null) {
                        String from = ActivityHolder.exitFrom;
                        if (from != null && from.equals(sender.getFrom())) {
                            closeDialog();
                            exit();
                            return true;
                        }
                    }
            }
            handleRootMsg(msg);
            return true;
        }
    });

    /**
     * ButterKnife.bind must follow loadViewLayout, since it binds to the content view the subclass
     * sets there. Exceptions from processLogic are logged so creation still completes, but
     * exceptions from the other hooks propagate.
     */
    private void initView() {
        loadViewLayout();
        if (isSupportImmersion()) {
            initImmersionBar();
        }
        ButterKnife.bind(this);
        findViewById();
        setListener();
        try {
            processLogic();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.logMessage(TAG, "processLogic()出现了异常 " + e.getMessage());
        }
    }

    /**
     * Adds this activity's handler to MessageHub's static list, so it receives every broadcast
     * from any sender until removeSelf.
     */
    protected void addSelf() {
        handler.addSelf(handler);
    }

    public void closeDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public void exit() {
        finish();
    }

    public DialogWrapper getDialog() {
        return dialog;
    }

    protected void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm.isActive() && getCurrentFocus() != null) {
            if (getCurrentFocus().getWindowToken() != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    protected void initImmersionBar() {
        mImmersionBar = ImmersionBar.with(this);
        mImmersionBar.init();
    }

    /**
     * 加载完布局文件之后，通过该函数可以初始化控件
     */
    protected void findViewById() {
    }

    /**
     * Receives each message the callback does not consume; empty by default.
     */
    protected void handleRootMsg(Message msg) {
    }

    /**
     * 是否支持沉浸式状态栏
     *
     * @return true支持 false不支持
     */
    protected boolean isSupportImmersion() {
        return ActivityHolder.immersionEnabled;
    }

    /**
     * 加载Layout文件 子类重写中一般需要调用setContentView()加载布局
     */
    protected void loadViewLayout() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // On one device brand a theme is set, which must happen before super.onCreate creates the
        // window.
        if ((Build.BRAND.equalsIgnoreCase("meizu"))) {
            setTheme(R.style.AppThemeActivityChangeNoAnimation);
        }
        super.onCreate(savedInstanceState);
        // These window changes run before initView, because requestWindowFeature must be called
        // before the subclass adds content with setContentView.
        if (ActivityHolder.fullScreenEnabled) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE;
            getWindow().setAttributes(params);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager
                    .LayoutParams.FLAG_FULLSCREEN);
            if (android.os.Build.VERSION.SDK_INT >= 19) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
        this.savedInstanceState = savedInstanceState;
        context = this;
        //保存当前activity
        ActivityHolder.currentActivity = this;
        inflater = LayoutInflater.from(this);
        addSelf();
        initView();
    }

    @Override
    protected void onDestroy() {
        closeDialog();
        super.onDestroy();
        // Clears the static reference only if no other activity has replaced it since.
        if (context == this) {
            context = null;
        }
        removeSelf();
        if (mImmersionBar != null) {
            mImmersionBar.destroy();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        hideKeyboard();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resuming makes this the current activity again after another one was in front.
        context = this;
        ActivityHolder.currentActivity = this;
    }

    /**
     * 处理业务逻辑
     * 子类从该函数入手处理业务逻辑
     */
    protected void processLogic() throws Exception {
    }

    /**
     * Pending messages are dropped before unregistering, so none reach a destroyed activity.
     */
    protected void removeSelf() {
        handler.removeCallbacksAndMessages(null);
        handler.removeSelf(handler);
    }

    /**
     * Each call closes a dialog that is still showing, then creates a new one and keeps its
     * reference for closeDialog.
     */
    public void showDialog(String msg) {
        closeDialog();
        dialog = DialogFactory.createLoadingDialog(this);
        dialog.setMessage(msg);
        dialog.show();
    }

    /**
     * A String is shown as is. For a JSONObject, its "code" is turned into text by
     * ErrorCodeManager. Any other type, or a null message, shows nothing, and exceptions are
     * printed, not thrown.
     */
    protected void showErrorMsg(Object error) {
        if (error != null) {
            try {
                String errMsg = null;
                if (error instanceof String) {
                    errMsg = (String) error;
                } else if (error instanceof JSONObject) {
                    JSONObject json = (JSONObject) error;
                    String code = json.optString("code", null);
                    errMsg = ErrorCodeManager.getInstance().getMessage(code);
                }
                if (errMsg != null) {
                    LogUtil.logError(TAG, "showErrorMsg");
                    ToastUtil.showToast(errMsg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * @param cancelable true可以用手机back键或点击dialog
     *                   外面的区域来关闭对话框
     */
    public void showDialog(String msg, int style, boolean cancelable) {
        // Follows the same replace-then-show order as showDialog(String), and also sets style and
        // cancelable before the dialog is shown.
        closeDialog();
        dialog = DialogFactory.createLoadingDialog(this);
        dialog.setMessage(msg);
        dialog.setStyle(style);
        dialog.setCancelable(cancelable);
        dialog.show();
    }

    protected void setListener() {
    }
}
