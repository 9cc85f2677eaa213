/*
 * Turns any broadcast it receives into a launch of AlertActivity, reusing the same intent so every
 * extra it carries reaches that screen.
 */
package com.dalvonix.catwallpapers.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalvonix.catwallpapers.AlertActivity;
import com.dalvonix.catwallpapers.util.AWLog;

public class AlertReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		AWLog.i("receive a message");
		intent.setClass(context, AlertActivity.class);
		// A receiver has no task of its own, so NEW_TASK is needed to start an activity from here.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		context.startActivity(intent);
	}

}
