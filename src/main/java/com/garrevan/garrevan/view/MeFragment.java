package com.garrevan.garrevan.view;

import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gyf.barlibrary.ImmersionBar;
import com.garrevan.base.core.DialogWrapper;
import com.garrevan.base.define.AppConfig;
import com.garrevan.base.domain.AppVersion;
import com.garrevan.base.util.ActivityHolder;
import com.garrevan.base.util.DialogFactory;
import com.garrevan.base.util.FileUtil;
import com.garrevan.base.util.LogUtil;
import com.garrevan.base.util.MsgParser;
import com.garrevan.base.util.NetworkUtil;
import com.garrevan.base.util.ToastUtil;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.ActionIntents;
import com.garrevan.garrevan.adapter.DeviceBindApi;
import com.garrevan.garrevan.logic.AccountHolder;
import com.garrevan.garrevan.service.AppVersionUtil;
import com.ixritec.ralvitra.RalvitraSDK;
import com.ixritec.ralvitra.bean.export.User;
import com.ixritec.ralvitra.util.export.Constant;

/**
 * The "Me" tab shows the account, the version status and an unread-message dot. It routes each row
 * to its screen, and sends logged-out users to login for rows tied to an account.
 */
public class MeFragment extends BaseFragment implements View.OnClickListener {
    private static final String logTag = MeFragment.class
            .getSimpleName();

    private ImageView avatarImage;
    private TextView nicknameText;
    private View chargingLayout;
    private View serviceProtocolLayout;
    private View privacyProtocolLayout;
    private View messageSetLayout;
    private LinearLayout handAddLayout;
    private View aboutLayout;
    private View versionLayout;
    private TextView versionText;
    private ImageView versionImage;
    protected View topBar;
    protected TextView titleText;
    protected ImageButton backButton;
    private DialogWrapper progressDialog;

    private View mineMsgView;
    private View deviceShareView;
    private View familyView;
    private View sailedServiceView;
    protected ImageView msgFlagImage;

    private int retryCount = 0;

    private boolean versionCheckPending = false;
    /**
     * 刷新用户信息展示
     */
    private void refreshUserInfo() {
        // Views are null until initViews runs, so a message that arrives earlier is ignored.
        if(nicknameText == null){
            return;
        }
        User user = AccountHolder.user;
        if (AccountHolder.isLoggedIn()) {
            // The name shown is the nickname if set. Otherwise it is the telephone (or blank) for
            // login types other than NORMAL, or the login name for NORMAL.
            if (!TextUtils.isEmpty(user.getNickname())) {
                nicknameText.setText(user.getNickname());
            } else {
                if(user.getType() != Constant.USER_LOGIN_TYPE.NORMAL){
                    if(user.getTelephone()!= null) {
                        nicknameText.setText(user.getTelephone());
                    }else{
                        nicknameText.setText("");
                    }
                }else{
                    nicknameText.setText(user.getLoginName());
                }
            }

            if (!TextUtils.isEmpty(user.getAvatar())) {
                // The file name is whatever follows the last '/', e.g. ".../img/u42.png" gives
                // "u42.png".
                String avatarName = user.getAvatar().substring(user.getAvatar().lastIndexOf("/")+1);
                if(!FileUtil.exists("Avatar", avatarName)){
                    // When the file is not stored yet, only a download is requested here. The
                    // image is set later by refreshAvatar once a matching file name arrives.
                    DeviceBindApi.downloadAvatar(user.getAvatar());
                }else{
                    avatarImage.setImageDrawable(FileUtil.loadDrawable("Avatar",avatarName));
                }
            } else {
                avatarImage.setImageResource(R.drawable.me_ic_login);
            }
        } else {
            avatarImage.setImageResource(R.drawable.me_ic_login);
            nicknameText.setText(getResources().getString(R.string.me_login));
            nicknameText.invalidate();
        }
    }

    /**
     * The version row always shows the installed version name. The new-version marker appears only
     * when a stored AppVersion reports a newer release.
     */
    private void refreshVersionInfo() {
        versionText.setText(getString(R.string.me_current_version, ToastUtil.getVersionName(activity)));
        AppVersion appVersion = ActivityHolder.appVersion;
        if(appVersion == null){
            versionImage.setVisibility(View.GONE);
        }else if (appVersion.findNewVersion()) {
            versionImage.setVisibility(View.VISIBLE);

        } else {
            versionImage.setVisibility(View.GONE);
        }
    }

