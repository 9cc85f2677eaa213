/*
 * Turns an incoming broadcast into the start of AlertActivity, passing the same intent along so
 * its extras reach the activity.
 */
package com.dalvonix.justinbieberwallpapers.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalvonix.justinbieberwallpapers.AlertActivity;
import com.dalvonix.justinbieberwallpapers.util.AWLog;

public class AlertReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		AWLog.i("receive a message");
		intent.setClass(context, AlertActivity.class);
		// NEW_TASK is needed because a receiver's context is not an activity; setFlags replaces
		// any flags the broadcast carried.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		context.startActivity(intent);

	}
}
