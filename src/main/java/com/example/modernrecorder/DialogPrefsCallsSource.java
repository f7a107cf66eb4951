/*
 * Radio dialog for the call source setting, saved as an int under "CALL_SOURCE" from the index of
 * the chosen label.
 */
package com.example.modernrecorder;

import com.pelravo.modernrecorderfree.R;

public class DialogPrefsCallsSource extends DialogPrefsRadio {
	
	public static DialogPrefsCallsSource newInstance() {
		DialogPrefsCallsSource fragment = new DialogPrefsCallsSource();
		fragment.setRetainInstance(true);
		return fragment;
	}
	
	@Override
	protected String getKey() {
		return "CALL_SOURCE";
	}
	
	@Override
	protected int getTitle() {
		return R.string.settings_call_source_title;
	}
	
	@Override
	protected int[] getLabels() {
		// The saved index 0 means a single source and 1 means both.
		return new int[] {R.string.settings_call_source_summary_single, R.string.settings_call_source_summary_both};
	}
}
