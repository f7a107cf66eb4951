/*
 * Robolectric tests of recording from ActivityMain. They cover an MP4 recording through
 * MediaRecorder and a WAV recording through AudioRecord that IntentServiceSave converts. They also
 * cover name entry through a dialog and the foreground notification while the activity is away.
 * Each test taps the record image, then builds ServiceRecorder from the intent the activity
 * started, since Robolectric only records service starts. Later intents reach the service through
 * startCommand, and the main looper is idled so that posted callbacks reach the activity.
 */
package com.example.modernrecorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.Chronometer;
import android.widget.EditText;

import com.pelravo.modernrecorderfree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

	@Test
	public void recordsMp4WithSavedSettingsAndListsIt() throws Exception {
		ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
		// Preferences hold list indices; the asserts below show that these select the microphone,
		// 32000 bit/s and 16000 Hz.
		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putInt("SOURCE", 1).putInt("BITRATE", 0).putInt("SAMPLING", 1).commit();

		activity.findViewById(R.id.recordImage).performClick();
		Intent start = shadowOf(activity).getNextStartedService();
		assertEquals(ServiceRecorder.class.getName(), start.getComponent().getClassName());
		ServiceController<ServiceRecorder> service = Robolectric.buildService(ServiceRecorder.class, start).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();

		MediaRecorder mediaRecorder = ((Recorder) ReflectionHelpers.getField(service.get(), "mRecorder")).mMediaRecorder;
		ShadowMediaRecorder encoder = shadowOf(mediaRecorder);
		assertEquals(MediaRecorder.AudioSource.MIC, encoder.getAudioSource());
		assertEquals(32000, encoder.getAudioEncodingBitRate());
		assertEquals(16000, encoder.getAudioSamplingRate());
		File file = new File(encoder.getOutputPath());
		assertEquals(file.getName(), activity.getActionBar().getSubtitle());
		// While recording, the folder lists nothing, since nothing has created the output file
		// yet.
		assertTrue(Helper.getListFiles(file.getParentFile()).isEmpty());
		Chronometer chronometer = (Chronometer) activity.findViewById(R.id.chronometer);
		assertTrue((Boolean) ReflectionHelpers.getField(chronometer, "mStarted"));
		// Writing a few bytes creates the file, so the save after stopping finds it.
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[] {1, 2, 3});
		out.close();

		activity.findViewById(R.id.recordImage).performClick();
		Intent stop = shadowOf(activity).getNextStartedService();
		assertEquals("SERVICE_STOP", stop.getAction());
		// Delivering the stop intent and destroying the service saves the file; the list,
		// chronometer and toast then reflect it.
		service.withIntent(stop).startCommand(0, 2).destroy();
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(ServiceRecorder.isRunning);
		assertFalse((Boolean) ReflectionHelpers.getField(chronometer, "mStarted"));
		assertEquals(file, activity.getRecordings().getAdapter().getItem(0).getFile());
		assertEquals("Saved " + file.getName(), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void recordsWavThroughAudioRecordAndSavesItAway() throws Exception {
		// These eight bytes are four little-endian 16-bit samples, which the WAV body must hold
		// unchanged.
		final byte[] samples = {1, 0, 2, 0, 3, 0, -1, -1};
		final CountDownLatch reading = new CountDownLatch(1);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			private boolean given;

			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				SystemClock.sleep(1);
				// Only the first read returns data; every later read returns 0.
				if (given) return 0;
				given = true;
				// The latch tells the test that the first read has begun, so it can stop recording
				// during that read.
				reading.countDown();
				try {
					Thread.sleep(300); // the recording stops while this read is under way
				} catch (InterruptedException e) {
					return 0;
				}
				System.arraycopy(samples, 0, data, offset, samples.length);
				return samples.length;
			}
		});
		ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
		ActivityMain activity = controller.get();
		// EXTENSION 1 takes the AudioRecord path, and SAMPLING 0 yields 8000 Hz, as the header
		// check below shows.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("EXTENSION", 1).putInt("SAMPLING", 0).commit();

		activity.findViewById(R.id.recordImage).performClick();
		ServiceController<ServiceRecorder> service = Robolectric.buildService(ServiceRecorder.class, shadowOf(activity).getNextStartedService()).create();
		// The raw PCM goes to record.raw in the recordings folder until the save converts it.
		File raw = new File(Helper.getFilesDirectory(activity, PreferenceManager.getDefaultSharedPreferences(activity)), "record.raw");
		assertTrue(reading.await(5, TimeUnit.SECONDS));
		controller.pause().stop();
		// Clearing the services started by going away leaves the save intent, sent once the
		// destroyed service finishes, as the next start.
		shadowOf(activity).clearStartedServices();
		service.destroy();

		Intent save = shadowOf(activity).getNextStartedService();
		// handleIntent runs the conversion on the test thread, so the files are final when it
		// returns.
		Robolectric.buildIntentService(IntentServiceSave.class, save).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();

		File wav = (File) save.getSerializableExtra("fileOut");
		assertFalse(raw.exists());
		byte[] bytes = Files.readAllBytes(wav.toPath());
		ByteBuffer header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		// The chunk IDs sit at offsets 0, 8 and 36, and the format fields follow getHeader's
		// layout.
		assertEquals("RIFFWAVEfmt data", new String(bytes, 0, 4) + new String(bytes, 8, 8) + new String(bytes, 36, 4));
		// The RIFF size is 36 plus the data size: 36 + 8 = 44.
		assertEquals(36 + samples.length, header.getInt(4));
		assertEquals(1, header.getShort(22));
		assertEquals(8000, header.getInt(24));
		assertEquals(16, header.getShort(34));
		assertEquals(samples.length, header.getInt(40));
		assertArrayEquals(samples, Arrays.copyOfRange(bytes, 44, bytes.length));
		assertEquals(wav, activity.getRecordings().getAdapter().getItem(0).getFile());

		Notification saved = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(5);
		assertEquals(wav.getName(), saved.extras.getString(Notification.EXTRA_TITLE));
		// The saved notification opens the recordings page, both for the running activity through
		// a new intent and for a freshly built one.
		Intent open = shadowOf(saved.contentIntent).getSavedIntent();
		assertEquals("RECORDINGS", open.getAction());
		assertEquals(0, activity.getViewPager().getCurrentItem());
		controller.restart().newIntent(open).resume();
		assertEquals(1, activity.getViewPager().getCurrentItem());
		controller.pause().stop().destroy();
		assertEquals(1, Robolectric.buildActivity(ActivityMain.class, open).setup().get().getViewPager().getCurrentItem());

		Files.write(raw.toPath(), samples);
		// A target in a missing folder makes the output stream fail, so the IOException path keeps
		// the raw file.
		save.putExtra("fileOut", new File(raw.getParent() + "/gone", wav.getName()));
		Robolectric.buildIntentService(IntentServiceSave.class, save).create().handleIntent();
		assertTrue(raw.exists());
	}

	@Test
	public void namedRecordingStripsForbiddenCharactersAndAvoidsTakenNames() throws Exception {
		ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("name_prefix", true).commit();
		File folder = Helper.getFilesDirectory(activity, PreferenceManager.getDefaultSharedPreferences(activity));
		assertTrue(new File(folder, "memo.mp4").createNewFile());

		// ':' and '?' are removed, giving memo; since memo.mp4 exists, the name gets ' (1)'.
		assertEquals("memo (1).mp4", recordNamed(activity, "me:mo?"));
		// An empty name falls back to a date and time name.
		assertTrue(recordNamed(activity, "").matches("\\d{8}_\\d{6}\\.mp4"));
	}

	/**
	 * With name_prefix on, tapping record opens a name dialog; confirming it starts
	 * ServiceRecorder, whose FILE_NAME is read before the service is destroyed.
	 */
	private String recordNamed(ActivityMain activity, String name) {
		activity.findViewById(R.id.recordImage).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.dialog_record_name_field)).setText(name);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		ServiceController<ServiceRecorder> service = Robolectric.buildService(ServiceRecorder.class, shadowOf(activity).getNextStartedService()).create();
		String file = ServiceRecorder.FILE_NAME;
		service.destroy();
		return file;
	}

	@Test
	public void recordingAwayShowsElapsedTimeWithStopAction() {
		ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
		ActivityMain activity = controller.get();
		activity.findViewById(R.id.recordImage).performClick();
		ServiceController<ServiceRecorder> service = Robolectric.buildService(ServiceRecorder.class, shadowOf(activity).getNextStartedService()).create();

		controller.pause().stop();
		Intent away = shadowOf(activity).getNextStartedService();
		// Going away asks the running service to move to the foreground.
		assertEquals("SERVICE_START_FOREGROUND", away.getAction());
		service.withIntent(away).startCommand(0, 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification recording = shadowOf(manager).getNotification(2);
		// Notification 2 shows the elapsed time, so after 3 seconds of looper time it reads 0:03.
		assertEquals("0:03", recording.extras.getString(Notification.EXTRA_INFO_TEXT));
		assertEquals("SERVICE_STOP", shadowOf(recording.actions[0].actionIntent).getSavedIntent().getAction());

		controller.start();
		Intent back = shadowOf(activity).getNextStartedService();
		// Coming back asks the service to leave the foreground, and the subtitle shows the file
		// name again.
		assertEquals("SERVICE_STOP_FOREGROUND", back.getAction());
		service.withIntent(back).startCommand(0, 3);
		assertTrue(shadowOf(service.get()).isForegroundStopped());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ServiceRecorder.FILE_NAME, activity.getActionBar().getSubtitle());
		service.destroy();
		shadowOf(Looper.getMainLooper()).idle();
		// Nothing wrote the output file in this test, and the service reports that it could not be
		// saved.
		assertEquals("The recording could not be saved", ShadowToast.getTextOfLatestToast());
	}
}
