/*
 * Runs the launch screen: it asks once for agreement to the service and privacy protocols, then
 * starts the app. The protocol step shows a dialog that cannot be cancelled. The two protocol
 * names in it are tappable links to web pages. Startup runs only after agreement, or at once when
 * agreement is already stored. It prepares storage if write permission is held and shows a saved
 * ad image. It copies the held user info onto the SDK user. For a logged-in user it also starts
 * device loading and a status check. It then either jumps straight to the main screen, when an
 * earlier splash already launched the app, or waits two seconds and opens the guide on first use
 * or the main screen otherwise. Flags in ActivityHolder and CloudWindowApp carry launch state
 * across activities.
 */
package com.garrevan.garrevan.view;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.baidu.location.LocationClient;
import com.garrevan.base.CloudWindowApp;
import com.garrevan.base.core.DialogWrapper;
import com.garrevan.base.define.AppConfig;
import com.garrevan.base.data.PreferenceUtils;
import com.garrevan.base.util.ActivityHolder;
import com.garrevan.base.util.ActivityRegistry;
import com.garrevan.base.util.DialogFactory;
import com.garrevan.base.util.FileUtil;
import com.garrevan.base.util.LogUtil;
import com.garrevan.base.util.PermissionUtil;
import com.garrevan.base.util.ToastUtil;
import com.garrevan.baseapp.R;
import com.garrevan.view.manager.DeviceStatusChecker;
import com.garrevan.view.manager.DisplayHelper;
import com.garrevan.garrevan.adapter.ActionIntents;
import com.garrevan.garrevan.adapter.DeviceBindApi;
import com.garrevan.garrevan.logic.AccountHolder;
import com.garrevan.garrevan.logic.StorageHelper;
import com.garrevan.garrevan.service.DeviceManager;
import com.ixritec.ralvitra.RalvitraSDK;
import com.ixritec.ralvitra.bean.export.User;

