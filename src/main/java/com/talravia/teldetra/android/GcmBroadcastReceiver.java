/*
 * Wakes the app for each push message and passes it to the GcmMessageHandler service under a held
 * wake lock.
 */
package com.talravia.teldetra.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives the push messages (com.google.android.c2dm.intent.RECEIVE) and hands each one to
 * GcmMessageHandler, holding a wake lock until the handler calls completeWakefulIntent.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The same intent, extras included, is retargeted at the handler service, which must
		// release the wake lock when done.
		startWakefulService(context, intent.setComponent(new ComponentName(context, GcmMessageHandler.class)));
		// Reports success back to the ordered broadcast.
		setResultCode(Activity.RESULT_OK);
	}
}
