/*
 * Shows the settings screen loaded from the preferences XML, plus two help entries and a
 * registration-key field. The key field passes its text to Setting.checkKey and records the
 * outcome with setKeyPass before showing a success or failure dialog. The title and dialog of the
 * help2 entry depend on whether Setting already reports a passed key when the screen is created.
 * Leaving the screen finishes it, and back opens a new Main.
 */
package com.bellebex.applockfree;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

public class Pref extends PreferenceActivity {

	private static final int DIALOG_ID_HELP = 0;
	private static final int DIALOG_ID_KEY = 1;
	private static final int DIALOG_ID_KEYPASS = 2;
	private static final int DIALOG_ID_PASS = 3;
	private static final int DIALOG_ID_FAIL = 4;

	private static final int MENU_HELP = 1;

	private Preference helpP1;
	private Preference helpP2;

	private Setting setter;
	private EditTextPreference keyP;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		setter = new Setting(this);
		// These keys must match entries in the preferences XML; findPreference returns null for a
		// missing key, and the listener call would then throw.
		helpP1 = findPreference("help1");
		helpP1.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference) {
				showDialog(DIALOG_ID_HELP);
				return true;
			}
		});
		helpP2 = findPreference("help2");
		// Read only here. After a successful key entry, this entry keeps its unregistered title
		// and key dialog until the screen is created again.
		if (setter.isKeyPass()) {
			helpP2.setTitle("You are registered.");
			helpP2.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				public boolean onPreferenceClick(Preference preference) {
					showDialog(DIALOG_ID_KEYPASS);
					return true;
				}
			});
		} else {
			helpP2.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				public boolean onPreferenceClick(Preference preference) {
					showDialog(DIALOG_ID_KEY);
					return true;
				}
			});
		}
		keyP = (EditTextPreference) findPreference("key");
		keyP.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The cast holds because this listener is attached to an EditTextPreference, whose
				// new value is the entered text.
				String n = (String) newValue;
				// Every outcome is written back, so a wrong key clears an earlier pass flag.
				if (setter.checkKey(n)) {
					setter.setKeyPass(true);
					showDialog(DIALOG_ID_PASS);
				} else {
					setter.setKeyPass(false);
					showDialog(DIALOG_ID_FAIL);
				}
				// Returning true lets the preference store the entered text whatever checkKey
				// decided.
				return true;
			}
		});

	}

	@Override
	public void onPause() {
		super.onPause();
		// Finishing on pause keeps this screen off the back stack; the next visit reads the key
		// state afresh in onCreate.
		finish();
	}

	@Override
	public void onBackPressed() {
		startActivity(new Intent(this, Main.class));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back always opens a new Main, because Main finishes itself when paused.
			startActivity(new Intent(this, Main.class));
			break;
		default:
			handled = super.onKeyDown(keyCode, event);
			break;
		}

		return handled;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_HELP, Menu.NONE, "Help").setIcon(
				android.R.drawable.ic_menu_help);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case MENU_HELP:
			showDialog(DIALOG_ID_HELP);
			break;
		default:
			handled = false;
			break;
		}
		return handled;
	}
	@Override
	protected AlertDialog onCreateDialog(int id) {
		AlertDialog ad = null;
		if (id == DIALOG_ID_HELP) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			ad = builder.create();
			ad.setButton(DialogInterface.BUTTON3, "Cancel", defaultListener);
			StringBuilder sb = new StringBuilder();
			sb.append("<b>1.Auto Start? </b><br>");
			sb.append("When enabled, locking is started when the phone powers on.");
			sb.append("<br><br><b>2. What's password hint? </b><br>");
			sb.append("It's a sentence shown on the login screen.");
			sb.append("<br><br><b>3. Why ask for email?</b><br>");
			sb.append("To send you the password when you forget. It's important to set it correct.");
			sb.append("<br><br><b>4. How to use numeric keyboard for entering password ?</b><br>");
			sb.append("Just make sure your password contains only numbers. Look out for the blank spaces at the end of password.");
			sb.append("<br><br><b>5. Other quesitons?</b><br>");
			sb.append("Go to our website to contact the developer deirectly.<br><br>");
			ad.setMessage(Html.fromHtml(sb.toString()));
			ad.setTitle("Help");
		} else if(id==DIALOG_ID_KEY){
			removeDialog(DIALOG_ID_KEY);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			ad = builder.create();
			ad.setButton(DialogInterface.BUTTON3, "OK", defaultListener);
			StringBuilder sb = new StringBuilder();
			sb.append("<b>Buy a registration key from our website with the Device ID shown below. It will remove all limitations and turn it into the pro version.</b><br><br>");
			// The message carries the device id from Setting, against which a registration key is
			// bought.
			sb.append("Device ID is " + setter.getID()+"<br><br>");
			sb.append("Website: http://www.vendor.example<br>");
			ad.setMessage(Html.fromHtml(sb.toString()));
			ad.setTitle("Device Key");
		} else if(id==DIALOG_ID_KEYPASS){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			ad = builder.create();
			ad.setButton(DialogInterface.BUTTON3, "OK", defaultListener);
			ad.setMessage(Html.fromHtml("You are already registered successfully"));
			ad.setTitle("Registered");
		} else if(id==DIALOG_ID_PASS){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			ad = builder.create();
			ad.setButton(DialogInterface.BUTTON3, "OK", defaultListener);
			ad.setMessage(Html.fromHtml("You are already registered successfully"));
			ad.setTitle("Thanks!");
		} else if(id==DIALOG_ID_FAIL){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			ad = builder.create();
			ad.setButton(DialogInterface.BUTTON3, "OK", defaultListener);
			ad.setMessage(Html.fromHtml("Your key is not correct. Please check and try again."));
			ad.setTitle("Sorry");
		}
		return ad;
	}
	/**
	 * Every button only closes the dialog; no choice here changes a setting.
	 */
	private DialogInterface.OnClickListener defaultListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON1: // Yes
				dialog.cancel();
				break;
			case DialogInterface.BUTTON2:
				dialog.cancel();
				break;
			case DialogInterface.BUTTON3:
				dialog.cancel();
				break;
			}
		}
	};
}