public class SplashActivity extends BaseActivity {
    protected static final String logTag = SplashActivity.class.getSimpleName();
    /**
     * Assigned in findViewById, and left null when the activity was already finishing, so every
     * use checks it first.
     */
    protected ImageView adImage;
    protected boolean adShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Marks globally that the splash has started; it is set before the base onCreate runs.
        ActivityHolder.splashStarted = true;
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PermissionUtil.REQUEST_STORAGE) {
            // The storage request expects two results. A shorter array or a denial of either one
            // only shows a toast: startup continues either way, and startAfterPermission prepares
            // storage only when write permission is actually held.
            if (grantResults.length < 2 || grantResults[0] != PackageManager.PERMISSION_GRANTED || grantResults[1] != PackageManager.PERMISSION_GRANTED) {
                ToastUtil.showToast(R.string.no_store_permission);
            }
            try {
                startAfterPermission();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected boolean isSupportImmersion() {
        return false;
    }

    /**
     * Releases the registry entry made while the protocol dialog was shown and marks the screen
     * ready to launch. It creates the storage folders only when write permission is held, then
     * runs the real startup. Exceptions go back to the caller, which prints them.
     */
    protected void startAfterPermission() throws Exception {
        ActivityRegistry.release();
        this.readyToLaunch = true;
        if (PermissionUtil.hasPermission(ActivityHolder.currentActivity, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            StorageHelper.prepare(AppConfig.BASE_DIR, AppConfig.SUB_DIR);
        }
        initAndLaunch();
    }

    @Override
    protected void findViewById() {
        // When the activity is already finishing, as loadViewLayout does on a brought-to-front
        // relaunch, no layout was set, so the lookup is skipped and adImage stays null.
        if (!isFinishing()) {
            this.adImage = findViewById(R.id.ad_img);
        }
    }

    @Override
    protected void handleMsg(Message msg) {
        // 1009 is a forced-offline notice with its text in obj. 9005 is an ad download success
        // with the file path in obj. 9006 is an ad failure with the reason in obj. Other codes are
        // ignored.
        switch (msg.what) {
            case 1009:
                handleForceOffline(msg);
                return;
            case 9005:
                handleAdResult(msg, true);
                return;
            case 9006:
                handleAdResult(msg, false);
                return;
            default:
                return;
        }
    }

    protected void handleAdResult(Message msg, boolean success) {
        if (success) {
            String path = (String) msg.obj;
            if (this.adImage != null) {
                // Loads the file named by the message path from the "AdPic" folder.
                this.adImage.setImageDrawable(FileUtil.loadDrawable("AdPic", path));
            }
            LogUtil.logInfo(logTag, "启动页广告获取成功！");
            return;
        }
        LogUtil.logWarn(logTag, "启动页广告获取失败  - " + msg.obj);
    }

    /**
     * Closes any open dialog and shows the server's message. It flags the forced logout globally
     * and clears the saved password so no automatic re-login uses it, then drops every SDK
     * connection.
     */
    protected void handleForceOffline(Message msg) {
        closeDialog();
        ToastUtil.showToast(this, (String) msg.obj);
        ActivityHolder.forceOffline = true;
        AccountHolder.savePassword("");
        RalvitraSDK.getMessageManager().disconnectAllConnections();
    }

    @Override
    protected void loadViewLayout() {
        // This flag means an existing splash is being brought back rather than started fresh, so
        // it finishes without setting a layout.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            LogUtil.logWarn(logTag, "Splash error, exit.");
            finish();
            return;
        }
        setContentView(R.layout.activity_splash);
    }

    @Override
    protected void processLogic() throws Exception {
        if (isFinishing()) {
            return;
        }
        // Always true here; subclasses can override isProtocolRequired to skip the dialog and go
        // straight to startAfterPermission.
        if (isProtocolRequired()) {
            if (PreferenceUtils.getBoolean("read_and_agree_protocol", false)) {
                startAfterPermission();
                return;
            }
            // Ask for agreement to the service and privacy protocols before starting
            ActivityRegistry.register("SplashActivity", this);
            this.readyToLaunch = false;
            this.dialog = DialogFactory.createDialog(this, 1);
            this.dialog.setCancelable(false);
            this.dialog.setCanceledOnTouchOutside(false);
            this.dialog.setTitle("");
            // The prompt is part one (formatted with the app name), then the service protocol
            // name, the joining word, the privacy protocol name, and part two. The indexes below
            // are character offsets into this string.
            String prompt = getResources().getString(R.string.splash_protocol_1, new Object[]{getResources().getString(R.string.app_name)}) + getResources().getString(R.string.user_service_protocol) + getResources().getString(R.string.and) + getResources().getString(R.string.data_private_protocol) + getResources().getString(R.string.splash_protocol_2);
            int indexUserService = getResources().getString(R.string.splash_protocol_1, new Object[]{getResources().getString(R.string.app_name)}).length();
            // Despite its name, indexAnd is where the privacy name starts, since it already
            // includes the joining word's length. Example: part one 10 chars, service name 6,
            // joining word 1: the service link covers 10 to 16 and indexAnd is 17.
            int indexAnd = (getResources().getString(R.string.user_service_protocol).length() + indexUserService) + getResources().getString(R.string.and).length();
            // End of the privacy name; with a 6-char name and indexAnd 17, the privacy link covers
            // 17 to 23.
            int indexDataPrivate = getResources().getString(R.string.data_private_protocol).length() + indexAnd;
            SpannableString spannableString = new SpannableString(prompt);
            // Each link opens the in-app web screen with the protocol's URL and uses its name as
            // the title.
            ClickableSpan userServiceClickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    SplashActivity.this.startActivity(ActionIntents.createActionIntent("app_web").putExtra("url", SplashActivity.this.getString(R.string.url_register)).putExtra("title", SplashActivity.this.getString(R.string.user_service_protocol)));
                }
            };
            ClickableSpan dataPrivateClickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    SplashActivity.this.startActivity(ActionIntents.createActionIntent("app_web").putExtra("url", SplashActivity.this.getString(R.string.url_data_private)).putExtra("title", SplashActivity.this.getString(R.string.data_private_protocol)));
                }
            };
            spannableString.setSpan(userServiceClickableSpan, indexUserService, indexUserService + getResources().getString(R.string.user_service_protocol).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(dataPrivateClickableSpan, indexAnd, indexDataPrivate, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // These spans override drawing so both links use the skip colour without an underline.
            // They cover exactly the same ranges as the clickable spans.
            UnderlineSpan userServiceUnderlineSpan = new UnderlineSpan() {
                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    ds.setColor(SplashActivity.this.getResources().getColor(R.color.skip));
                    ds.setUnderlineText(false);
                }
            };
            UnderlineSpan dataPrivateUnderlineSpan = new UnderlineSpan() {
                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    ds.setColor(SplashActivity.this.getResources().getColor(R.color.skip));
                    ds.setUnderlineText(false);
                }
            };
            spannableString.setSpan(userServiceUnderlineSpan, indexUserService, indexUserService + getResources().getString(R.string.user_service_protocol).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(dataPrivateUnderlineSpan, indexAnd, indexDataPrivate, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            TextView contentTextView = this.dialog.getContentView();
            contentTextView.setText(spannableString);
            // Without LinkMovementMethod the clickable spans get no taps.
            contentTextView.setMovementMethod(LinkMovementMethod.getInstance());
            contentTextView.setHighlightColor(ContextCompat.getColor(this, R.color.cd));
            this.dialog.setNegativeButton(getString(R.string.think_about_it), new DialogWrapper.OnClickListener() {
                @Override
                public void onClick() {
                    // Declining waits 200 ms, tells the location SDK that privacy was not agreed,
                    // and closes the splash. Nothing is stored, so the dialog appears again on the
                    // next launch.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            LocationClient.setAgreePrivacy(false);
                            SplashActivity.this.finish();
                        }
                    }, 200);
                }
            });

            this.dialog.setPositiveButton(getString(R.string.read_and_agree), new DialogWrapper.OnClickListener() {
                @Override
                public void onClick() {
                    try {
                        // Notifies the application of the agreement when a context is held. It
                        // then stores the flag so later launches skip the dialog, and continues
                        // startup. A failure is only printed, and the splash stays open.
                        if (ActivityHolder.appContext != null) {
                            ((CloudWindowApp) ActivityHolder.appContext).onPrivacyAgreed();
                        }
                        PreferenceUtils.putBooleans(new String[]{"read_and_agree_protocol"}, new Boolean[]{Boolean.valueOf(true)});
                        startAfterPermission();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            this.dialog.show();
            return;
        }
        startAfterPermission();
    }

    protected boolean isProtocolRequired() {
        return true;
    }

    /**
     * Later steps read PreferenceUtils and AccountHolder.user, so init and syncUserInfo run before
     * them.
     */
    protected void initAndLaunch() {
        DeviceBindApi.setBasePath(AppConfig.BASE_DIR);
        String fileName = PreferenceUtils.getString("adFileName", null);
        if (fileName != null && this.adImage != null) {
            this.adImage.setImageDrawable(FileUtil.loadDrawable("AdPic", fileName));
        }
        DisplayHelper.init(this);
        LogUtil.deleteOldLogs();
        PreferenceUtils.init();
        syncUserInfo();
        String openId = AccountHolder.user.getOpenId();
        String password = AccountHolder.user.getPassword();
        // Device work runs only when both the openId and the password are non-empty.
        if (!(TextUtils.isEmpty(openId) || TextUtils.isEmpty(password))) {
            // Local devices are loaded on a separate thread, and only when the manager holds none
            // yet.
            if (DeviceManager.getInstance().snapshotDevices().isEmpty()) {
                new Thread("InitDevice") {
                    @Override
                    public void run() {
                        DeviceManager.getInstance().loadLocalDevices();
                    }
                }.start();
            }
            // The status check runs on this thread only when the server is connected; its duration
            // in ms is logged.
            if (RalvitraSDK.getMessageManager().isServerConnected()) {
                long checkStatusBegin = System.currentTimeMillis();
                DeviceStatusChecker.getInstance().checkAll();
                LogUtil.logInfo(logTag, "检查设备状态用时：" + (System.currentTimeMillis() - checkStatusBegin));
            }
        }
        // Guarded by the inFront flag, so runInFront is called once while the flag stays true.
        if (!CloudWindowApp.inFront) {
            CloudWindowApp.inFront = true;
            RalvitraSDK.getMessageManager().runInFront();
        }
        // An earlier splash already finished launching in this process. This one refreshes the
        // device list if connected and goes to the main screen at once, with no delay.
        if (CloudWindowApp.launched) {
            if (RalvitraSDK.getMessageManager().isServerConnected()) {
                DeviceBindApi.requestDeviceList();
            }
            startActivity(ActionIntents.createActionIntent("app_main"));
            finish();
            return;
        }
        // Set before the delay so a splash that starts meanwhile takes the quick path above.
        CloudWindowApp.launched = true;
        // After 2000 ms, the guide opens only when showGuide is true and firstUse is unset or
        // true; firstUse is then stored as false. Every other case opens the main screen. A failed
        // start is logged and the splash still finishes.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent;
                if (SplashActivity.this.showGuide()) {
                    if (PreferenceUtils.getBoolean("firstUse", true)) {
                        intent = ActionIntents.createActionIntent("app_guide");
                        PreferenceUtils.putBooleans(new String[]{"firstUse"}, new Boolean[]{Boolean.valueOf(false)});
                    } else {
                        intent = ActionIntents.createActionIntent("app_main");
                    }
                } else {
                    intent = ActionIntents.createActionIntent("app_main");
                }
                try {
                    SplashActivity.this.startActivity(intent);
                } catch (Exception e) {
                    LogUtil.logError(SplashActivity.logTag, "processLogic2 error:" + e.getMessage());
                }
                SplashActivity.this.finish();
            }
        }, 2000);
    }

    protected boolean showGuide() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is swallowed on press, so the splash cannot be left with back while the
        // dialog or the delay is pending.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Copies the held user info onto the SDK's current user. Both openId and uid take the held
     * uid.
     */
    private void syncUserInfo() {
        User u = RalvitraSDK.getCurrentUser();
        u.setOpenId(ActivityHolder.userInfo.getUid());
        u.setUid(ActivityHolder.userInfo.getUid());
        u.setLoginName(ActivityHolder.userInfo.getLoginName());
        u.setUsername(ActivityHolder.userInfo.getUsername());
        u.setNickname(ActivityHolder.userInfo.getNickname());
        u.setTelephone(ActivityHolder.userInfo.getTelephone());
        u.setPassword(ActivityHolder.userInfo.getPassword());
        u.setAvatar(ActivityHolder.userInfo.getAvatar());
        u.setSubscribe(ActivityHolder.userInfo.getSubscribe());
        u.setEmail(ActivityHolder.userInfo.getEmail());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Releases the registry entry in case the activity is destroyed while the protocol dialog
        // is still open.
        ActivityRegistry.release();
        super.onDestroy();
    }
}
