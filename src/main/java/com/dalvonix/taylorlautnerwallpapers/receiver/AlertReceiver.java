/*
 * Reuses the received broadcast intent, keeping its extras, to start AlertActivity as an alert
 * screen.
 */
package com.dalvonix.taylorlautnerwallpapers.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalvonix.taylorlautnerwallpapers.AlertActivity;
import com.dalvonix.taylorlautnerwallpapers.util.AWLog;

public class AlertReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		AWLog.i("receive a message");
		Intent myIntent = intent;
		myIntent.setClass(context, AlertActivity.class);
		// setFlags replaces the broadcast's own flags; NEW_TASK is required when starting an
		// activity from a non-activity context.
		myIntent.setFlags(
				Intent.FLAG_ACTIVITY_NEW_TASK
				|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
		);
		context.startActivity(myIntent);
	}

}