    @Override
    protected void handleMessage(Message msg) {
        switch (msg.what) {
            case 1001://用户信息更新
            // 1001 and 1021 both refresh the displayed user.
            case 1021:
                onUserInfoUpdated(msg);
                break;
            case 1007:
                handleRefresh(msg);
                break;
            case 1031:
                //通知获取某个本地图片-头像
                refreshAvatar(msg);
                break;
            case 9025:
                DeviceBindApi.syncDevices();
                break;
            case 1003:
                handleLoginResult(msg, true);
                break;
            case 1004:
                handleLoginResult(msg, false);
                break;
            case 9017:
                onNoticeReceived(msg);
                break;
            case 9029:
                handleVersionCheck(msg, false);
                break;
            case 9000:
                handleVersionCheck(msg, true);
                break;
            case 9013:
                updateNickname(msg);
                break;
            default:
                handleOtherMessage(msg);
                break;
        }

    }

    protected void onUserInfoUpdated(Message msg) {
        refreshUserInfo();
    }

    protected void onNoticeReceived(Message message) {
        updateMsgFlag();
    }

    protected void handleRefresh(Message msg) {
        MsgParser.reset();
        refreshUserInfo();
        refreshDevices();
    }

    /**
     * 通知获取某个本地图片-头像
     */
    public void refreshAvatar(Message msg) {
        String headPic = AccountHolder.user.getAvatar();
        if (!TextUtils.isEmpty(headPic)) {
            String avatarName = headPic.substring(headPic.lastIndexOf("/")+1);
            // Only a file matching the current user's avatar, by raw or normalized name, is shown.
            // A finished download of any other file therefore leaves the image unchanged.
            if(avatarName != null && (avatarName.equals((String)msg.obj) || ToastUtil.normalizeFileName(avatarName).equals((String)msg.obj))) {
                avatarImage.setImageDrawable(FileUtil.loadDrawable("Avatar",(String)msg.obj));
            }
        }
    }

    public void updateNickname(Message msg){
        User user = AccountHolder.user;
        if(user == null){
            return;
        }
        nicknameText.setText(user.getNickname());
    }

    @Override
    protected void initData() {
       if(ActivityHolder.immersionEnabled) {
        ImmersionBar.setTitleBar(activity, topBar);
       }
        titleText.setText(R.string.tab_me);
        titleText.setTextColor(getResources().getColor(R.color.c5));
        backButton.setVisibility(View.GONE);

        topBar.setBackgroundResource(R.color.white);
    }

    @Override
    protected void setListeners() {
        avatarImage.setOnClickListener(this);
        nicknameText.setOnClickListener(this);
        chargingLayout.setOnClickListener(this);
        serviceProtocolLayout.setOnClickListener(this);
        privacyProtocolLayout.setOnClickListener(this);
        messageSetLayout.setOnClickListener(this);
        handAddLayout.setOnClickListener(this);
        aboutLayout.setOnClickListener(this);
        versionLayout.setOnClickListener(this);
        versionText.setOnClickListener(this);
        mineMsgView.setOnClickListener(this);
        deviceShareView.setOnClickListener(this);
        familyView.setOnClickListener(this);
        sailedServiceView.setOnClickListener(this);
    }

    /**
     * Device sync is requested only while the message server is connected. Otherwise the call is
     * skipped, not queued.
     */
    public void refreshDevices(){
        if(RalvitraSDK.getMessageManager().isServerConnected()) {
            DeviceBindApi.syncDevices();
        }
    }

