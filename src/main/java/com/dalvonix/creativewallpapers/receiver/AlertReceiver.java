/*
 * Turns any broadcast it receives into a launch of AlertActivity, reusing the incoming intent so
 * its extras reach that activity unchanged.
 */
package com.dalvonix.creativewallpapers.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalvonix.creativewallpapers.AlertActivity;
import com.dalvonix.creativewallpapers.util.AWLog;

public class AlertReceiver extends BroadcastReceiver{

  @Override
  public void onReceive(Context context, Intent intent) {
    AWLog.i("receive a message");
    intent.setClass(context, AlertActivity.class);
    // A receiver has no activity task of its own, so NEW_TASK is needed to start an activity from
    // here; the alert is also kept out of the recents list.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
    context.startActivity(intent);
  }

}
