package cn.lanvovo.sdk.pay;

import android.os.Message;

import com.alipay.sdk.app.c_2;

class AlipayPaymentRunnable implements Runnable {

  final PayJsBridge outer;

  final String orderInfo;

  AlipayPaymentRunnable(PayJsBridge bridge, String orderInfo) {
    this.outer = bridge;
    this.orderInfo = orderInfo;
  }

  @Override
  public void run() {
    c_2 alipayTask = new c_2(this.outer.activity);
    String result = alipayTask.b(this.orderInfo, true);
    Message msg = new Message();
    // same value as PayJsBridge.requestCode
    msg.what = 2002;
    msg.obj = result;
    this.outer.handler.sendMessage(msg);
  }
}
