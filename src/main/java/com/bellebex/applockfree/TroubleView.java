/*
 * Shows the help layout without a title bar. Back, whether it arrives as onBackPressed or as a
 * KEYCODE_BACK key press, opens Main. The activity finishes itself whenever it pauses, so leaving
 * it by any route removes it from the stack.
 */
package com.bellebex.applockfree;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

/*
 * Help page.
 */
public class TroubleView extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Window features must be requested before any content is set; calling this after
		// setContentView throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.trouble);
	}

	/* ------------ Control all kinds of exit ------------ */

	@Override
	public void onBackPressed() {
		Intent i = new Intent(TroubleView.this, Main.class);
		startActivity(i);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent i = new Intent(TroubleView.this, Main.class);
			startActivity(i);
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	public void onPause() {
		super.onPause();
		this.finish();
	}

}
