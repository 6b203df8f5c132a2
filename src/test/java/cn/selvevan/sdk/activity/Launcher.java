/*
 * Drives both screens in one Robolectric process. It shares the files named by system properties
 * and has the radio report the hotspot the sender configured. It then taps that sender on the
 * receive screen, waits for both sides to finish, and prints whether each saved file holds the
 * same bytes as the one sent. Its helpers start, rows, waitFor and radioScans are reused by the
 * tests.
 */
package cn.selvevan.sdk.activity;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowScanResult;

/** Runs the program on the Robolectric phone, doing the phone's part only: the calling app's
 * intents, the radio and the user's taps. Not a test: run it as the README says. */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	private final Context app = RuntimeEnvironment.getApplication();

	// the phone starts the screen that the intent resolves to through the manifest
	static ActivityController<? extends Activity> start(Intent intent) throws Exception {
		// Resolving through the package manager lets the manifest's intent filters pick the
		// screen, as the receive screen's FILE_LIST intent needs. setup runs create, start and
		// resume.
		Class<?> screen = Class.forName(RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(intent, 0).activityInfo.name);
		return Robolectric.buildActivity(screen.asSubclass(Activity.class), intent).setup();
	}

	/**
	 * Rows are read through the adapter's getView, so the text is what the list would show. A null
	 * adapter gives an empty list.
	 */
	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			rows.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
		return rows;
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls every 50 ms for up to 20 seconds, running queued main-looper tasks between checks
		// so handler messages from worker threads get delivered. It returns quietly on timeout,
		// and the caller's later checks notice.
		for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(50))
			shadowOf(Looper.getMainLooper()).idle();
	}

	// the radio's scan: results arrive by broadcast, and each delivery asks for the next scan
	static void radioScans(WifiManager wifi, List<ScanResult> scans) {
		shadowOf(wifi).setScanResults(scans);
		wifi.startScan();
		// runOneTask caps the work at four tasks. Each delivery asks for a new scan and so queues
		// more work, which an open-ended run would keep going through.
		for (int i = 0; i < 4; i++)
			shadowOf(Looper.getMainLooper()).runOneTask();
	}

	@Test
	public void run() throws Exception {
		// Without -Dfiles it fails at once with the usage line.
		String files = System.getProperty("files", "");
		if (files.isEmpty())
			fail("name the files to share: -Dfiles=FILE,FILE [-Dname=SENDER] [-Dsave=FOLDER]");
		String save = new File(System.getProperty("save", "target/received")).getAbsolutePath();
		ArrayList<Uri> items = new ArrayList<Uri>();
		for (String path : files.split(","))
			items.add(Uri.fromFile(new File(path).getAbsoluteFile()));
		// The cast holds because an ACTION_SEND_MULTIPLE intent resolves to the send screen
		// through the manifest.
		final AndouSendActivity send = (AndouSendActivity) start(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
				.putParcelableArrayListExtra(Intent.EXTRA_STREAM, items).putExtra("name", System.getProperty("name", "Sender"))
				.putExtra("pkg_name", app.getPackageName())).get();
		System.out.println("send screen: " + send.nameView.getText() + " " + send.fileView.getText());

		// the radio: the hotspot that the sender configured shows in scans, and its gateway is this machine
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.gateway = 0x0100007f;
		shadowOf(wifi).setDhcpInfo(dhcp);
		AndouReceiveActivity receive = (AndouReceiveActivity) start(new Intent().setClass(app, AndouReceiveActivity.class)
				.putExtra("cmd_receive", true).putExtra("file_save_path", save)
				.putExtra("from_package_name", app.getPackageName()).putExtra("action", "cn.selvevan.sdk.RECEIVED")).get();
		// The only scan result uses the SSID from the sender's hotspot configuration. The send
		// test shows that SSID is ADX plus the encoded name, so it passes the scan filter.
		radioScans(wifi, Arrays.asList(ShadowScanResult.newInstance(wifi.getWifiApConfiguration().SSID, "02:00:00:00:00:01", "", -40, 2412)));
		System.out.println("receive screen, senders: " + rows(receive.listView));

		// The tap only records the intent for the next screen; the shadow does not launch it, so
		// start runs it by hand.
		receive.listView.performItemClick(null, 0, 0);
		final FileListActivity list = (FileListActivity) start(shadowOf(receive).getNextStartedActivity()).get();
		// The progress bar leaves the visible state only when receive has finished or failed.
		waitFor(() -> list.progressBar.getVisibility() != View.VISIBLE);
		System.out.println("file list screen, " + list.getTitle() + ": " + rows(list.listView));
		// The texts are compared by identity, so any new text that message 2 sets counts as a
		// change.
		final CharSequence sharing = send.fileView.getText();
		waitFor(() -> send.fileView.getText() != sharing);
		System.out.println("send screen: " + send.fileView.getText());
		for (Uri item : items) {
			File sent = new File(item.getPath()), saved = new File(save, sent.getName());
			// A missing file is reported as not the same.
			boolean same = saved.exists() && Arrays.equals(Files.readAllBytes(sent.toPath()), Files.readAllBytes(saved.toPath()));
			System.out.println("saved " + saved + " (" + saved.length() + " bytes): " + (same ? "same bytes as sent" : "NOT as sent"));
		}
	}
}
