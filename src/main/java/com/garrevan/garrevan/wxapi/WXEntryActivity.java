/*
 * Receives the WeChat Open SDK's callbacks for a login authorization and turns them into an app
 * login or a user-facing tip. onCreate and onNewIntent both pass the intent to
 * IWXAPI.handleIntent, which calls back onReq or onResp here. An intent it does not recognize
 * closes the activity at once, and both callbacks end in finish.
 */
package com.garrevan.garrevan.wxapi;

import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.garrevan.base.core.MessageHub;
import com.garrevan.base.define.AppConfig;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.DeviceBindApi;
import com.garrevan.garrevan.view.BaseActivity;

public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        api = WXAPIFactory.createWXAPI(this, AppConfig.wechatAppId, false);
        try {
            if (!api.handleIntent(getIntent(), this)) {
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the newer intent so later getIntent calls see it instead of the one that first
        // launched the activity.
        setIntent(intent);

        if (!api.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        // No request type gets special handling; every request just closes the activity.
        switch (req.getType()) {
        default:
            break;
        }

        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // Each failure case posts its own MessageHub code with a localized tip. ERR_OK logs in
        // only for a SendAuth.Resp, passing its code with the app id, and is silent for any other
        // response.
        switch (resp.errCode) {
        case BaseResp.ErrCode.ERR_AUTH_DENIED:
            MessageHub.sendMsg(1044, getString(R.string.tip_login_auth_denied));
            break;
        case BaseResp.ErrCode.ERR_USER_CANCEL:
            MessageHub.sendMsg(1043, getString(R.string.tip_login_auth_cancel));
            break;
        case BaseResp.ErrCode.ERR_OK:
            if (resp instanceof SendAuth.Resp) {
                String code = ((SendAuth.Resp) resp).code;
                DeviceBindApi.loginByWechat(AppConfig.wechatAppId, code);
            }
            break;
        default:
            MessageHub.sendMsg(1042, getString(R.string.tip_login_auth_error));
            break;
        }

        finish();
    }
}
