/*
 * Robolectric tests of the recordings page. Before each test, four files are written with sizes,
 * modification times and durations known to the shadow metadata retriever and player, and
 * ActivityMain is opened on page 1. The helpers find rows by name, start ServicePlayer from the
 * prepare intent, forward later intents to it, open selection by long press and rename through the
 * edit dialog. The tests cover listing, sorting, playback, selection, sharing, renaming, deleting
 * and swiping, reading results from the adapter, the action bar and the shadows.
 */
package com.example.modernrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelravo.modernrecorderfree.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordingsTest {
	private ActivityController<ActivityMain> controller;
	private ActivityMain activity;
	private ListView list;
	private File folder;

	@Before
	public void open() throws Exception {
		// Async tasks run inline, so loading the list and the durations finishes inside the calls
		// that start them.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		folder = Helper.getFilesDirectory(RuntimeEnvironment.getApplication(), PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()));
		recording("b.wav", 30, 2000, 125000);
		recording("a.mp4", 10, 1000, 65000);
		recording("c.3gp", 20, 3000, 5000);
		// The .txt file is not counted, so the list holds three recordings.
		recording("notes.txt", 5, 4000, 0);

		controller = Robolectric.buildActivity(ActivityMain.class).setup();
		activity = controller.get();
		activity.getViewPager().setCurrentItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		list = (ListView) activity.findViewById(R.id.filelist);
	}

	private void recording(String name, int size, long modified, int duration) throws Exception {
		File file = new File(folder, name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[size]);
		out.close();
		// Times are given in seconds and stored in milliseconds; durations are in milliseconds, so
		// 125000 shows as 2:05.
		file.setLastModified(modified * 1000);
		ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(duration));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(duration, 0));
	}

	private List<String> names() {
		List<String> names = new ArrayList<String>();
		for (ModelFile item : activity.getRecordings().getAdapter().getItems()) names.add(item.getName());
		return names;
	}

	private View row(String name) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString().equals(name)) return list.getChildAt(i);
		}
		// Only rows currently laid out are searched, and a missing name fails the test.
		throw new AssertionError(name);
	}

	@Test
	public void listsLoadsAndSortsRecordings() {
		assertEquals("Recordings: 3", activity.getActionBar().getSubtitle());
		// The default order c, b, a descends both by modification time (3000, 2000, 1000 s) and by
		// name.
		assertEquals(java.util.Arrays.asList("c", "b", "a"), names());
		View row = row("b");
		assertEquals("2:05", ((TextView) row.findViewById(R.id.duration)).getText().toString());
		// 30 bytes are shown in kB: 30 / 1000 = 0.03.
		assertEquals("0.03 kB", ((TextView) row.findViewById(R.id.length)).getText().toString());
		assertFalse(((TextView) row.findViewById(R.id.date)).getText().toString().isEmpty());

		shadowOf(activity).clickMenuItem(R.id.sort);
		shadowOf(Looper.getMainLooper()).idle();
		ListView choices = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_radio_list);
		// Choice 0 gives a, b, c and is stored as SORT_BY.
		choices.performItemClick(null, 0, 0);
		assertEquals(java.util.Arrays.asList("a", "b", "c"), names());
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(activity).getInt("SORT_BY", 1));
		shadowOf(activity).clickMenuItem(R.id.sort);
		shadowOf(Looper.getMainLooper()).idle();
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_radio_list)).performItemClick(null, 2, 2);
		// Choice 2 gives b, c, a, which is descending size: 30, 20, 10 bytes.
		assertEquals(java.util.Arrays.asList("b", "c", "a"), names());
	}

	private ServiceController<ServicePlayer> play(String name) {
		View row = row(name);
		// A tap on a row sends SERVICE_PREPARE; the service is built with start id 1, and later
		// commands use id 2.
		list.performItemClick(row, list.getPositionForView(row), 0);
		Intent prepare = shadowOf(activity).getNextStartedService();
		assertEquals("SERVICE_PREPARE", prepare.getAction());
		ServiceController<ServicePlayer> service = Robolectric.buildService(ServicePlayer.class, prepare).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		return service;
	}

	private void command(ServiceController<ServicePlayer> service) {
		// Delivers the next intent the activity started to the same service, then runs the main
		// looper so the player views update.
		service.withIntent(shadowOf(activity).getNextStartedService()).startCommand(0, 2);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void playsPausesSeeksAndCompletes() {
		ServiceController<ServicePlayer> service = play("b");
		View player = activity.getPlayer().getView();
		SeekBar seekBar = (SeekBar) player.findViewById(R.id.player_seekbar);
		assertEquals(View.VISIBLE, player.getVisibility());
		assertEquals("b", ((TextView) player.findViewById(R.id.player_name)).getText().toString());
		assertEquals("2:05", ((TextView) player.findViewById(R.id.player_total)).getText().toString());
		// The seek bar's range is the duration in milliseconds.
		assertEquals(125000, seekBar.getMax());

		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		// Two seconds of looper time move the progress to at least 1900 ms.
		assertTrue(seekBar.getProgress() >= 1900);
		assertEquals("0:02", ((TextView) player.findViewById(R.id.player_current)).getText().toString());

		player.findViewById(R.id.player_pause).performClick();
		command(service);
		assertFalse(ServicePlayer.isPlaying);
		assertEquals(View.VISIBLE, player.findViewById(R.id.player_play).getVisibility());
		player.findViewById(R.id.player_play).performClick();
		command(service);
		assertTrue(ServicePlayer.isPlaying);

		seekBar.setProgress(120000);
		// Starting and stopping tracking each send an intent, so each is followed by a command.
		activity.getPlayer().onStartTrackingTouch(seekBar);
		command(service);
		activity.getPlayer().onStopTrackingTouch(seekBar);
		command(service);
		// From 120000 ms the remaining 5 seconds run out within 6, so playback completes, the bar
		// resets to 0 and the play button returns.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
		assertEquals(0, seekBar.getProgress());
		assertFalse(ServicePlayer.isPlaying);
		assertEquals(View.VISIBLE, player.findViewById(R.id.player_play).getVisibility());
		service.destroy();
	}

	@Test
	public void playerPausesOnFocusLossAndGoesToForegroundAway() {
		ServiceController<ServicePlayer> service = play("a");
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		// The listener registered with the audio focus request receives a loss, which pauses
		// playback.
		shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ServicePlayer.isPlaying);
		assertEquals(View.VISIBLE, activity.getPlayer().getView().findViewById(R.id.player_play).getVisibility());

		activity.getPlayer().getView().findViewById(R.id.player_play).performClick();
		command(service);
		controller.pause().stop();
		// Going away moves the player to the foreground, with a notification titled with the name
		// and carrying a stop action; coming back removes it.
		command(service);
		Notification playing = shadowOf(service.get()).getLastForegroundNotification();
		assertEquals("a", playing.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("SERVICE_STOP", shadowOf(playing.actions[0].actionIntent).getSavedIntent().getAction());
		controller.start();
		command(service);
		assertTrue(shadowOf(service.get()).isForegroundStopped());
		service.destroy();
	}

	@Test
	public void tappingAMissingFileToastsAndDropsIt() {
		View row = row("c");
		// Deleting the file after the list has loaded makes the tap find it gone: a toast appears,
		// the row is dropped, the count is updated and no service starts.
		assertTrue(new File(folder, "c.3gp").delete());
		list.performItemClick(row, list.getPositionForView(row), 0);
		assertEquals("The file no longer exists", ShadowToast.getTextOfLatestToast());
		assertEquals(java.util.Arrays.asList("b", "a"), names());
		assertEquals("Recordings: 2", activity.getActionBar().getSubtitle());
		assertEquals(null, shadowOf(activity).getNextStartedService());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(new File(folder, "b.wav").delete());
		// A long press on a file that is gone also drops it and opens no action mode.
		assertEquals(null, select("b"));
		assertEquals(java.util.Arrays.asList("a"), names());
		assertEquals("Recordings: 1", activity.getActionBar().getSubtitle());
	}

	private ActionMode select(String name) {
		View row = row(name);
		// The long-click listener is called directly, as a long press would call it.
		list.getOnItemLongClickListener().onItemLongClick(list, row, list.getPositionForView(row), 0);
		return activity.getRecordings().getActionMode();
	}

	@Test
	public void selectsTogglesSelectsAllAndShares() {
		ActionMode mode = select("c");
		// The title is the selected count over the total, and edit is shown only for a single
		// selection.
		assertEquals("1/3", mode.getTitle());
		assertTrue(mode.getMenu().findItem(R.id.action_edit).isVisible());
		View row = row("a");
		list.performItemClick(row, list.getPositionForView(row), 0);
		assertEquals("2/3", mode.getTitle());
		assertFalse(mode.getMenu().findItem(R.id.action_edit).isVisible());
		// Tapping a selected row again unselects it.
		list.performItemClick(row, list.getPositionForView(row), 0);
		assertEquals("1/3", mode.getTitle());

		mode.getMenu().performIdentifierAction(R.id.action_selectall, 0);
		assertEquals("3/3", mode.getTitle());
		// With all rows selected, select-all is hidden.
		assertFalse(mode.getMenu().findItem(R.id.action_selectall).isVisible());
		mode.getMenu().performIdentifierAction(R.id.action_share, 0);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		// Share sends every selected file, in list order, in one SEND_MULTIPLE intent wrapped in a
		// chooser.
		assertEquals(java.util.Arrays.asList(Uri.fromFile(new File(folder, "c.3gp")), Uri.fromFile(new File(folder, "b.wav")), Uri.fromFile(new File(folder, "a.mp4"))),
				send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
	}

	private void rename(String name, String to) {
		select(name).getMenu().performIdentifierAction(R.id.action_edit, 0);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.dialog_edit_field)).setText(to);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Confirming the dialog ends the action mode.
		assertEquals(null, activity.getRecordings().getActionMode());
	}

	@Test
	public void renamesKeepingTheExtensionAndAvoidingTakenNames() throws Exception {
		// Renaming to the same name and to an empty name both leave a.mp4 in place.
		rename("a", "a");
		rename("a", "");
		assertTrue(new File(folder, "a.mp4").exists());
		assertTrue(new File(folder, "d.mp4").createNewFile());
		// ':' is removed and d.mp4 is taken, so the file becomes d (1).mp4, keeping its extension
		// and a's place in the list.
		rename("a", "d:");
		assertFalse(new File(folder, "a.mp4").exists());
		assertTrue(new File(folder, "d (1).mp4").exists());
		assertEquals(java.util.Arrays.asList("c", "b", "d (1)"), names());
		row("d (1)");
	}

	@Test
	public void deletesTheSelectedRecordings() {
		ActionMode mode = select("a");
		// Tapping c while the action mode is open adds it to the selection.
		list.performItemClick(row("c"), 0, 0);
		mode.getMenu().performIdentifierAction(R.id.action_delete, 0);
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		Intent delete = shadowOf(activity).getNextStartedService();
		// Confirming starts IntentServiceDelete, run here directly; it deletes both files, and the
		// list keeps only b.
		Robolectric.buildIntentService(IntentServiceDelete.class, delete).create().handleIntent().destroy();
		assertEquals("Deleted: 2", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(folder, "a.mp4").exists());
		assertFalse(new File(folder, "c.3gp").exists());
		assertEquals(java.util.Arrays.asList("b"), names());
		assertEquals("Recordings: 1", activity.getActionBar().getSubtitle());
	}

	private void swipe(float fromY, float toY) {
		// A down event and an up event on the list make a vertical swipe.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, fromY, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, toY, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void swipingShowsAndHidesThePlayer() {
		ServiceController<ServicePlayer> service = play("a");
		View player = activity.getPlayer().getView();
		// Swiping up (200 to 50) hides the player, and swiping down shows it again.
		swipe(200, 50);
		assertEquals(View.INVISIBLE, player.getVisibility());
		swipe(50, 200);
		assertEquals(View.VISIBLE, player.getVisibility());
		service.destroy();
	}
}
