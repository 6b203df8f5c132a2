/*
 * Robolectric tests for the send side. A share intent starts the send screen, which turns client
 * Wi-Fi off, names the hotspot after the sender and serves files on WifiWaiter.PORT. A plain
 * socket then reads that stream as a receiver would. One test shares plain and media items; the
 * other shares contact cards, whose saved name comes from the card.
 */
package cn.selvevan.sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.ParcelFileDescriptor;

import cn.selvevan.sdk.R;
import cn.selvevan.sdk.util.WifiWaiter;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SendTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private ActivityController<? extends Activity> controller;

	// stands in for the phone's MediaStore and contacts: every uri is the one file the test names
	public static class Provider extends ContentProvider {
		/**
		 * The file is static because Robolectric creates the provider; each test sets it before
		 * sharing. Every query gets one row of path, image/png, 7 and the file name, matched by
		 * position to whatever columns were asked for, and any uri opens this file.
		 */
		static File file;

		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(columns);
			cursor.addRow(new Object[] { file.getPath(), "image/png", 7L, file.getName() });
			return cursor;
		}
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		}
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String where, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
	}

	private File write(String name, String text) throws Exception {
		File file = new File(app.getCacheDir(), name);
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}

	// the calling app's share intent
	private ActivityController<? extends Activity> share(Intent intent) throws Exception {
		// Every share carries the same name, key and package, so each received header reads
		// 李四!|com.caller|k1.
		return Launcher.start(intent.putExtra("name", "李四!").putExtra("key", "k1").putExtra("pkg_name", "com.caller"));
	}

	// a receiver that joined the hotspot: what the waiter sends, each file as its name and its text
	private static List<String> receive() throws Exception {
		Socket socket = null;
		// Retries for up to 50 × 100 ms, 5 seconds, while the waiter's server socket is not yet
		// open.
		for (int i = 0; socket == null && i < 50; i++)
			try {
				socket = new Socket("127.0.0.1", WifiWaiter.PORT);
			} catch (ConnectException e) {
				Thread.sleep(100);
			}
		DataInputStream in = new DataInputStream(socket.getInputStream());
		List<String> got = new ArrayList<String>();
		// The three header strings are joined with | so one list entry holds them all.
		got.add(in.readUTF() + "|" + in.readUTF() + "|" + in.readUTF());
		for (int count = in.readInt(); count > 0; count--) {
			got.add(in.readUTF());
			// Each file arrives as name, length and bytes; the length sizes the buffer exactly.
			byte[] bytes = new byte[(int) in.readLong()];
			in.readFully(bytes);
			got.add(new String(bytes, "UTF-8"));
		}
		// -1 shows that nothing follows the last file and that the sender closed the connection.
		assertEquals(-1, in.read());
		socket.close();
		return got;
	}

	@After
	public void closeScreen() {
		// A test may already have destroyed the screen, so it is only torn down when still alive.
		if (!controller.get().isDestroyed())
			controller.pause().stop().destroy();
	}

	@Test
	public void sharesEveryItemWithEachReceiverOverTheHotspot() throws Exception {
		// Registering the media authority makes the content uri below resolve to Provider.file.
		Robolectric.setupContentProvider(Provider.class, "media");
		Provider.file = write("c.png", "png bytes");
		ArrayList<Uri> items = new ArrayList<Uri>();
		items.add(Uri.fromFile(write("a b.txt", "hello")));
		// An empty file checks a zero-length entry.
		items.add(Uri.fromFile(write("b.txt", "")));
		// A content uri item goes out under the name the provider reports, c.png.
		items.add(Uri.parse("content://media/external/images/media/7"));
		controller = share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
				.putParcelableArrayListExtra(Intent.EXTRA_STREAM, items));
		final AndouSendActivity screen = (AndouSendActivity) controller.get();
		// The title is the sender's name followed by the send_title string in parentheses. The
		// file line is the first item's name followed by three dots.
		assertEquals("李四!(" + app.getString(R.string.send_title) + ")", screen.nameView.getText().toString());
		assertEquals("a b.txt...", screen.fileView.getText().toString());
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// Starting the hotspot turned client Wi-Fi off. The hotspot SSID is the encoded sender
		// name, which decodeDeviceName turns back into 李四!.
		assertFalse(wifi.isWifiEnabled());
		assertEquals(ReceiveTest.ssid("李四!"), wifi.getWifiApConfiguration().SSID);
		DeviceInfo device = new DeviceInfo(null);
		AndouNew.decodeDeviceName(wifi.getWifiApConfiguration().SSID, device);
		assertEquals("李四!", device.displayName);

		// Items arrive in share order, with the space in a b.txt kept and the empty file as an
		// empty string.
		assertEquals(Arrays.asList("李四!|com.caller|k1", "a b.txt", "hello", "b.txt", "", "c.png", "png bytes"), receive());
		// After serving the receiver, WifiWaiter reports the file count, 3, and the handler writes
		// it into the file line.
		final String sent = app.getString(R.string.sent, 3);
		Launcher.waitFor(() -> sent.equals(screen.fileView.getText().toString()));
		assertEquals(sent, screen.fileView.getText().toString());

		// Destroying the screen must stop the waiter, so a new connect is refused.
		controller.pause().stop().destroy();
		try {
			new Socket("127.0.0.1", WifiWaiter.PORT).close();
			fail("the waiter still listens after the screen is closed");
		} catch (ConnectException expected) {
		}
	}

	@Test
	public void savesASharedContactCardByItsNameAndSharesIt() throws Exception {
		Robolectric.setupContentProvider(Provider.class, "com.android.contacts");
		// A card with N, FN and TEL lines is saved as its FN plus .vcf, and its text is sent
		// unchanged.
		String card = "BEGIN:VCARD\nVERSION:2.1\nN:Lee;Ann\nFN:Ann Lee\nTEL;CELL:123\nEND:VCARD\n";
		assertEquals("Ann Lee.vcf...", shareCard(card));
		assertEquals(Arrays.asList("李四!|com.caller|k1", "Ann Lee.vcf", card), receive());
		// a card without a telephone line, and one without a formatted name
		closeScreen();
		// closeScreen between cards stops the previous waiter and frees the port. Without a TEL
		// line, the FN still names the file.
		assertEquals("Bo.vcf...", shareCard("BEGIN:VCARD\nFN:Bo\nEMAIL:b@c.d\nEND:VCARD\n"));
		closeScreen();
		// Without an FN line, the name is mVcards_ followed by eight digits, an underscore, six
		// digits and .vcf.
		assertTrue(shareCard("BEGIN:VCARD\nN:Bo\nEND:VCARD\n").matches("mVcards_\\d{8}_\\d{6}\\.vcf\\.\\.\\."));
	}

	private String shareCard(String card) throws Exception {
		Provider.file = write("card", card);
		// A text/x-vcard share with a contacts uri goes down the contact-card path; the provider
		// serves the card text.
		controller = share(new Intent(Intent.ACTION_SEND).setType("text/x-vcard")
				.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.android.contacts/contacts/as_vcard/1")));
		return ((AndouSendActivity) controller.get()).fileView.getText().toString();
	}
}
