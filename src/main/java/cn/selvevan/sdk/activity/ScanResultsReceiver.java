/*
 * Broadcast receiver that rebuilds the owner's device list from the latest scan results on each
 * delivery, keeping only networks whose SSID starts with ADX. It then sends message 1 to the
 * owner's handler, pauses 500 ms and asks for another scan, so scanning keeps itself going.
 */
package cn.selvevan.sdk.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.util.Log;

import java.util.List;

public class ScanResultsReceiver extends BroadcastReceiver
{
  int scanIndex = 0;
  final AndouNew owner;

  public ScanResultsReceiver(AndouNew andouNew)
  {
    super();
    this.owner = andouNew;
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    // The counter feeds only the log line.
    int i = this.scanIndex++;
    Log.i("andou", "ScanResultsReceiver,index=" + i + ",action=" + intent.getAction());
    List<ScanResult> scanResults = this.owner.wifiManager.getScanResults();
    if (scanResults != null)
    {
      // The list is cleared before it is refilled, so a hotspot missing from this scan drops out.
      this.owner.devices.clear();
      // The loop has no bound of its own; it ends by returning once j passes the last result.
      for (int j = 0; ; j++)
      {
        if (j >= scanResults.size())
        {
          this.owner.handler.sendEmptyMessage(1);
          try
          {
            Thread.sleep(500L);
            return;
          }
          catch (InterruptedException e)
          {
            e.printStackTrace();
            return;
          }
          finally
          {
            // finally runs after either return, so the next scan is requested even if the sleep is
            // interrupted.
            this.owner.wifiManager.startScan();
          }
        }
        ScanResult scanResult = scanResults.get(j);
        String ssid = scanResult.SSID;
        String bssid = scanResult.BSSID;
        Log.i("andou", "ScanResult-----ssid(" + j + ")=" + ssid);
        Log.i("andou", "ScanResult-----bssid(" + j + ")=" + bssid);
        if (ssid.startsWith("ADX"))
        {
          DeviceInfo deviceInfo = new DeviceInfo(this.owner);
          deviceInfo.ssid = ssid;
          deviceInfo.bssid = bssid;
          // decodeDeviceName sets displayName from the SSID. The tests expect an ADX SSID built by
          // ReceiveTest.ssid to show its original name.
          AndouNew.decodeDeviceName(ssid, deviceInfo);
          this.owner.devices.add(deviceInfo);
        }
      }
    }
  }
}
