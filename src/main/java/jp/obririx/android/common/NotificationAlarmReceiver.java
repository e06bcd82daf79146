/*
 * Hands every broadcast it receives, with its context and intent, straight to
 * NotificationSender.onReceive, which does all the work.
 */
package jp.obririx.android.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarms NotificationSender.sendAfterward sets and shows their notification.
 */
public class NotificationAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		NotificationSender.onReceive(context, intent);
	}

}
