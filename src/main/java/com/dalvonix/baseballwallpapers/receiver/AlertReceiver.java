/*
 * Turns any broadcast it receives into a launch of AlertActivity, reusing the incoming intent so
 * its extras reach that screen.
 */
package com.dalvonix.baseballwallpapers.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalvonix.baseballwallpapers.AlertActivity;
import com.dalvonix.baseballwallpapers.util.AWLog;

/**
 * 消息提示用的广播，收到后启动AlertActivity来做显示
 */
public class AlertReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		AWLog.i("receive a message");
		intent.setClass(context, AlertActivity.class);
		// NEW_TASK is required because a receiver's context is not an activity; the alert is also
		// kept out of recents.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		context.startActivity(intent);
	}

}
