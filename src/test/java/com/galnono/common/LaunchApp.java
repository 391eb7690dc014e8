package com.galnono.common;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: runs the app in Robolectric as Android does (the manifest's Application, then
 * the activity that the launcher intent resolves to) and prints what shows.
 * The stand-in hosts (stubs/standin) answer while it runs.
 * Run with: mvn -B test-compile exec:java (see README). Not a test (no Test suffix).
 */
@RunWith(com.galnono.common.connectors.StandInRunner.class)
public class LaunchApp {

	static void log(String s) {
		System.out.println("[launch] " + s);
	}

	@Test
	public void launch() throws Exception {
		standin.StandIns.start();
		try {
			launchApp();
		} finally {
			standin.StandIns.stop();
		}
	}

	private void launchApp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		log("application = " + app.getClass().getName());
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		log("launcher intent = " + intent);
		ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
		Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(cls, intent).setup().visible().get();
		ShadowLooper.idleMainLooper();
		printActivity(activity);
		// what the start-up chain opened on top of it (first run: dialogs, other screens)
		Intent next = Shadows.shadowOf(activity).peekNextStartedActivity();
		if (next != null)
			log("started next: " + next);
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			log("dialog showing: " + dialog.getClass().getName());
			printView(dialog.getWindow().getDecorView(), 1);
			// go through the first run as a user does: accept, then come back to the screen
			if (dialog instanceof android.app.AlertDialog
					&& ((android.app.AlertDialog) dialog).getButton(android.app.Dialog.BUTTON_POSITIVE) != null) {
				log("pressing: " + ((android.app.AlertDialog) dialog).getButton(android.app.Dialog.BUTTON_POSITIVE).getText());
				((android.app.AlertDialog) dialog).getButton(android.app.Dialog.BUTTON_POSITIVE).performClick();
				ShadowLooper.idleMainLooper();
				log("back on " + activity.getClass().getName() + ", dialog showing: "
						+ (org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing()));
			}
		}
	}

	static void printActivity(Activity activity) {
		log("started " + activity.getClass().getName() + " title=" + activity.getTitle());
		printView(activity.getWindow().getDecorView(), 1);
		Menu menu = Shadows.shadowOf(activity).getOptionsMenu();
		if (menu == null) {
			menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
			activity.onCreateOptionsMenu(menu);
		}
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.isVisible())
				log("menu: " + item.getTitle());
		}
	}

	static void printView(View v, int depth) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < depth; i++)
			sb.append("  ");
		sb.append(v.getClass().getSimpleName());
		if (v.getId() != View.NO_ID) {
			try {
				sb.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
			} catch (Exception e) {
				// id made in code
			}
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(" text=\"").append(((TextView) v).getText()).append('"');
		log(sb.toString());
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++)
				printView(g.getChildAt(i), depth + 1);
		}
	}

	public static void main(String[] args) {
		if (System.getProperty("robolectric.usePreinstrumentedJars") == null)
			System.setProperty("robolectric.usePreinstrumentedJars", "false");
		long start = System.currentTimeMillis();
		Result result = new JUnitCore().run(LaunchApp.class);
		for (Failure f : result.getFailures()) {
			Throwable t = f.getException();
			while (t.getCause() != null)
				t = t.getCause();
			f.getException().printStackTrace(System.out);
			log("stopped: " + t);
		}
		log("ok=" + result.wasSuccessful() + " in " + (System.currentTimeMillis() - start) + " ms");
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
