/*
 * Radio dialog for the recording file format, saved as an int under "EXTENSION".
 */
package com.example.modernrecorder;

import com.pelravo.modernrecorderfree.R;

public class DialogPrefsExtension extends DialogPrefsRadio {
	
	public static DialogPrefsExtension newInstance() {
		DialogPrefsExtension fragment = new DialogPrefsExtension();
		fragment.setRetainInstance(true);
		return fragment;
	}
	
	@Override
	protected String getKey() {
		return "EXTENSION";
	}
	
	@Override
	protected int getTitle() {
		return R.string.settings_extension_title;
	}
	
	@Override
	protected int[] getLabels() {
		// The saved index 0 chooses mp4 and 1 chooses wav.
		return new int[] {R.string.settings_extension_mp4, R.string.settings_extension_wav};
	}
}