    protected void updateMsgFlag() {
        // The dot needs both a login and at least one unread "typeOfficial" message. Logging out
        // hides it even if unread messages remain.
        if(AccountHolder.isLoggedIn() && MsgParser.getUnreadCount("typeOfficial") > 0) {
            msgFlagImage.setVisibility(View.VISIBLE);
        }else{
            msgFlagImage.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.me_login_img|| id == R.id.me_login_txt) {
            if (AccountHolder.isLoggedIn()) {
                Intent i = ActionIntents.createActionIntent("app_my_account");
                startActivity(i);
            } else {
                Intent i = ActionIntents.createActionIntent("app_login");
                startActivity(i);
            }
        } else if (id == R.id.user_charging_layout) {
            if (AccountHolder.isLoggedIn()) {
                Intent i = ActionIntents.createActionIntent("app_device_charging_center");
                startActivity(i);
            } else {
                Intent i = ActionIntents.createActionIntent("app_login");
                startActivity(i);
            }
        } else if (id == R.id.user_service_protocol_layout) {
            Intent i = ActionIntents.createActionIntent("app_web");
            i.putExtra("url", getString(R.string.url_register));
            i.putExtra("title", getString(R.string.user_service_protocol));
            startActivity(i);
        } else if (id == R.id.data_private_protocol_layout) {
            Intent i = ActionIntents.createActionIntent("app_web");
            i.putExtra("url", getString(R.string.url_data_private));
            i.putExtra("title", getString(R.string.data_private_protocol));
            startActivity(i);
        } else if (id == R.id.me_hand_add_layout) {
            if (AccountHolder.isLoggedIn()) {
                // Both conditions must hold before the add flow opens. If they don't, a toast
                // names the first missing one, checking the network before the server.
                if(NetworkUtil.isNetworkAvailable(activity) && RalvitraSDK.getMessageManager().isServerConnected()) {
                    Intent intent = ActionIntents.createActionIntent("app_category_list2");
                    intent.putExtra("oper_type", 4);
                    intent.putExtra("deviceConfigType", 2);
                    startActivity(intent);
                }else if(!NetworkUtil.isNetworkAvailable(activity)){
                    ToastUtil.showToast(R.string.tip_network_unavailable);
                }else if(!RalvitraSDK.getMessageManager().isServerConnected()){
                    ToastUtil.showToast(R.string.tip_server_unconnect);
                }
            } else {
                Intent i = ActionIntents.createActionIntent("app_login");
                startActivity(i);
            }
        } else if (id == R.id.mine_msg) {
            if (AccountHolder.isLoggedIn()) {
                Intent i = ActionIntents.createActionIntent("app_msg_list");
                i.putExtra("msgType","typeOfficial");
                startActivity(i);
            } else {
                Intent i = ActionIntents.createActionIntent("app_login");
                startActivity(i);
            }
        } else if (id == R.id.device_share) {
            Intent i;
            if (!AccountHolder.isLoggedIn()) {
                i = ActionIntents.createActionIntent("app_login");
            } else {
                i = ActionIntents.createActionIntent("app_device_share_select_device");
                i.putExtra("title", getString(R.string.device_share));
                i.putExtra("type", 1);
            }
            startActivity(i);
        }else if(id == R.id.sailed_service){
            Intent i = ActionIntents.createActionIntent("app_sailed_service");
            startActivity(i);
        } else if (id == R.id.my_family) {
                Intent i;
                if (!AccountHolder.isLoggedIn()) {
                    i = ActionIntents.createActionIntent("app_login");
                } else {
                    i = ActionIntents.createActionIntent("app_me_my_family");
                }
                startActivity(i);
        }else if (id == R.id.me_message_set_layout) {
            if (AccountHolder.isLoggedIn()) {
                Intent i = ActionIntents.createActionIntent("app_message_setting");
                startActivity(i);
            } else {
                Intent i = ActionIntents.createActionIntent("app_login");
                startActivity(i);
            }
        } else if (id == R.id.me_about_layout) {
            Intent i = ActionIntents.createActionIntent("app_about");
            startActivity(i);
        } else if (id == R.id.me_version_layout || id == R.id.me_version_txt) {
            // versionCheckPending marks this check as started by the user. handleVersionCheck
            // reports "no new version" only for such a check.
            if(NetworkUtil.isNetworkAvailable(activity)) {
                progressDialog = DialogFactory.createLoadingDialog(activity);
                progressDialog.setMessage(getString(R.string.checking_version));
                progressDialog.show();
                versionCheckPending = true;
                DeviceBindApi.requestAppVersion(AppConfig.channelName);
            }else{
                ToastUtil.showToast(activity, R.string.tip_network_unavailable);
            }
        }
    }

