/*
 * Robolectric test that resolves the package's launcher activity, runs it through startup, then
 * walks its window's view tree depth-first, printing every text-bearing view.
 */
package com.bellebex.applockfree;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/* Starts the app as a launcher does and prints its first screen: mvn -q test -Dtest=Start */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		android.content.Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Fails if the package declares no launcher activity, because no intent or resolved
		// activity comes back.
		ActivityInfo info = app.getPackageManager().resolveActivity(launch, 0).activityInfo;
		// setup() drives the activity through create, start, resume and making it visible, so its
		// layout is inflated into the window before printing.
		Activity a = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class),
				launch).setup().get();
		System.out.println("Started " + info.name);
		print(a.getWindow().getDecorView());
	}

	private void print(View v) {
		// Subclasses such as EditText and Button match here too; ViewGroups print nothing
		// themselves, and other views are skipped.
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			System.out.println(v.getClass().getSimpleName()
					+ (v.getId() > 0 ? " " + v.getResources().getResourceEntryName(v.getId()) : "")
					+ ": \"" + t.getText() + "\""
					+ (v instanceof EditText ? " (hint: " + t.getHint() + ")" : ""));
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
		}
	}
}
