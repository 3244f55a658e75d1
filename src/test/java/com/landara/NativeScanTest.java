/*
 * Robolectric tests for NativeScan, whose results here come from the local malw database. A quick
 * scan of two installed packages and a complete scan of two files each list only the EICAR one. A
 * database with an empty vs table makes the scan show a dialog and start no list screen.
 */
package com.landara;

import static com.landara.TestSupport.EICAR;
import static com.landara.TestSupport.app;
import static com.landara.TestSupport.await;
import static com.landara.TestSupport.awaitVirusList;
import static com.landara.TestSupport.install;
import static com.landara.TestSupport.scan;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.landara.tools.DBManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeScanTest {
	@Test
	public void quickScanListsOnlyTheInstalledVirus() throws Exception {
		install("com.example.eicar", "Eicar", EICAR);
		install("com.example.clean", "Clean", "a clean app");
		scan(NativeScan.class, 0);
		List<ScanFileInfo> viruses = awaitVirusList();
		assertEquals(1, viruses.size());
		assertEquals("com.example.eicar", viruses.get(0).packName);
		assertEquals("Eicar", viruses.get(0).appName);
	}

	@Test
	public void completeScanFindsAVirusFileOnExternalStorage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The file is nested under download to show that the complete scan goes into
		// subdirectories. Its path is compared in canonical form.
		File apk = TestSupport.write(new File(Environment.getExternalStorageDirectory(), "download/eicar.apk"), EICAR);
		TestSupport.write(new File(Environment.getExternalStorageDirectory(), "download/clean.apk"), "clean");
		scan(NativeScan.class, 1);
		List<ScanFileInfo> viruses = awaitVirusList();
		assertEquals(1, viruses.size());
		assertEquals(apk.getCanonicalPath(), viruses.get(0).path);
		// A file found on storage is marked not installed, which makes DontEvil delete it rather
		// than uninstall it.
		assertEquals(false, viruses.get(0).installed);
	}

	@Test
	public void emptyDatabaseShowsTheDialog() throws Exception {
		// Opening through DBManager copies malw.db if it is missing and sets DB_PATH, so the table
		// exists before its rows are deleted.
		new DBManager(app()).openDatabase();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(DBManager.DB_PATH + "/malw.db", null);
		db.execSQL("delete from vs");
		db.close();
		install("com.example.eicar", "Eicar", EICAR);
		scan(NativeScan.class, 0);
		AlertDialog dialog = await(() -> ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("本地库无数据库，请使用云查杀查杀手机病毒", shadowOf(dialog).getMessage().toString());
		assertEquals(null, shadowOf(app()).getNextStartedActivity());
	}
}
