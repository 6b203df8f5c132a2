/*
 * Thread that listens on PORT and serves receivers one at a time. Each accepted socket gets a
 * header of name, package and key, then the file count, then each file as display name, byte
 * length and bytes. After each receiver, message 2 with the file count goes to the handler.
 * stopWaiting clears the flag and closes the server socket, which makes the blocked accept throw
 * and so ends run.
 */
package cn.selvevan.sdk.util;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

// 发送端：在热点上等待接收端连接，依次把文件发给每个接收端
public final class WifiWaiter extends Thread {
	public static final int PORT = 26789;

	private Handler handler;
	private List<ShareFile> shareFiles;
	private String packageName;
	private String name;
	private String key;
	/**
	 * Both fields are volatile because stopWaiting runs on another thread.
	 */
	private volatile boolean waiting = true;
	private volatile ServerSocket serverSocket;

	public WifiWaiter(Activity activity, Handler handler, List<ShareFile> shareFiles,
			String packageName, String name, String key) {
		this.handler = handler;
		this.shareFiles = shareFiles;
		this.packageName = packageName;
		this.name = name;
		this.key = key;
	}

	@Override
	public void run() {
		try (ServerSocket server = new ServerSocket(PORT)) {
			// The socket is kept in a field so stopWaiting can close it; closing is what unblocks
			// accept.
			serverSocket = server;
			while (waiting) {
				try (Socket socket = server.accept()) {
					send(new DataOutputStream(socket.getOutputStream()));
				}
				// The message is sent after the receiver's socket closes. An IOException while
				// serving one receiver ends the whole loop instead, with no message.
				handler.obtainMessage(2, shareFiles.size(), 0).sendToTarget();
			}
		} catch (IOException e) {
			Log.d("andou", "waiter stopped: " + e);
		}
	}

	private void send(DataOutputStream out) throws IOException {
		out.writeUTF(name);
		out.writeUTF(packageName);
		// writeUTF needs a string, so a null key goes out as empty.
		out.writeUTF(key == null ? "" : key);
		out.writeInt(shareFiles.size());
		byte[] buffer = new byte[8192];
		for (ShareFile shareFile : shareFiles) {
			File file = new File(shareFile.path);
			out.writeUTF(shareFile.displayName);
			// The receiver reads exactly this many bytes after the name, so the length and the
			// copied bytes must agree.
			out.writeLong(file.length());
			try (FileInputStream in = new FileInputStream(file)) {
				for (int n; (n = in.read(buffer)) > 0;) {
					out.write(buffer, 0, n);
				}
			}
		}
		out.flush();
	}

	public final void stopWaiting() {
		waiting = false;
		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
