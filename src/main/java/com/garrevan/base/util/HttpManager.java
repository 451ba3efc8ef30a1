/*
 * A single shared HttpManager wraps one OkHttp client with fixed timeouts and a 10 MB response
 * cache. Both send paths, the queued enqueueRequest and the blocking sendSync, follow the same
 * order: reserve a key in pendingUrls, build the request, send it, then free the key. Building
 * picks the body from the method, then addHeaders signs and may refuse the request. Each response
 * is handled by handleResponse, which reads its content type and either passes text to the
 * request's onSuccess or saves a file body to disk. The key set is static and shared by both
 * paths.
 */
package com.garrevan.base.util;

import androidx.annotation.NonNull;

import com.garrevan.base.R;
import com.garrevan.base.define.Constant;
import com.garrevan.base.request.ApiRequest;
import com.garrevan.base.request.FormApiRequest;
import com.ixritec.ralvitra.util.AppState;
import com.ixritec.ralvitra.util.SignUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;

public class HttpManager {
    private static final String TAG = "s";
    private OkHttpClient client;
    private static HttpManager instance;
    /**
     * Holds one key per request in flight: the URL, or the URL plus the params string. It is
     * shared by the sync and async paths, so the same call cannot run twice at once. It is a
     * concurrent set because OkHttp callbacks remove keys from other threads.
     */
    private static Set<String> pendingUrls = ConcurrentHashMap.newKeySet();
    /**
     * Ids start at 0 and rise by one for each request that passes the duplicate check. Here they
     * only tag log lines, so a response can be matched to its request.
     */
    public static AtomicInteger requestCounter = new AtomicInteger();

    public static HttpManager getInstance() {
        return instance;
    }

    static {
        // The instance is created when the class loads, so getInstance returns it without any lazy
        // setup.
        instance = new HttpManager();
    }

    private HttpManager() {
        // The HTTP cache lives in a "cache" subdirectory of the log directory.
        File cacheFile = new File(Constant.logDir + "/cache");

        // 1024 * 1024 * 10 = 10,485,760 bytes is the cache size limit.
        Cache cache = new Cache(cacheFile, 1024 * 1024 * 10); //10Mb

        client = new OkHttpClient();
        // The settings are made on a builder and the client is rebuilt from it.
        OkHttpClient.Builder builder = client.newBuilder();
        builder.connectTimeout(10, TimeUnit.SECONDS);
        builder.readTimeout(10, TimeUnit.SECONDS);
        builder.writeTimeout(30, TimeUnit.SECONDS);
        builder.cache(cache);
        client = builder.build();
    }

    /**
     * Returns null when addHeaders refuses a signed request. In that case the request's onError
     * has already run, so callers only need to free their pending key.
     */
    private Request buildRequest(ApiRequest r, Map<String, String> notifyParams) {
        Request.Builder builder = new Request.Builder().url(r.getUrl());

        String method = r.getMethod();
        String params = r.getParams();

        // A null params value becomes "" so that request bodies and the sign string never contain
        // the word null.
        if (null == params) {
            params = "";
        }
        String contentType;
        MediaType mediaType;
        // One host gets an octet-stream body type and every other URL gets JSON. addHeaders checks
        // the same host substring to choose its signing scheme.
        if (r.getUrl().contains("newapi.ralvitra.net")) {
            contentType = "application/octet-stream";
            mediaType = MediaType.parse(contentType);
        } else {
            contentType = "application/json";
            mediaType = MediaType.parse(contentType);
        }

        LogUtil.logError(TAG, "params=" + params);

        // Methods are compared ignoring case. A method other than these four adds no body, so
        // OkHttp's builder keeps its default GET.
        if ("POST".equalsIgnoreCase(method)) {
            // Form requests send their own form map and ignore the params string.
            if (r instanceof FormApiRequest) {
                builder.post(
                        buildFormBody(((FormApiRequest) r).getFormParams()));
            } else {
                builder.post(RequestBody.create(mediaType, params));
            }
        } else if ("DELETE".equalsIgnoreCase(method)) {
            // This checks the raw getParams and not the "" substitute, so null params give a
            // DELETE with no body.
            if (r.getParams() == null) {
                builder.delete();
            } else {
                builder.delete(RequestBody.create(mediaType, params));
            }
        } else if ("PUT".equalsIgnoreCase(method)) {
            builder.put(RequestBody.create(mediaType, params));
        } else if ("GET".equalsIgnoreCase(method)) {
            builder.get();
        }

        // Headers go last because the sign depends on the final params string.
        if (!addHeaders(builder, r, notifyParams, params)) {
            return null;
        }
        return builder.build();
    }

