package com.garrevan.base.request;

import org.json.JSONException;

/**
 * One call to the HTTP API, sent by HttpManager (through HttpHelper). It names the URL, the method
 * and the body, says whether it is signed and where a file response is saved; HttpManager reports
 * the outcome back through the three callbacks.
 */
public abstract class ApiRequest {
    private final String method;
    private final String url;
    private final String params;
    private int id;
    /**
     * Requests are signed unless setSign(false) is called.
     */
    private boolean sign = true;
    private boolean skipIfExists;
    /**
     * "" means cloudWindowDir itself, and FileUtil treats null the same way.
     */
    private String saveDir = "";
    private int saveType;
    private String fileName;

    /**
     * @param method GET, POST, PUT or DELETE
     * @param params the request body (JSON text), null for none
     */
    public ApiRequest(String method, String url, String params) {
        this.method = method;
        this.url = url;
        this.params = params;
    }

    public String getUrl() {
        return url;
    }

    public String getMethod() {
        return method;
    }

    public String getParams() {
        return params;
    }

    public boolean needsSign() {
        return sign;
    }

    /**
     * Returns this so the setters can be chained while building a request.
     */
    public ApiRequest setSign(boolean sign) {
        this.sign = sign;
        return this;
    }

    /** Every request carries the locale header. */
    public boolean needsLocale() {
        return true;
    }

    /** A file response already on disk under its name is not written again. */
    public boolean skipIfExists() {
        return skipIfExists;
    }

    /**
     * Where a file response goes: folder dir under Constant.cloudWindowDir ("" for that folder).
     * With saveType 0 the file lands in that folder; any other type writes it to cloudWindowDir.
     */
    public ApiRequest setSaveTo(String dir, int saveType, boolean skipIfExists) {
        // dir is stored as given. FileUtil.saveFile builds the target path from dir and the file
        // name only.
        this.saveDir = dir;
        this.saveType = saveType;
        this.skipIfExists = skipIfExists;
        return this;
    }

    public String getSaveDir() {
        return saveDir;
    }

    public int getSaveType() {
        return saveType;
    }

    /**
     * Must be set before a file response is saved, because FileUtil.saveFile builds the target
     * path from it.
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /** The response text: JSON, or {"fileName":…} once a file response has been saved. */
    public abstract void onSuccess(String body) throws JSONException;

    /** The request failed; msg says why. */
    public abstract void onError(String msg);

    /** The server could not be reached. */
    public abstract void onNetworkError();
}
