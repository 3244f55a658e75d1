/*
 * Robolectric tests of CloudScan that reach the HTTP server through the http.proxyHost and
 * http.proxyPort properties. They install fake packages or write files, then start a scan with
 * scan_type 0 for installed apps or 1 for external storage. Each reads the virus list from the
 * DontEvil intent the scan starts. The last two tests check the cancel dialog and the error dialog
 * shown when the server cannot be reached.
 */
package com.landara;

import static com.landara.TestSupport.CLOUD_ONLY;
import static com.landara.TestSupport.await;
import static com.landara.TestSupport.awaitVirusList;
import static com.landara.TestSupport.install;
import static com.landara.TestSupport.scan;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.landara.tools.DBManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.List;

/** Needs the cloud stand-in, which the README's test command starts. */
@RunWith(RobolectricTestRunner.class)
public class CloudScanTest {
	private static final String CLOUD_ONLY_MD5 = "a67aebe99c7eb25c195b0be793892751";

	@Test
	public void quickScanListsTheCloudVirusAndTeachesTheLocalDatabase() throws Exception {
		install("com.example.trojan", "Trojan", CLOUD_ONLY);
		install("com.example.clean", "Clean", "a clean app");
		scan(CloudScan.class, 0);
		List<ScanFileInfo> viruses = awaitVirusList();
		assertEquals(1, viruses.size());
		assertEquals("Trojan", viruses.get(0).appName);
		assertEquals("Trojan.CloudTest", viruses.get(0).virusDiscription);

		// Reads the local table directly: after the cloud hit it must hold exactly one row for
		// CLOUD_ONLY_MD5.
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(DBManager.DB_PATH + "/malw.db", null);
		Cursor cursor = db.rawQuery("select vn from vs where hash = ?", new String[] { CLOUD_ONLY_MD5 });
		assertEquals(1, cursor.getCount());
		cursor.close();
		db.close();

		// A second scan, with NativeScan, must now report the same package. awaitVirusList takes
		// the next started activity, which is this scan's list because the first list was already
		// consumed.
		scan(NativeScan.class, 0);
		assertEquals("com.example.trojan", awaitVirusList().get(0).packName);
	}

	@Test
	public void completeScanFindsACloudVirusFileOnExternalStorage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File apk = TestSupport.write(new File(Environment.getExternalStorageDirectory(), "trojan.apk"), CLOUD_ONLY);
		scan(CloudScan.class, 1);
		List<ScanFileInfo> viruses = awaitVirusList();
		assertEquals(1, viruses.size());
		assertEquals(apk.getCanonicalPath(), viruses.get(0).path);
	}

	@Test
	public void cancellingACompleteScanAsksFirst() {
		CloudScan cloudScan = scan(CloudScan.class, 1);
		cloudScan.findViewById(R.id.scancancel).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确认取消本次扫描？", String.valueOf(shadowOf(dialog).getMessage()));
		// The positive button confirms the cancel. The looper is idled so any work the click posts
		// runs before isFinishing is checked.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(true, cloudScan.isFinishing());
	}

	@Test
	public void unreachableServerShowsTheErrorDialog() throws Exception {
		String port = System.getProperty("http.proxyPort");
		// Port 1 makes the proxy unreachable. The old value is restored in finally so later tests
		// still reach the server.
		System.setProperty("http.proxyPort", "1");
		try {
			scan(CloudScan.class, 0);
			AlertDialog dialog = await(() -> {
				AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
				return latest != null && "服务器连接超时，请重试".equals(String.valueOf(shadowOf(latest).getMessage()))
						? latest : null;
			});
			assertEquals(true, dialog.isShowing());
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}
}
