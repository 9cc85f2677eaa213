/*
 * Forwards each received broadcast to AlertActivity by retargeting the same intent, so its extras
 * and action carry over unchanged.
 */
package com.dalvonix.lovequoteswallpapers.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalvonix.lovequoteswallpapers.AlertActivity;
import com.dalvonix.lovequoteswallpapers.util.AWLog;

public class AlertReceiver extends BroadcastReceiver {
 @Override
 public void onReceive(Context context, Intent intent) {
	 AWLog.i("receive a message");
	 intent.setClass(context, AlertActivity.class);
	 // A receiver's context is not an activity, so starting an activity from it needs NEW_TASK.
	 intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
	 context.startActivity(intent);
    }
}
