/*
 * Holds process-wide static state: the application context, one DeviceInfo, identifiers captured
 * once by init, and the latest location written by DeviceInfo. init must run first, which
 * SessionInitializer's constructor does. Before that, the cell and location lookups have no
 * DeviceInfo to use, and isNetworkAvailable throws.
 */
package sdk.http.impl;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.Map;

// SDK全局上下文及设备信息
final class SdkContext {
	private static Context context;
	// 设备信息
	private static DeviceInfo deviceInfo;
	// 最近位置
	private static Location lastLocation;

	protected static void init(Context appContext) {
		context = appContext;
		deviceInfo = new DeviceInfo(appContext);
		// Falls back to the Wi-Fi MAC address when the telephony ID is null or empty.
		deviceId = deviceInfo.getDeviceId();
		if ((deviceId == null) || (deviceId.equals("")))
			deviceId = deviceInfo.getMacAddress();

		// A missing open ID is only logged. init carries on, and getOpenId then returns the null
		// or empty value.
		openId = deviceInfo.getMetaData("com.thinkland.juheapi.openid");
		if ((openId == null) || (openId.equals("")))
			try {
				throw new com.thinkland.sdk.android.a.b_2();
			} catch (com.thinkland.sdk.android.a.b_2 e) {
				Log.e("JuheSDK", e.getMessage());
				e.printStackTrace();
			}
		packageName = deviceInfo.getPackageName();
	}

	private static String deviceId;

	protected static String getDeviceId() {
		return deviceId;
	}

	private static String openId;

	protected static String getOpenId() {
		return openId;
	}

	private static String packageName;

	protected static String getPackageName() {
		return packageName;
	}

	protected static Map<String, Integer> getCellInfo() {
		return deviceInfo.getCellInfo();
	}

	protected static DeviceInfo getDeviceInfo() {
		return deviceInfo;
	}

	/**
	 * Starts a fresh location request on every call and returns what is stored so far, including
	 * the last known fix set during that request.
	 */
	protected static Location getLastLocation() {
		deviceInfo.requestLocation();
		return lastLocation;
	}

	protected static void setLastLocation(Location location) {
		lastLocation = location;
	}

	// 检查网络是否可用
	protected static boolean isNetworkAvailable() throws com.thinkland.sdk.android.a.a {
		if (context == null) {
			throw new com.thinkland.sdk.android.a.a();
		}
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Returns true if either the mobile or the Wi-Fi network reports CONNECTED.
		NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if ((mobile == null) || (mobile.getState() != NetworkInfo.State.CONNECTED))
		{
			NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if ((wifi == null) || (wifi.getState() != NetworkInfo.State.CONNECTED))
			{
				return false;
			}
		}
		return true;
	}
}
