/*
 * Reacts to outgoing call and phone state broadcasts. It keeps the other party's number in a
 * static field because each broadcast may reach a new receiver instance. When a call goes off-hook
 * and call recording is not 0, the number becomes ServiceCall's file name and the service is
 * started. When the phone returns to idle, the number is cleared and the service is stopped.
 */
package com.example.modernrecorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

public class ReceiverCall extends BroadcastReceiver {
	// The caller's number, kept from the ringing or outgoing call broadcast until the call ends
	private static String NUMBER;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
			NUMBER = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
			// The outgoing call broadcast carries no call state, so only the number is kept.
			return;
		}

		String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		// The number is replaced only when the broadcast carries one, so later state changes keep
		// the number seen at ringing.
		if (intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER) != null) {
			NUMBER = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
		}

		if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
			if (PreferenceManager.getDefaultSharedPreferences(context).getInt("CALL_RECORDING", 0) != 0) {
				// The file name is set before startService so the service can read it when it
				// starts.
				ServiceCall.FILE_NAME = NUMBER;
				context.startService(new Intent(context, ServiceCall.class));
			}
		} else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
			// The number is cleared so the next call cannot reuse this call's number.
			NUMBER = null;
			context.stopService(new Intent(context, ServiceCall.class));
		}
	}
}
