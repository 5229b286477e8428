/*
 * Exercises PickActivity, the list of launchable apps where tapping a row adds its package to
 * DBHelper or removes it. installApps registers four packages, each with a MAIN/LAUNCHER activity,
 * before every test. The list loads in the background behind a Loading dialog, so loaded waits for
 * the adapter. Tests check the drawn checkbox state, the toasts, the free limit of three and the
 * pro bypass, the one-time note, the update sent to MService on pause, a load that ends after
 * destroy, and DBHelper's rules.
 */
package com.bellebex.applockfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PickActivityTest {

	/**
	 * Four apps is one more than the free limit. charAt(12) takes the letter after "com.example.",
	 * which gives labels such as "App a".
	 */
	static final String[] APPS = { "com.example.a", "com.example.b", "com.example.c", "com.example.d" };
	Application app = RuntimeEnvironment.getApplication();
	DBHelper db = new DBHelper(app);

	static void install(Application app, String pkg, String label) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	@Before
	public void installApps() {
		for (String pkg : APPS) {
			install(app, pkg, "App " + pkg.charAt(12));
			ComponentName c = new ComponentName(pkg, pkg + ".Main");
			shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
			// The MAIN/LAUNCHER filter makes each activity appear among the launchable apps that
			// the picker lists.
			shadowOf(app.getPackageManager()).addIntentFilterForActivity(c,
					new IntentFilter(Intent.ACTION_MAIN) {
						{
							addCategory(Intent.CATEGORY_LAUNCHER);
						}
					});
		}
	}

	ActivityController<PickActivity> controller;

	PickActivity pick() throws Exception {
		controller = Robolectric.buildActivity(PickActivity.class).setup();
		return loaded();
	}

	PickActivity loaded() throws Exception {
		PickActivity p = controller.get();
		// The adapter is set only when the background load ends, so null means the list is still
		// loading.
		MServiceTest.waitFor(() -> p.getListAdapter() != null);
		return p;
	}

	static int position(PickActivity p, String pkg) {
		ListView list = p.getListView();
		int i = 0;
		// There is no end check, so the package must be in the list.
		while (!pkg.equals(((ApplicationInfo) list.getItemAtPosition(i)).packageName))
			i++;
		return i;
	}

	/* The row of the app, as the list draws it. */
	static View row(PickActivity p, String pkg) {
		return p.getListAdapter().getView(position(p, pkg), null, p.getListView());
	}

	/* Taps the app's row, as the list draws it, and tells whether its box is then checked. */
	static boolean tap(PickActivity p, String pkg) {
		View row = row(p, pkg);
		// The drawn row is passed as the clicked view, so the click handler changes that row's
		// checkbox, which the return value reads.
		p.getListView().performItemClick(row, position(p, pkg), 0);
		return ((CheckBox) row.findViewById(R.id.pick_row_check)).isChecked();
	}

	@Test
	public void loadsLaunchableAppsWithTheirState() throws Exception {
		db.add("com.example.b");
		controller = Robolectric.buildActivity(PickActivity.class).setup();
		ProgressDialog loading = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
		assertEquals("Loading", shadowOf(loading).getTitle());
		PickActivity p = loaded();
		assertFalse(loading.isShowing());
		assertEquals("App b", ((TextView) row(p, "com.example.b").findViewById(R.id.pick_row_text))
				.getText().toString());
		assertTrue(((CheckBox) row(p, "com.example.b").findViewById(R.id.pick_row_check)).isChecked());
		assertFalse(((CheckBox) row(p, "com.example.a").findViewById(R.id.pick_row_check)).isChecked());
	}

	@Test
	public void tapProtectsAndUnprotects() throws Exception {
		PickActivity p = pick();
		assertTrue(tap(p, "com.example.a"));
		assertEquals("App a added to Protection", ShadowToast.getTextOfLatestToast());
		assertTrue(tap(p, "com.example.c"));
		assertEquals(Arrays.asList("com.example.a", "com.example.c"), db.getPkgList());
		// the row is drawn again, as when it scrolls back into view
		assertFalse(tap(p, "com.example.a"));
		assertEquals("App a removed from Protection", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("com.example.c"), db.getPkgList());

		// Confirm opens Main and finishes the picker. A new Main's grid then shows only the
		// package that is still protected.
		p.findViewById(R.id.pick_confirm).performClick();
		MainTest.assertStarted(p, Main.class);
		assertTrue(p.isFinishing());
		GridView grid = (GridView) Robolectric.buildActivity(Main.class).setup().get()
				.findViewById(R.id.main_grid);
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals("com.example.c", grid.getAdapter().getItem(0));
	}

	@Test
	public void freeLimitOfThree() throws Exception {
		PickActivity p = pick();
		for (int i = 0; i < 3; i++)
			assertTrue(tap(p, APPS[i]));
		// The fourth tap is refused: the box stays unchecked, a Get Pro Version dialog appears,
		// and the count stays at 3.
		assertFalse(tap(p, APPS[3]));
		assertEquals("Get Pro Version", shadowOf((AlertDialog) ShadowDialog.getLatestDialog())
				.getTitle().toString());
		assertEquals(3, db.count());

		// Setting.isPro reads keypass, so setting it lifts the limit for the list that is already
		// open, without a reload.
		new Setting(app).setKeyPass(true);
		assertTrue(tap(p, APPS[3]));
		assertEquals(4, db.count());
	}

	@Test
	public void firstUseNoteOnceAndHelpMenu() throws Exception {
		PickActivity p = pick();
		AlertDialog note = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Note", shadowOf(note).getTitle().toString());
		assertTrue(shadowOf(note).getMessage().toString().contains("Free version can only select 3"));
		p.onOptionsItemSelected(new RoboMenuItem(1));
		assertEquals("Help for Protection List", shadowOf((AlertDialog) ShadowDialog
				.getLatestDialog()).getTitle().toString());
		ShadowDialog.getLatestDialog().dismiss();
		// isFirst3 has already returned true once, so a second picker shows no note.
		pick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void proNoteLeavesOutFreeLine() throws Exception {
		new Setting(app).setKeyPass(true);
		pick();
		assertFalse(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString()
				.contains("Free version"));
	}

	@Test
	public void leavingUpdatesServiceOnlyWhenEnabled() throws Exception {
		pick();
		controller.pause();
		// Pausing while the enable flag is off starts no service. With the flag on, pausing sends
		// MService an update extra.
		assertNull(shadowOf(app).getNextStartedService());
		new Setting(app).setEnable(true);
		pick();
		controller.pause();
		Intent update = shadowOf(app).getNextStartedService();
		assertEquals(MService.class.getName(), update.getComponent().getClassName());
		assertTrue(update.getBooleanExtra("update", false));
	}

	@Test
	public void loadEndingAfterLeavingIsDropped() throws Exception {
		// The activity is created and then destroyed at once, before the background load can
		// finish.
		ActivityController<PickActivity> c = Robolectric.buildActivity(PickActivity.class).create()
				.pause().stop().destroy();
		// wait for the loader to post its end, then run it
		for (int i = 0; i < 3000 && shadowOf(Looper.getMainLooper()).isIdle(); i++)
			Thread.sleep(10);
		// A looper that is not idle means the load has posted its result. Running that result must
		// set no adapter on the destroyed activity and must leave the first-use note unconsumed.
		assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(c.get().getListAdapter());
		assertTrue(new Setting(app).isFirst3());
	}

	@Test
	public void dbHelperRules() {
		// The app's own package and com.android.launcher are refused, and a duplicate add is
		// stored once.
		db.add("com.bellebex.applockfree");
		db.add("com.android.launcher");
		db.add("com.example.a");
		db.add("com.example.a");
		db.add("com.example.b");
		assertEquals(Arrays.asList("com.example.a", "com.example.b"), db.getPkgList());
		assertEquals(2, db.count());
		db.remove("com.example.a");
		assertEquals(Arrays.asList("com.example.b"), db.getPkgList());
		assertEquals(1, db.count());
		db.remove("com.example.b");
		assertEquals(0, db.count());
	}
}
