/*
 * Wraps the Wi-Fi and connectivity services. It reports whether Wi-Fi is connected and which
 * network is in use. It turns the hotspot on or off through the WifiManager methods
 * isWifiApEnabled, setWifiApConfiguration and setWifiApEnabled, which it looks up by reflection.
 * Any exception from those calls is logged and reported as false.
 */
package cn.selvevan.sdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

public final class WifiHelper {
	private WifiManager wifiManager;
	private ConnectivityManager connectivityManager;

	public WifiHelper(Context context) {
		wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public final boolean isWifiConnected() {
		NetworkInfo wifiInfo = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// A null NetworkInfo counts as not connected.
		return wifiInfo != null && wifiInfo.isConnected();
	}

	public final int getNetworkId() {
		return wifiManager.getConnectionInfo().getNetworkId();
	}

	public final boolean isWifiApEnabled() {
		try {
			return (Boolean) wifiManager.getClass()
					.getMethod("isWifiApEnabled").invoke(wifiManager);
		} catch (Exception e) {
			Log.e("andou", "isWifiApEnabled failure :" + e);
			return false;
		}
	}

	// 开启或关闭以ssid命名的开放热点（隐藏接口，需反射调用）
	public final boolean setWifiApEnabled(boolean enabled, String ssid) {
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = ssid;
		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		try {
			Class<?> c = wifiManager.getClass();
			// Only when enabling: client Wi-Fi is turned off and the open configuration stored
			// first. Disabling passes the configuration straight to setWifiApEnabled.
			if (enabled) {
				wifiManager.setWifiEnabled(false);
				c.getMethod("setWifiApConfiguration", WifiConfiguration.class)
						.invoke(wifiManager, config);
			}
			// The reflective result is unboxed from Boolean. Any exception, including a missing
			// method, yields false.
			return (Boolean) c.getMethod("setWifiApEnabled",
					WifiConfiguration.class, boolean.class).invoke(
					wifiManager, config, enabled);
		} catch (Exception e) {
			Log.e("andou", "setWifiApEnabled failure :" + e);
			return false;
		}
	}
}
