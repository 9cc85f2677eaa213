/*
 * Turns any broadcast it receives into a launch of AlertActivity. It reuses the incoming intent so
 * its extras reach the activity.
 */
package com.dalvonix.asiancelebritywallpapers.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalvonix.asiancelebritywallpapers.AlertActivity;
import com.dalvonix.asiancelebritywallpapers.util.AWLog;

public class AlertReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		AWLog.i("receive a message");
		Intent it = intent;
		it.setClass(context, AlertActivity.class);
		// NEW_TASK is needed because the activity is started from a receiver's context.
		it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		context.startActivity(it);
	}
}
