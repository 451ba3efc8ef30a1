// Stand-in for the Juhe (thinkland) SDK exception com.thinkland.sdk.android.a.b_2: the app's
// manifest has no com.thinkland.juheapi.openid meta-data.
package com.thinkland.sdk.android.a;

public class b_2 extends Exception {
    public b_2() {
        super("The meta-data com.thinkland.juheapi.openid is missing from AndroidManifest.xml.");
    }
}
