/*
 * Forwards every broadcast it receives to AlertActivity by retargeting the same intent, so any
 * extras it carries reach that screen unchanged.
 */
package com.dalvonix.michaeljacksonwallpapers.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalvonix.michaeljacksonwallpapers.AlertActivity;
import com.dalvonix.michaeljacksonwallpapers.util.AWLog;

public class AlertReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	
		AWLog.i("receive a message");
		
		intent.setClass(context, AlertActivity.class);
		// NEW_TASK is required to start an activity from a receiver's non-activity context;
		// EXCLUDE_FROM_RECENTS keeps the alert out of the recent-tasks list.
		intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS|Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

}
