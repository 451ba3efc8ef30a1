/*
 * Passes the page's data string to the activity's saveShareData; the bridge posts it so it runs on
 * the UI thread.
 */
package cn.lanvovo.sdk.pay;

class AlipayStartRunnable implements Runnable {

  final PayJsBridge outer;

  final String param;

  AlipayStartRunnable(PayJsBridge bridge, String param) {
    this.outer = bridge;
    this.param = param;
  }

  @Override
  public void run() {
    this.outer.activity.saveShareData(this.param);
  }
}
