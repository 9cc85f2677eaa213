/*
 * Turns each received broadcast into a launch of AlertActivity.
 */
package com.dalvonix.hellokittywallpapers.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalvonix.hellokittywallpapers.AlertActivity;
import com.dalvonix.hellokittywallpapers.util.AWLog;

public class AlertReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		AWLog.i("receive a message");
		// Retargets the received intent itself, so its extras pass through unchanged to the
		// activity.
		intent.setClass(context, AlertActivity.class);
		// NEW_TASK is needed when starting an activity from a receiver's context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		context.startActivity(intent);
	}

}
