/*
 * Forwards every broadcast it receives to AlertActivity, reusing the incoming Intent so that its
 * extras reach the activity unchanged.
 */
package com.dalvonix.abstracthzwallpapers.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalvonix.abstracthzwallpapers.AlertActivity;
import com.dalvonix.abstracthzwallpapers.util.AWLog;

public class AlertReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		AWLog.i("receive a message");
		intent.setClass(context, AlertActivity.class);
		// NEW_TASK is required because a receiver's Context is not an Activity, and
		// EXCLUDE_FROM_RECENTS keeps the alert out of the recent-apps list.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		context.startActivity(intent);
	}

}
