package com.bellebex.applockfree;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/*
 * Background class to call 'logcat' process 
 * 
 * 	Main work:
 * 
 * 1. Invoke 'logcat ActivityManager:I *:S' process
 * 2. Read for activity starts
 * 3. Get the Pkg name of the top activity
 * 4. Find it in the protected list from DB or not
 * 5. If found, go to the HOME screen (or restart the package on old SDK)
 * 
 * Pay attention to SDK change:
 * 		on newer SDK 'restartPackage' is not used,
 * 		so a new method of pressing 'HOME' key is used.
 */
public class MService extends Service {

	private Process mLogcatProc = null;
	private Process mCleanProc = null;
	private BufferedReader reader = null; 
	private ArrayList<String> protectedList; 
	private Setting setter ;	
	private NotificationManager nm;	
	private static final int NOTI_RUNNING_ID = 2;
	private DBHelper mDBHelper;
	private ActivityManager am;
	private boolean isNewSDK; 
	private boolean isRunning;
	private Thread t;
	private static Method sf;
	

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		nm = ( NotificationManager ) getSystemService( NOTIFICATION_SERVICE); 
		setter = new Setting(this);
		// SDK is a numeric string. Above 7, protect sends the user home instead of calling
		// restartPackage.
		isNewSDK = Integer.parseInt(Build.VERSION.SDK) > 7;// SDK2.1 is SDK 7
		isRunning = false;
		
