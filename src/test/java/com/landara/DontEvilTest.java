/*
 * Robolectric tests for the virus list screen, opened with the same bundle key the scans use. One
 * test passes an installed app and a file on disk and checks the labels and rows. It then presses
 * clear and checks that the file is gone, that an uninstall intent was started for the app, and
 * that both rows have left. The other test checks the text shown for an empty list.
 */
package com.landara;

import static android.os.Looper.getMainLooper;
import static com.landara.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DontEvilTest {
	/** Opens the list the way the scans do. */
	private static Activity open(ArrayList<ScanFileInfo> viruses) {
		Bundle b = new Bundle();
		// The key must match the one DontEvil reads, or the screen falls back to an empty list.
		b.putSerializable("com.hotav.virus", viruses);
		Activity activity = Robolectric.buildActivity(DontEvil.class,
				new Intent(app(), DontEvil.class).putExtras(b)).setup().get();
		// Runs work posted during setup before the caller inspects the views.
		shadowOf(getMainLooper()).idle();
		return activity;
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void listsTheVirusesAndClearsThem() throws Exception {
		ScanFileInfo app = new ScanFileInfo();
		app.installed = true;
		app.packName = "com.example.trojan";
		app.appName = "Trojan";
		app.virusDiscription = "Trojan.CloudTest";
		ScanFileInfo file = new ScanFileInfo();
		file.path = TestSupport.write(new File(app().getCacheDir(), "eicar.apk"), TestSupport.EICAR).getPath();
		file.appName = "eicar.apk";
		ArrayList<ScanFileInfo> viruses = new ArrayList<ScanFileInfo>();
		viruses.add(app);
		viruses.add(file);
		Activity activity = open(viruses);

		assertEquals("共发现2个病毒", text(activity.getWindow().getDecorView(), R.id.virustotal));
		ListView list = (ListView) activity.findViewById(R.id.viruslist);
		assertEquals(2, list.getChildCount());
		assertEquals("Trojan", text(list.getChildAt(0), R.id.virus_name));
		assertEquals("Trojan.CloudTest", text(list.getChildAt(0), R.id.virus_desc));
		assertEquals("eicar.apk", text(list.getChildAt(1), R.id.virus_name));
		// The file entry sets no description, so setText receives null, which TextView shows as
		// empty.
		assertEquals("", text(list.getChildAt(1), R.id.virus_desc));
		assertEquals("剩余2个病毒", text(activity.getWindow().getDecorView(), R.id.virusremain));

		activity.findViewById(R.id.virusclear).performClick();
		shadowOf(getMainLooper()).idle();
		assertFalse(new File(file.path).exists());
		// Only the installed entry starts an activity, so the next started one is its uninstall
		// request.
		Intent uninstall = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:com.example.trojan", uninstall.getDataString());
		// Both entries have left the adapter, the app when its uninstall started and the file
		// after a successful delete, so the count goes from 2 to 0.
		assertEquals("剩余0个病毒", text(activity.getWindow().getDecorView(), R.id.virusremain));
		assertEquals(0, list.getChildCount());
	}

	@Test
	public void emptyListSaysNothingWasFound() {
		Activity activity = open(new ArrayList<ScanFileInfo>());
		assertEquals("未发现病毒，您的手机很安全", text(activity.getWindow().getDecorView(), R.id.virustotal));
	}
}
