/*
 * Turns any received broadcast into a launch of AlertActivity, reusing the incoming intent so that
 * its extras reach that activity.
 */
package com.dalvonix.happybirthdayquoteswallpapers.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalvonix.happybirthdayquoteswallpapers.AlertActivity;
import com.dalvonix.happybirthdayquoteswallpapers.util.AWLog;

public class AlertReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		AWLog.i("receive a message");
		intent.setClass(context, AlertActivity.class);
		// NEW_TASK is required because a receiver's context has no activity task to launch into;
		// the alert is also kept out of the recent-apps list.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		context.startActivity(intent);
	}
}
