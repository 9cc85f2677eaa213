/*
 * Turns every broadcast it receives into a launch of AlertActivity. It reuses the incoming intent,
 * so any extras the sender attached reach the activity unchanged.
 */
package com.dalvonix.funnyquotespics.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalvonix.funnyquotespics.AlertActivity;
import com.dalvonix.funnyquotespics.util.AWLog;

public class AlertReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		AWLog.i("receive a message" );
		// Retargeting the received intent keeps its extras and discards whatever component it was
		// originally addressed to.
		intent.setClass(context, AlertActivity.class);
		// NEW_TASK is required when starting an activity from a receiver's context, which has no
		// task of its own; EXCLUDE_FROM_RECENTS keeps the alert out of the recent-apps list.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		context.startActivity(intent);
	}

}
