/*
 * Routes calls from the mall page's JavaScript. A pay call stores success and failure URLs, then
 * runs handleResult on the UI thread, which opens a gateway page, starts an Alipay payment or
 * broadcasts a WeChat pay request. Alipay results come back through the handler, which reads the
 * same stored URLs, so each later pay call overwrites what it will use.
 */
package cn.lanvovo.sdk.pay;

import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import cn.lanvovo.sdk.activity.MallActivity;

import org.json.JSONObject;

/**
 * JavaScript bridge of the mall page: starts payments and forwards page events to the activity.
 */
public class PayJsBridge {

	MallActivity activity;

	/**
	 * PayResultHandler only processes the result of messages carrying this what.
	 */
	final int requestCode = 2002;

	private String sellerId;
	private String chanId;
	private String payOrderId;

	/**
	 * Bound to the Looper of the thread that constructs the bridge, which is where payment results
	 * are delivered.
	 */
	Handler handler = new PayResultHandler(this);

	public PayJsBridge(MallActivity mallActivity) {
		this.activity = mallActivity;
	}

	String successUrl;
	String failUrl;

	public void payAsync(String orderInfo) {

		Runnable payRunnable = new AlipayPaymentRunnable(this, orderInfo);

		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

	/**
	 * The gateway and WeChat paths step the WebView back once and clear its history. Mobile Alipay
	 * returns early and leaves that to PayResultHandler, and unknown types do nothing.
	 */
	public void handleResult(int payType, int paySubType, String payArgs) {
		switch (payType) {
		case 1:
			// 支付宝
			switch (paySubType) {
			case 2:
				// 网关
				Intent intent = new Intent(activity, MallActivity.class);
				intent.putExtra("showDialog", 0);
				intent.putExtra("url", payArgs);
				activity.startActivity(intent);
				if (activity.webView.canGoBack()) {
					activity.webView.goBack();// 后退
				}
				break;
			case 3:
				// 移动，结果由 PayResultHandler 处理
				payAsync(payArgs);
				return;
			default:
				return;
			}
			break;
		case 3:
			// 微信
			Intent wxpayIntent = new Intent("cn.lanvovo.sdk.wxpay");
			wxpayIntent.setPackage(activity.getPackageName());
			// With empty args, or args that are not valid JSON, the broadcast still goes out but
			// without a data extra.
			if(!TextUtils.isEmpty(payArgs)){
				try {
					JSONObject jsonObj = new JSONObject(payArgs);
					jsonObj.put("successUrl", successUrl);
					jsonObj.put("failUrl", failUrl);
					wxpayIntent.putExtra("data", jsonObj.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			activity.sendBroadcast(wxpayIntent);
			if (activity.webView.canGoBack()) {
				activity.webView.goBack();// 后退
			}
			break;
		default:
			return;
		}
		activity.webView.clearHistory();
	}

	@JavascriptInterface
	public void callHandler(String funcName, String param) {
		if (funcName.equals("pay")) {
			// 支付，直接取相关的支付参数跳转页面
			if (TextUtils.isEmpty(param))
				return;
			try {
				JSONObject jsonObj = new JSONObject(param);
				JSONObject payTypeObj = jsonObj.optJSONObject("payTypeObj");
				// Without payTypeObj both values stay -1, so handleResult ignores the call. A
				// missing key inside it gives 0, which is also ignored.
				int payType = -1;
				int paySubType = -1;
				if (null != payTypeObj) {
					payType = payTypeObj.optInt("payType");
					paySubType = payTypeObj.optInt("paySubType");
				}
				String paymentUrl = jsonObj.optString("paymentUrl");
				sellerId = jsonObj.optString("sellerId");
				chanId = jsonObj.optString("chanId");
				payOrderId = jsonObj.optString("payOrderId");
				String groupBuy = jsonObj.optString("groupBuy");
				// A groupBuy of "1" picks the group-buy result pages; any other value, including a
				// missing one, picks the regular pages.
				if(groupBuy.equals("1")){//团购
					successUrl = "http://www.mall.example/mobile/?a=promotion&m=groupbuyDetail&chanId="+chanId+"&out_trade_no="+payOrderId;
					failUrl = "http://www.mall.example/mobile/?a=center&m=orderDetail&supplyorderId="+payOrderId+"&chanId="+chanId+"&orderType=4";
				}else{
					successUrl = "http://www.mall.example/mobile/?a=result&m=pay&chanId="+chanId+"&out_trade_no="+payOrderId;
					failUrl = "http://www.mall.example/mobile/?a=result&m=fail&out_trade_no="+payOrderId+"&chanId="+chanId+"&out_trade_no="+payOrderId;
				}
				// JavaScript calls arrive off the UI thread, so WebView and activity work is
				// posted.
				activity.runOnUiThread(new NavigateRunnable(this, payType, paySubType, paymentUrl));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else if(funcName.equals("pageLoaded")){
			//页面加载完成
			activity.dismissLoadingDialog(true);
		}else if (funcName.equals("pageData")) {
			activity.runOnUiThread(new AlipayStartRunnable(this, param) );
		}
	}

}
