/*
 * Handles the message from AlipayPaymentRunnable on the bridge's handler thread. It steps the
 * WebView back and clears its history, and for the request code it maps the Alipay status to a
 * toast and a page.
 */
package cn.lanvovo.sdk.pay;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import cn.lanvovo.sdk.activity.MallActivity;

class PayResultHandler extends Handler {

  final PayJsBridge outer;

  PayResultHandler(PayJsBridge bridge) {
    this.outer = bridge;
  }

  @Override
  public void handleMessage(Message msg) {
    super.handleMessage(msg);
    Intent intent;
    // Runs for every message, even one with a different what.
    if(this.outer.activity.webView.canGoBack()) {
      this.outer.activity.webView.goBack();// 后退
    }
    this.outer.activity.webView.clearHistory();
    if(msg.what == this.outer.requestCode) {
      PayResult payResult = new PayResult((String)msg.obj);
      payResult.parse();
      String resultStatus = payResult.getResultStatus();
      // Status 9000 opens the stored success URL in a new MallActivity with showDialog 0.
      if(TextUtils.equals(resultStatus, "9000")) {
        Toast.makeText(this.outer.activity, "支付成功", Toast.LENGTH_SHORT).show();
        intent = new Intent(this.outer.activity, MallActivity.class);
        intent.putExtra("url", this.outer.successUrl);
        intent.putExtra("showDialog", 0);
      } else if(TextUtils.equals(resultStatus, "8000")) {
        Toast.makeText(this.outer.activity, "支付结果确认中", Toast.LENGTH_SHORT).show();
        return;
      } else {
        Toast.makeText(this.outer.activity, "支付失败", Toast.LENGTH_SHORT).show();
        intent = new Intent(this.outer.activity, MallActivity.class);
        intent.putExtra("showDialog", 0);
        intent.putExtra("url", this.outer.failUrl);
      }
      this.outer.activity.startActivity(intent);
      return;
    }
  }
}