		Log.i("carrot","MService is running");
	}
	
	@Override
	public void onDestroy()  {
		Log.i("carrot","destroy");
		// Protection is marked off whenever the service stops, so the setting never reports it on
		// without a running reader.
		setter.setEnable(false);
		try {
			// mLogcatProc is null if the service stops before readLog starts it, and the catch
			// then swallows the exception.
			mLogcatProc.destroy();
			// we can only destroy mLogcatProc
			// mCleanProc ends its life already 
		}catch (Exception ignore){}
		removeNote();
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		
		// There are three kinds of start. "stat" only switches protection, "update" reloads the
		// list, and anything else starts monitoring once.
		if(intent.hasExtra("stat")) {
			String stat =  intent.getStringExtra("stat");
			if(stat.equals("on")) {
				setter.setEnable(true);
			} else if(stat.equals("off")) {
				setter.setEnable(false);
			} else {
				Log.e("carrot","stat in intent wrong");
			}
		} else if(intent.hasExtra("update")) {
			// An update request with no monitor running stops the service instead of starting one.
			if(isRunning) 
				protectedList = mDBHelper.getPkgList();
			else {
				stopSelf();
			}
		}
		else {
			if (!isRunning) {
				// Below SDK 5, startForeground does not exist, so setForeground and a separately
				// posted notification are used.
				if(Integer.parseInt(Build.VERSION.SDK)<5) {
					setForeground(true);
					showRunningNote();
				}
				else {
					this.mstartForeground(NOTI_RUNNING_ID,getRunningNote());
				}
				mDBHelper = new DBHelper(this);
				protectedList = mDBHelper.getPkgList();
				// Set before the thread starts, so a later plain start does not spawn a second
				// reader.
				isRunning = true;
				setter.setEnable(true);
				t = new Thread(new Runnable() {

					@Override
					public void run() {
						readLog();	
					}

				});
				t.start();
				
			} else {
				Log.e("carrot","call start again, always isRunning = true");
				 
			}
		}
	}
		
	

	/*
	 * Main work is do by readLog.
	 * 1. Use "logcat -c" process to clean log before running "logcat ActivityManager:I *:S" process
	 * 2. Go into the loop to read log until the stream ends
	 */
	private void readLog() {
		try {
			 	// Clearing the log first keeps old activity-start lines from triggering protect
			 	// right after start.
			 	mCleanProc = Runtime.getRuntime().exec(new String[]{"logcat", "-c"});
				mCleanProc.waitFor();
				// The filter keeps ActivityManager lines at info level and silences every other
				// tag.
				mLogcatProc = Runtime.getRuntime().exec(new String[]{"logcat", "ActivityManager:I *:S" });
				InputStreamReader isr = new InputStreamReader(mLogcatProc.getInputStream());
				reader  = new BufferedReader(isr);
				String line  = null;
				// readLine blocks until logcat writes. Null means the logcat process ended, which
				// ends monitoring.
				while((line = reader.readLine())!=null){
					// A match only signals that some activity started. protect looks up the top
					// task itself instead of parsing the line.
					if(line.contains("Starting activity") || line.contains("Displayed activity")) {
						protect();
						
					}
				}
			
		} catch (Exception e) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					Toast.makeText(MService.this, "Sorry, error in App Protection. Please restart the phone.", Toast.LENGTH_SHORT).show();
				}
			});
			Log.e("carrot","error in Mservice",e);
		} finally {
			// Runs however the loop ends, so a dead reader always turns protection off and stops
			// the service.
			removeNote();
			setter.setEnable(false);
			stopSelf();
		}
		
	}

	/*
	 * If is the package on the list, choose different actions based on SDK level
	 */
	private void protect() {
		if( am == null) {
			am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
		}
		// Only the most recent task is needed to know which package is in front.
		List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
		ActivityManager.RunningTaskInfo task = taskInfo.get(0);
		ComponentName myCompName = task.topActivity;
		String pkgName = myCompName.getPackageName();
		// Both conditions must hold. A stat "off" start keeps the reader running but skips any
		// action.
		if(protectedList.contains(pkgName) && setter.isEnable()) {
			if(isNewSDK) {
				goHome();
			} else {
				am.restartPackage(pkgName);
			}
		} else {
			Log.i("carrot","no protect");
		}
	}
	
	
	private void removeNote() {
		nm.cancel(NOTI_RUNNING_ID);
	}
	
	private void showRunningNote() {
		int icon = R.drawable.lock;
		CharSequence tickerText = "App Lock On";
		long when = System.currentTimeMillis();
		Notification noti = new Notification(icon, tickerText, when);
		// These flags keep the notification from being cleared while the service runs.
		noti.flags |= Notification.FLAG_NO_CLEAR;
		noti.flags |= Notification.FLAG_ONGOING_EVENT;
		Context context = getApplicationContext();
		CharSequence contentTitle = "App Lock On";
		CharSequence contentText = "Click to Open Carrot App Lock ";
		Intent notificationIntent = new Intent(this, Ask.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		noti.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		nm.notify(NOTI_RUNNING_ID, noti);
	}
	    
    //----------------------- be careful to SDK change -------
   
    /**
     * Calls startForeground through reflection, since it is not
     * available on older SDKs.
     */
    private void mstartForeground(int id, Notification noti) {
    	try {
    		// Looked up by reflection so the class still loads on SDKs without startForeground. A
    		// failure is only logged, and the service goes on without foreground status.
    		sf = Service.class.getMethod("startForeground", int.class, Notification.class);
    		sf.invoke(this, id, noti);
    	} catch (Exception e) {
    		Log.e("carrot","error in invoke startForeground",e);
    	} 
    }
  
    
	private Notification getRunningNote() {
		int icon = R.drawable.lock;
		CharSequence tickerText = "App Lock On";
		long when = System.currentTimeMillis();
		Notification noti = new Notification(icon, tickerText, when);
		noti.flags |= Notification.FLAG_NO_CLEAR;
		noti.flags |= Notification.FLAG_ONGOING_EVENT;
		 Context context = getApplicationContext();
		CharSequence contentTitle = "App Lock On";
		CharSequence contentText = "Click to open Carrot App Lock";
		Intent notificationIntent = new Intent(this, Ask.class);
		PendingIntent contentIntent = PendingIntent
				.getActivity(this, 0, notificationIntent, 0);
		noti.setLatestEventInfo(context, contentTitle, contentText,
				contentIntent);
		return noti;
	}

	//-----The following is for new SDK--------
	private void goHome() {
		Intent i = new Intent();
		i.setAction(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_HOME);
		// Needed because a Service context has no task of its own to start an activity in.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}
    
}
