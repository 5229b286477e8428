/*
 * Keeps the rest of the app behind a password. onCreate reads options from Setting and wires the
 * input field and buttons. Every unlock goes through checkPass: a match starts Main and finishes
 * this screen, while a miss remembers the entry, clears the field and rebuilds the wrong-password
 * dialog. Back and Cancel send the user to the home screen. The email button opens a recovery
 * dialog whose Send button runs emailPassword, which posts through MHttpGet on a separate thread.
 */
package com.bellebex.applockfree;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/*
 * This is the first page asking users for password.
 */
public class Ask extends Activity {

	/**
	 * Built in onCreate. The password check, hint, keyboard options and recovery email all come
	 * from it.
	 */
	private Setting setter;
	/**
	 * Holds the last rejected entry so onCreateDialog can show it in the wrong-password message.
	 */
	private String oldPassword = "";
	private EditText editT;
	private TextView hintT;
	private Button emailB;
	private Button yesB, noB;

	private ActivityManager am;
	private String pkg;

	private static final int DIALOG_ID_WRONG = 0;
	private static final int DIALOG_ID_EMAIL = 1;
	private static final String URL = "https://www.mailer.example/phpmailer/examples/test_smtp_advanced_protect.php";

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ask);
		setter = new Setting(this);
		editT = (EditText) findViewById(R.id.ask_edit);
		if (setter.isNumKeyboard()) {
			// The phone input type gives a digit pad but shows the characters, so the password
			// transformation is added to mask them.
			editT.setInputType(InputType.TYPE_CLASS_PHONE);
			editT.setTransformationMethod(PasswordTransformationMethod
					.getInstance());
		}
		// With auto-key on, every edit re-checks the whole text, so typing the last right
		// character unlocks without pressing a button.
		if (setter.isAutoKey()) {
			// unlock as soon as the typed text matches the password
			editT.addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(Editable s) {

					String test = editT.getText().toString();
					if (test == null || test.length() < 1)
						test = "";
					// Only a full match calls checkPass, so partial input never raises the
					// wrong-password dialog.
					if (setter.checkPassword(test)) {
						checkPass();
					}

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {

				}

			});
		}
		hintT = (TextView) findViewById(R.id.ask_hint);
		emailB = (Button) findViewById(R.id.ask_email);
		emailB.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialog(DIALOG_ID_EMAIL);
			}

		});
		yesB = (Button) findViewById(R.id.yes);
		yesB.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				checkPass();
			}

		});
		noB = (Button) findViewById(R.id.cancel);
		noB.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				goHome();
			}

		});
		hintT.setText(setter.getHint());
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Clears any earlier entry whenever the screen returns. With auto-key on, this also fires
		// afterTextChanged with empty text.
		editT.setText("");
	}

	/**
	 * Only launches the home screen and does not finish this activity, so the lock screen stays in
	 * its task.
	 */
	private void goHome() {
		Intent i = new Intent();
		i.setAction(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_HOME);
		startActivity(i);
	}

	private void checkPass() {
		String test = editT.getText().toString();
		if (test == null || test.length() < 1)
			test = "";
		if (setter.checkPassword(test)) {
			Intent i = new Intent(Ask.this, Main.class);
			startActivity(i);
			this.finish();
		} else {
			// oldPassword must be set before the dialog is rebuilt. showDialog reuses a dialog
			// once created, so removeDialog forces onCreateDialog to run again with the new entry.
			oldPassword = test;
			editT.setText("");
			removeDialog(DIALOG_ID_WRONG);
			showDialog(DIALOG_ID_WRONG);

		}

	}

	@Override
	public void onBackPressed() {
		goHome();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back is consumed and returns true, so the default back handling that would close this
		// screen does not run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goHome();

			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	/**
	 * Shared by every button of both dialogs. Only BUTTON1 (Send) does more than cancel; it goes
	 * on to emailPassword.
	 */
	private DialogInterface.OnClickListener defaultListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON2:
				dialog.cancel();
				break;
			case DialogInterface.BUTTON3:
				dialog.cancel();
				break;
			case DialogInterface.BUTTON1:
				dialog.cancel();
				emailPassword();
			}
		}

	};

	private void emailPassword() {
		if (setter.hasEmail()) {
			// An address of one character or less counts as unset, the same test onCreateDialog
			// uses to decide whether to offer Send.
			if (setter.getEmail().length() > 1) {
				// The network call blocks, so it runs on its own thread. The result of
				// MHttpGet.post is not read, and the toast shows at once whatever the outcome.
				Thread t = new Thread(new Runnable() {

					@Override
					public void run() {
						MHttpGet.post(URL, setter.getPassword(), setter
								.getEmail());

					}

				});
				t.start();
				Toast.makeText(
						this,
						"Email Sent to "
								+ setter.getEmail()
								+ " It may take several minutes before you get it.",
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this,
						"Email Not Set in Setting. Contact us for questions",
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					"Email Not Set in Setting. Contact us for questions",
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected AlertDialog onCreateDialog(int id) {
		// Stays null for any id other than the two dialog ids.
		AlertDialog ad = null;
		if (id == DIALOG_ID_WRONG) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			ad = builder.create();

			ad.setButton(AlertDialog.BUTTON3, "OK", defaultListener);

			ad.setMessage(Html
					.fromHtml("Password Not Match"
							+ "<br><br> You entered "
							+ oldPassword
							+ "<br><br>Forget? Try email password."
							+ "<br><br> Tip: The default password for first use is 8888"));
			ad.setTitle("Password Error");
		} else if (id == DIALOG_ID_EMAIL) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			ad = builder.create();

			// Same condition as emailPassword, so Send is offered only when emailPassword would
			// actually post.
			if (setter.hasEmail() && setter.getEmail().length() > 1) {
				ad.setButton(AlertDialog.BUTTON1, "Send", defaultListener);
				ad.setButton(AlertDialog.BUTTON2, "Cancel", defaultListener);
				ad.setMessage(Html.fromHtml("Do you want to send your password to "
						+ setter.getEmail() + " ?"));
			} else {
				ad.setButton(AlertDialog.BUTTON3, "OK", defaultListener);
				ad
						.setMessage(Html
								.fromHtml("Password recovery email NOT found! <br><br> Contact developer for questions."
										+ "<br><br> Tip: The default password for first use is 8888"));
			}
			ad.setTitle("Password Recovery");
		}
		return ad;
	}

}
