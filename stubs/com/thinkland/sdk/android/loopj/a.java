// Stand-in for the Juhe SDK's copy of loopj AsyncHttpClient (obfuscated loopj.a), on
// HttpURLConnection: a(int)/b(int) = connect/read timeout in ms, a(ctx, url, params, handler) =
// GET of url with the params as query string, a(ctx, mayInterrupt) = cancel ctx's requests.
package com.thinkland.sdk.android.loopj;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class a {

    private static final ExecutorService POOL = Executors.newCachedThreadPool();

    private int connectTimeout = 10000;
    private int readTimeout = 10000;
    private final Map<Context, List<Future<?>>> requests = new HashMap<>();

    public void a(int timeoutMs) {
        connectTimeout = timeoutMs;
    }

    public void b(int timeoutMs) {
        readTimeout = timeoutMs;
    }

    public void a(Context context, String url, h params, final k handler) {
        String query = params == null ? "" : params.encode(handler.charset);
        final String fullUrl = query.isEmpty() ? url
                : url + (url.endsWith("?") || url.endsWith("&") ? "" : (url.contains("?") ? "&" : "?")) + query;
        Future<?> future = POOL.submit(new Runnable() {
            @Override
            public void run() {
                execute(fullUrl, handler);
            }
        });
        synchronized (requests) {
            List<Future<?>> list = requests.get(context);
            if (list == null) {
                list = new ArrayList<>();
                requests.put(context, list);
            }
            for (Iterator<Future<?>> it = list.iterator(); it.hasNext(); ) {
                if (it.next().isDone()) {
                    it.remove();
                }
            }
            list.add(future);
        }
    }

    public void a(Context context, boolean mayInterruptIfRunning) {
        List<Future<?>> list;
        synchronized (requests) {
            list = requests.remove(context);
        }
        if (list != null) {
            for (Future<?> f : list) {
                f.cancel(mayInterruptIfRunning);
            }
        }
    }

    /**
     * Makes one attempt only. loopj's client retries a failed request before it reports the
     * failure.
     */
    private void execute(String url, final k handler) {
        int status = 0;
        String body = null;
        Throwable error = null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            status = conn.getResponseCode();
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            body = read(in, handler.charset);
            if (status < 200 || status >= 300) {
                error = new java.io.IOException("HTTP " + status);
            }
        } catch (Exception e) {
            error = e;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        if (Thread.currentThread().isInterrupted()) {
            return;
        }
        final int fStatus = status;
        final String fBody = body;
        final Throwable fError = error;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (fError == null) {
                    handler.a(0, fBody);
                } else {
                    handler.a(fStatus, fBody, fError);
                }
                handler.e();
            }
        });
    }

    private static String read(InputStream in, String charset) throws java.io.IOException {
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toString(charset);
        } finally {
            in.close();
        }
    }
}
