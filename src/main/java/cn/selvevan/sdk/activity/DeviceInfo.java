/*
 * Holds one scanned hotspot's ssid and bssid, plus the name shown for it.
 */
package cn.selvevan.sdk.activity;

// 扫描到的发送端热点
public class DeviceInfo
{
  String ssid;
  String bssid;
  String displayName;

  public DeviceInfo(AndouNew owner)
  {
  }
}
