/*
 * Forwards each received broadcast to AlertActivity by retargeting the same intent, so its extras
 * reach the activity unchanged.
 */
package com.dalvonix.nbawallpapers.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalvonix.nbawallpapers.AlertActivity;
import com.dalvonix.nbawallpapers.util.AWLog;

public class AlertReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		AWLog.i("receive a message");
		intent.setClass(context, AlertActivity.class);
		// NEW_TASK is required because a receiver's context is not an activity, and
		// EXCLUDE_FROM_RECENTS keeps the alert out of the recents list.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		context.startActivity(intent);
	}

}
