/*
 * Supplies the two pages of a ViewPager as fragments, with the recorder first and the recordings
 * second. It batches every attach, add and detach from instantiateItem and destroyItem into one
 * shared transaction. finishUpdate then commits that transaction and runs it at once. Each page is
 * tagged by container id and position, so a detached page is found and attached again instead of
 * being rebuilt.
 */
package com.example.modernrecorder;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public class AdapterPager extends PagerAdapter {
	// FIELDS
	private final FragmentManager mFragmentManager;
	/**
	 * This is open between the first instantiateItem or destroyItem of an update and the next
	 * finishUpdate, and null otherwise.
	 */
	private FragmentTransaction mTransaction;

	// CONSTRUCTOR
	public AdapterPager(FragmentManager fragmentManager, Context context) {
		mFragmentManager = fragmentManager;
	}

	// PAGES
	@Override
	public int getCount() {
		return 2;
	}

	/**
	 * This is called only when no fragment carries the page's tag, and it builds a new fragment
	 * each time.
	 */
	public Fragment getItem(int position) {
		return position == 0 ? FragmentRecorder.newInstance() : FragmentRecordings.newInstance();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		if (mTransaction == null) {
			mTransaction = mFragmentManager.beginTransaction();
		}

		// A page kept by the fragment manager is attached again
		String tag = "android:switcher:" + container.getId() + ":" + position;
		Fragment fragment = mFragmentManager.findFragmentByTag(tag);

		if (fragment != null) {
			// A detached fragment stays in the manager with its state, so attaching it restores
			// that page.
			mTransaction.attach(fragment);
		} else {
			fragment = getItem(position);
			// For container id 7 and position 1 the tag is "android:switcher:7:1", which the next
			// lookup for that page finds.
			mTransaction.add(container.getId(), fragment, tag);
		}

		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		if (mTransaction == null) {
			mTransaction = mFragmentManager.beginTransaction();
		}

		// Detaching rather than removing keeps the fragment and its tag, so instantiateItem can
		// reattach it later.
		mTransaction.detach((Fragment) object);
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		if (mTransaction != null) {
			// The field is cleared before committing, so any later page change opens a new
			// transaction instead of reusing one already committed.
			FragmentTransaction transaction = mTransaction;
			mTransaction = null;
			transaction.commitAllowingStateLoss();
			// Running the commit now creates the fragments' views before the pager calls
			// isViewFromObject.
			mFragmentManager.executePendingTransactions();
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// A page matches only its fragment's own view, and it matches nothing before that view
		// exists.
		return ((Fragment) object).getView() == view;
	}
}
