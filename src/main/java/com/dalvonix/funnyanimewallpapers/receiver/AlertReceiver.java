/*
 * Turns any broadcast it receives into a launch of AlertActivity, reusing the incoming intent so
 * that its extras reach that screen.
 */
package com.dalvonix.funnyanimewallpapers.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalvonix.funnyanimewallpapers.AlertActivity;
import com.dalvonix.funnyanimewallpapers.util.AWLog;

public class AlertReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		AWLog.i("receive a message");
		intent.setClass(context, AlertActivity.class);
		// setFlags replaces whatever flags the broadcast carried; NEW_TASK is required because a
		// receiver's context is not an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS|Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

}
