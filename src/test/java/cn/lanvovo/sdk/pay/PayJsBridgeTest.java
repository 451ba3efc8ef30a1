/*
 * Drives the mall page's pay bridge under Robolectric. Each test opens MallWebViewActivity on the
 * mall URL, takes the JavaScript interface registered as WebViewJavascriptBridge and calls its
 * "pay" handler with a JSON order. Outcomes are checked through the next started activity's "url"
 * extra, toasts and WebView back calls. Alipay results are fed directly to the bridge's handler as
 * messages.
 */
package cn.lanvovo.sdk.pay;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;

import com.garrevan.base.define.Constant;
import com.garrevan.base.util.ActivityHolder;
import com.garrevan.garrevan.view.MallWebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import cn.lanvovo.sdk.activity.MallActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The mall page's pay bridge on the mall screen, with the real Alipay SDK. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PayJsBridgeTest {
    /**
     * The fail page expected for order o1 on channel c1. It is compared as an exact string, so the
     * order and repeats of its parameters matter.
     */
    private static final String FAIL_URL =
            "http://www.mall.example/mobile/?a=result&m=fail&out_trade_no=o1&chanId=c1&out_trade_no=o1";

    private MallWebViewActivity mall;
    private PayJsBridge bridge;
    private ShadowWebView page;

    @Before
    public void openMall() {
        // The static context and log directory are set before the activity is built, so that its
        // setup sees them.
        ActivityHolder.appContext = RuntimeEnvironment.getApplication();
        Constant.logDir = RuntimeEnvironment.getApplication().getFilesDir() + "/log";
        Intent intent = new Intent().putExtra("url", "http://www.mall.example/mobile/");
        mall = Robolectric.buildActivity(MallWebViewActivity.class, intent).setup().get();
        page = shadowOf(mall.webView2);
        assertEquals("http://www.mall.example/mobile/", page.getLastLoadedUrl());
        bridge = (PayJsBridge) page.getJavascriptInterface("WebViewJavascriptBridge");
    }

    /**
     * Builds the pay JSON. The tests vary payType and paySubType to reach different pay paths, and
     * vary groupBuy to change the success page. Order o1 and channel c1 reappear in the expected
     * URLs.
     */
    private static String pay(int payType, int paySubType, String groupBuy) {
        return "{\"payTypeObj\":{\"payType\":" + payType + ",\"paySubType\":" + paySubType + "},"
                + "\"paymentUrl\":\"app_id=2021&biz_content=%7B%7D&sign=x\",\"sellerId\":\"s\","
                + "\"chanId\":\"c1\",\"payOrderId\":\"o1\",\"groupBuy\":\"" + groupBuy + "\"}";
    }

    @Test
    public void alipayWithoutAlipayAppTellsThePageItFailed() throws Exception {
        // Lets the WebView report that it can go back, so the bridge's step back shows up in
        // getGoBackInvocations.
        page.setCanGoBack(true);
        bridge.callHandler("pay", pay(1, 3, "0"));
        Intent next = null;
        // The failure arrives asynchronously, so this loop idles the main looper and polls up to
        // 200 times, 50 ms apart (about 10 s), until an activity start appears.
        for (int i = 0; i < 200 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(mall).getNextStartedActivity();
            if (next == null) {
                Thread.sleep(50);
            }
        }
        assertEquals(MallActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(FAIL_URL, next.getStringExtra("url"));
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        // the page the bridge lives in is the one stepped back in
        assertTrue(page.getGoBackInvocations() > 0);
    }

    @Test
    public void alipayResultRules() {
        // Starts a pay so the bridge holds order o1, channel c1 and group buy "1". The results
        // below are then injected by hand.
        bridge.callHandler("pay", pay(9, 0, "1"));
        shadowOf(Looper.getMainLooper()).idle();

        // Status 8000 opens no screen and only shows the pending toast.
        bridge.handler.handleMessage(result("resultStatus={8000};memo={};result={}"));
        assertNull(shadowOf(mall).getNextStartedActivity());
        assertEquals("支付结果确认中", ShadowToast.getTextOfLatestToast());

        // Status 9000 with code 10000 leads to the group-buy detail page because groupBuy is "1".
        bridge.handler.handleMessage(result(
                "resultStatus={9000};memo={};result={\"alipay_trade_app_pay_response\":{\"code\":\"10000\"}}"));
        assertEquals("http://www.mall.example/mobile/?a=promotion&m=groupbuyDetail&chanId=c1&out_trade_no=o1",
                shadowOf(mall).getNextStartedActivity().getStringExtra("url"));

        // Status 6001 leads to the order detail page with orderType 4.
        bridge.handler.handleMessage(result("resultStatus={6001};memo={cancelled};result={}"));
        assertEquals("http://www.mall.example/mobile/?a=center&m=orderDetail&supplyorderId=o1&chanId=c1&orderType=4",
                shadowOf(mall).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void alipayGatewayOpensThePaymentPage() {
        // paySubType 2 opens paymentUrl in a new screen with showDialog 0.
        bridge.callHandler("pay", pay(1, 2, "0"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(mall).getNextStartedActivity();
        assertEquals("app_id=2021&biz_content=%7B%7D&sign=x", next.getStringExtra("url"));
        assertEquals(0, next.getIntExtra("showDialog", 1));
    }

    @Test
    public void onlyTheMallSiteLoadsInTheBridgedPage() {
        // Mall URLs load inside the WebView. The https page goes out as an ACTION_VIEW intent, and
        // the file URL is neither loaded nor opened.
        String goods = "http://www.mall.example/mobile/?a=goods&id=7";
        page.getWebViewClient().shouldOverrideUrlLoading(mall.webView2, goods);
        assertEquals(goods, page.getLastLoadedUrl());
        page.getWebViewClient().shouldOverrideUrlLoading(mall.webView2, "https://outside.example/page");
        page.getWebViewClient().shouldOverrideUrlLoading(mall.webView2, "file:///data/local/page.html");
        assertEquals(goods, page.getLastLoadedUrl());
        Intent browser = shadowOf(mall).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://outside.example/page", browser.getDataString());
        assertNull(shadowOf(mall).getNextStartedActivity());
    }

    /**
     * Builds the message the handler takes as an Alipay result: what is 2002 and obj is the raw
     * result string.
     */
    private static Message result(String raw) {
        Message msg = new Message();
        msg.what = 2002;
        msg.obj = raw;
        return msg;
    }
}
