/*
 * Send screen. onCreate shows the sender's name and a file line, has the helper start sharing, and
 * adds the screen to ExitApplication's list. The helper reports back through a main-looper
 * handler, and message 2 replaces the file line with a sent count. onDestroy calls the helper's
 * close and then restoreWifiState. Pause and resume are reported to MobclickAgent.
 */
package cn.selvevan.sdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;

import cn.selvevan.sdk.R;

import com.umeng.analytics.MobclickAgent;

public class AndouSendActivity extends Activity
{
  AndouNew shareHelper;
  TextView nameView;
  TextView fileView;
  private String logTag = "AndouSendActivity";
  /**
   * The handler is bound to the main looper, so messages sent from the waiter thread update views
   * on the UI thread. arg1 carries the file count: with 3 it shows the sent string filled with 3.
   */
  Handler handler = new Handler(Looper.getMainLooper())
  {
    @Override
    public void handleMessage(Message msg)
    {
      // 2: 一个接收端已收完文件
      if (msg.what == 2)
        fileView.setText(getString(R.string.sent, msg.arg1));
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    com.umeng.b.b.a();
    com.umeng.b.b.a(this);
    setContentView(R.layout.send_activity);
    this.nameView = ((TextView)findViewById(R.id.send_name));
    this.fileView = ((TextView)findViewById(R.id.send_file));
    this.shareHelper = new AndouNew(this, this.handler);
    this.fileView.setText(this.shareHelper.setShareTitle(this.nameView, getIntent()));
    this.shareHelper.startSharing();
    ((ExitApplication)getApplication()).activities.add(this);
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    Log.d(this.logTag, "andouSend is Destroy");
    // close runs before restoreWifiState. The send test checks that nothing still listens on
    // WifiWaiter.PORT once the screen is destroyed.
    this.shareHelper.close();
    this.shareHelper.restoreWifiState();
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    MobclickAgent.onPause(this);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    MobclickAgent.onResume(this);
  }
}
