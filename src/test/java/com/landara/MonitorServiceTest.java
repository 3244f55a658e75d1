/*
 * Robolectric tests for MonitorService and for its switch in Settings. Each test installs a
 * package, sends a package broadcast, and reads the result from the ticker text of the
 * notification posted under NOTIFICATION_ID. The ticker reads MAIN when idle, a pass text after a
 * clean package, and a count once a virus is found. Scans run on a thread, so the tests either
 * poll the ticker or join that thread.
 */
package com.landara;

import static android.os.Looper.getMainLooper;
import static com.landara.TestSupport.EICAR;
import static com.landara.TestSupport.app;
import static com.landara.TestSupport.await;
import static com.landara.TestSupport.install;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class MonitorServiceTest {
	private static final int NOTIFICATION_ID = 31337;
	private static final String MAIN = "超级巡警正在保护你的手机安全·······";

	/**
	 * Returns null when no notification with that id exists, so polling keeps going.
	 */
	private static String ticker() {
		Notification notification = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(NOTIFICATION_ID);
		return notification == null ? null : String.valueOf(notification.tickerText);
	}

	private static String awaitTicker(String expected) throws InterruptedException {
		return await(() -> expected.equals(ticker()) ? expected : null);
	}

	private static void broadcast(String action, String packageName) {
		// Uses the package: data form of system package broadcasts, then idles the main looper so
		// receivers run before the caller checks.
		app().sendBroadcast(new Intent(action, Uri.parse("package:" + packageName)));
		shadowOf(getMainLooper()).idle();
	}

	/** Installs a package, then tells the running service that it was added. */
	private static MonitorService add(String packageName, String content) throws Exception {
		// setupService runs the service's create and start calls. The ticker must already read
		// MAIN before any package arrives.
		MonitorService service = Robolectric.setupService(MonitorService.class);
		assertEquals(MAIN, ticker());
		// The package is installed before the broadcast so it can be found when the service
		// handles the broadcast.
		install(packageName, packageName, content);
		broadcast(Intent.ACTION_PACKAGE_ADDED, packageName);
		return service;
	}

	/** Waits for the scan that the last added package started. */
	private static void awaitScan(MonitorService service) throws Exception {
		// Read by reflection because the field is private, so renaming it breaks these tests.
		Field scanThread = MonitorService.class.getDeclaredField("scanThread");
		scanThread.setAccessible(true);
		((Thread) scanThread.get(service)).join();
	}

	@Test
	public void settingsCheckboxStartsAndStopsTheService() {
		PreferenceActivity settings = Robolectric.setupActivity(Settings.class);
		shadowOf(getMainLooper()).idle();
		String key = app().getString(R.string.realtime_monitor_key);

		// Row 0 is the monitor checkbox. The first click turns it on, writes true and starts the
		// service, and the second click turns it off and stops the service.
		shadowOf(settings.getListView()).performItemClick(0);
		assertEquals(MonitorService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
		assertEquals(true, app().getSharedPreferences("sucopcs_settings", Context.MODE_PRIVATE).getBoolean(key, false));

		shadowOf(settings.getListView()).performItemClick(0);
		assertEquals(MonitorService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
		assertEquals(false, app().getSharedPreferences("sucopcs_settings", Context.MODE_PRIVATE).getBoolean(key, true));
	}

	@Test
	public void addedVirusIsFoundByTheCloud() throws Exception {
		add("com.example.eicar", EICAR);
		awaitTicker("超级巡警帮你拦截1个病毒");
	}

	@Test
	public void theVirusAlertOutlastsALaterCleanInstallAndEndsWithTheUninstall() throws Exception {
		MonitorService service = add("com.example.eicar", EICAR);
		awaitScan(service);
		install("com.example.clean", "com.example.clean", "a clean app");
		broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.clean");
		// Waits for the clean package's scan to end, so the check sees the ticker after that scan,
		// which must still show the virus count.
		awaitScan(service);
		assertEquals("超级巡警帮你拦截1个病毒", ticker());
		broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.eicar");
		// Removing the infected package returns the ticker to MAIN at once, with no waiting.
		assertEquals(MAIN, ticker());
	}

	@Test
	public void addedVirusIsFoundByTheLocalDatabaseWithoutANetwork() throws Exception {
		TestSupport.takeNetworkAway();
		add("com.example.eicar", EICAR);
		awaitTicker("超级巡警帮你拦截1个病毒");
	}

	@Test
	public void cleanAddedPackagePassesAndARemovalRefreshesTheNotification() throws Exception {
		add("com.example.clean", "a clean app");
		awaitTicker("该软件通过巡警安全检测·······");
		broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.clean");
		assertEquals(MAIN, ticker());
	}
}
