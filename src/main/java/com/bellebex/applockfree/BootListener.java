package com.bellebex.applockfree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/*
 * Automatically start service when system boot. 
 * 
 * Need service running even when the app is not opened
 */

public class BootListener extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Setting setter = new Setting(context);
		// The lock service starts at boot only when auto start is enabled in settings.
		if (setter.isAutoStart()) {
			Intent i = new Intent(context, MService.class);
			context.startService(i);
		}

	}
}
