/*
 * Receive screen. When resumed with the receive extras, it starts a Wi‑Fi scan through AndouNew,
 * and its handler refreshes a list of found devices. Tapping a device opens the file-list screen
 * with that device's SSID, BSSID and name plus the save path, action and source package. Back asks
 * before quitting, and destruction closes the helper and restores Wi‑Fi. Each instance adds itself
 * to the application's activity list, which finishAllActivities walks to finish every entry.
 */
package cn.selvevan.sdk.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import cn.selvevan.sdk.R;

import com.umeng.analytics.MobclickAgent;

import java.util.Iterator;

public class AndouReceiveActivity extends Activity
 implements AdapterView.OnItemClickListener
{
  AlertDialog exitDialog;
  AndouNew shareHelper;
  FileListAdapter adapter;
  ProgressBar progressBar;
  ListView listView;
  private ImageView backButton;
  private String savePath;
  String fromPackageName;
  String action;
  private String logTag = "AndouReceiveActivity";
  Handler handler = new ReceiveHandler(this);

  /**
   * The dialog is built once and reused on later back presses.
   */
  final void showQuitDialog()
  {
    if (this.exitDialog != null)
    {
      this.exitDialog.show();
      return;
    }
    this.exitDialog = new AlertDialog.Builder(this).setMessage(R.string.quit_now).setPositiveButton(R.string.messenger_certain, new QuitDialogListener(this)).setNegativeButton(R.string.messenger_cancel, null).create();
    this.exitDialog.show();
  }

  /**
   * The first call builds the adapter over shareHelper.devices; later calls only notify it that
   * the list has changed.
   */
  static void refreshDeviceList(AndouReceiveActivity activity)
  {
    if (activity.adapter == null)
    {
      activity.adapter = new FileListAdapter(activity, activity, activity.shareHelper.devices);
      activity.listView.setAdapter(activity.adapter);
    }
    else
    {
      activity.adapter.notifyDataSetChanged();
    }
  }

  static void restoreWifi(AndouReceiveActivity activity)
  {
    activity.shareHelper.restoreWifiState();
  }

  public final void finishAllActivities()
  {
    Iterator<Activity> localIterator = ((ExitApplication)getApplication()).activities.iterator();
    while (true)
    {
      if (!localIterator.hasNext())
        return;
      localIterator.next().finish();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    com.umeng.b.b.a();
    com.umeng.b.b.a(this);
    setContentView(R.layout.receive_activity);
    // The handler field is initialised before onCreate runs, so AndouNew receives a usable handler
    // here.
    this.shareHelper = new AndouNew(this, this.handler);
    this.progressBar = ((ProgressBar)findViewById(R.id.receive_progress));
    this.listView = ((ListView)findViewById(R.id.list));
    this.backButton = ((ImageView)findViewById(R.id.btn_back));
    this.backButton.setOnClickListener(new BackClickListener(this));
    this.listView.setOnItemClickListener(this);
    ((ExitApplication)getApplication()).activities.add(this);
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    Log.d(this.logTag, "andouReceive is Destroy");
    // close stops the waiter and receiver first; restoreWifiState then undoes the hotspot or
    // reconnects the saved network.
    this.shareHelper.close();
    this.shareHelper.restoreWifiState();
  }

  @Override
  public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
  {
    // The scan receiver is unregistered before reading the tapped position, so the device list is
    // no longer updated by scan results while the next screen opens.
    this.shareHelper.release();
    Intent intent = new Intent("cn.andoumiao.action.FILE_LIST");
    DeviceInfo deviceInfo = this.shareHelper.devices.get(position);
    intent.putExtra("ssid", deviceInfo.ssid);
    intent.putExtra("bssid", deviceInfo.bssid);
    intent.putExtra("display_name", deviceInfo.displayName);
    intent.putExtra("save_path", this.savePath);
    intent.putExtra("action", this.action);
    intent.putExtra("fromPackageName", this.fromPackageName);
    startActivity(intent);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    if (keyCode == KeyEvent.KEYCODE_BACK)
    {
      showQuitDialog();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  protected void onNewIntent(Intent intent)
  {
    super.onNewIntent(intent);
    setIntent(intent);
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    MobclickAgent.onPause(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    Log.d(this.logTag, "Version is 1.1.08");
    MobclickAgent.onResume(this);
    Intent localIntent = getIntent();
    if (localIntent == null)
    {
      Log.d(this.logTag, "intent is null");
    }
    else
    {
      Bundle localBundle = localIntent.getExtras();
      // Scanning starts only when all four extras are present; otherwise the fields keep their
      // previous values.
      if ((localBundle != null) && (localBundle.containsKey("cmd_receive")) && (localBundle.containsKey("file_save_path")) && (localBundle.containsKey("from_package_name")) && (localBundle.containsKey("action")))
      {
        this.savePath = localBundle.getString("file_save_path");
        this.fromPackageName = localBundle.getString("from_package_name");
        this.action = localBundle.getString("action");
        this.shareHelper.startWifiScan();
      }
      Log.d(this.logTag, "savepath is " + this.savePath + "  fromPackageName is " + this.fromPackageName + "action is" + this.action);
      // Clearing the intent makes later resumes skip this block until onNewIntent stores a new
      // one, so a scan is not restarted on every resume.
      setIntent(null);
    }
  }
}
