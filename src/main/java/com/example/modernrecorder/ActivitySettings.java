/*
 * Hosts the settings fragment as the whole screen content and keeps a static flag that is true
 * only between onStart and onStop.
 */
package com.example.modernrecorder;

import android.app.Activity;
import android.os.Bundle;

public class ActivitySettings extends Activity {
	// VARIABLES
	public static boolean isVisible = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// After recreation the fragment manager restores the fragment itself, so adding it again
		// would stack a second copy.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().replace(android.R.id.content, FragmentSettings.newInstance()).commit();
		}
	}

	// SYSTEM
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
}
