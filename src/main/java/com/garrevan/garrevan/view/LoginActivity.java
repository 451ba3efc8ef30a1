/*
 * Checks the typed account and password, asks the IoT client to log in, and then waits for the
 * hub's answer. Two flags mark which request is in flight, so handleMsg reacts only to results
 * that follow this screen's own request. Password login ends on 1007 or 1010. WeChat login waits
 * for the server's account (1003) and then logs that account in to the cloud, or shows the failure
 * text.
 */
package com.garrevan.garrevan.view;

import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.garrevan.base.core.MessageHub;
import com.garrevan.base.define.AppConfig;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.logic.AccountHolder;
import com.ixritec.ralvitra.RalvitraSDK;
import com.ixritec.ralvitra.bean.export.User;

/**
 * The login screen ("app_login"): account and password, logged in through the IoT client. On
 * success (the client has made the account the current one before 1007) the screens are told with
 * 1003 (the user) and the screen closes, back to where it was opened. WeChat login sends an auth
 * request to the WeChat app; WXEntryActivity reports its outcome (1042-1044).
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
    protected EditText accountEdit;
    protected EditText passwordEdit;
    protected TextView errorText;
    /**
     * True from the call to RalvitraSDK.login until 1007 or 1010 arrives; while it is false,
     * connection messages caused elsewhere are ignored.
     */
    private boolean loggingIn = false;
    /**
     * True from sending the WeChat request until 1003 or one of the failure codes arrives.
     */
    private boolean wechatPending = false;

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_login);
    }

    @Override
    protected void findViewById() {
        accountEdit = findViewById(R.id.login_account);
        passwordEdit = findViewById(R.id.login_password);
        errorText = findViewById(R.id.login_error);
        ((TextView) findViewById(R.id.title)).setText(R.string.me_login);
    }

    @Override
    protected void setListener() {
        findViewById(R.id.login_btn).setOnClickListener(this);
        findViewById(R.id.login_wechat).setOnClickListener(this);
    }

    @Override
    protected void processLogic() {
        // Fills in the account field with the saved login name; the field stays blank when none is
        // kept.
        String name = AccountHolder.user.getLoginName();
        if (!TextUtils.isEmpty(name)) {
            accountEdit.setText(name);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.login_btn) {
            login();
        } else if (v.getId() == R.id.login_wechat) {
            loginByWechat();
        }
    }

    protected void login() {
        hideKeyboard();
        // The account is trimmed but the password is taken as typed, so any spaces in it count.
        String account = accountEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString();
        if (TextUtils.isEmpty(account)) {
            showError(getString(R.string.tip_input_account));
            return;
        }
        if (TextUtils.isEmpty(password)) {
            showError(getString(R.string.tip_input_password));
            return;
        }
        // The checks run in order: empty account, empty password, then network. The first one that
        // fails shows its text, and nothing is sent.
        if (!NetworkUtil.isNetworkAvailable(this)) {
            showError(getString(R.string.tip_network_unavailable));
            return;
        }
        errorText.setVisibility(View.GONE);
        loggingIn = true;
        showDialog(getString(R.string.tip_title_logining));
        RalvitraSDK.login(new User(account, password));
    }

    protected void loginByWechat() {
        IWXAPI api = WXAPIFactory.createWXAPI(this, AppConfig.wechatAppId, true);
        // Without the WeChat app, no request is sent and wechatPending stays false.
        if (!api.isWXAppInstalled()) {
            showError(getString(R.string.tip_wechat_not_installed));
            return;
        }
        errorText.setVisibility(View.GONE);
        wechatPending = true;
        api.registerApp(AppConfig.wechatAppId);
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // The package name goes with the request as its state.
        req.state = getPackageName();
        api.sendReq(req);
    }

    @Override
    protected void handleMsg(Message msg) {
        switch (msg.what) {
            case 1007:
                // connected to the cloud with the account, which is already the current one
                if (loggingIn) {
                    loggingIn = false;
                    closeDialog();
                    // The account the client has already made current is passed on to the other
                    // screens.
                    MessageHub.sendMsg(1003, AccountHolder.user);
                    finish();
                }
                break;
            case 1010:
                // the server refused the login
                if (loggingIn) {
                    loggingIn = false;
                    closeDialog();
                    // A String in msg.obj is the server's reason; anything else, or an empty text,
                    // shows the generic failure message.
                    String reason = msg.obj instanceof String ? (String) msg.obj : null;
                    showError(TextUtils.isEmpty(reason) ? getString(R.string.tip_login_failed) : reason);
                }
                break;
            case 1003:
                // the server took the WeChat authorisation: the account logs in to the cloud too
                if (wechatPending) {
                    wechatPending = false;
                    closeDialog();
                    // The account the server returned for the WeChat authorisation is handed to
                    // the client, and the screen closes without waiting for 1007.
                    RalvitraSDK.login((User) msg.obj);
                    finish();
                }
                break;
            case 1004:
            case 1042:
            case 1043:
            case 1044:
                if (wechatPending) {
                    wechatPending = false;
                    closeDialog();
                    // These codes carry the failure text in msg.obj.
                    showError((String) msg.obj);
                }
                break;
            default:
                break;
        }
    }

    protected void showError(String text) {
        errorText.setText(text);
        errorText.setVisibility(View.VISIBLE);
    }
}
