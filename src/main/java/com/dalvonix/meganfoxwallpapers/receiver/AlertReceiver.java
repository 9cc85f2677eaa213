/*
 * Forwards each received broadcast to AlertActivity, reusing the incoming intent so that its
 * extras reach the activity unchanged.
 */
package com.dalvonix.meganfoxwallpapers.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalvonix.meganfoxwallpapers.AlertActivity;
import com.dalvonix.meganfoxwallpapers.util.AWLog;

public class AlertReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		AWLog.i("receive a message");
		intent.setClass(context, AlertActivity.class);
		// NEW_TASK is needed to start an activity from a receiver's context, and the screen is
		// kept out of the recents list.
		intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
				| Intent.FLAG_ACTIVITY_NEW_TASK);

		context.startActivity(intent);
	}

}
