package com.landara;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.function.Supplier;

/** Files, packages and waiting shared by the tests. */
final class TestSupport {
	/** The EICAR test file: its MD5 is in res/raw/malw and in the cloud stand-in's list. */
	static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";
	/** Its MD5 is in the cloud stand-in's list (as Trojan.CloudTest) and not in res/raw/malw. */
	static final String CLOUD_ONLY = "landara cloud test virus";

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static File write(File file, String content) throws IOException {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(content.getBytes("ISO-8859-1"));
		}
		return file;
	}

	/** Installs a package whose code is a file holding content. */
	static void install(String packageName, String label, String content) throws IOException {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.sourceDir = write(new File(app().getCacheDir(), packageName + ".apk"), content).getPath();
		shadowOf(app().getPackageManager()).installPackage(info);
	}

	static void takeNetworkAway() {
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	/** Starts a scan screen as LandaraCS does. */
	static <T extends android.app.Activity> T scan(Class<T> activity, int scanType) {
		return Robolectric.buildActivity(activity, new android.content.Intent(app(), activity).putExtra("scan_type", scanType)).setup().get();
	}

	/** Runs the main looper until what gives something, for at most 20 seconds. */
	static <T> T await(Supplier<T> what) throws InterruptedException {
		for (int i = 0; i < 400; i++) {
			shadowOf(getMainLooper()).idle();
			T result = what.get();
			if (result != null) {
				return result;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	/** The virus list handed to DontEvil by the next started activity. */
	@SuppressWarnings("unchecked")
	static List<ScanFileInfo> awaitVirusList() throws InterruptedException {
		android.content.Intent next = await(() -> shadowOf(app()).getNextStartedActivity());
		if (!DontEvil.class.getName().equals(next.getComponent().getClassName())) {
			throw new AssertionError("started " + next.getComponent());
		}
		return (List<ScanFileInfo>) next.getSerializableExtra("com.hotav.virus");
	}
}
