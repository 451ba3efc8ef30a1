package com.garrevan.garrevan.view;

import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrevan.base.core.MessageHub;
import com.garrevan.base.util.FileUtil;
import com.garrevan.base.util.ToastUtil;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.logic.AccountHolder;
import com.ixritec.ralvitra.RalvitraSDK;
import com.ixritec.ralvitra.bean.export.User;

/**
 * My account: the signed-in account's avatar, nickname, phone and login name, and logging out.
 * The product's subclass passes the results of account changes (1050 done, 1051 failed) to
 * handleResult.
 */
public class MyAccountActivity extends BaseActivity implements View.OnClickListener {
    protected ImageView avatarImage;
    protected TextView nicknameText;
    protected TextView phoneText;
    protected TextView accountText;

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_my_account);
    }

    @Override
    protected void findViewById() {
        ((TextView) findViewById(R.id.title)).setText(R.string.my_account);
        avatarImage = findViewById(R.id.account_avatar);
        nicknameText = findViewById(R.id.account_nickname);
        phoneText = findViewById(R.id.account_phone);
        accountText = findViewById(R.id.account_name);
    }

    @Override
    protected void setListener() {
        findViewById(R.id.account_logout).setOnClickListener(this);
    }

    @Override
    protected void processLogic() {
        showAccount();
    }

    protected void showAccount() {
        User user = AccountHolder.user;
        nicknameText.setText(user.getNickname());
        phoneText.setText(user.getTelephone());
        accountText.setText(user.getLoginName());
        String avatar = user.getAvatar();
        // The file name is the part after the last slash: a/b/c.png gives c.png, looked up in the
        // Avatar folder.
        String name = TextUtils.isEmpty(avatar) ? null : avatar.substring(avatar.lastIndexOf("/") + 1);
        if (name != null && FileUtil.exists("Avatar", name)) {
            avatarImage.setImageDrawable(FileUtil.loadDrawable("Avatar", name));
        } else {
            // The default picture is shown when no avatar is set or its file is not kept on the
            // device.
            avatarImage.setImageResource(R.drawable.me_ic_login);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.account_logout) {
            logout();
        }
    }

    /** Ends the session: the password is dropped, the client disconnects, every screen is told (1021). */
    protected void logout() {
        // The empty password makes isLoggedIn false, and it is saved and handed to the client as
        // well.
        AccountHolder.savePassword("");
        RalvitraSDK.getMessageManager().disconnectAllConnections();
        // Sent before finish, so the screens still open learn of the logout.
        MessageHub.sendMsg(1021);
        finish();
    }

    /** Result of an account change: ok shows it again, otherwise the server's reason is shown. */
    protected void handleResult(Message msg, boolean ok) {
        if (ok) {
            showAccount();
        } else if (msg.obj instanceof String) {
            // Only a String reason is shown; any other failure shows nothing.
            ToastUtil.showToast((String) msg.obj);
        }
    }
}
