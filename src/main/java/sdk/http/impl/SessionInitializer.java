package sdk.http.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.thinkland.sdk.android.loopj.h;
import com.thinkland.sdk.android.loopj.k;

/**
 * Registers this device with the SDK server until the server confirms it. The constructor
 * initialises SdkContext. initSession sends the device ID, open ID, OS release, model, carrier and
 * network type. It records success in the private SESSION preferences, so later calls return at
 * once.
 */
public final class SessionInitializer {

	private Context context;

	// initsession url
	private static final String INIT_SESSION_URL = "http://sdk.juhe.cn/initapi?";

	// 构造器
	public SessionInitializer(Context context) {
		this.context = context;
		SdkContext.init(context);
	}

	// 初始化SESSION
	public final void initSession() {
		DeviceInfo deviceInfo = SdkContext.getDeviceInfo();
		final SharedPreferences preferences = context
				.getSharedPreferences("SESSION", Context.MODE_PRIVATE);

		if (preferences.getInt("isInit", 0) == 1)
			return;

		final SharedPreferences.Editor dataStore = preferences
				.edit();

		h params = new h();
		params.a("imei", SdkContext.getDeviceId());
		params.a("openid", SdkContext.getOpenId());
		params.a("type", "android");
		String os = Build.VERSION.RELEASE;
		if (os != null)
			params.a("os", os);
		String model = Build.MODEL;
		if (model != null)
			params.a("model", model);
		String sim = deviceInfo.getCarrierName();
		if (sim != null) {
			params.a("sim", sim);
		}
		String network = deviceInfo.getNetworkType();
		if (network != null) {
			params.a("network", network);
		}

		com.thinkland.sdk.android.loopj.a httpClient = new com.thinkland.sdk.android.loopj.a();
		// Uses its own client with a null context, separate from HttpSender's.
		httpClient.a(null, INIT_SESSION_URL, params, new k() {

			// Only a zero code with a body that parses to 1 sets isInit. Other bodies are logged
			// and errors are ignored, so the next initSession call sends the request again.
			public final void a(int errorCode, String response) {
				if (errorCode == 0) {
					int isInit;
					try {
						isInit = Integer.parseInt(response);
					} catch (NumberFormatException e) {
						isInit = 0;
					}
					if (isInit == 1) {
						dataStore.putInt("isInit", 1);
						dataStore.commit();
					} else {
						Log.e("JuheSDK", " Failed to initalize! ");
					}
				}
			}

			public final void a(int statusCode, String response, Throwable e)
			{
			}
		});
	}
}
