/*
 * Lists every launcher activity's application with a check box and lets the user add it to or
 * remove it from the protected set stored by DBHelper. The set is capped at three entries unless
 * Setting reports the pro version. Installed apps are queried on a background thread behind a
 * non-cancelable progress dialog, and mHandler hands the result back to the UI thread, where
 * loadFinish builds the adapter. The adapter shares protectList with the click handler, so each
 * change updates the database, the in-memory list and the visible box together. Leaving the screen
 * finishes it and, when locking is enabled, sends MService a start intent marked with the update
 * extra.
 */
package com.bellebex.applockfree;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class PickActivity extends ListActivity {
	private DBHelper mDBHelper;
	/**
	 * Protected package names, loaded with appList on the worker thread and afterwards changed
	 * only on the UI thread by onListItemClick.
	 */
	private ArrayList<String> protectList;
	private Setting setter;
	/**
	 * Created in a field initializer on the UI thread, so Runnables posted from the loader thread
	 * run there.
	 */
	private Handler mHandler = new Handler();
	private PackageManager pm;
	/**
	 * One entry per launcher activity, so an app with several launcher activities appears once for
	 * each.
	 */
	private List<ApplicationInfo> appList;
	private AppAdapter adapter;
	private Button confirmB;

	private static final int DIALOG_ID_FIRST = 0;
	private static final int DIALOG_ID_HELP = 1;
	private static final int DIALOG_ID_GALLERY = 2;
	private static final int DIALOG_ID_LOAD = 3;
	private static final int DIALOG_ID_LIMIT = 4;

	private static final int MENU_HELP = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pick);
		setter = new Setting(this);
		confirmB = (Button) findViewById(R.id.pick_confirm);
		confirmB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(PickActivity.this, Main.class));
				finish();
			}
		});
		mDBHelper = new DBHelper(this);
		pm = getPackageManager();
		// The dialog is shown before the thread starts, so it exists when loadFinish dismisses it.
		showDialog(DIALOG_ID_LOAD);
		// The query runs off the UI thread. Only loadFinish, posted back through the handler,
		// touches views.
		Thread t = new Thread(new Runnable() {
			public void run() {
				loadApps();
				mHandler.post(new Runnable() {
					public void run() {
						loadFinish();
					}
				});
			}
		});
		t.start();
	}

	private void loadApps() {
		// MAIN plus LAUNCHER with no data matches the activities that appear in the app launcher.
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		List<ResolveInfo> apps = pm.queryIntentActivities(mainIntent, 0);
		appList = new ArrayList<ApplicationInfo>();
		protectList = mDBHelper.getPkgList();
		for (ResolveInfo ri : apps) {
			appList.add(ri.activityInfo.applicationInfo);
		}

	}

	private void loadFinish() {
		// onPause has finished this screen if the user left while the apps were loading.
		if (isFinishing())
			return;
		dismissDialog(DIALOG_ID_LOAD);
		adapter = new AppAdapter(this, appList, pm, protectList);
		setListAdapter(adapter);
		// isFirst3 decides whether the note about the three-app limit and bypassing appears once
		// the list is shown.
		if (setter.isFirst3()) {
			showDialog(DIALOG_ID_FIRST);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The intent goes out only when locking is on; the extra marks it as an update for
		// MService. When locking is off nothing is started here.
		if (setter.isEnable()) {
			Intent i = new Intent(this, MService.class);
			i.putExtra("update", true);
			startService(i);
		}
		// Finishing on pause means each visit rebuilds the list from a new query.
		finish();
	}

	@Override
	public void onBackPressed() {
		// Back opens a new Main, because Main finished itself on pause and is no longer on the
		// back stack.
		startActivity(new Intent(this, Main.class));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		switch (keyCode) {
		// Returning true consumes the back key, so the default back handling does not also run.
		case KeyEvent.KEYCODE_BACK:
			startActivity(new Intent(this, Main.class));
			break;

		default:
			handled = super.onKeyDown(keyCode, event);
			break;
		}

		return handled;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Rows without a real package name are the gallery placeholder; they open the gallery
		// dialog instead of toggling protection.
		if (appList.get(position).packageName == null
				|| appList.get(position).packageName.equals("gallery_packageName")) {
			showDialog(DIALOG_ID_GALLERY);
		} else {
			CheckBox scb = (CheckBox) v.findViewById(R.id.pick_row_check);
			// The visible box shows the current state, because getView set it from protectList.
			if (scb.isChecked()) {
				mDBHelper.remove(appList.get(position).packageName);
				protectList.remove(appList.get(position).packageName);
				Toast
						.makeText(this,
								pm.getApplicationLabel(appList.get(position))
										+ " removed from Protection", Toast.LENGTH_SHORT)
						.show();
				// Toggling the visible box keeps it in line without rebuilding the adapter; its
				// mProList is protectList, updated too for rows drawn again.
				scb.toggle();
			} else {
				// The count comes from the database, not from the list. For example, a free
				// version with 3 stored packages fails 3 < 3 and shows the limit dialog, while
				// with 2 stored it adds the third.
				if (setter.isPro() || mDBHelper.count() < 3) {
					mDBHelper.add(appList.get(position).packageName);
					protectList.add(appList.get(position).packageName);
					Toast.makeText(this,
							pm.getApplicationLabel(appList.get(position)) + " added to Protection",
							Toast.LENGTH_SHORT).show();
					scb.toggle();
				} else {
					showDialog(DIALOG_ID_LIMIT);
				}
			}
		}
	}

	@Override
	protected AlertDialog onCreateDialog(int id) {
		AlertDialog ad = null;
		if (id == DIALOG_ID_FIRST) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			ad = builder.create();
			ad.setButton(DialogInterface.BUTTON3, "OK", defaultListener);
			StringBuilder sb = new StringBuilder();
			sb.append(setter.isPro() ? ""
					: "* Free version can only select 3 apps.<br><br>");
			sb
					.append("* Setting and Task killer should always be protected to prevent bypassing.<br><br>");
			sb.append("* Press Menu for more tips. <br><br>");
			ad.setMessage(Html.fromHtml(sb.toString()));
			ad.setTitle("Note");
		} else if (id == DIALOG_ID_LIMIT) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			ad = builder.create();
			ad.setButton(DialogInterface.BUTTON3, "OK", defaultListener);

			StringBuilder sb = new StringBuilder();
			sb.append("<b>Free version can select only 3 application.<br><br>");
			sb
					.append("Buy Pro version to remove all limits. Thanks.");
			ad.setMessage(Html.fromHtml(sb.toString()));
			ad.setTitle("Get Pro Version");
		} else if (id == DIALOG_ID_HELP) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			ad = builder.create();
			ad.setButton(DialogInterface.BUTTON3, "Cancel", defaultListener);
			StringBuilder sb = new StringBuilder();
			sb.append("<b>1. What must be selected ? </b><br>");
			sb.append("Task killer, Setting, and Market should always be protected to prevent bypassing.");
			sb.append("<br><br><b>2. What should not be selected?</b><br>");
			sb.append("Dialer/Phone/Contacts should not be selected, in case of emergence.");
			sb.append(" <br><br><b>3.Can't find gallery in the list?</b><br>");
			sb.append("Lock all cameras instead.");
			ad.setMessage(Html.fromHtml(sb.toString()));
			ad.setTitle("Help for Protection List");
		} else if (id == DIALOG_ID_LOAD) {
			ProgressDialog pd = new ProgressDialog(this);
			pd.setTitle("Loading");
			pd.setMessage("Loading applications. Please wait...");
			// Not cancelable, so the user cannot close it before loadFinish dismisses it and sets
			// the list.
			pd.setCancelable(false);
			ad = pd;
		}
		return ad;
	}

	/**
	 * Every button only cancels; no dialog on this screen triggers any further action.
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

	private class AppAdapter extends BaseAdapter {

		private Context mContext;
		private PackageManager mPm;
		private List<ApplicationInfo> mAppList;
		private List<String> mProList;

		public AppAdapter(Context context, List<ApplicationInfo> appList,
				PackageManager pm, List<String> protectList) {
			mContext = context;
			mAppList = appList;
			mPm = pm;
			mProList = protectList;
		}

		public int getCount() {
			return mAppList.size();
		}

		public Object getItem(int position) {
			return mAppList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Rows are recycled, so the check box is set from mProList on every bind and a reused row
		 * never keeps another app's state.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View thisView = convertView;
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				thisView = inflater.inflate(R.layout.pick_row, parent, false);
			}
			ImageView iv = (ImageView) thisView.findViewById(R.id.pick_row_image);
			TextView tv = (TextView) thisView.findViewById(R.id.pick_row_text);
			CheckBox cb = (CheckBox) thisView.findViewById(R.id.pick_row_check);
			// The placeholder row gets a default icon, a fixed label and an unchecked box.
			if (mAppList.get(position).packageName == null
					|| mAppList.get(position).packageName.equals("gallery_packageName")) {
				iv.setImageResource(R.drawable.default_icon);
				tv.setText("Gallery Info");
				cb.setChecked(false);
			} else {
				iv.setImageDrawable(mPm.getApplicationIcon(mAppList.get(position)));
				tv.setText(mPm.getApplicationLabel(mAppList.get(position)));
				// contains is a linear scan of the shared list, so the box reflects adds and
				// removes made in onListItemClick.
				cb.setChecked(mProList.contains(mAppList.get(position).packageName));
			}
			return thisView;
		}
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

}
