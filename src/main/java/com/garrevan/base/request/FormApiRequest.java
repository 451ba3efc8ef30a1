package com.garrevan.base.request;

import java.util.Map;

/**
 * An API request whose POST body is an HTML form (application/x-www-form-urlencoded) built from
 * getFormParams() instead of a JSON text.
 */
public abstract class FormApiRequest extends ApiRequest {
    private final Map<String, String> formParams;

    public FormApiRequest(String url, Map<String, String> formParams) {
        // Always POST with a null JSON body; the body is built from formParams instead. The map is
        // stored as passed in.
        super("POST", url, null);
        this.formParams = formParams;
    }

    public Map<String, String> getFormParams() {
        return formParams;
    }
}
