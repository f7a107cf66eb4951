/*
 * Robolectric tests of call recording. They put ActivityMain in the background, feed phone-state
 * broadcasts and build the ServiceCall that those broadcasts start. They then check its
 * MediaRecorder, the file name, the overlay button and the saved notification. away prepares
 * preferences and contacts, phone delivers a broadcast and runs the main looper, and hangUp ends
 * the call and checks the saved file; each test uses them in that order.
 */
package com.example.modernrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;

import com.pelravo.modernrecorderfree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CallTest {
	private final Application app = RuntimeEnvironment.getApplication();

	// The phone's contact lookup: one display name, or none
	private static class Contacts extends BaseCursor {
		private final String name;

		Contacts(String name) {
			this.name = name;
		}

		@Override
		public boolean moveToFirst() {
			// With no name the cursor is empty, so the lookup finds no contact and the number
			// names the file.
			return name != null;
		}

		@Override
		public int getColumnIndex(String column) {
			// Every column maps to index 0, and getString returns the name for any column.
			return 0;
		}

		@Override
		public String getString(int column) {
			return name;
		}

		@Override
		public void close() {
		}
	}

	private void phone(String state, String number) {
		Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
		if (number != null) intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
		app.sendBroadcast(intent);
		// Idling runs the receivers on the main looper before the caller checks their effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ActivityMain away(int mode, String contact) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("CALL_RECORDING", mode).putInt("CALL_SOURCE", 1).putInt("SAMPLING", 1).commit();
		shadowOf(app.getContentResolver()).setCursor(new Contacts(contact));
		ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
		// Pausing and stopping puts the activity in the background; clearing started services
		// leaves only the starts caused by the call broadcasts.
		controller.pause().stop();
		shadowOf(app).clearStartedServices();
		return controller.get();
	}

	private File hangUp(ActivityMain activity, ServiceController<ServiceCall> service) throws Exception {
		ShadowMediaRecorder encoder = shadowOf(((RecorderCall) ReflectionHelpers.getField(service.get(), "mRecorder")).mMediaRecorder);
		assertEquals(MediaRecorder.AudioSource.VOICE_CALL, encoder.getAudioSource());
		File file = new File(encoder.getOutputPath());
		// The shadow recorder writes no file, so the test creates it; the save after hang-up then
		// finds a recording to list.
		assertTrue(file.createNewFile());

		// IDLE ends the call: ServiceCall must be stopped, and destroying it saves the file, which
		// then heads the list and titles notification 5.
		phone(TelephonyManager.EXTRA_STATE_IDLE, null);
		assertEquals(ServiceCall.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		service.destroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(file, activity.getRecordings().getAdapter().getItem(0).getFile());
		Notification saved = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(5);
		assertEquals(file.getName(), saved.extras.getString(Notification.EXTRA_TITLE));
		return file;
	}

	@Test
	public void autoRecordsAnIncomingCallNamedAfterTheContact() throws Exception {
		ActivityMain activity = away(2, "Alice");
		phone(TelephonyManager.EXTRA_STATE_RINGING, "5551234");
		// Ringing alone starts nothing; the service is only started at OFFHOOK.
		assertEquals(null, shadowOf(app).peekNextStartedService());
		phone(TelephonyManager.EXTRA_STATE_OFFHOOK, null);

		ServiceController<ServiceCall> service = Robolectric.buildService(ServiceCall.class, shadowOf(app).getNextStartedService()).create();
		assertTrue(ServiceCall.isRecording);
		// In mode 2 recording starts at once, and the file name is the contact name followed by
		// the date and time.
		assertTrue(ServiceCall.FILE_NAME.matches("Alice_\\d{8}_\\d{6}\\.mp4"));
		assertEquals(ServiceCall.FILE_NAME, shadowOf(service.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
		hangUp(activity, service);
	}

	@Test
	public void manualRecordsAnOutgoingCallToANumberWhenTheButtonIsTapped() throws Exception {
		ActivityMain activity = away(1, null);
		// The outgoing number arrives in its own broadcast before OFFHOOK and, with no contact
		// found, names the file.
		app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "5559876"));
		phone(TelephonyManager.EXTRA_STATE_OFFHOOK, null);

		ServiceController<ServiceCall> service = Robolectric.buildService(ServiceCall.class, shadowOf(app).getNextStartedService()).create();
		shadowOf(Looper.getMainLooper()).idle();
		WindowManager windows = (WindowManager) service.get().getSystemService(Context.WINDOW_SERVICE);
		View button = null;
		// Mode 1 adds an overlay through the WindowManager; the loop finds the view that holds the
		// record button, and recording only starts when that button is tapped.
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) {
			if (view.findViewById(R.id.service_record) != null) button = view.findViewById(R.id.service_record);
		}
		assertEquals(View.VISIBLE, button.getVisibility());
		assertEquals(false, ServiceCall.isRecording);
		button.performClick();
		assertTrue(ServiceCall.isRecording);
		assertTrue(hangUp(activity, service).getName().matches("5559876_\\d{8}_\\d{6}\\.mp4"));
	}
}
