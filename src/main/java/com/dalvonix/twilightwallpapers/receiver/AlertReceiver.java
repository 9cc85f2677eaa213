/*
 * Turns each received broadcast into a launch of AlertActivity, reusing the incoming intent so its
 * extras reach the activity.
 */
package com.dalvonix.twilightwallpapers.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalvonix.twilightwallpapers.AlertActivity;
import com.dalvonix.twilightwallpapers.util.AWLog;

public class AlertReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		AWLog.i("receive a message");
		intent.setClass(context, AlertActivity.class);
		// A receiver's context is not an activity, so NEW_TASK is needed to start one; the alert
		// also stays out of recents.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		context.startActivity(intent);
	}

}
