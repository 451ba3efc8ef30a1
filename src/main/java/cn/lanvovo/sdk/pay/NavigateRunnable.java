/*
 * Carries the pay type, subtype and payment argument so the bridge's handleResult runs on the UI
 * thread, where it touches the WebView and starts activities.
 */
package cn.lanvovo.sdk.pay;

class NavigateRunnable implements Runnable {

  final PayJsBridge outer;

  final int payType;

  final String payArgs;

  final int paySubType;

  NavigateRunnable(PayJsBridge bridge, int payType, int paySubType, String payArgs) {
    this.outer = bridge;
    this.payType = payType;
    this.paySubType = paySubType;
    this.payArgs = payArgs;
  }

  @Override
  public void run() {
    this.outer.handleResult(this.payType, this.paySubType, this.payArgs);
  }
}
