/*
 * Turns a received broadcast into an on-screen alert by retargeting the same intent, with its
 * extras, to AlertActivity and starting it.
 */
package com.dalvonix.illusionpics.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalvonix.illusionpics.AlertActivity;
import com.dalvonix.illusionpics.util.AWLog;

/**
 * Receives the alert broadcast and shows it in AlertActivity
 * **/
public class AlertReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		//get message
		
		AWLog.i("receive a message");
		intent.setClass(context, AlertActivity.class);
		// NEW_TASK is needed to start an activity from a receiver's context; setFlags replaces any
		// flags the broadcast carried rather than adding to them.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		context.startActivity(intent);
		
	}

}
