/*
 * Shows a page of three links. Each button builds an ACTION_VIEW intent from a URI held in a
 * string resource and lets the system pick the app that opens it. Back from this page starts Main
 * instead of only closing. onPause finishes the activity, so leaving it any way, whether by a
 * link, Back or Home, removes it from the stack.
 */
package com.bellebex.applockfree;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;

/*
 * Page with links to other apps in the market.
 */
public class Feedback extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.feedbackview);
		findViewById(R.id.feedback_appprotector)
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						buyAP();

					}

				});
		findViewById(R.id.feedback_smscleaner)
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						buySC();

					}

				});
		findViewById(R.id.feedback_callcleaner)
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						buyCC();

					}

				});
	}

	/* ------------ Control all kinds of exit ------------ */

	@Override
	public void onBackPressed() {
		// Opening Main pauses this activity, and onPause then finishes it.
		Intent i = new Intent(Feedback.this, Main.class);
		startActivity(i);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back is consumed here and super is skipped, so only the explicit start of Main happens.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent i = new Intent(Feedback.this, Main.class);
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
		// Ends the page on every pause, so returning from a link does not come back here.
		this.finish();
	}

	/* ------------ Control all three sites in this activity --------- */
	private void buyAP() {
		Intent buyI = new Intent();
		buyI.setAction(Intent.ACTION_VIEW);
		buyI.setData(Uri.parse(getString(R.string.market_ap)));
		// Throws ActivityNotFoundException if no installed app handles the URI.
		startActivity(buyI);
	}

	private void buySC() {
		Intent buyI = new Intent();
		buyI.setAction(Intent.ACTION_VIEW);
		buyI.setData(Uri.parse(getString(R.string.market_sc)));
		startActivity(buyI);
	}

	private void buyCC() {
		Intent buyI = new Intent();
		buyI.setAction(Intent.ACTION_VIEW);
		buyI.setData(Uri.parse(getString(R.string.market_cc)));
		startActivity(buyI);
	}

}
