/*
 * Hosts a two-page pager (page 0 recorder, page 1 recordings) above a player fragment container
 * and an ad banner. The fragments report themselves back through the onCreate… callbacks, which
 * fill the fragment fields. Page changes then use those fields to set the action bar subtitle,
 * show or hide the player and rebuild the options menu. The static flags follow this activity's
 * lifecycle.
 */
package com.example.modernrecorder;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.pelravo.modernrecorderfree.R;

public class ActivityMain extends Activity implements ViewPager.OnPageChangeListener {
	// VARIABLES
	public static boolean isActive = false, isVisible = false;

	// FIELDS
	private ViewPager mViewPager;
	/**
	 * These are filled only when the fragments call the onCreate… methods below, so each can be
	 * null until its fragment has reported in; onPageSelected and the getters read them directly.
	 */
	private FragmentPlayer mFragmentPlayer;
	private FragmentRecorder mFragmentRecorder;
	private FragmentRecordings mFragmentRecordings;
	private AdView mAdView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Set here and cleared at the end of onDestroy, whereas isVisible follows onStart and
		// onStop.
		isActive = true;

		// ADVERTISEMENT
		mAdView = (AdView) findViewById(R.id.adView);
		mAdView.loadAd(new AdRequest.Builder().build());
		// The banner keeps its layout visibility until an ad has loaded, and is only then made
		// visible.
		mAdView.setAdListener(new AdListener() {
			public void onAdLoaded() {
				mAdView.setVisibility(View.VISIBLE);
			}
		});

		// SINGLE OBJECTS
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setOnPageChangeListener(this);
		mViewPager.setAdapter(new AdapterPager(getFragmentManager(), this));
		// After recreation the fragment manager restores the player into its container, so a new
		// one is added only when none is found; otherwise two players would be stacked.
		mFragmentPlayer = (FragmentPlayer) getFragmentManager().findFragmentById(R.id.player_container);

		if (mFragmentPlayer == null) {
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.add(R.id.player_container, FragmentPlayer.newInstance());
			ft.commit();
		}
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	// FRAGMENTS
	public void onCreatePlayerView(FragmentPlayer fragment) {
		mFragmentPlayer = fragment;
	}

	// RECORDER
	public void onCreateRecorderView(FragmentRecorder fragment) {
		mFragmentRecorder = fragment;
	}

	// RECORDINGS
	public void onCreateRecordings(FragmentRecordings fragment) {
		mFragmentRecordings = fragment;

		String ACTION = getIntent().getAction();
		// A null action counts as false instead of throwing.
		boolean openRecordings = ACTION != null ? ACTION.equals("RECORDINGS") : false;

		// Runs when the recordings fragment reports in, so the pager can switch to page 1 when the
		// player service is running or the launch intent asked for recordings.
		if (ServicePlayer.isRunning || openRecordings) {
			mViewPager.setCurrentItem(1);
		}
	}

	public void onCreateRecordingsView(FragmentRecordings fragment) {
		mFragmentRecordings = fragment;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Covers an intent delivered to an instance that already exists, where onCreateRecordings
		// does not run again.
		if ("RECORDINGS".equals(intent.getAction())) mViewPager.setCurrentItem(1);
	}

	// PAGER
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {

		// Makes onPrepareOptionsMenu run again so the sort item follows the page that is now
		// selected.
		invalidateOptionsMenu();

		switch (position) {
		case 0:
			// Leaving the recordings page ends any contextual action mode left open by a selection
			// there.
			ActionMode actionMode = mFragmentRecordings.getActionMode();
			if (actionMode != null) {
				actionMode.finish();
			}

			getActionBar().setSubtitle(mFragmentRecorder.getTitle());
			mFragmentPlayer.setVisible(false);
			break;
		case 1:
			getActionBar().setSubtitle(mFragmentRecordings.getTitle());
			mFragmentPlayer.setVisible(true);
			break;
		default:
			break;
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	// MENU
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_options, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem sort = menu.findItem(R.id.sort);
		// Sort applies only to the recordings list on page 1.
		sort.setVisible(mViewPager.getCurrentItem() == 1);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		DialogSort dialogSort;
		Intent intent;

		switch (item.getItemId()) {
		case R.id.sort:
			dialogSort = DialogSort.newInstance();
			dialogSort.show(getFragmentManager(), "SORT");
			break;
		case R.id.settings:
			intent = new Intent(this, ActivitySettings.class);
			startActivity(intent);
			break;
		default:
			// Returning false passes unhandled items on to the default handling.
			return false;
		}

		return true;
	}

	// GETTERS
	public ViewPager getViewPager() {
		return mViewPager;
	}

	public FragmentPlayer getPlayer() {
		return mFragmentPlayer;
	}

	public FragmentRecordings getRecordings() {
		return mFragmentRecordings;
	}

	// SYSTEM
	@Override
	public void onPause() {
		mAdView.pause();
		super.onPause();
	}

	@Override
	public void onResume() {
		mAdView.resume();
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		isVisible = true;
	}

	@Override
	public void onStop() {
		super.onStop();
		isVisible = false;
	}

	@Override
	public void onDestroy() {
		// Destroy the AdView.
		mAdView.destroy();
		
		super.onDestroy();
		// Cleared only after super.onDestroy has run.
		isActive = false;
	}
}
