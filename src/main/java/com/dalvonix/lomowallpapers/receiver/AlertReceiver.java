/*
 * Forwards every received broadcast to AlertActivity by retargeting the same intent, so its extras
 * carry over. NEW_TASK is needed to start an activity from a receiver's context, and the screen
 * stays out of recents.
 */
package com.dalvonix.lomowallpapers.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalvonix.lomowallpapers.AlertActivity;
import com.dalvonix.lomowallpapers.util.AWLog;

public class AlertReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		AWLog.i("receive a message");
		intent.setClass(context, AlertActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		context.startActivity(intent);
	}

}
