// Stand-in for the Youzan jsbridge library's JsMethod: a current-style JS call.
package com.youzan.jsbridge.method;

public class JsMethod extends JsMethodBase {
    public JsMethod(String name) {
        super(name);
    }
}
