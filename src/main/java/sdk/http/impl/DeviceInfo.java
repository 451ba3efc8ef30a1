/*
 * Reads device, network, cell and app-manifest details through Android system services. SdkContext
 * keeps one instance and calls it once in init for the device ID, open ID and package name, then
 * again on each request for cell data and location. requestLocation returns nothing; it writes its
 * results into SdkContext's static location, which HttpSender then reads.
 */
package sdk.http.impl;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

// 设备信息类
final class DeviceInfo {

	private TelephonyManager telephonyManager;
	private Context context;

	protected DeviceInfo(Context context) {
		telephonyManager = ((TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE));
		this.context = context;
	}

	protected final String getDeviceId() {
		return telephonyManager.getDeviceId();
	}

	protected final String getMacAddress() {
		return ((WifiManager) context.getSystemService(Context.WIFI_SERVICE))
				.getConnectionInfo().getMacAddress();
	}

	/**
	 * Matches the operator string by prefix: 46000 or 46002 give the first name, 46001 the second
	 * and 46003 the third. Anything else returns null, and SessionInitializer then leaves out the
	 * sim parameter.
	 */
	protected final String getCarrierName() {
		String operator = telephonyManager.getNetworkOperator();
		String carrierName = null;
		if ((operator.startsWith("46000")) || (operator.startsWith("46002")))
			carrierName = "中国移动";
		else if (operator.startsWith("46001"))
			carrierName = "中国联通";
		else if (operator.startsWith("46003")) {
			carrierName = "中国电信";
		}
		return carrierName;
	}

	/**
	 * Only the ten listed codes get a label. Any other code returns null, and SessionInitializer
	 * then leaves out the network parameter.
	 */
	protected final String getNetworkType() {
		String strNetworkType = null;

		int networkType = telephonyManager.getNetworkType();
		switch (networkType) {
		case TelephonyManager.NETWORK_TYPE_UNKNOWN:
			strNetworkType = "UNKNOWN";
			break;
		case TelephonyManager.NETWORK_TYPE_GPRS:
			strNetworkType = "GPRS";
			break;
		case TelephonyManager.NETWORK_TYPE_EDGE:
			strNetworkType = "EDGE";
			break;
		case TelephonyManager.NETWORK_TYPE_UMTS:
			strNetworkType = "UMTS";
			break;
		case TelephonyManager.NETWORK_TYPE_HSDPA:
			strNetworkType = "HSDPA";
			break;
		case TelephonyManager.NETWORK_TYPE_HSUPA:
			strNetworkType = "HSUPA";
			break;
		case TelephonyManager.NETWORK_TYPE_HSPA:
			strNetworkType = "HSPA";
			break;
		case TelephonyManager.NETWORK_TYPE_1xRTT:
			strNetworkType = "1xRTT";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
			strNetworkType = "EVDO_0";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
			strNetworkType = "EVDO_A";
		}

		return strNetworkType;
	}

	/**
	 * On NameNotFoundException it logs and returns the empty string.
	 */
	protected final String getPackageName() {
		String pkName = "";
		try {
			pkName = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).packageName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			Log.e("JuheData", "PackageManager.NameNotFoundException");
		}
		return pkName;
	}

	/**
	 * Does nothing when there is no location service or no network provider. Otherwise it stores
	 * the last known network fix at once. It then registers a listener (100 ms minimum interval,
	 * zero minimum distance) that stores the first new fix and unregisters itself.
	 */
	protected final void requestLocation() {
		final LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager == null)
			return;
		List<String> slist = locationManager.getAllProviders();
		if ((slist == null) || (slist.size() == 0) || (!locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)))
		{
			return;
		}
		SdkContext.setLastLocation(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 100L, 0.0F,new LocationListener() {
			public final void onLocationChanged(Location location) {
				SdkContext.setLastLocation(location);
				locationManager.removeUpdates(this);
			}

			public final void onStatusChanged(String provider, int status,Bundle extras) {
			}

			public final void onProviderEnabled(String provider) {
			}

			public final void onProviderDisabled(String provider) {
			}

		});
	}

	/**
	 * Gives mnc, cid and lac for a GSM cell, or sid, nid and bid for a CDMA cell. Any other or
	 * null cell location gives an empty map.
	 */
	protected final Map<String, Integer> getCellInfo() {
		Map<String, Integer> map = new HashMap<String, Integer>();

		CellLocation cellLocation = telephonyManager.getCellLocation();
		if ((cellLocation instanceof GsmCellLocation)) {
			try {
				String nop = telephonyManager.getNetworkOperator();
				if ((nop != null) && (!"".equals(nop))) {
					// Takes the operator digits after the first three. A short or non-numeric
					// string throws here, is caught below, and leaves the map empty.
					map.put("mnc", Integer.valueOf(nop.substring(3)));
					map.put("cid", Integer
							.valueOf(((GsmCellLocation) cellLocation).getCid()));
					map.put("lac", Integer
							.valueOf(((GsmCellLocation) cellLocation).getLac()));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if ((cellLocation instanceof CdmaCellLocation)) {
			CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) cellLocation;
			map.put("sid", Integer.valueOf(cdmaCellLocation.getSystemId()));
			map.put("nid", Integer.valueOf(cdmaCellLocation.getNetworkId()));
			map.put("bid", Integer.valueOf(cdmaCellLocation
					.getBaseStationId()));
		}
		return map;
	}

	/**
	 * Asks for the application info with flags 129. Returns the empty string when there is no
	 * meta-data bundle or the package is not found, and null when the bundle lacks the key.
	 */
	protected final String getMetaData(String name) {
		ApplicationInfo appInfo;
		String value = "";
		try {
			appInfo = context.getPackageManager().getApplicationInfo(
					getPackageName(), 129);
			Bundle bundle = appInfo.metaData;
			if (bundle != null)
				value = bundle.getString(name);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		return value;
	}

}
