/*
 * Finds the activity the manifest marks as the launcher, builds it under Robolectric as the system
 * would, and prints the text of its visible views. The other tests open the app through start as
 * well.
 */
package com.landara;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app from its launcher activity under Robolectric and prints what its main screen
 * shows: mvn -q test -Dtest=Launch (the README's start command). The tests start it the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	static Activity start() throws ClassNotFoundException {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(context.getPackageName());
		// resolveActivity returns null if this package declares no launcher activity, and the next
		// line would then throw NullPointerException.
		ResolveInfo launcher = context.getPackageManager().resolveActivity(intent, 0);
		intent.setClassName(context, launcher.activityInfo.name);
		Activity activity = Robolectric.buildActivity(
				Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
		// Runs work posted during start-up before the caller looks at the screen.
		shadowOf(getMainLooper()).idle();
		return activity;
	}

	@Test
	public void show() throws ClassNotFoundException {
		Activity activity = start();
		System.out.println("Started " + activity.getClass().getName() + ", showing:");
		print(activity.getWindow().getDecorView());
	}

	private static void print(View view) {
		// A hidden view skips its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Buttons extend TextView, so their labels are printed as well.
		if (view instanceof TextView) {
			System.out.println("  " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
