/*
 * Runs one Alipay payment off the UI thread and hands the raw result string to the bridge's
 * handler, tagged with its request code.
 */
package cn.lanvovo.sdk.pay;

import android.os.Message;

import com.alipay.sdk.app.PayTask;

class AlipayPaymentRunnable implements Runnable {

  final PayJsBridge outer;

  final String orderInfo;

  AlipayPaymentRunnable(PayJsBridge bridge, String orderInfo) {
    this.outer = bridge;
    this.orderInfo = orderInfo;
  }

  @Override
  public void run() {
    PayTask alipayTask = new PayTask(this.outer.activity);
    // Blocks until the payment ends.
    String result = alipayTask.pay(this.orderInfo, true);
    Message msg = new Message();
    msg.what = this.outer.requestCode;
    msg.obj = result;
    this.outer.handler.sendMessage(msg);
  }
}
