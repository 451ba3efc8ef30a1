// Stand-in for the Juhe SDK's text response handler (obfuscated loopj.k): a(0, body) on an HTTP
// 2xx answer, a(status, body, error) otherwise (status 0 when no answer came), then e() (finish).
// Callbacks run on the looper of the thread that made the handler, else on the worker thread.
package com.thinkland.sdk.android.loopj;

import android.os.Handler;
import android.os.Looper;

public abstract class k {

    final String charset;
    private final Handler handler;

    public k() {
        this("UTF-8");
    }

    public k(String charset) {
        this.charset = charset;
        Looper looper = Looper.myLooper();
        this.handler = looper != null ? new Handler(looper) : null;
    }

    public abstract void a(int errorCode, String response);

    public abstract void a(int statusCode, String response, Throwable e);

    /** Called last, after success or failure. */
    public void e() {
    }

    void post(Runnable r) {
        if (handler != null) {
            handler.post(r);
        } else {
            r.run();
        }
    }
}
