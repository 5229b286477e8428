/*
 * Runs MService in Robolectric against a real child process that follows the file named by
 * LOGCAT_FILE. Tests append ActivityManager "Starting activity" lines to that file and check
 * whether the service sends the user home. top sets the task list that ActivityManager reports,
 * and waitFor pumps the main looper until a condition holds, because the service reacts
 * asynchronously. Other tests cover the update and stat extras, the foreground notification,
 * shutting down the child process, a reader that cannot start, and the boot receiver.
 */
package com.bellebex.applockfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/* MService reads the log through the logcat stand-in, stubs/logcat, from LOGCAT_FILE. */
@RunWith(RobolectricTestRunner.class)
public class MServiceTest {

	Application app = RuntimeEnvironment.getApplication();
	Setting setter = new Setting(app);
	DBHelper db = new DBHelper(app);
	/**
	 * If LOGCAT_FILE is unset, new File(null) throws a NullPointerException and every test fails
	 * at construction.
	 */
	File log = new File(System.getenv("LOGCAT_FILE"));

	/* Runs the main looper, as the device does, until done. */
	static void waitFor(Callable<Boolean> done) throws Exception {
		boolean ok = false;
		// 3000 tries of 10 ms give each condition about 30 seconds. The assignment inside the loop
		// test keeps the last result for the final assert.
		for (int i = 0; i < 3000 && !(ok = done.call()); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(ok);
	}

	ServiceController<MService> start(Intent i) {
		// Passes flags 0 and start id 1; later commands on the same controller use start ids 2, 3
		// and 4.
		return Robolectric.buildService(MService.class, i).create().startCommand(0, 1);
	}

	static boolean logcatRunning() {
		// The log reader is detected as a descendant of this JVM whose command ends in tail.
		return ProcessHandle.current().descendants()
				.anyMatch(p -> p.info().command().orElse("").endsWith("tail"));
	}

	/* Starts locking once "logcat -c" has emptied the log. */
	ServiceController<MService> startLocking() throws Exception {
		// A line is written first so the wait below can tell when the service has cleared the log.
		// Lines appended before that would be wiped.
		new FileWriter(log).append("old line\n").close();
		ServiceController<MService> c = start(new Intent(app, MService.class));
		waitFor(() -> log.length() == 0);
		return c;
	}

	void top(String pkg) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(pkg, pkg + ".Main");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Arrays.asList(task));
	}

	long notProtected() {
		return ShadowLog.getLogsForTag("carrot").stream().filter(l -> l.msg.equals("no protect"))
				.count();
	}

	/* An activity starts on top of pkg; true when the user is sent home. */
	boolean starts(String pkg) throws Exception {
		top(pkg);
		// The count of "no protect" messages is taken before the event, so the wait can tell a new
		// let-through from an earlier one.
		long before = notProtected();
		try (FileWriter w = new FileWriter(log, true)) {
			// Append mode keeps the earlier lines in the file, so the reader sees only this new
			// line after what it has already read.
			w.write("I/ActivityManager(  59): Starting activity: Intent { cmp=" + pkg + "/.Main }\n");
		}
		Intent[] home = new Intent[1];
		// Either outcome ends the wait: a new "no protect" message means pkg was let through, and
		// a started activity means the user was sent home. The one-element array carries the
		// intent out of the lambda.
		waitFor(() -> notProtected() > before
				|| (home[0] = shadowOf(app).getNextStartedActivity()) != null);
		if (home[0] == null)
			return false;
		assertEquals(Intent.ACTION_MAIN, home[0].getAction());
		assertTrue(home[0].hasCategory(Intent.CATEGORY_HOME));
		// FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a service, which has
		// no activity context.
		assertTrue((home[0].getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		return true;
	}

	@Test
	public void locksProtectedApps() throws Exception {
		db.add("com.example.locked");
		ServiceController<MService> c = startLocking();
		Notification n = shadowOf(c.get()).getLastForegroundNotification();
		assertEquals("App Lock On", n.tickerText);
		assertEquals(Ask.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		assertTrue(setter.isEnable());
		// com.example.free is not in the database, so only com.example.locked sends the user home.
		assertFalse(starts("com.example.free"));
		assertTrue(starts("com.example.locked"));
		c.destroy();
	}

	@Test
	public void updateAndStatIntents() throws Exception {
		MService idle = start(new Intent(app, MService.class).putExtra("update", true)).get();
		assertTrue(shadowOf(idle).isStoppedBySelf());

		ServiceController<MService> c = startLocking();
		db.add("com.example.late");
		// A package added after the service started is not protected until an update extra makes
		// the service reload its list.
		assertFalse(starts("com.example.late"));
		c.withIntent(new Intent(app, MService.class).putExtra("update", true)).startCommand(0, 2);
		assertTrue(starts("com.example.late"));

		// stat "off" clears the enable flag and stops locking while the service keeps running;
		// stat "on" sets the flag again.
		c.withIntent(new Intent(app, MService.class).putExtra("stat", "off")).startCommand(0, 3);
		assertFalse(setter.isEnable());
		assertFalse(starts("com.example.late"));
		c.withIntent(new Intent(app, MService.class).putExtra("stat", "on")).startCommand(0, 4);
		assertTrue(setter.isEnable());
		c.destroy();
	}

	@Test
	public void stopEndsLockingNotificationAndLogcat() throws Exception {
		ServiceController<MService> c = startLocking();
		waitFor(MServiceTest::logcatRunning);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification id 2 is present while locking, and destroying the service removes it.
		assertNotNull(shadowOf(nm).getNotification(2));
		c.destroy();
		assertFalse(setter.isEnable());
		assertNull(shadowOf(nm).getNotification(2));
		waitFor(() -> shadowOf(c.get()).isStoppedBySelf() && !logcatRunning());
	}

	@Test
	public void logcatErrorToastsAndStops() throws Exception {
		File stub = new File("stubs/logcat");
		// Taking execute permission away from stubs/logcat makes the reader fail to start. The
		// finally block restores the permission so later tests can still run.
		stub.setExecutable(false, false);
		try {
			MService s = start(new Intent(app, MService.class)).get();
			waitFor(() -> shadowOf(s).isStoppedBySelf());
		} finally {
			stub.setExecutable(true, false);
		}
		assertEquals("Sorry, error in App Protection. Please restart the phone.",
				ShadowToast.getTextOfLatestToast());
		assertFalse(setter.isEnable());
	}

	@Test
	public void bootStartsServiceWhenAutoStartOn() {
		// With autostart unset, the boot broadcast starts nothing. Once autostart is true, the
		// receiver starts MService.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedService());
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("autostart", true).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
