/*
 * Receives payment results from the WeChat Open SDK and reports them to the rest of the app
 * through MessageHub. As in the login entry, onCreate and onNewIntent feed the intent to
 * IWXAPI.handleIntent, which dispatches to onReq or onResp, and an unrecognized intent closes the
 * activity.
 */
package com.garrevan.garrevan.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.garrevan.base.core.MessageHub;
import com.garrevan.base.define.AppConfig;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private final String tag = "WXPayEntryActivity";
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
        setIntent(intent);

        if (!api.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        switch (req.getType()) {
        default:
            break;
        }

        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.d(tag, "errCode = " + resp.errCode);

        // Only pay responses are reported. Any errCode other than ERR_OK, including a user cancel,
        // posts one code, and ERR_OK posts the other. Responses of other types are logged but
        // leave the activity open.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            if (resp.errCode != BaseResp.ErrCode.ERR_OK) {
                MessageHub.sendMsg(1053);
            } else {
                MessageHub.sendMsg(1052);
            }

            finish();
        }
    }
}
