/*
 * Tests WeChat pay from the mall screen. RecordingMallActivity replaces the WeChat API with a
 * dynamic proxy that records each sendReq. This lets payWithWeChat open the screen, call the
 * bridge's "pay" with payType 3, and let the broadcast turn into a PayReq. The second test feeds
 * PayResp objects through WXPayEntryActivity and checks that one pay yields at most one result
 * page, and that the next result needs a new pay.
 */
package cn.lanvovo.sdk.pay;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.garrevan.garrevan.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import cn.lanvovo.sdk.activity.MallActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * WeChat pay from the mall page: the bridge's broadcast becomes a PayReq, and WXPayEntryActivity's
 * result takes the page to the success or fail page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WxPayBroadcastTest {

    /** The mall screen with the WeChat SDK entry recording what it is asked to send. */
    public static class RecordingMallActivity extends MallActivity {
        /**
         * Requests passed to sendReq, in call order.
         */
        final List<BaseReq> sent = new ArrayList<>();

        @Override
        protected IWXAPI createWxApi(String appId) {
            // Each proxied method returns true when its return type is boolean and null otherwise.
            // Only sendReq calls are recorded.
            return (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class},
                    (proxy, method, args) -> {
                        if (method.getName().equals("sendReq")) {
                            sent.add((BaseReq) args[0]);
                        }
                        return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                    });
        }
    }

    private ActivityController<RecordingMallActivity> controller;

    private RecordingMallActivity payWithWeChat() {
        controller = Robolectric.buildActivity(RecordingMallActivity.class, new Intent().putExtra("showDialog", 0));
        RecordingMallActivity mall = controller.setup().get();
        PayJsBridge bridge = (PayJsBridge) shadowOf(mall.webView).getJavascriptInterface("WebViewJavascriptBridge");
        // The WeChat pay arguments travel as a JSON string inside paymentUrl, so JSONObject.quote
        // escapes them.
        String payArgs = "{\"appid\":\"wxapp\",\"partnerid\":\"1900\",\"prepayid\":\"wx2024\","
                + "\"package\":\"Sign=WXPay\",\"noncestr\":\"n1\",\"timestamp\":\"1700000000\",\"sign\":\"AB\"}";
        bridge.callHandler("pay", "{\"payTypeObj\":{\"payType\":3},\"paymentUrl\":" + org.json.JSONObject.quote(payArgs)
                + ",\"chanId\":\"c1\",\"payOrderId\":\"o1\",\"groupBuy\":\"0\"}");
        // Idling the main looper delivers the broadcast, so the PayReq exists before the tests
        // check it.
        shadowOf(Looper.getMainLooper()).idle();
        return mall;
    }

    @Test
    public void broadcastSendsPayReq() {
        RecordingMallActivity mall = payWithWeChat();
        // the pay data goes to this app alone
        List<Intent> broadcasts = shadowOf(mall.getApplication()).getBroadcastIntents();
        // The last broadcast is addressed to this package only.
        assertEquals(mall.getPackageName(), broadcasts.get(broadcasts.size() - 1).getPackage());
        assertEquals(1, mall.sent.size());
        PayReq req = (PayReq) mall.sent.get(0);
        assertEquals("wxapp", req.appId);
        assertEquals("1900", req.partnerId);
        assertEquals("wx2024", req.prepayId);
        assertEquals("Sign=WXPay", req.packageValue);
        assertEquals("n1", req.nonceStr);
        assertEquals("1700000000", req.timeStamp);
        assertEquals("AB", req.sign);
    }

    @Test
    public void payEntryResultOpensSuccessOrFailPage() {
        RecordingMallActivity mall = payWithWeChat();
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        PayResp resp = new PayResp();
        // A non-zero errCode such as -2 leads to the fail page.
        resp.errCode = -2;
        entry.onResp(resp);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://www.mall.example/mobile/?a=result&m=fail&out_trade_no=o1&chanId=c1&out_trade_no=o1",
                shadowOf(mall).getNextStartedActivity().getStringExtra("url"));
        // one result per pay: a second result without a new pay opens nothing
        resp.errCode = 0;
        entry.onResp(resp);
        shadowOf(Looper.getMainLooper()).idle();
        // A success after the fail result opens nothing, because that pay was already answered.
        assertNull(shadowOf(mall).getNextStartedActivity());

        // The first screen is destroyed and a new pay is started, so the next result belongs to
        // the new pay.
        controller.pause().stop().destroy();
        mall = payWithWeChat();
        entry.onResp(resp);
        shadowOf(Looper.getMainLooper()).idle();
        // errCode 0 leads to the success page with m=pay.
        assertEquals("http://www.mall.example/mobile/?a=result&m=pay&chanId=c1&out_trade_no=o1",
                shadowOf(mall).getNextStartedActivity().getStringExtra("url"));
    }
}