    protected void handleOtherMessage(Message msg) {

    }

    @Override
    public void onResume() {
        super.onResume();
        updateMsgFlag();
    }

    @Override
    protected void onLoadData() {
        super.onLoadData();
        // refreshVersionInfo needs the activity to read the version name.
        if (activity != null) {
            refreshVersionInfo();
        }
    }

    protected void handleLoginResult(Message msg, boolean success){
        if(success) {
            User user = (User) msg.obj;
            if (user != null) {
                AccountHolder.saveUser(user);
                refreshUserInfo();
            }
        }else{

            String msgTxt = (String)msg.obj;

            if(msgTxt != null)
                ToastUtil.showToast(msgTxt);
            // Devices are resynced only after the first failed login, when the count becomes 1.
            // From the second failure on the count is 2 or more and nothing is retried. Nothing in
            // this class resets the count.
            retryCount ++;
            if(retryCount < 2){
                refreshDevices();
            }

        }
    }

    protected void handleVersionCheck(Message msg, boolean success){
        // With no activity attached the result is dropped, including the dialog dismissal.
        if(activity == null){
            return;
        }
        if (success) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if(ActivityHolder.appVersion == null){
                return;
            }
            int curVersion = AppVersionUtil.getVersionCode(activity);
            int serverVersion = ActivityHolder.appVersion.getVersionCode();// 获取服务器版本
            LogUtil.logError(logTag,"APP最新版本码：" + serverVersion + "\t" + "当前版本码：" + curVersion);
            // For example, server code 12 over installed code 11 shows the upgrade prompt and
            // flags the new version. An equal or lower code clears the flag only after a
            // user-started check.
            if (serverVersion > curVersion) {
                AppVersionUtil.showUpgrade(activity);
                ActivityHolder.appVersion.setFindNewVersion(true);
            }else{
                if(versionCheckPending) {
                    versionCheckPending = false;
                    ActivityHolder.appVersion.setFindNewVersion(false);
                    ToastUtil.showToast(activity.getString(R.string.no_new_version));
                }
            }
            refreshVersionInfo();
        } else {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // On failure msg.obj carries the text to show.
            ToastUtil.showToast((String)msg.obj);
        }
    }

    @Override
    protected void initImmersionBar() {
        super.initImmersionBar();
        immersionBar.statusBarDarkFont(true, 0.2f)
                    .statusBarColor(R.color.white)
                    .init();
    }

    @Override
    protected View inflateView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.fragment_me, null);
    }



    @Override
    protected void initViews(View rootView) {
        avatarImage = rootView.findViewById(R.id.me_login_img);
        nicknameText = rootView.findViewById(R.id.me_login_txt);
        chargingLayout = rootView.findViewById(R.id.user_charging_layout);
        serviceProtocolLayout = rootView.findViewById(R.id.user_service_protocol_layout);
        privacyProtocolLayout = rootView.findViewById(R.id.data_private_protocol_layout);
        messageSetLayout = rootView.findViewById(R.id.me_message_set_layout);
        handAddLayout = rootView.findViewById(R.id.me_hand_add_layout);
        aboutLayout = rootView.findViewById(R.id.me_about_layout);
        versionLayout = rootView.findViewById(R.id.me_version_layout);
        versionText = rootView.findViewById(R.id.me_version_txt);
        versionImage = rootView.findViewById(R.id.me_version_img);

        topBar = rootView.findViewById(R.id.top);
        titleText = rootView.findViewById(R.id.title);
        backButton = rootView.findViewById(R.id.back_img);
        mineMsgView = rootView.findViewById(R.id.mine_msg);
        deviceShareView = rootView.findViewById(R.id.device_share);
        familyView = rootView.findViewById(R.id.my_family);
        sailedServiceView = rootView.findViewById(R.id.sailed_service);
        msgFlagImage = rootView.findViewById(R.id.iv_msg_flag);

    }

    @Override
    protected void refreshData() {
        // Logged-out users get no refresh here. The logged-out display is set only by other
        // triggers.
        if (AccountHolder.isLoggedIn()) {
            refreshUserInfo();
            refreshDevices();
        }
    }

}
