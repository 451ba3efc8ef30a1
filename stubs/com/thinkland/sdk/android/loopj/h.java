// Stand-in for the Juhe SDK's copy of loopj RequestParams (obfuscated loopj.h): a(key, value) puts
// one value, b(key, value) adds one more value under the key; null values are skipped.
package com.thinkland.sdk.android.loopj;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class h {

    private final Map<String, List<String>> params = new LinkedHashMap<>();

    public void a(String key, Object value) {
        if (key != null && value != null) {
            List<String> values = new ArrayList<>();
            values.add(String.valueOf(value));
            params.put(key, values);
        }
    }

    public void b(String key, String value) {
        if (key != null && value != null) {
            List<String> values = params.get(key);
            if (values == null) {
                values = new ArrayList<>();
                params.put(key, values);
            }
            values.add(value);
        }
    }

    /** URL-encoded form: k1=v1&k2=v2. */
    String encode(String charset) {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, List<String>> e : params.entrySet()) {
                for (String v : e.getValue()) {
                    if (sb.length() > 0) {
                        sb.append('&');
                    }
                    sb.append(URLEncoder.encode(e.getKey(), charset)).append('=')
                            .append(URLEncoder.encode(v, charset));
                }
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
        return sb.toString();
    }
}
