/*
 * Holds one HttpSender and passes each send straight to it. init hands the context and true to
 * that sender's client through a.
 */
package sdk.http.impl;

import android.content.Context;

import sdk.http.RequestParams;
import sdk.http.ResponseCallback;

// 请求执行者类
public class RequestExecutor {
	// 请求发送者
	private HttpSender client;

	public RequestExecutor() {
		super();
		client = new HttpSender();
	}

	// 发送数据
	public final void send(Context context, final int did, String uri,
			String method, RequestParams params, final ResponseCallback callback) {
		client.send(context, did, uri, method, params, callback);
	}

	public final void init(Context context) {
		client.httpClient.a(context, true);
	}
}
