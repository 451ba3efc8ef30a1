// Stand-in for the Youzan jsbridge library's JsMethodCompat: a deprecated-style JS call carrying its
// parameters as one JSON string.
package com.youzan.jsbridge.method;

public class JsMethodCompat extends JsMethodBase {
    private final String params;

    public JsMethodCompat(String name, String params) {
        super(name);
        this.params = params;
    }

    public String getParams() {
        return params;
    }
}
