/*
 * Runs the app's home screen. It shows a fixed three-row menu list, a grid of the package names
 * that DBHelper stores as protected, and buttons that start or stop MService and set the ON/OFF
 * status text. onCreate wires the views and, when Setting reports locking as enabled, starts the
 * service right away. onResume rereads the package list from the database each time the screen
 * shows, so changes made in PickActivity appear on return. onPause finishes the activity, so the
 * other screens come back here by starting Main again rather than by going back.
 */
package com.bellebex.applockfree;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class Main extends ListActivity {
	private DBHelper mDBHelper;
	/**
	 * Package names read from DBHelper in onResume; the grid adapter holds this same list object.
	 */
	private ArrayList<String> proList;
	private Setting setter;
	private PackageManager pm;
	private AppGridAdapter adapter;
	private GridView grid;
	private Button startB;
	private Button stopB;
	private TextView statusT;

	private MainAdapter mAdapter;
	private TextView versionT;

	/**
	 * Menu item ids matched in onOptionsItemSelected; they only need to differ from one another.
	 */
	private static final int MENU_FEEDBACK = 0;
	private static final int MENU_BUY = 1;
	private static final int MENU_RATE = 2;
	private static final int MENU_TROUBLE = 5;

	/**
	 * Ids passed to showDialog; onCreateDialog builds the matching dialog, and the activity keeps
	 * it for later calls with the same id.
	 */
	private static final int DIALOG_ID_VERSION = 1;
	private static final int DIALOG_ID_BUY = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		setter = new Setting(this);
		grid = (GridView) findViewById(R.id.main_grid);
		versionT = (TextView) findViewById(R.id.main_version_text);
		statusT = (TextView) findViewById(R.id.main_status);
		startB = (Button) findViewById(R.id.main_start);
		stopB = (Button) findViewById(R.id.main_stop);
		// Both buttons act at once and only change the label; neither writes the enable flag that
		// initButton reads.
		startB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startService(new Intent(Main.this, MService.class));
				markStartStop(true);
			}
		});
		stopB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stopService(new Intent(Main.this, MService.class));
				markStartStop(false);
			}
		});
		// initButton runs before pm and mDBHelper exist; it needs only setter and statusT, both
		// set above.
		initButton();
		mAdapter = new MainAdapter(this);
		setListAdapter(mAdapter);
		// pm and mDBHelper must be ready here because onResume, which follows onCreate, uses both
		// to build the grid.
		pm = getPackageManager();
		mDBHelper = new DBHelper(this);
		// The free/pro sentence inside the version note is chosen when the dialog is first built.
		if (setter.isNewVersion()) {
			showDialog(DIALOG_ID_VERSION);
		}
		// INVISIBLE rather than GONE keeps the version text's space in the layout for pro users.
		if (setter.isPro()) {
			versionT.setVisibility(View.INVISIBLE);
		} else {
			versionT.setVisibility(View.VISIBLE);
		}
	}

	private void initButton() {
		// Restores the running state from the stored flag. When locking is enabled the service
		// gets a start command and the label reads ON; otherwise only the label changes.
		if (setter.isEnable()) {
			startService(new Intent(this, MService.class));
			markStartStop(true);
		} else {
			markStartStop(false);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onResume() {
		super.onResume();
		// A fresh list and adapter on every resume pick up packages added or removed elsewhere;
		// the adapter keeps a reference to proList, not a copy.
		proList = mDBHelper.getPkgList();
		adapter = new AppGridAdapter(this, pm, proList);
		grid.setAdapter(adapter);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Finishing on every pause means each return to this screen goes through onCreate again,
		// so initButton and the new-version check run each time.
		finish();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Positions must match the rows MainAdapter draws: 0 is Select apps, 1 is password
		// settings, 2 is Help. Any other position does nothing.
		switch (position) {
		case 0:
			startActivity(new Intent(this, PickActivity.class));
			break;
		case 1:
			startActivity(new Intent(this, Pref.class));
			break;
		case 2:
			startActivity(new Intent(this, TroubleView.class));
			break;
		}
	}

	@Override
	protected AlertDialog onCreateDialog(int id) {
		// Stays null for an id that no branch handles, and that null is returned.
		AlertDialog ad = null;
		if (id == DIALOG_ID_VERSION) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			ad = builder.create();
			// BUTTON3 is the neutral button; defaultListener only cancels the dialog for it.
			ad.setButton(DialogInterface.BUTTON3, "OK", defaultListener);
			StringBuilder sb = new StringBuilder();
			sb.append("AppLock stops others from opening your apps!<br><br>");
			sb.append(setter.isPro() ? ""
					: "Free version can protect up to 3 applicatoins. Buy pro version to get full function.<br><br>");
			sb.append("Restart locking after any updates.<br>");
			sb.append("<br><b>Thank you.</b><br>");
			ad.setMessage(Html.fromHtml(sb.toString()));
			ad.setTitle("Version Note");
		} else if (id == DIALOG_ID_BUY) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			ad = builder.create();
			// BUTTON1 is the positive button and the only one whose click in defaultListener goes
			// on to buy(); BUTTON2 just cancels.
			ad.setButton(DialogInterface.BUTTON1, "Buy Now", defaultListener);
			ad.setButton(DialogInterface.BUTTON2, "Cancel", defaultListener);

			StringBuilder sb = new StringBuilder();
			sb.append("Buy Pro version to get<br><br>");
			sb.append("* unlimited application protection<br>");
			sb.append("* a widget for quick locking<br>");
			sb.append("* free update and support<br><br>");
			sb.append("Thank you!<br>");
			sb.append("If you can't find it in market, you can buy a registration key on our website.");
			ad.setMessage(Html.fromHtml(sb.toString()));
			ad.setTitle("Buy Pro Version");
			ad.setIcon(R.drawable.shopping_icon_32);
		}
		return ad;
	}

	/**
	 * Shared by both dialogs. Each branch cancels the dialog first, and only the positive button
	 * then opens the store page.
	 */
	private DialogInterface.OnClickListener defaultListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON1: // Yes
				dialog.cancel();
				buy();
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

	/**
	 * Shows protected packages as icon-and-label cells looked up through PackageManager by package
	 * name. When a lookup throws, for example for a stored package that is no longer installed,
	 * the cell falls back to the default icon and the raw package name.
	 */
	private class AppGridAdapter extends BaseAdapter {

		private Context mContext;
		private PackageManager mPm;
		private List<String> mProList;

		public AppGridAdapter(Context context, PackageManager pm,
				List<String> protectList) {
			mContext = context;
			mPm = pm;
			mProList = protectList;
		}

		public int getCount() {
			return mProList.size();
		}

		public Object getItem(int position) {
			return mProList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View thisView = convertView;
			// Recycled cells are reused as they are; the icon and label are both overwritten
			// below, so nothing from an old position stays.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				thisView = inflater.inflate(R.layout.grid_single, parent, false);
			}
			ImageView iv = (ImageView) thisView.findViewById(R.id.grid_image);
			TextView tv = (TextView) thisView.findViewById(R.id.grid_text);
			try {
				iv.setImageDrawable(mPm.getApplicationIcon(mProList.get(position)));
			} catch (Exception e) {
				iv.setImageResource(R.drawable.default_icon);
			}
			try {
				tv.setText(mPm.getApplicationLabel(mPm.getApplicationInfo(mProList.get(position),
						PackageManager.GET_META_DATA)));
			} catch (Exception e) {
				tv.setText(mProList.get(position));
			}
			return thisView;
		}
	}

	/**
	 * Fixed three-row menu. The count of 3 and the cases in getView must agree with
	 * onListItemClick.
	 */
	private class MainAdapter extends BaseAdapter {

		private Context mContext;

		public MainAdapter(Context context) {
			mContext = context;
		}

		public int getCount() {
			return 3;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View thisView = convertView;
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				thisView = inflater.inflate(R.layout.mainsingle, parent, false);
			}
			ImageView iv = (ImageView) thisView.findViewById(R.id.mainsingle_image);
			TextView tv = (TextView) thisView.findViewById(R.id.mainsingle_text);
			switch (position) {
			case 0:
				iv.setImageResource(R.drawable.blog_add);
				tv.setText("Select apps");
				break;
			case 1:
				iv.setImageResource(R.drawable.tools);
				tv.setText("Change password setting");
				break;
			case 2:
				iv.setImageResource(R.drawable.help_blue);
				tv.setText("Help");
			}
			return thisView;
		}

	}

	private void markStartStop(boolean on) {
		if (on)
			statusT.setText("App Lock is ON");
		else
			statusT.setText("App Lock is OFF");
	}

	/**
	 * Opens the page named by the market_buy string resource through ACTION_VIEW; rate() does the
	 * same with market_rate.
	 */
	private void buy() {
		Intent buyI = new Intent();
		buyI.setAction(android.content.Intent.ACTION_VIEW);
		buyI.setData(Uri.parse(getString(R.string.market_buy)));
		startActivity(buyI);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_FEEDBACK, Menu.NONE, "More").setIcon(
				android.R.drawable.ic_menu_share);
		menu.add(Menu.NONE, MENU_RATE, Menu.NONE, "Rate").setIcon(R.drawable.star_icon);
		// Pro users get no BUY item, so MENU_BUY and the buy dialog are reachable only in the free
		// version.
		if (!setter.isPro()) {
			menu.add(Menu.NONE, MENU_BUY, Menu.NONE, "BUY").setIcon(R.drawable.shopping_icon_32);
		}
		menu.add(Menu.NONE, MENU_TROUBLE, Menu.NONE, "Help").setIcon(
				android.R.drawable.ic_menu_help);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Ids not listed below return false so the platform can handle the item.
		boolean handled = true;
		switch (item.getItemId()) {
		case MENU_FEEDBACK:
			startActivity(new Intent(this, Feedback.class));
			break;
		case MENU_BUY:
			showDialog(DIALOG_ID_BUY);
			break;
		case MENU_RATE:
			rate();
			break;
		case MENU_TROUBLE:
			startActivity(new Intent(this, TroubleView.class));
			break;
		default:
			handled = false;
			break;
		}
		return handled;
	}

	private void rate() {
		Intent buyI = new Intent();
		buyI.setAction(android.content.Intent.ACTION_VIEW);
		buyI.setData(Uri.parse(getString(R.string.market_rate)));
		startActivity(buyI);
	}

}
