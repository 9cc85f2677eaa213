/*
 * Turns each broadcast it receives into a launch of AlertActivity, reusing the incoming intent so
 * its extras reach that activity unchanged.
 */
package com.dalvonix.disneywallpapers.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalvonix.disneywallpapers.AlertActivity;
import com.dalvonix.disneywallpapers.util.AWLog;

public class AlertReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		AWLog.i("receive a message");
		intent.setClass(context, AlertActivity.class);
		// NEW_TASK is needed because a receiver's context is not an activity, and
		// EXCLUDE_FROM_RECENTS keeps the alert out of the recent-apps list.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		context.startActivity(intent);
	}

}
