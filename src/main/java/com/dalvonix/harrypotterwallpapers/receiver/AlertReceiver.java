/*
 * Receives a broadcast and passes that same intent, extras included, on to AlertActivity, started
 * as a new task kept out of the recent-apps list.
 */
package com.dalvonix.harrypotterwallpapers.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalvonix.harrypotterwallpapers.AlertActivity;
import com.dalvonix.harrypotterwallpapers.util.AWLog;

public class AlertReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		AWLog.i("receive a message");
		// The received intent is reused rather than copied, so its extras reach the activity
		// unchanged; only its target class and flags are overwritten.
		Intent start = intent;
		start.setClass(context, AlertActivity.class);
		
		// setFlags replaces any flags the broadcast carried, and the new-task flag is required
		// because a receiver's context is not an activity.
		start.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		context.startActivity(start);	

	}
}
