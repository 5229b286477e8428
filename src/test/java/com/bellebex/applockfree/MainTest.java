/*
 * Covers the Main screen and the screens it opens. The start and stop buttons start or stop
 * MService and switch the status text, and a saved enable flag makes a new Main start the service
 * itself. The grid lists each package in DBHelper with its installed label, or with the package
 * name and default_icon when the package is not installed. A version note appears once per
 * versionCode, with free-version text unless Setting reports pro. List rows and menu items open
 * the picker, settings, help, feedback or market links.
 */
package com.bellebex.applockfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	Application app = RuntimeEnvironment.getApplication();

	Main main() {
		return Robolectric.buildActivity(Main.class).setup().get();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void assertStarted(Activity a, Class<?> c) {
		assertEquals(c.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	static void assertView(Activity a, int res) {
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		// Links are compared with the string resources, so these checks follow any change to those
		// strings.
		assertEquals(a.getString(res), i.getDataString());
	}

	@Test
	public void startAndStopLocking() {
		Main m = main();
		assertEquals("App Lock is OFF", text(m, R.id.main_status));
		assertNull(shadowOf(app).getNextStartedService());
		m.findViewById(R.id.main_start).performClick();
		assertEquals(MService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals("App Lock is ON", text(m, R.id.main_status));
		m.findViewById(R.id.main_stop).performClick();
		assertEquals(MService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals("App Lock is OFF", text(m, R.id.main_status));

		// With enable already saved as true, a newly created Main starts MService itself and shows
		// ON.
		new Setting(app).setEnable(true);
		m = main();
		assertEquals(MService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals("App Lock is ON", text(m, R.id.main_status));
	}

	@Test
	public void gridShowsProtectedApps() {
		// Only com.example.mail is installed. com.example.gone stays in the database with no
		// package behind it, so its cell falls back to the package name and default_icon.
		PickActivityTest.install(app, "com.example.mail", "Mail");
		DBHelper db = new DBHelper(app);
		db.add("com.example.mail");
		db.add("com.example.gone");
		GridView grid = (GridView) main().findViewById(R.id.main_grid);
		ListAdapter adapter = grid.getAdapter();
		// Both entries are counted, so a package that is no longer installed is still listed.
		assertEquals(2, adapter.getCount());
		View installed = adapter.getView(0, null, grid);
		assertEquals("Mail", ((TextView) installed.findViewById(R.id.grid_text)).getText().toString());
		View missing = adapter.getView(1, null, grid);
		assertEquals("com.example.gone",
				((TextView) missing.findViewById(R.id.grid_text)).getText().toString());
		assertEquals(R.drawable.default_icon, shadowOf(((ImageView) missing
				.findViewById(R.id.grid_image)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void versionNoteAndFreeLabel() {
		Main m = main();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Version Note", shadowOf(d).getTitle().toString());
		assertTrue(shadowOf(d).getMessage().toString().contains("Free version can protect up to 3"));
		assertEquals(View.VISIBLE, m.findViewById(R.id.main_version_text).getVisibility());
		d.dismiss();
		// A second Main does not show the note again, because Setting.isNewVersion has already
		// stored the current versionCode.
		main();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void proHidesFreeTexts() {
		new Setting(app).setKeyPass(true);
		Main m = main();
		assertFalse(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString()
				.contains("Free version"));
		assertEquals(View.INVISIBLE, m.findViewById(R.id.main_version_text).getVisibility());
		Menu menu = new RoboMenu(m);
		m.onCreateOptionsMenu(menu);
		// Menu item 1 is the buy entry, and pro leaves it out.
		assertNull(menu.findItem(1));
	}

	@Test
	public void rowsOpenPickerSettingsAndHelp() {
		Main m = main();
		Class<?>[] screens = { PickActivity.class, Pref.class, TroubleView.class };
		for (int row = 0; row < 3; row++) {
			// Rows 0, 1 and 2 open the picker, the preferences and the help screen, in that order.
			m.getListView().performItemClick(null, row, row);
			assertStarted(m, screens[row]);
		}
	}

	@Test
	public void menu() {
		Main m = main();
		Menu menu = new RoboMenu(m);
		m.onCreateOptionsMenu(menu);
		// The free menu has four items, with ids 0, 1, 2 and 5: feedback, buy, rate and help.
		assertEquals(4, menu.size());
		m.onOptionsItemSelected(menu.findItem(0));
		assertStarted(m, Feedback.class);
		m.onOptionsItemSelected(menu.findItem(2));
		assertView(m, R.string.market_rate);
		m.onOptionsItemSelected(menu.findItem(5));
		assertStarted(m, TroubleView.class);

		m.onOptionsItemSelected(menu.findItem(1));
		AlertDialog buy = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Buy Pro Version", shadowOf(buy).getTitle().toString());
		// The negative button closes the buy dialog without starting anything. The positive
		// button, tried after the menu item is selected again, opens the market buy link.
		buy.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(buy.isShowing());
		assertNull(shadowOf(m).getNextStartedActivity());
		m.onOptionsItemSelected(menu.findItem(1));
		buy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertView(m, R.string.market_buy);
	}

	@Test
	public void feedbackLinksAndBack() {
		Feedback f = Robolectric.buildActivity(Feedback.class).setup().get();
		f.findViewById(R.id.feedback_appprotector).performClick();
		assertView(f, R.string.market_ap);
		f.findViewById(R.id.feedback_smscleaner).performClick();
		assertView(f, R.string.market_sc);
		f.findViewById(R.id.feedback_callcleaner).performClick();
		assertView(f, R.string.market_cc);
		f.onBackPressed();
		assertStarted(f, Main.class);
	}

	@Test
	public void helpScreenAndBack() {
		TroubleView t = Robolectric.buildActivity(TroubleView.class).setup().get();
		ViewGroup scroll = (ViewGroup) ((ViewGroup) t.findViewById(android.R.id.content)).getChildAt(0);
		// The first text view of the help layout mentions 8888, the default password from Setting.
		assertTrue(((TextView) scroll.getChildAt(0)).getText().toString().contains("8888"));
		t.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertStarted(t, Main.class);
	}
}
