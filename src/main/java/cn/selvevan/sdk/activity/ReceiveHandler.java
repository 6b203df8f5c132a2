/*
 * Main-looper handler for the receive screen. Message 1 rebuilds the device list on the UI thread,
 * whichever thread sent the message.
 */
package cn.selvevan.sdk.activity;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class ReceiveHandler extends Handler
{
  final AndouReceiveActivity activity;

  public ReceiveHandler(AndouReceiveActivity activity)
  {
    super(Looper.getMainLooper());
    this.activity = activity;
  }

  @Override
  public void handleMessage(Message msg)
  {
    // 1: 扫描结果或Wi-Fi恢复后刷新设备列表
    if (msg.what == 1)
      AndouReceiveActivity.refreshDeviceList(this.activity);
  }
}
