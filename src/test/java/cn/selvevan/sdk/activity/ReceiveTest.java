/*
 * Robolectric tests for the receive side. The first checks that only ADX hotspots are listed, by
 * decoded name. The second runs a real WifiWaiter here and follows a tap through FileListActivity
 * to the saved files and the caller's broadcast. The last checks that without the caller's extras
 * nothing is listed, and that quitting finishes the screens and rejoins the home network.
 */
package cn.selvevan.sdk.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;

import cn.selvevan.sdk.R;
import cn.selvevan.sdk.util.ShareFile;
import cn.selvevan.sdk.util.WifiWaiter;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class ReceiveTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);

	/**
	 * Builds a sender-style SSID: ADX followed by URL-safe Base64 of the name's bytes in the
	 * default charset, with no padding or line breaks, so only letters, digits, minus and
	 * underscore follow.
	 */
	static String ssid(String name) {
		return "ADX" + Base64.encodeToString(name.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
	}

	/**
	 * Every scan also holds HomeNet, which the filter must drop. BSSIDs are numbered by list size,
	 * so the first named sender gets 00:00:00:00:00:01.
	 */
	private AndouReceiveActivity scan(String... names) {
		List<ScanResult> scans = new ArrayList<ScanResult>();
		scans.add(ShadowScanResult.newInstance("HomeNet", "00:00:00:00:00:09", "", -50, 2412));
		for (String name : names)
			scans.add(ShadowScanResult.newInstance(ssid(name), "00:00:00:00:00:0" + scans.size(), "", -50, 2412));
		// These are the caller's extras; the last test shows that without them the screen does not
		// list anything.
		Intent intent = new Intent().putExtra("cmd_receive", true).putExtra("file_save_path", app.getCacheDir() + "/in")
				.putExtra("from_package_name", "com.caller").putExtra("action", "com.caller.RECEIVED");
		AndouReceiveActivity activity = Robolectric.buildActivity(AndouReceiveActivity.class, intent).setup().get();
		Launcher.radioScans(wifi, scans);
		return activity;
	}

	@Test
	public void listsEveryAdxHotspotByItsDecodedName() {
		// A name with Chinese characters and punctuation checks that multibyte text survives the
		// round trip, and that rows keep scan order.
		AndouReceiveActivity activity = scan("李四的手机!", "Bob");
		assertEquals(Arrays.asList("李四的手机!", "Bob"), Launcher.rows(activity.listView));
	}

	@Test
	public void receivesTheSendersFilesThroughTheTappedSender() throws Exception {
		File a = new File(app.getCacheDir(), "a.txt"), b = new File(app.getCacheDir(), "b.bin");
		Files.write(a.toPath(), "hello".getBytes());
		Files.write(b.toPath(), new byte[] { 0, 1, 2, (byte) 255 });
		List<ShareFile> files = new ArrayList<ShareFile>();
		for (File f : new File[] { a, b }) {
			ShareFile s = new ShareFile();
			s.path = f.getPath();
			// The ../ prefix checks that the receiver drops directory parts and saves inside its
			// own folder.
			s.displayName = "../" + f.getName();
			files.add(s);
		}
		WifiWaiter waiter = new WifiWaiter(null, new Handler(Looper.getMainLooper()), files, "com.sender", "Ann", "k1");
		// The waiter listens on the real PORT of this machine before the receiver connects; the
		// receiver's retries cover any delay.
		waiter.start();
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.gateway = 0x0100007f; // this machine, as the hotspot's gateway
		shadowOf(wifi).setDhcpInfo(dhcp);
		// HomeNet is filtered out, so Ann is row 0.
		AndouReceiveActivity receive = scan("Ann");

		receive.listView.performItemClick(null, 0, 0);
		// These asserts pin each extra that FileListActivity reads from the intent the tap starts.
		Intent intent = shadowOf(receive).getNextStartedActivity();
		assertEquals("cn.andoumiao.action.FILE_LIST", intent.getAction());
		assertEquals(ssid("Ann"), intent.getStringExtra("ssid"));
		assertEquals("00:00:00:00:00:01", intent.getStringExtra("bssid"));
		assertEquals("Ann", intent.getStringExtra("display_name"));
		// The caller's from_package_name arrives as fromPackageName, and action arrives unchanged.
		assertEquals("com.caller", intent.getStringExtra("fromPackageName"));
		assertEquals("com.caller.RECEIVED", intent.getStringExtra("action"));
		// save_path is taken from the intent rather than assumed, so the checks follow wherever
		// the screen chose to save.
		File saveDir = new File(intent.getStringExtra("save_path"));
		final FileListActivity list = (FileListActivity) Launcher.start(intent).get();
		// A hidden bar means receive has returned. The waiter is stopped only then, after its
		// accept has been served.
		Launcher.waitFor(() -> list.progressBar.getVisibility() != View.VISIBLE);
		waiter.stopWaiting();

		// The files sit under their bare names, so the ../ was dropped and the bytes, including
		// 255, are intact.
		assertArrayEquals("hello".getBytes(), Files.readAllBytes(new File(saveDir, "a.txt").toPath()));
		assertArrayEquals(new byte[] { 0, 1, 2, (byte) 255 }, Files.readAllBytes(new File(saveDir, "b.bin").toPath()));
		assertEquals(Arrays.asList("a.txt", "b.bin"), Launcher.rows(list.listView));
		// The joined network is the quoted SSID of the tapped sender.
		assertTrue(wifi.getConfiguredNetworks().get(0).SSID.equals("\"" + ssid("Ann") + "\""));
		Intent told = null;
		// Several broadcasts may be recorded; the last one with the caller's action is kept.
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if ("com.caller.RECEIVED".equals(sent.getAction()))
				told = sent;
		// setPackage targeted the calling app, and the paths are absolute and in the order sent.
		assertEquals("com.caller", told.getPackage());
		assertEquals(Arrays.asList(new File(saveDir, "a.txt").getAbsolutePath(), new File(saveDir, "b.bin").getAbsolutePath()),
				told.getStringArrayListExtra("file_paths"));
		assertEquals("Ann", told.getStringExtra("name"));
	}

	@Test
	public void withoutTheCallersExtrasItDoesNotScanAndQuittingRestoresWifi() {
		// A connected home network is set up, so there is a network to return to on quitting.
		WifiConfiguration home = new WifiConfiguration();
		home.SSID = "\"HomeNet\"";
		int homeId = wifi.addNetwork(home);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setNetworkId(homeId);
		shadowOf(wifi).setConnectionInfo(info);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
		// Started with no extras: after the scan below the list must still have no adapter.
		AndouReceiveActivity activity = Robolectric.buildActivity(AndouReceiveActivity.class).setup().get();
		Launcher.radioScans(wifi, Arrays.asList(ShadowScanResult.newInstance(ssid("Bob"), "00:00:00:00:00:01", "", -50, 2412)));
		assertNull(activity.listView.getAdapter());

		// Joining a sender network adds a second configured network, and quitting must remove it.
		WifiConfiguration joined = new WifiConfiguration();
		joined.SSID = "\"" + ssid("Bob") + "\"";
		wifi.enableNetwork(wifi.addNetwork(joined), true);
		// Back opens the quit dialog instead of closing the screen.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(app.getString(R.string.quit_now), shadowOf(dialog).getMessage());
		// The positive button runs the quit handling, and idle runs the tasks it posts.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// Every screen in ExitApplication's list must be finishing, yet the list itself is not
		// emptied, as the last assert checks.
		for (Activity each : ((ExitApplication) app).activities)
			assertTrue(each.isFinishing());
		assertEquals(1, wifi.getConfiguredNetworks().size());
		// The home network is the last one enabled, so Wi-Fi went back to it.
		assertEquals(homeId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
		assertFalse(((ExitApplication) app).activities.isEmpty());
	}
}
