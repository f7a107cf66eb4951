/*
 * Radio dialog for the call recording setting, saved as an int under "CALL_RECORDING".
 * ReceiverCall starts recording on any nonzero value.
 */
package com.example.modernrecorder;

import com.pelravo.modernrecorderfree.R;

public class DialogPrefsCalls extends DialogPrefsRadio {
	
	public static DialogPrefsCalls newInstance() {
		DialogPrefsCalls fragment = new DialogPrefsCalls();
		fragment.setRetainInstance(true);
		return fragment;
	}
	
	@Override
	protected String getKey() {
		return "CALL_RECORDING";
	}
	
	@Override
	protected int getTitle() {
		return R.string.settings_call_recording_title;
	}
	
	@Override
	protected int[] getLabels() {
		// The saved int is the label's index: 0 off, 1 manual and 2 automatic.
		return new int[] {R.string.settings_call_recording_summary_off, R.string.settings_call_recording_summary_manual, R.string.settings_call_recording_summary_auto};
	}
}
