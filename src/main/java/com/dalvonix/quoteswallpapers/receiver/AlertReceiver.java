/*
 * Turns any broadcast it receives into a launch of AlertActivity. It reuses the incoming intent,
 * extras included, so the alert screen reads whatever the sender put there.
 */
package com.dalvonix.quoteswallpapers.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalvonix.quoteswallpapers.AlertActivity;
import com.dalvonix.quoteswallpapers.util.AWLog;

public class AlertReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// show a activity;
		AWLog.i("receive a message");
		intent.setClass(context, AlertActivity.class);
		// A receiver's context has no activity task, so NEW_TASK is needed for startActivity;
		// EXCLUDE_FROM_RECENTS keeps the alert out of the recent-apps list.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		context.startActivity(intent);

	}

}
