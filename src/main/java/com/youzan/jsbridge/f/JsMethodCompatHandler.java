/*
 * Deprecated subscriber contract for compat method calls, with string constants for the method
 * names a handler may return from subscribe, such as getData or gotoNative.
 */
package com.youzan.jsbridge.f;

import com.youzan.jsbridge.method.JsMethodCompat;

@Deprecated
public interface JsMethodCompatHandler extends JsSubscriber<JsMethodCompat> {
    String GET_DATA = "getData";
    String PUT_DATA = "putData";
    String DO_ACTION = "doAction";
    String GOTO_NATIVE = "gotoNative";
    String GOTO_WEBVIEW = "gotoWebview";
    String CONFIG_NATIVE = "configNative";
    String SET_RIGHT_MENU = "setRightMenu";
    String TURN_OFF_PULL_DOWN_REFRESH = "turnOffPullDownRefresh";
    String WEB_READY = "webReady";
    String RETURN_SHARE_DATA = "returnShareData";
    String GET_USER_INFO = "getUserInfo";

    @Override
    String subscribe();
}
