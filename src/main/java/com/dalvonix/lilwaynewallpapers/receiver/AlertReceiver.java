/*
 * Turns any received broadcast into a launch of AlertActivity, reusing the incoming intent so its
 * extras reach that screen.
 */
package com.dalvonix.lilwaynewallpapers.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalvonix.lilwaynewallpapers.AlertActivity;
import com.dalvonix.lilwaynewallpapers.util.AWLog;

public class AlertReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		AWLog.i("receive a message");
		
		// Retargeting the same intent keeps every extra the broadcast carried.
		intent.setClass(context, AlertActivity.class);
		
		// A receiver's context is not an activity, so NEW_TASK is required to start one from here.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		
		context.startActivity(intent);
		
	}

}
