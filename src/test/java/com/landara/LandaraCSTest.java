/*
 * Robolectric tests for the main menu. It is started as the launcher would start it, its four rows
 * are checked by name, and each tap is checked for the screen it starts and the scan_type it
 * passes. Other tests check that a set monitor preference starts MonitorService at launch, and
 * that the about screen's link opens the vendor page.
 */
package com.landara;

import static android.os.Looper.getMainLooper;
import static com.landara.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LandaraCSTest {
	/**
	 * Clicks a row, idles the main looper so the tap's work runs, and returns the intent that was
	 * started, or null if none was.
	 */
	private static Intent click(ListView list, int position) {
		shadowOf(list).performItemClick(position);
		shadowOf(getMainLooper()).idle();
		return shadowOf(app()).getNextStartedActivity();
	}

	@Test
	public void mainMenuShowsFourRowsThatStartTheirScreens() throws Exception {
		Activity activity = Launch.start();
		assertEquals(LandaraCS.class, activity.getClass());
		assertEquals("超级巡警手机杀毒", ((TextView) activity.findViewById(R.id.textTitle)).getText().toString());
		ListView list = (ListView) activity.findViewById(R.id.list_view_main);
		String[] names = { "快速扫描", "全盘扫描", "设置", "关于" };
		assertEquals(names.length, list.getChildCount());
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], ((TextView) list.getChildAt(i).findViewById(R.id.action_name)).getText().toString());
		}

		Intent quick = click(list, 0);
		assertEquals(CloudScan.class.getName(), quick.getComponent().getClassName());
		assertEquals(0, quick.getIntExtra("scan_type", -1));
		// The network is removed between the two scan taps, so the quick scan goes to CloudScan
		// and the complete scan to NativeScan, which covers both branches.
		TestSupport.takeNetworkAway();
		Intent complete = click(list, 1);
		assertEquals(NativeScan.class.getName(), complete.getComponent().getClassName());
		assertEquals(1, complete.getIntExtra("scan_type", -1));
		assertEquals(Settings.class.getName(), click(list, 2).getComponent().getClassName());
		assertEquals(SoftwareDetails.class.getName(), click(list, 3).getComponent().getClassName());
		// The monitor preference is unset here, so launch must not have started any service.
		assertEquals(null, shadowOf(app()).getNextStartedService());
	}

	@Test
	public void monitorSetOnStartsTheService() throws Exception {
		// commit writes the preference before launch, when LandaraCS reads it.
		app().getSharedPreferences("sucopcs_settings", Context.MODE_PRIVATE).edit()
				.putBoolean(app().getString(R.string.realtime_monitor_key), true).commit();
		Launch.start();
		assertEquals(MonitorService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void aboutScreenOpensTheVendorPage() {
		Activity about = Robolectric.setupActivity(SoftwareDetails.class);
		assertEquals("访问官方网站", ((TextView) about.findViewById(R.id.tv_about_qianyun)).getText().toString());
		about.findViewById(R.id.tv_about_qianyun).performClick();
		Intent view = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://www.vendor.example", view.getDataString());
	}
}
