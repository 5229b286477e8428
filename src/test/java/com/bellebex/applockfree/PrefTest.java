/*
 * Tests the Pref settings screen and its effect on the rest of the app. A password saved through
 * its EditTextPreference replaces the default for Ask. The help entries open Help and Device Key
 * dialogs, and the Device Key dialog shows Setting.getID. A saved keypass flag puts the key entry
 * in a registered state. click calls a preference's click listener directly and returns the title
 * of the dialog it opened.
 */
package com.bellebex.applockfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.preference.EditTextPreference;
import android.preference.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PrefTest {

	Application app = RuntimeEnvironment.getApplication();

	static Pref pref() {
		return Robolectric.buildActivity(Pref.class).setup().get();
	}

	static String click(Pref p, String key) {
		Preference pr = p.findPreference(key);
		pr.getOnPreferenceClickListener().onPreferenceClick(pr);
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString();
	}

	@Test
	public void savedPasswordUnlocksAsk() {
		((EditTextPreference) pref().findPreference("password")).setText("2468");
		Ask a = AskTest.ask();
		AskTest.type(a, "8888");
		assertEquals("Password Error", shadowOf((AlertDialog) ShadowDialog.getLatestDialog())
				.getTitle().toString());
		AskTest.type(a, "2468");
		MainTest.assertStarted(a, Main.class);
	}

	@Test
	public void helpAndDeviceKeyDialogs() {
		Pref p = pref();
		assertEquals("Help", click(p, "help1"));
		ShadowDialog.getLatestDialog().dismiss();
		// Menu item 1 also opens a dialog.
		p.onOptionsItemSelected(new RoboMenuItem(1));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Device Key", click(p, "help2"));
		assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString()
				.contains("Device ID is " + new Setting(app).getID()));
	}

	@Test
	public void registeredShowsRegistered() {
		new Setting(app).setKeyPass(true);
		Pref p = pref();
		assertEquals("You are registered.", p.findPreference("help2").getTitle());
		assertEquals("Registered", click(p, "help2"));
	}

	@Test
	public void everyKeyIsRefused() {
		Setting setter = new Setting(app);
		Pref p = pref();
		Preference key = p.findPreference("key");
		// An empty key, the device ID itself, a numeric key and a text key each get the Sorry
		// dialog, and keypass stays false for all of them.
		for (String k : new String[] { "", setter.getID(), "12345678", "PRO-KEY" }) {
			// The listener returns true, which lets the preference store the entered text even
			// though the key is refused.
			assertTrue(key.getOnPreferenceChangeListener().onPreferenceChange(key, k));
			assertEquals("Sorry", shadowOf((AlertDialog) ShadowDialog.getLatestDialog())
					.getTitle().toString());
			assertFalse(setter.isKeyPass());
			assertFalse(setter.isPro());
		}
	}
}
