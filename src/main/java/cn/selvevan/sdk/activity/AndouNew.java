/*
 * Gathers the files passed in by a share intent, serves them over a Wi‑Fi hotspot whose SSID
 * carries the sender's name, and scans for such hotspots on the receiving side. setShareTitle
 * fills shareFiles from ACTION_SEND or ACTION_SEND_MULTIPLE extras. Content and file URIs are
 * resolved through the MediaStore, and vCards are copied into the contacts folder. startSharing
 * then names the hotspot "ADX" plus the Base64 of name and starts a WifiWaiter thread that shares
 * the same list. The receiver calls startWifiScan, and restoreWifiState or close later undo the
 * hotspot, scan receiver, waiter and network changes.
 */
package cn.selvevan.sdk.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.TextView;

import cn.selvevan.sdk.R;
import cn.selvevan.sdk.util.ShareFile;
import cn.selvevan.sdk.util.WifiHelper;
import cn.selvevan.sdk.util.WifiWaiter;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public final class AndouNew {
	/**
	 * Folder on external storage where saveVcard writes copied vCards; isInsideContactsDir
	 * compares every target path against its canonical form.
	 */
	private static final String contactsDir = Environment
			.getExternalStorageDirectory().getAbsolutePath()
			+ "/andoumiao/contacts";
	Handler handler;

	WifiManager wifiManager;
	/**
	 * Network id that was connected when this object was built, or -1; restoreWifiState re-enables
	 * it once and then resets it to -1.
	 */
	int savedNetworkId = -1;
	// SSID名称
	private String name;
	/**
	 * packageName and key, like name, come from the share intent extras and are handed unchanged
	 * to the WifiWaiter in startSharing.
	 */
	private String packageName;
	private String key;
	/**
	 * Filled by setShareTitle and never cleared here; the WifiWaiter receives this same list
	 * object.
	 */
	private List<ShareFile> shareFiles = new ArrayList<ShareFile>();

	private ContentResolver contentResolver;
	private WifiWaiter waiter;
	private WifiHelper hotspotHelper;

	/**
	 * Devices found by scanning; the receive screen's adapter shows this list and restoreWifiState
	 * empties it.
	 */
	List<DeviceInfo> devices = new ArrayList<DeviceInfo>();

	private ScanResultsReceiver scanResultsReceiver;
	private Activity activity;

	public AndouNew(Activity activity, Handler handler) {
		this.activity = activity;
		this.handler = handler;

		wifiManager = (WifiManager) activity
				.getSystemService(Context.WIFI_SERVICE);
		contentResolver = activity.getContentResolver();
		hotspotHelper = new WifiHelper(activity);
		// A network is remembered only when Wi‑Fi is connected, so savedNetworkId stays -1 and
		// nothing is restored if the device started without Wi‑Fi.
		if (hotspotHelper.isWifiConnected()) {
			savedNetworkId = hotspotHelper.getNetworkId();
		}
	}

	/**
	 * Reads sender name, key and package from the extras and appends each usable stream URI to
	 * shareFiles. It then writes "name(send title)" into tvName and returns the first file's
	 * display name followed by "...", or "" when no file was collected.
	 */
	public final String setShareTitle(TextView tvName, Intent intent) {
		if (intent == null) {
			return "";
		}

		if (intent != null) {
			ShareFile shareFile;
			Bundle extras = intent.getExtras();
			String intent_action = intent.getAction();
			String type = intent.getType();
			Log.d("andou", "type is " + type + " ACTION is " + intent_action);
			// Each of name, key and pkg_name is overwritten only when its extra is present, so
			// earlier values survive intents that lack them.
			if (extras.containsKey("name")) {
				name = extras.getString("name");
			}
			if (extras.containsKey("key")) {
				key = extras.getString("key");
			}
			if (extras.containsKey("pkg_name")) {
				packageName = extras.getString("pkg_name");
			}
			if (!TextUtils.isEmpty(intent_action)) {
				if (Intent.ACTION_SEND.equals(intent_action)) {
					if (extras.containsKey(Intent.EXTRA_STREAM)) {
						// 单条发送
						String uri = extras.getParcelable(Intent.EXTRA_STREAM)
								+ "";
						Log.d("andou", "single uri is " + uri);
						if (!TextUtils.isEmpty(uri) && !TextUtils.isEmpty(type)) {
							// Audio, image and video types are resolved through the MediaStore.
							// Other types use the decoded file path or, for a vCard content URI, a
							// copy saved under contactsDir; any other content URI is dropped.
							boolean mediaCategoryFile = type != null
									&& (type.startsWith("audio")
											|| type.startsWith("image") || type
												.startsWith("video"));
							if (!mediaCategoryFile) {
								shareFile = new ShareFile();
								shareFile.mimeType = type;
								if (uri.startsWith("file:")) {
									try {
										// "+" is escaped to "%2B" before decoding because
										// URLDecoder would otherwise turn it into a space;
										// "file:/sdcard/a+b.txt" thus decodes to
										// "/sdcard/a+b.txt".
										shareFile.path = URLDecoder.decode(
												uri.replaceFirst("file:",
														"").replace("+", "%2B"), "utf-8");
										shareFile.displayName = this
												.getDisplayName(shareFile.path);
									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
									}
								} else if (uri.startsWith("content://")
										&& "text/x-vcard"
												.equalsIgnoreCase(type)) {
									// saveVcard sets path only after the copy has been written, so
									// a failed copy is dropped by the null check below.
									saveVcard(uri, shareFile);
								}
								if (shareFile.path != null) {
									shareFiles.add(shareFile);
								}
							} else {
								if (uri.startsWith("content://")) {
									shareFile = getFileInfoByUri(
											contentResolver, uri);
									shareFiles.add(shareFile);
								} else if (uri.startsWith("file:")) {
									// The decoded path must match a row in the media table chosen
									// by the MIME type; files not indexed there give null and are
									// skipped.
									shareFile = getMediaFileInfoByUri(
											contentResolver, uri, type);
									if (shareFile != null) {
										Log.d("andou", "data fileUrl "
												+ shareFile.path);
										shareFiles.add(shareFile);
									}
								}
							}
						}
					} else if (extras.containsKey(Intent.EXTRA_TEXT)) {
						Log.d("andou",
								"EXTRA_TEXT is "
										+ extras.getString(Intent.EXTRA_TEXT));
					}

				} else if (Intent.ACTION_SEND_MULTIPLE.equals(intent_action)) {
					if (extras.containsKey(Intent.EXTRA_STREAM)) {
						// Content URIs are resolved by a provider query; file URIs keep their
						// decoded path with a name from getDisplayName; null or other URIs are
						// ignored.
						ArrayList<Parcelable> uris = extras
								.getParcelableArrayList(Intent.EXTRA_STREAM);
						for (Parcelable uri : uris) {
							Log.d("andou", "uri is " + uri);
							if (uri != null
									&& uri.toString().startsWith("content://")) {
								shareFile = getFileInfoByUri(contentResolver,
										uri.toString());
								shareFiles.add(shareFile);
							} else if (uri != null
									&& uri.toString().startsWith("file:")) {
								shareFile = new ShareFile();
								String fileUri = uri.toString();
								try {
									shareFile.path = URLDecoder.decode(fileUri
											.replaceFirst("file:", "").replace("+", "%2B"), "utf-8");
									shareFile.displayName = this
											.getDisplayName(shareFile.path);
									Log.d("andou", "name is " + shareFile.displayName);
									shareFiles.add(shareFile);
								} catch (UnsupportedEncodingException e) {
								}
							}
						}
					}
				}
			}
			tvName.setText(name + "("
					+ activity.getString(R.string.send_title) + ")");
			ShareFile first = null;
			if (shareFiles.size() > 0) {
				first = shareFiles.get(0);
			}
			return first != null ? (first.displayName + "...") : "";
		}
		return "";
	}

	public final void release() {
		unregisterScanReceiver();
	}

	/**
	 * For an existing ".apk" file, tries the label of an installed app with the archive's package
	 * name. Otherwise, or if that label is empty, it returns the text after the last '/':
	 * "/sdcard/x/a.txt" gives "a.txt".
	 */
	private String getDisplayName(String data) {
		String result = "";
		if (TextUtils.isEmpty(data)) {
			return result;
		}

		if (data.endsWith(".apk")) {
			File file = new File(data);
			String filePath;
			if (file.exists()) {
				filePath = file.getAbsolutePath();
				PackageManager pm = this.activity.getPackageManager();
				PackageInfo info = pm.getPackageArchiveInfo(filePath,
						PackageManager.GET_ACTIVITIES);
				if (info != null) {
					result = getAppLabel(info.packageName);
				}
				if (!TextUtils.isEmpty(result)) {
					return result;
				}
			}
		}

		return data.substring(data.lastIndexOf("/") + 1);
	}

	/**
	 * Queries the URI for data path, MIME type, _ID and display name in that order, which the
	 * getString and getLong indexes below depend on. It returns null when the resolver or URI is
	 * missing or the query yields no row.
	 */
	private static ShareFile getFileInfoByUri(ContentResolver resolver, String uri) {
		String[] columns = new String[] { MediaStore.MediaColumns.DATA,
				MediaStore.MediaColumns.MIME_TYPE, BaseColumns._ID,
				MediaStore.MediaColumns.DISPLAY_NAME };

		if (resolver == null || TextUtils.isEmpty(uri)) {
			return null;
		}
		ShareFile fileInfo = new ShareFile();

		Cursor cursor = resolver.query(Uri.parse(uri), columns, null, null,
				null);
		if (cursor != null && cursor.moveToFirst()) {
			fileInfo.path = cursor.getString(0);
			fileInfo.mimeType = cursor.getString(1);
			fileInfo.id = cursor.getLong(2);
			fileInfo.displayName = cursor.getString(3);

			fileInfo.uri = uri;
			cursor.close();

			return fileInfo;
		} else {
			if (cursor != null) {
				cursor.close();
			}
			return null;
		}
	}

	private static ShareFile getMediaFileInfoByUri(ContentResolver resolver,
			String uri, String mimeType) {
		if (resolver == null || TextUtils.isEmpty(uri)) {
			return null;
		}
		ShareFile fileInfo = new ShareFile();
		String mediaPath = null;
		try {
			mediaPath = URLDecoder.decode(uri.replaceFirst("file://", "")
					.replace("+", "%2B"), "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		Log.d("andou", "getMediaSharedFileInfoByFileUri mediaPath " + mediaPath);
		Uri contenturi = null;
		String[] columns = new String[] { MediaStore.MediaColumns.MIME_TYPE,
				BaseColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME };
		if (!TextUtils.isEmpty(mimeType)) {
			if (mimeType.startsWith("image")) {
				contenturi = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			} else if (mimeType.startsWith("video")) {
				contenturi = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			} else if (mimeType.startsWith("audio")) {
				contenturi = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			}
		}

		if (contenturi != null) {
			Cursor cursor = resolver.query(contenturi, columns,
					"_data=?", new String[] { String.valueOf(mediaPath) }, null);
			if (cursor != null && cursor.moveToFirst()) {
				fileInfo.path = mediaPath;
				fileInfo.mimeType = cursor.getString(0);
				fileInfo.id = cursor.getLong(1);
				fileInfo.displayName = cursor.getString(2);
				cursor.close();
				return fileInfo;
			}
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Returns the label of the installed package, or "" when the name is empty or the package is
	 * not found.
	 */
	private String getAppLabel(String packageName) {
		String result = "";
		if (TextUtils.isEmpty(packageName)) {
			return result;
		}

		try {
			PackageInfo packageInfo = this.activity.getPackageManager().getPackageInfo(packageName, 0);
			if (packageInfo != null) {
				return packageInfo.applicationInfo
				.loadLabel(activity.getPackageManager()).toString();
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return result;
	}

	// 从SSID中解码出设备名称
	static void decodeDeviceName(String ssid, DeviceInfo device)
    {
    if ((!TextUtils.isEmpty(ssid)) && (ssid.length() > 3))
    {
      ssid = ssid.substring(3);
      device.displayName = new String(Base64.decode(ssid, Base64.URL_SAFE));
      Log.d("andou", "res_name:" + device.displayName);
    }
    }

    /**
     * Reads the whole vCard text from the provider, writes it to contactsDir under a derived name
     * and records path and file name in shareFile. Any I/O error is only printed and leaves
     * shareFile untouched.
     */
    private void saveVcard(String uri, ShareFile shareFile) {
    	ContentResolver cr = activity.getContentResolver();
    	Uri vCardUri = Uri.parse(uri);
    	try {
    	// 读取文件为字符
    	AssetFileDescriptor fd = cr
    	.openAssetFileDescriptor(vCardUri, "r");
    	FileInputStream fis = fd.createInputStream();

    	StringBuffer content = new StringBuffer();

    	BufferedReader reader = new BufferedReader(new InputStreamReader(
    	fis, "UTF-8"));
    	String line = null;
    	while ((line = reader.readLine()) != null) {
    	content.append(line + "\n");
    	}
    	reader.close();
    	fd.close();
    	String value = content.toString();
    	Log.d("andou", "vcard content=" + value);
    	String fileName = "";
    	// URIs marked as multi-contact, and text without "FN", are named by time instead, such as
    	// "mVcards_20240101_130501".
    	if (uri.contains("as_multi_vcard") || value.indexOf("FN") == -1) {
    	SimpleDateFormat dateFormatYmdkms = new SimpleDateFormat(
    	"yyyyMMdd_kkmmss");
    	fileName = "mVcards_" + dateFormatYmdkms.format(new Date());
    	} else {
    	int fnStart = value.indexOf("FN");
    	// The name ends at the next "\nTEL", or failing that the next newline; the +3 skips "FN"
    	// and one separator, so "FN:Ann\nTEL…" gives "Ann".
    	int fnEnd = value.indexOf("\nTEL", fnStart);
    	if (fnEnd == -1) {
    	fnEnd = value.indexOf("\n", fnStart);
    	}
    	String fnFirst = value.substring(fnStart + 3, fnEnd);
    	// For a name tagged with CHARSET, the text from index 40 onward goes through
    	// quoted-printable decoding.
    	if (fnFirst.indexOf("CHARSET") != -1) {
    	fnFirst = decodeQuotedPrintable(fnFirst.substring(40));
    	}
    	fileName = fnFirst;
    	}
    	String storage_path = contactsDir + File.separator + fileName
    	+ ".vcf";

    	Log.d("andou", "vcard storage_path=" + storage_path);
    	// The file name comes from the shared vCard text, so a name containing "../" could point
    	// outside the folder; this check throws before anything is written.
    	if (!isInsideContactsDir(storage_path)) {
    	throw new IOException("vcard file name not allowed: " + fileName);
    	}
    	new File(contactsDir).mkdirs();
    	FileOutputStream fosvcard = new FileOutputStream(storage_path);
    	try {
    	fosvcard.write(value.getBytes());
    	fosvcard.flush();
    	} finally {
    	fosvcard.close();
    	}
    	if (!TextUtils.isEmpty(storage_path)) {
    	shareFile.path = storage_path;
    	shareFile.displayName = fileName + ".vcf";
    	}
    	} catch (FileNotFoundException e1) {
    	e1.printStackTrace();
    	} catch (IOException e) {
    	e.printStackTrace();
    	}
    	}
    
    /**
     * Both paths are made canonical; the trailing separator keeps a sibling such as
     * ".../contacts2/x" from passing the prefix test.
     */
    private static boolean isInsideContactsDir(String path) throws IOException {
		String base = new File(contactsDir).getCanonicalPath() + File.separator;
		return new File(path).getCanonicalPath().startsWith(base);
	}

    /**
     * Removes "=\n" soft breaks, turns '_' into a space, replaces each "=XY" hex pair with one
     * byte and decodes the bytes as UTF-8. For example, "A=41_B" becomes "AA B". Errors return "".
     */
    private static String decodeQuotedPrintable(String quotedPrintable) {
		if (quotedPrintable == null) {
			return "";
		}
		try {
			quotedPrintable = quotedPrintable.replaceAll("=\n", "");
			byte[] bytes = quotedPrintable.getBytes("US-ASCII");
			if (bytes != null) {
				for (int i = 0; i < bytes.length; ++i) {
					byte b = bytes[i];
					if (b == 0x5F) {
						bytes[i] = 0x20;
					} else {
						bytes[i] = b;
					}
				}
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				for (int i = 0; i < bytes.length; ++i) {
					byte b = bytes[i];
					if (b == '=') {
						try {
							int u = Character
									.digit((char) bytes[++i], 16);
							int l = Character
									.digit((char) bytes[++i], 16);
							// Both index increments have already happened, so an '=' followed by
							// non-hex characters is dropped together with them.
							if (u == -1 || l == -1) {
								continue;
							}
							buffer.write((u << 4) + l);
						} catch (ArrayIndexOutOfBoundsException e) {
							e.printStackTrace();
						}
					} else {
						buffer.write(b);
					}
				}
				return new String(buffer.toByteArray(), "UTF-8");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

    
	/**
	 * The hotspot is switched off and Wi‑Fi switched on before scanning. The receiver is created
	 * once but registered again on each call, and results arrive through
	 * SCAN_RESULTS_AVAILABLE_ACTION.
	 */
	public final void startWifiScan() {
		if (this.hotspotHelper.isWifiApEnabled()) {
			this.hotspotHelper.setWifiApEnabled(false, "");
		}
		if (!this.wifiManager.isWifiEnabled()) {
			this.wifiManager.setWifiEnabled(true);
		}
		if (this.scanResultsReceiver == null) {
			this.scanResultsReceiver = new ScanResultsReceiver(this);
		}

		this.activity.registerReceiver(this.scanResultsReceiver, new IntentFilter(
				WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		this.wifiManager.startScan();
	}

	/**
	 * Unregister failures, such as a receiver that is not registered, are only logged, so release,
	 * close and restoreWifiState can all call this.
	 */
	private void unregisterScanReceiver() {
		if (this.scanResultsReceiver != null)
			try {
				this.activity.unregisterReceiver(this.scanResultsReceiver);
			} catch (Exception e) {
				Log.e("andou",
						"unregisterReceiver mScanResultsReceiver failure :"
								+ e.getCause());
			}
	}

	/**
	 * Asks the waiter to stop, interrupts it and clears the reference so that the next
	 * startSharing builds a fresh thread.
	 */
	private void stopWaiter()
    {
    if (this.waiter != null)
    {
      this.waiter.stopWaiting();
      this.waiter.interrupt();
      this.waiter = null;
    }
    }

	public final void restoreWifiState() {
		// 这种是调用发送端的代码
		if (this.hotspotHelper.isWifiApEnabled()) {
			// Turning the hotspot off and Wi‑Fi back on comes before stopping the waiter; on this
			// path the receiver, devices and saved network are left alone.
			this.hotspotHelper.setWifiApEnabled(false, "");
			this.wifiManager.setWifiEnabled(true);
			stopWaiter();
		} else {
			if (this.wifiManager != null) {
				List<WifiConfiguration> configs = this.wifiManager.getConfiguredNetworks();
				if (configs != null) {
					Iterator<WifiConfiguration> localIterator = configs.iterator();
					while (true) {
						if (!localIterator.hasNext())
							break;
						WifiConfiguration localWifiConfiguration = localIterator
								.next();
						// Only the first configured network whose SSID contains "ADX" is removed.
						if ((TextUtils.isEmpty(localWifiConfiguration.SSID))
								|| (!localWifiConfiguration.SSID.contains("ADX")))
							continue;
						this.wifiManager
								.removeNetwork(localWifiConfiguration.networkId);
						break;
					}
				}
			}
			ConnectivityManager cm = (ConnectivityManager) this.activity
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wifiInfo = cm.getActiveNetworkInfo();
			boolean isWifiEnabled = false;
			int currentNetId = -1;
			if (wifiInfo != null) {
				// currentNetId stays -1 unless the active network is Wi‑Fi, so on mobile data or
				// with no network the saved network is re-enabled.
				if (wifiInfo.getType() == ConnectivityManager.TYPE_WIFI)
					isWifiEnabled = true;
				else if (wifiInfo.getType() == ConnectivityManager.TYPE_MOBILE)
					isWifiEnabled = false;
			}
			if (isWifiEnabled)
				currentNetId = this.wifiManager.getConnectionInfo()
						.getNetworkId();
			if ((this.savedNetworkId != -1)
					&& (currentNetId != this.savedNetworkId)) {
				if (!this.wifiManager.isWifiEnabled())
					this.wifiManager.setWifiEnabled(true);
				this.wifiManager.enableNetwork(this.savedNetworkId, true);
				this.savedNetworkId = -1;
				Log.d("andou", "restore enableNetwork---------");
			}

			unregisterScanReceiver();
			this.devices.clear();
			// Message 1 tells the handler owner that the device list was emptied.
			this.handler.sendEmptyMessage(1);
		}
	}

	/**
	 * name must already be set by setShareTitle. "Ann" encodes to "QW5u" plus a trailing newline.
	 * The last character is cut and any '=' padding removed, giving the SSID "ADXQW5u", which
	 * decodeDeviceName reverses.
	 */
	public final void startSharing() {
		String encoded = Base64.encodeToString(this.name.getBytes(), Base64.URL_SAFE);
		// 去掉编码结果末尾的换行符
		String trimmed = encoded.substring(0, encoded.length() - 1);
		Log.i("andou_setting", "encodeNickName,result2=" + trimmed);
		String nickName = trimmed.replaceAll("=", "");
		Log.i("andou_setting", "encodeNickName,result=" + nickName);
		this.hotspotHelper.setWifiApEnabled(true, "ADX" + nickName);

		if (this.waiter == null) {
			this.waiter = new WifiWaiter(this.activity, this.handler,
					this.shareFiles, this.packageName, this.name, this.key);
		}
		// A Thread can be started only once, so a repeated call while the waiter exists just logs
		// instead of restarting it.
		if (this.waiter.getState() == Thread.State.NEW) {
			Log.d("andou", "@waiter.start()..now=" + System.currentTimeMillis());
			this.waiter.start();
		} else {
			Log.d("andou", "waiter is stared already!, waiter="
					+ this.waiter);
		}
	}
	/**
	 * Only unregisters the scan receiver and stops the waiter; Wi‑Fi and hotspot state stay as
	 * they are.
	 */
	public final void close()
    {
		unregisterScanReceiver();
		stopWaiter();
    }
}
