/*
 * Receiving screen. onCreate joins the open network named by the ssid extra, then runs receive on
 * a new thread. receive connects to that network's gateway on WifiWaiter.PORT, reads the stream
 * WifiWaiter writes, and stores each file in the save_path folder. If an action extra was given,
 * it then broadcasts the saved paths, the sender's name, the package and the key to the
 * fromPackageName app. Finally, on the UI thread and whether or not receiving failed, it lists the
 * saved names and hides the progress bar.
 */
package cn.selvevan.sdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import cn.selvevan.sdk.R;
import cn.selvevan.sdk.util.WifiWaiter;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;

// 接收端：连上发送端的热点，接收文件并保存到save_path
public class FileListActivity extends Activity
{
  ProgressBar progressBar;
  ListView listView;
  private String logTag = "FileListActivity";

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.receive_activity);
    this.progressBar = ((ProgressBar)findViewById(R.id.receive_progress));
    this.listView = ((ListView)findViewById(R.id.list));
    findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        finish();
      }
    });
    ((ExitApplication)getApplication()).activities.add(this);
    setTitle(getIntent().getStringExtra("display_name"));
    final WifiManager wifiManager = (WifiManager)getSystemService(WIFI_SERVICE);
    WifiConfiguration config = new WifiConfiguration();
    // WifiConfiguration expects the SSID wrapped in double quotes. KeyMgmt.NONE makes it an open
    // network, like the hotspot WifiHelper sets up.
    config.SSID = "\"" + getIntent().getStringExtra("ssid") + "\"";
    config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
    wifiManager.enableNetwork(wifiManager.addNetwork(config), true);
    // Network I/O may not run on the main thread, so receive runs on its own thread.
    new Thread()
    {
      @Override
      public void run()
      {
        receive(wifiManager);
      }
    }.start();
  }

  private Socket connect(String host) throws IOException, InterruptedException
  {
    // 刚连上热点时可能还连不通，重试几秒
    for (int i = 0; ; i++)
    {
      try
      {
        return new Socket(host, WifiWaiter.PORT);
      }
      catch (IOException e)
      {
        // The first try is i = 0, so the 21st failure rethrows the last IOException. That allows
        // 20 pauses of 500 ms, about 10 seconds in total.
        if (i >= 20)
          throw e;
        Thread.sleep(500L);
      }
    }
  }

  final void receive(WifiManager wifiManager)
  {
    Intent intent = getIntent();
    final ArrayList<String> paths = new ArrayList<String>();
    final ArrayList<String> names = new ArrayList<String>();
    File dir = new File(intent.getStringExtra("save_path"));
    dir.mkdirs();
    try
    {
      // The gateway of the hotspot is the sender. DhcpInfo gives it as an int, which
      // formatIpAddress writes in dotted form: the tests' 0x0100007f becomes 127.0.0.1.
      Socket socket = connect(Formatter.formatIpAddress(wifiManager.getDhcpInfo().gateway));
      DataInputStream in = new DataInputStream(socket.getInputStream());
      // The read order must match WifiWaiter.send: name, package and key, then the file count,
      // then for each file a name, a length and that many bytes.
      String name = in.readUTF();
      String packageName = in.readUTF();
      String key = in.readUTF();
      byte[] buffer = new byte[8192];
      for (int count = in.readInt(); count > 0; count--)
      {
        // getName keeps only the last path element, so a sent name such as ../a.txt is saved as
        // a.txt inside dir. A repeated name overwrites the earlier file.
        File file = new File(dir, new File(in.readUTF()).getName());
        FileOutputStream out = new FileOutputStream(file);
        // The length prefix bounds the copy, at most 8192 bytes per pass. A 10000-byte file takes
        // 8192 then 1808 bytes, and a zero length leaves an empty file.
        for (long left = in.readLong(); left > 0; )
        {
          int n = (int)Math.min(buffer.length, left);
          // readFully throws EOFException if the stream ends before n bytes, and that lands in the
          // catch below.
          in.readFully(buffer, 0, n);
          out.write(buffer, 0, n);
          left -= n;
        }
        out.close();
        paths.add(file.getAbsolutePath());
        names.add(file.getName());
      }
      socket.close();
      // With no action extra nothing is broadcast. setPackage limits delivery to the calling app.
      String action = intent.getStringExtra("action");
      if (action != null)
      {
        Intent result = new Intent(action);
        result.setPackage(intent.getStringExtra("fromPackageName"));
        result.putStringArrayListExtra("file_paths", paths);
        result.putExtra("name", name);
        result.putExtra("pkg_name", packageName);
        result.putExtra("key", key);
        sendBroadcast(result);
      }
    }
    catch (Exception e)
    {
      // A failure is only logged. Files saved before it are still in paths and names, so they are
      // still listed below.
      Log.e(this.logTag, "receive failure :" + e);
    }
    // Views may only be touched on the UI thread. This step runs after success and after a caught
    // failure alike.
    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        listView.setAdapter(new ArrayAdapter<String>(FileListActivity.this, android.R.layout.simple_list_item_1, names));
        progressBar.setVisibility(View.GONE);
      }
    });
  }
}
