// Stand-in for the Youzan jsbridge library's JsMethodBase (not on Maven Central): a JS call by name.
package com.youzan.jsbridge.method;

public abstract class JsMethodBase {
    protected final String name;

    protected JsMethodBase(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
