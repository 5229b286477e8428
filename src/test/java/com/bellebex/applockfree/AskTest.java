/*
 * Drives the Ask unlock screen in Robolectric and checks where each action sends the user. type
 * fills the password field and taps the confirm button. A matching password opens Main and
 * finishes Ask, while a wrong or empty one shows an error dialog and clears the field. Options
 * saved in the default SharedPreferences change the keyboard, the hint and auto-unlock. Cancel and
 * both forms of Back start the home screen.
 */
package com.bellebex.applockfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AskTest {

	static Ask ask() {
		// setup runs create, start and resume, so the layout and its listeners exist before any
		// view is looked up.
		return Robolectric.buildActivity(Ask.class).setup().get();
	}

	static void type(Ask a, String password) {
		((EditText) a.findViewById(R.id.ask_edit)).setText(password);
		a.findViewById(R.id.yes).performClick();
	}

	static void assertHome(Intent i) {
		assertEquals(Intent.ACTION_MAIN, i.getAction());
		assertTrue(i.hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void defaultPasswordOpensMain() {
		Ask a = ask();
		// 8888 is the value Setting.getPassword returns when no password has been saved.
		type(a, "8888");
		assertEquals(Main.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void wrongOrEmptyPasswordShowsError() {
		Ask a = ask();
		// The empty string is tried as well, so an empty field counts as a wrong password. The
		// same activity is reused for both tries, so the field must be cleared after each error.
		for (String wrong : new String[] { "1234", "" }) {
			type(a, wrong);
			AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals("Password Error", shadowOf(d).getTitle().toString());
			assertTrue(shadowOf(d).getMessage().toString().contains("You entered " + wrong));
			assertEquals("", ((EditText) a.findViewById(R.id.ask_edit)).getText().toString());
			d.dismiss();
		}
		assertFalse(a.isFinishing());
		assertEquals(null, shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void optionsAutoUnlockNumericKeyboardAndHint() {
		Application app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("autokey", true)
				.putBoolean("numkeyboard", true).putString("hint", "my dog's name").commit();
		Ask a = ask();
		EditText edit = (EditText) a.findViewById(R.id.ask_edit);
		assertEquals(InputType.TYPE_CLASS_PHONE, edit.getInputType());
		assertTrue(edit.getTransformationMethod() instanceof PasswordTransformationMethod);
		assertEquals("my dog's name", ((TextView) a.findViewById(R.id.ask_hint)).getText().toString());
		// With autokey on, no button is tapped: three digits start nothing, and the fourth
		// matching digit unlocks at once.
		edit.setText("888");
		assertEquals(null, shadowOf(a).getNextStartedActivity());
		edit.append("8");
		assertEquals(Main.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void cancelAndBackGoHome() {
		Ask a = ask();
		a.findViewById(R.id.cancel).performClick();
		assertHome(shadowOf(a).getNextStartedActivity());
		a.onBackPressed();
		assertHome(shadowOf(a).getNextStartedActivity());
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertHome(shadowOf(a).getNextStartedActivity());
		// None of the three exits finishes Ask.
		assertFalse(a.isFinishing());
	}
}
