/*
 * Launches the activity that the package manager reports as the app's launcher, then prints the
 * server's base URL and the visible text of that first screen.
 */
package com.briritra.app;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The app's start (mvn test -Dtest=StartApp): the launcher activity against the server stand-in,
 * printing what the screen shows.
 */
public class StartApp extends BriritraTestBase {

	@Test
	public void start() throws Exception {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The launcher class is looked up by the name in the launch intent, so a change of
		// launcher activity needs no edit here.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		System.out.println("Server stand-in: " + server.getBaseUrl());
		System.out.println("Screen " + activity.getClass().getSimpleName() + ":");
		print(activity.getWindow().getDecorView());
	}

	/**
	 * Walks the view tree depth first. A view that is not VISIBLE hides its whole subtree, and
	 * only non-empty text of TextView and its subclasses, such as buttons, is printed.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
