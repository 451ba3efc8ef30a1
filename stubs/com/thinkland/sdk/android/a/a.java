// Stand-in for the Juhe (thinkland) SDK exception com.thinkland.sdk.android.a.a: the SDK was used
// before it was initialised with a context.
package com.thinkland.sdk.android.a;

public class a extends Exception {
    public a() {
        super("The SDK has not been initialised with a context.");
    }
}
