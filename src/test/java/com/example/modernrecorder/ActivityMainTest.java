/*
 * Robolectric test of ActivityMain's first screen. With one recording in the files folder, it
 * checks the two pager pages, the idle recorder page, the one-item list and the hidden player and
 * ad. It also checks that the sort item shows only once the recordings page is current.
 */
package com.example.modernrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.preference.PreferenceManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.pelravo.modernrecorderfree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {

	@Test
	public void opensWithRecorderRecordingsAndHiddenPlayer() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File folder = Helper.getFilesDirectory(context, PreferenceManager.getDefaultSharedPreferences(context));
		// The file is created before the activity starts so that the list loads it; the item's
		// name drops the extension.
		assertTrue(new File(folder, "memo.mp4").createNewFile());

		ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();

		assertEquals(2, activity.getViewPager().getAdapter().getCount());
		assertEquals(0, activity.getViewPager().getCurrentItem());
		assertTrue(activity.findViewById(R.id.recordImage).isShown());
		assertEquals("00:00", ((Chronometer) activity.findViewById(R.id.chronometer)).getText().toString());

		ListView list = (ListView) activity.findViewById(R.id.filelist);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("memo", ((ModelFile) list.getAdapter().getItem(0)).getName());

		// The player stays invisible until something is played.
		assertEquals(View.INVISIBLE, activity.getPlayer().getView().getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
		assertFalse(ServicePlayer.isRunning);

		// The window's options menu, as the host builds and prepares it
		Menu menu = new PopupMenu(activity, activity.getViewPager()).getMenu();
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.sort).isVisible());
		assertTrue(menu.findItem(R.id.settings).isVisible());
		// Switching to page 1 and idling the main looper lets the page change reach the activity
		// before the menu is prepared again; the subtitle then counts the one recording.
		activity.getViewPager().setCurrentItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.sort).isVisible());
		assertEquals("Recordings: 1", activity.getActionBar().getSubtitle());
	}
}
