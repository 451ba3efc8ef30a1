package com.ixritec.ralvitra.http;

/** Result of an SDK HTTP request. */
public abstract class HttpCallback<T> {
    public abstract void onSuccess(T response);

    public abstract void onFailed(String errorMsg);
}
