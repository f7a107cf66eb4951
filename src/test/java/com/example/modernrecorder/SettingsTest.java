/*
 * Robolectric tests that drive the settings screen the way a user would. Each test opens settings
 * from the main activity's menu, then clicks preferences, picks dialog choices, and checks
 * summaries, saved preferences and started intents. The helpers drain the main looper after each
 * click, so that posted dialog and summary updates have run before any assertion reads them.
 * Values chosen on the settings screen are read back through Helper from the main activity's
 * default shared preferences.
 */
package com.example.modernrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelravo.modernrecorderfree.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private ActivityMain main;
	private ActivityController<ActivitySettings> controller;
	private ActivitySettings settings;
	private FragmentSettings fragment;
	private SharedPreferences preferences;

	@Before
	public void open() {
		// Storage is marked mounted before the main activity is built, so the recordings folder is
		// resolved on external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		preferences = PreferenceManager.getDefaultSharedPreferences(main);
		shadowOf(main).clickMenuItem(R.id.settings);
		Intent intent = shadowOf(main).getNextStartedActivity();
		// The settings activity is built from the intent that the menu click recorded on the
		// shadow, not from a fresh intent.
		controller = Robolectric.buildActivity(ActivitySettings.class, intent).setup();
		settings = controller.get();
		fragment = (FragmentSettings) settings.getFragmentManager().findFragmentById(android.R.id.content);
	}

	@After
	public void close() {
		// Only the settings activity is paused and stopped; the main activity is left as it was
		// built.
		controller.pause().stop();
	}

	private String summary(String key) {
		// String.valueOf turns a null summary into the text "null" instead of throwing, so a
		// missing summary shows up in the failed assertion.
		return String.valueOf(fragment.findPreference(key).getSummary());
	}

	private void click(String key) {
		Preference preference = fragment.findPreference(key);
		// The listener is called directly rather than through a view click, so the preference must
		// have a click listener set.
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns the index that was already selected before the click, or -1 if none was; for
	 * example, choose("bitrate", 6) returns 3 while the fourth bitrate entry is saved, then picks
	 * the seventh entry.
	 */
	private int choose(String key, int position) {
		click(key);
		ListView choices = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_radio_list);
		int checked = -1;
		for (int i = 0; i < choices.getAdapter().getCount(); i++) {
			// If more than one item reports selected, the last one wins.
			if (((ModelRadio) choices.getAdapter().getItem(i)).isSelected()) checked = i;
		}
		choices.performItemClick(null, position, position);
		shadowOf(Looper.getMainLooper()).idle();
		return checked;
	}

	private String alert() {
		// The latest dialog must be an AlertDialog, such as the notice shown after some choices.
		return String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
	}

	@Test
	public void summariesFollowTheSavedChoices() {
		File folder = Helper.getFilesDirectory(main, preferences);
		// The memory summary is only matched by shape, since its sizes depend on the device.
		assertTrue(summary("memory").matches(".+ of .+ \\(\\d+%\\)"));
		assertEquals("Names recordings by date and time", summary("name_prefix"));
		assertEquals(folder.getAbsolutePath(), summary("select_folder"));
		assertEquals(Arrays.asList("Off", "Single channel", "MP4", "Default", "128 kB/s", "44100 Hz"),
				Arrays.asList(summary("call_recording"), summary("call_source"), summary("extension"), summary("source"), summary("bitrate"), summary("sampling")));

		// Position 2 of call_recording gives "Automatic", and this choice is followed by a legal
		// notice.
		assertEquals(0, choose("call_recording", 2));
		assertEquals("Automatic", summary("call_recording"));
		assertTrue(alert().startsWith("Recording calls may be against the law"));
		assertEquals(0, choose("call_source", 1));
		assertEquals("Both channels", summary("call_source"));
		assertEquals("Both voices are recorded, on phones that allow it.", alert());
		assertEquals(0, choose("extension", 1));
		assertEquals(0, choose("source", 2));
		assertEquals(3, choose("bitrate", 6));
		assertEquals(2, choose("sampling", 0));
		// Switching extension back returns 1, which proves the earlier pick at position 1 was
		// saved; the summary is "MP4" again.
		assertEquals(1, choose("extension", 0));
		assertEquals(Arrays.asList("Automatic", "Both channels", "MP4", "Camcorder", "320 kB/s", "8000 Hz"),
				Arrays.asList(summary("call_recording"), summary("call_source"), summary("extension"), summary("source"), summary("bitrate"), summary("sampling")));

		// Summaries map to MediaRecorder values: "Both channels" gives VOICE_CALL, "Camcorder"
		// gives CAMCORDER, and "320 kB/s" gives 320000.
		assertEquals(MediaRecorder.AudioSource.VOICE_CALL, Helper.getCallSource(preferences));
		assertEquals(MediaRecorder.AudioSource.CAMCORDER, Helper.getSource(preferences));
		assertEquals(".mp4", Helper.getExtension(preferences));
		assertEquals(320000, Helper.getBitrate(preferences));
		assertEquals(8000, Helper.getSamplingRate(preferences));
	}

	@Test
	public void withoutExternalStorageTheFolderCannotBeChosen() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// The folder summary is set when the activity is created, so a new settings activity is
		// built after storage is removed.
		controller.pause().stop();
		controller = Robolectric.buildActivity(ActivitySettings.class).setup();
		settings = controller.get();
		fragment = (FragmentSettings) settings.getFragmentManager().findFragmentById(android.R.id.content);
		assertEquals("No SD card", summary("select_folder"));
		assertFalse(fragment.findPreference("select_folder").isEnabled());
		// Without storage, the files directory falls back to the app's internal files directory
		// plus FOLDER_NAME.
		assertEquals(new File(main.getFilesDir(), Helper.FOLDER_NAME), Helper.getFilesDirectory(main, preferences));
	}

	private List<String> folders(AlertDialog dialog) {
		ListView list = (ListView) dialog.findViewById(R.id.dialog_directory_list);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(((ModelHomePath) list.getAdapter().getItem(i)).getName());
		return names;
	}

	private void create(AlertDialog dialog, String name) {
		dialog.findViewById(R.id.dialog_directory_create).performClick();
		// The create button must reveal the name field before text can be typed into it.
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialog_directory_name).getVisibility());
		((EditText) dialog.findViewById(R.id.dialog_directory_name)).setText(name);
		dialog.findViewById(R.id.dialog_directory_confirm).performClick();
	}

	@Test
	public void choosesTheRecordingsFolder() throws Exception {
		File folder = Helper.getFilesDirectory(main, preferences);
		// The hidden folder and the file inside A check what the folder dialog leaves out and what
		// a later reload picks up.
		for (String name : new String[] {"b", "A", ".hidden"}) assertTrue(new File(folder, name).mkdir());
		assertTrue(new File(folder, "A/inA.mp4").createNewFile());
		main.getViewPager().setCurrentItem(1);
		for (String name : new String[] {"top.mp4", "top2.mp4"}) {
			assertTrue(new File(folder, name).createNewFile());
			// Each saved file is reported to the main activity, which after the looper idles
			// counts both in its subtitle.
			RecorderCall.onSaved(main, new File(folder, name));
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Recordings: 2", main.getActionBar().getSubtitle());

		click("select_folder");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		TextView path = (TextView) dialog.findViewById(R.id.dialog_directory_path);
		assertEquals(folder.getName(), path.getText().toString());
		// Only visible folders are listed: ".hidden" and the two top-level files are absent.
		assertEquals(Arrays.asList("A", "b"), folders(dialog));

		ListView list = (ListView) dialog.findViewById(R.id.dialog_directory_list);
		// Position 1 is "b", which is empty, so opening it shows no folders until back is pressed.
		list.performItemClick(null, 1, 1);
		assertEquals("b", path.getText().toString());
		assertEquals(Arrays.asList(), folders(dialog));
		dialog.findViewById(R.id.dialog_directory_back).performClick();
		assertEquals(Arrays.asList("A", "b"), folders(dialog));

		create(dialog, "new:");
		create(dialog, "new");
		// Both creates end up as separate folders listed ahead of A and b, with "new (1)" on disk,
		// so a numbered suffix keeps the names apart.
		assertEquals(Arrays.asList("new (1)", "new", "A", "b"), folders(dialog));
		assertTrue(new File(folder, "new (1)").isDirectory());
		// An empty name creates nothing, so the count stays at four.
		create(dialog, "");
		assertEquals(4, folders(dialog).size());
		dialog.findViewById(R.id.dialog_directory_cancel).performClick();
		assertEquals(View.INVISIBLE, dialog.findViewById(R.id.dialog_directory_name).getVisibility());

		// In the list "new (1)", "new", "A", "b", position 2 is "A".
		list.performItemClick(null, 2, 2);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Confirming saves the absolute path under PATH and reloads the main list from that
		// folder, which shows "inA" without its extension.
		assertEquals(new File(folder, "A").getAbsolutePath(), preferences.getString("PATH", null));
		assertEquals(new File(folder, "A").getAbsolutePath(), summary("select_folder"));
		assertEquals(1, main.getRecordings().getAdapter().getCount());
		assertEquals("inA", main.getRecordings().getAdapter().getItem(0).getName());
		assertEquals("Recordings: 1", main.getActionBar().getSubtitle());
	}

	@Test
	public void linksStartTheirIntents() {
		click("email");
		Intent email = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("support@modernrecorder.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Modern Recorder", email.getStringExtra(Intent.EXTRA_SUBJECT));
		click("ads");
		assertEquals(Uri.parse("market://details?id=com.example.modernrecorder"), shadowOf(settings).getNextStartedActivity().getData());
		click("other_apps");
		assertEquals(Uri.parse("market://search?q=pub:Example Developer"), shadowOf(settings).getNextStartedActivity().getData());

		// No store app: the web address
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.example.modernrecorderfree"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new android.content.pm.ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		shadowOf(settings.getPackageManager()).addResolveInfoForIntent(web, browser);
		// With activity checks on, starting an intent that no activity resolves throws, so only
		// the registered web intent can start and rate must fall back to it.
		shadowOf(settings.getApplication()).checkActivities(true);
		click("rate");
		assertEquals(web.getData(), shadowOf(settings).getNextStartedActivity().getData());
	}
}
