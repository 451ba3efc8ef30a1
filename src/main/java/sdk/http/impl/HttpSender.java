/*
 * Sends one API call per invocation. It checks connectivity, gathers the device ID, cell data and
 * location from SdkContext, wraps the caller's uri, method, did and parameters into one request,
 * and posts it to a fixed SDK endpoint. The client's handler results are forwarded to the caller's
 * ResponseCallback. The location read in send is kept in a field for buildParams, so send must set
 * it before buildParams runs.
 */
package sdk.http.impl;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.util.Log;

import com.thinkland.sdk.android.loopj.h;
import com.thinkland.sdk.android.loopj.k;

import java.util.Map;

import sdk.http.RequestParams;
import sdk.http.ResponseCallback;

// 请求发送者
final class HttpSender {
	// HTTP客户端
	com.thinkland.sdk.android.loopj.a httpClient;

	// 最新地址
	private Location lastLocation;

	/**
	 * Two minutes (120000 ms), passed to both a and b of the client.
	 */
	private static final int TIMEOUT_MS = 1000 * 2 * 60;

	public HttpSender() {
		super();
		httpClient = new com.thinkland.sdk.android.loopj.a();
		httpClient.a(TIMEOUT_MS);
		httpClient.b(TIMEOUT_MS);
	}

	// 发送数据
	public final void send(Context context, final int did, String uri,
			String method, RequestParams params, final ResponseCallback callback) {
		// 检查网络
		try {
			if (SdkContext.isNetworkAvailable()) {
				lastLocation = SdkContext.getLastLocation();
			} else {

				// When neither mobile nor Wi-Fi is connected, the callback gets code 30002 and
				// then onFinish, and no request is sent.
				callback.onError(30002, null, new NetworkErrorException(
						"Network connection does not exist."));
				callback.onFinish();
				return;
			}
		} catch (com.thinkland.sdk.android.a.a e) {
			// Thrown when SdkContext has no context yet, and reported as code 30003.
			callback.onError(30003, null, e);
			callback.onFinish();
			Log.e("JuheSKD", e.getMessage());
			return;
		}

		// 发送服务器
		httpClient.a(context, "http://sdk.juhe.cn/api2?",
				buildParams(uri, method, did, params), new k("UTF-8") {
					@Override
					public final void a(int errorCode, String response) {
						callback.onResponse(errorCode, response);
					}

					public final void e() {
						super.e();
						callback.onFinish();
					}

					@Override
					public final void a(int errorCode, String response,
							Throwable e) {
						callback.onError(errorCode, response, e);
					}
				});
	}

	// 构建请求参数
	private h buildParams(String uri, String method, int did,
			RequestParams params) {

		h sdkParams = new h();
		sdkParams.b("imei", SdkContext.getDeviceId());
		Map<String, Integer> cellInfo = SdkContext.getCellInfo();
		if ((cellInfo != null) && (!cellInfo.isEmpty()))
			for (String key : cellInfo.keySet())
				sdkParams.a(key, cellInfo.get(key));

		if (lastLocation != null) {
			sdkParams.a("lat", Double.valueOf(lastLocation.getLatitude()));
			sdkParams.a("lon", Double.valueOf(lastLocation.getLongitude()));
		}

		sdkParams.a("pname", SdkContext.getPackageName());
		sdkParams.a("openid", SdkContext.getOpenId());
		sdkParams.a("did", did);
		sdkParams.a("uri", uri);
		sdkParams.a("method", method);
		// Caller parameters are flattened into one query-style string under the params key; for
		// example a=1 and b=x y become a=1&b=x%20y. Values are looked up by key, so the first
		// entry with a given key supplies the value. A null value is logged and skipped, but the
		// separator before it is still added.
		if ((params != null) && (!params.equals(""))) {
			String encodedParams = "";
			if (params != null) {
				StringBuilder paramsBuilder = new StringBuilder();
				boolean first = true;
				for (int loc = 0; loc < params.size(); loc++) {
					if (first)
						first = false;
					else {
						paramsBuilder.append("&");
					}
					String key = params.getKeyAt(loc);
					String value = params.getValue(key);
					if (value == null) {
						Log.i("encodeUrl", "key:" + key + " 's value is null");
					} else {
						paramsBuilder.append(key + "=" + Uri.encode(value));
					}
				}
				encodedParams = paramsBuilder.toString();
			}
			sdkParams.b("params", encodedParams);
		}
		return sdkParams;
	}

}