    private RequestBody buildFormBody(Map<String, String> params) {
        FormBody.Builder builder = new FormBody.Builder();
        // A null map gives an empty form body.
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                builder.add(entry.getKey(), entry.getValue());
            }
        }
        return builder.build();
    }

    private boolean addHeaders(Request.Builder builder, ApiRequest r, Map<String, String> headers,
                            String params) {
        if (r.needsSign()) {
            // Without a server connection, only LogoutRequest is signed. Other requests get
            // onError and return false here, so they are not sent.
            if (!AppState.cloudConnected && !"LogoutRequest".equals(r.getClass().getSimpleName())) {
                r.onError(ToastUtil.getString(R.string.tip_server_unconnect));
                return false;
            } else {
                // 填充http头信息
                String ts = System.currentTimeMillis() + "";
                // The millisecond count, as a decimal string, is both sent as the ts header and
                // mixed into the key or sign. The server therefore sees the same value that was
                // hashed.
                builder.header("ts", ts);

                // There are three schemes: device mode sends did and key; the special host sends
                // uid and key; every other URL sends openId and a sign built over method, path,
                // params and ts.
                if (ActivityHolder.deviceMode) {
                    String did = ActivityHolder.deviceInfo.getDid();
                    // The key is a hash of the device key followed by ts, with 32 as the second
                    // argument.
                    String genKey = ToastUtil.hash(ActivityHolder.deviceInfo.getDeviceKey() + ts, 32);
                    builder.header("did", did);
                    builder.header("key", genKey);
                } else if (r.getUrl().contains("newapi.ralvitra.net")) {
                    LogUtil.logError(TAG, "http请求时，apiKey=***");
                    // The key is a hash of the user's API key followed by ts; unlike the third
                    // scheme, the path and params are not part of it.
                    String genKey = ToastUtil.hash(ActivityHolder.user.getAPIkey() + ts, 32);
                    builder.header("uid", ActivityHolder.user.getUid());
                    builder.header("key", genKey);
                } else {
                    String uid = ActivityHolder.user.getUid() == null ? "" : ActivityHolder.user.getUid();
                    builder.header("openId", uid);

                    String url = r.getUrl().substring(r.getUrl().indexOf(':') + 3);
                    if (url.contains("?")) {
                        url = url.substring(0, url.indexOf("?"));
                    }
                    url = url.substring(url.indexOf('/'));
                    // The sign input is method + path + params + ts + API key. For example, GET on
                    // /a/b with no params and ts T gives "GET/a/bT" followed by the key. Only the
                    // part without the key is logged.
                    String unsignedPart = r.getMethod() + url + params + ts;
                    String srcsign = unsignedPart + ActivityHolder.user.getAPIkey();
                    // apiKey不写入日志
                    LogUtil.logError(TAG, "srcSign:" + unsignedPart);
                    String sign = SignUtil.sign(srcsign);
                    builder.header("sign", sign);
                }
            }
        }

        // The locale header is added only if the request asks for it and it has not been turned
        // off globally.
        if (r.needsLocale() && !ActivityHolder.localeDisabled) {
            builder.header("locale", ActivityHolder.getLocale().toString());
        }
        //将通知的参数保存到http头里面
        if (headers != null) {
            for (Map.Entry<String, String> param : headers.entrySet()) {
                // header() replaces any earlier value with the same name, so a notify parameter
                // named like ts or sign overrides the computed one.
                builder.header(param.getKey(), param.getValue());
            }
        }
        return true;
    }

    /**
     * Returns at once. The outcome reaches the request through onNetworkError, onError or
     * onSuccess on an OkHttp thread. A duplicate is dropped with only a log line and gets no
     * callback.
     */
    public void enqueueRequest(final ApiRequest r) {
        final String pendingKey;
        if (r.getParams() == null) {
            pendingKey = r.getUrl(); //可能是GET方法
        } else {
            pendingKey = r.getUrl() + r.getParams();
        }
        if (!pendingUrls.add(pendingKey)) {
            LogUtil.logWarn(TAG, pendingKey + ":正在发送中，不要重复发送");
            return;
        } else {
            // Only requests that pass the duplicate check get an id.
            r.setId(requestCounter.getAndIncrement());
        }
        LogUtil.logError(TAG, "[" + r.getId() + "]Load " + r.getMethod() + " url:" + r.getUrl());
        Request request = buildRequest(r, null);
        // The key must be freed here; otherwise this URL and params pair would be refused from
        // then on.
        if (request == null) {
            pendingUrls.remove(pendingKey);
            return;
        }
        LogUtil.logError(TAG, "headers=" + request.headers().toString());
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The key is freed before the callback, so the request can be sent again from
                // inside onNetworkError.
                pendingUrls.remove(pendingKey);
                r.onNetworkError();
                LogUtil.logError(TAG, "[" + r.getId() + "]Resp:无法连接到服务器，请检查网络及服务是否正常");
            }

            @Override
            public void onResponse(@NonNull Call call, Response response) throws IOException {
                // The key is freed before the response is read, so the same request may start
                // again while this body is still being handled.
                pendingUrls.remove(pendingKey);
                handleResponse(response, r);
            }
        });
    }

    /**
     * 同步阻塞请求。
     *
     * @param r 请求的参数
     */
    public void sendSync(final ApiRequest r, Map<String, String> notifyParams) {
        final String pendingKey;
        if (r.getParams() == null) {
            pendingKey = r.getUrl(); //可能是GET方法
        } else {
            pendingKey = r.getUrl() + r.getParams();
        }
        // A duplicate only logs and returns, with no callback to the request.
        if (!pendingUrls.add(pendingKey)) {
            LogUtil.logWarn(TAG, pendingKey + ":正在发送中，不要重复发送");
        } else {
            try {
                r.setId(requestCounter.getAndIncrement());
                LogUtil.logError(TAG, "[" + r.getId() + "]Load " + r.getMethod() + " url:" + r.getUrl());
                Request request = buildRequest(r, notifyParams);
                if (request == null) {
                    // Returning inside try still runs finally, which frees the key.
                    return;
                }
                LogUtil.logError(TAG, "headers=" + request.headers().toString());
                Call call = client.newCall(request);
                // execute() blocks the calling thread until the whole exchange is done; Android
                // rejects this on the main thread.
                Response response = call.execute();
                handleResponse(response, r);
            } catch (Exception ex) {
                LogUtil.logMessage(TAG, "requestSync Exception:" + ex.getMessage());
                if (ex instanceof IOException) {
                    r.onNetworkError();
                }
            } finally {
                pendingUrls.remove(pendingKey);
            }
        }
    }

    /**
     * A content type containing "text" or "/json" goes to onSuccess as text. Any other type is
     * treated as a file download. A missing type ends in onError.
     */
    private void handleResponse(Response response, ApiRequest r) throws IOException {
        String contentType;
        MediaType ct = response.body().contentType();
        if (ct == null) {
            LogUtil.logMessage(TAG, "[" + r.getId() + "]Resp:no contentType from server");
            r.onError("no content type from server");
            return;
        } else {
            contentType = ct.toString();
        }
        LogUtil.logError(TAG, "contentType=" + contentType);
        // For example, "application/json; charset=utf-8" matches "/json", and "text/plain" matches
        // "text".
        if (contentType.contains("text") || contentType.contains("/json")) {
            if (contentType.contains("text/html")) {
                LogUtil.logMessage(TAG, "[" + r.getId() + "]Resp:返回内容为网页类型.");
                try {
                    // For an HTML reply, onSuccess gets null and the body is not read.
                    r.onSuccess((String) null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                if (null == response.body()) {
                    r.onError("no response body from server");
                    return;
                }
                // string() reads the whole body into memory and closes it.
                String body = response.body().string();
                LogUtil.logError(TAG, "[" + r.getId() + "]Resp:" + body);
                try {
                    r.onSuccess(body);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {

            // OkHttp reports -1 for an unknown length, which gives a size of 0 here.
            long size = response.body().contentLength() + 1;
            String fileName = null;

            String dispositionHeader = response.header("Content-Disposition");
            LogUtil.logError(TAG, "dispositionHeader=" + dispositionHeader);
            if (dispositionHeader != null) {
                if (dispositionHeader.toLowerCase(ActivityHolder.getLocale()).contains("filename")) {
                    // The name is taken after the last '=' and then unquoted. For example,
                    // attachment; filename="a.bin" gives "a.bin" with its quotes, then a.bin. A
                    // header without "filename" leaves fileName null at this point.
                    fileName = dispositionHeader.substring(dispositionHeader.lastIndexOf("=") + 1)
                            .trim();

                    if (fileName.startsWith("\"") && fileName.endsWith("\"")) {
                        fileName = fileName.substring(1, (fileName.length() - 1));
                    }
                }
            } else {
                // With no header, the last URL segment is used, including any query string; for
                // example, .../files/x.zip gives x.zip.
                fileName = r.getUrl().substring(r.getUrl().lastIndexOf("/") + 1);
            }

            fileName = ToastUtil.normalizeFileName(fileName);

            InputStream in = response.body().byteStream();
            // If a file with this name is already in the save directory, the stream is closed
            // unread and the request still gets the {"fileName":...} success message.
            if (r.skipIfExists() && FileUtil.exists(r.getSaveDir(), fileName)) {
                LogUtil.logError(TAG, "[" + r.getId() + "]Resp:文件" + fileName + "存在无需下载.");
                in.close();
                try {
                    r.onSuccess("{\"fileName\":" + "\"" + fileName + "\"" + "}");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return;
            }

            if (fileName != null) {
                //有文件名时写入文件
                try {
                    // Save type 0 hands the request, with its file name set, and the size to
                    // FileUtil. Any other type saves by name only.
                    if (r.getSaveType() == 0) {
                        r.setFileName(fileName);
                        FileUtil.saveFile(size, in, r);
                    } else {
                        FileUtil.saveFile(fileName, in);
                    }
                    r.onSuccess("{\"fileName\":" + "\"" + fileName + "\"" + "}");
                    LogUtil.logError(TAG, "[" + r.getId() + "]Resp:文件" + fileName + "下载成功.");
                } catch (Exception ex) {
                    ex.printStackTrace();
                    LogUtil.logMessage(TAG, "writeSdcardFile error:" + ex.getMessage());
                    // If saving fails, the partial file is deleted from the save directory and the
                    // request gets the server-unreachable message.
                    FileUtil.deleteFile(r.getSaveDir(), fileName);
                    r.onError(ToastUtil.getString(R.string.tip_server_unconnect));
                }
            } else {
                String errorMsg = "HTTP响应为文件类型，但未返回文件名称.";
                r.onError(errorMsg);
                LogUtil.logError(TAG, "[" + r.getId() + "]Resp:" + errorMsg);
            }
            // This closes the stream after a save or a missing-name error; the skip branch above
            // has already closed it.
            in.close();

        }
    }
}
