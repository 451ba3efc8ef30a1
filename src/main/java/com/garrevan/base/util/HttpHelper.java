package com.garrevan.base.util;

import com.garrevan.base.request.ApiRequest;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpHelper {
    /**
     * Blocks the caller until the response is handled. A URL rejected by isValidUrl is only
     * logged, and no callback on the request is invoked.
     */
    public static void send(ApiRequest request, Map<String, String> notifyParams) {
        if (isValidUrl(request.getUrl())) {
            HttpManager.getInstance().sendSync(request, notifyParams);
        } else {
            LogUtil.logMessage("Http", "invalidate url:" + request.getUrl());
        }
    }

    public static void sendWithoutParams(ApiRequest request) {
        send(request, null);
    }

    /**
     * Asynchronous variant with the same URL check. The result arrives through the request's own
     * callbacks; a rejected URL ends in onError.
     */
    public static void sendRequest(ApiRequest r) {
        if (isValidUrl(r.getUrl())) {
            HttpManager.getInstance().enqueueRequest(r);
        } else {
            LogUtil.logMessage("Http", "invalidate url:" + r.getUrl());
            r.onError("invalid url");
        }
    }

    private static boolean isValidUrl(String url) {
        // Only http or https in any case is accepted. The '-' and '~' after 0-9 are plain
        // characters and '.' matches any one character, so a URL ending in another character
        // (an empty last value, "?key=") is rejected. A run of those characters is taken whole
        // (++), so a URL that fails is not tried again for each way of splitting its runs; one
        // with no other character after the scheme passes by its first two ({2}), as before.
        String regex = "^([hH][tT]{2}[pP]://|[hH][tT]{2}[pP][sS]://)(([A-Za-z0-9-~]++.)+|[A-Za-z0-9-~]{2})([A-Za-z0-9-~/])+$";
        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        Matcher m = pattern.matcher(url);
        return m.matches();
    }
}
