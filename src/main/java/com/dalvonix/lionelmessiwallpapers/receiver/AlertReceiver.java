/*
 * Turns each broadcast it receives into a start of AlertActivity, reusing the same intent so its
 * extras reach that screen.
 */
package com.dalvonix.lionelmessiwallpapers.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalvonix.lionelmessiwallpapers.AlertActivity;
import com.dalvonix.lionelmessiwallpapers.util.AWLog;

public class AlertReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context ctx, Intent itt) {
		AWLog.i("receive a message");
		itt.setClass(ctx, AlertActivity.class);
		// NEW_TASK is required because a receiver's context is not an activity.
		itt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|
				Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		ctx.startActivity(itt);
	}

}
