/*
 * Turns a received broadcast into a screen by retargeting the same intent to AlertActivity and
 * starting it.
 */
package com.dalvonix.funnyanimalwallpapers.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalvonix.funnyanimalwallpapers.AlertActivity;
import com.dalvonix.funnyanimalwallpapers.util.AWLog;

public class AlertReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AWLog.i("receive a message");
        // Reusing the incoming intent carries all of its extras over unchanged.
        intent.setClass(context, AlertActivity.class);
        // NEW_TASK is required to start an activity from a receiver's context. setFlags replaces
        // any flags the broadcast intent already had, and EXCLUDE_FROM_RECENTS keeps the screen
        // out of the recent-apps list.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
    }

}
