/*
 * Settings screen that inflates the preference XML, fills each entry's summary from the stored
 * values, and routes clicks either to outside activities or to dialog fragments. Stored settings
 * are small integer indexes under upper-case keys such as CALL_RECORDING, SOURCE or BITRATE, while
 * the on-screen preferences use lower-case keys, so onCreate and onSharedPreferenceChanged both
 * translate between the two with the same index-to-label tables. onCreate paints every summary
 * once; after that the change listener, attached in onResume and removed in onPause, repaints only
 * the entry whose stored key changed. The index meanings match the ones Helper turns into file
 * suffixes and recorder parameters.
 */
package com.example.modernrecorder;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.pelravo.modernrecorderfree.R;

import java.io.File;

/**
 * The fragment is its own click listener and change listener, so one instance handles every click
 * routed to it and every preference change while it is resumed.
 */
public class FragmentSettings extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {
	
	/**
	 * Default shared preferences of the hosting activity, read while building summaries in
	 * onCreate; onSharedPreferenceChanged reads the instance it is handed instead.
	 */
	private SharedPreferences preferences;
	
	/**
	 * Marks the fragment as retained, so the same instance is kept across configuration changes of
	 * its activity instead of being rebuilt.
	 */
	public static FragmentSettings newInstance() {
		FragmentSettings fragment = new FragmentSettings();
		fragment.setRetainInstance(true);
		return fragment;
	}
	
	/**
	 * Empty public constructor, which the framework needs to recreate the fragment by reflection.
	 */
	public FragmentSettings(){
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// The XML must be inflated before any findPreference call below, since findPreference
		// returns null for keys that are not on the screen yet.
		this.addPreferencesFromResource(R.xml.preferences);
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		// Set on click listeners
		Preference ads = findPreference("ads");
		// Each key wired here must exist in R.xml.preferences, because the result of
		// findPreference is used directly.
		ads.setOnPreferenceClickListener(this);
		
		Preference email = findPreference("email");
		email.setOnPreferenceClickListener(this);
		
		Preference rate = findPreference("rate");
		rate.setOnPreferenceClickListener(this);
		
		Preference otherApps = findPreference("other_apps");
		otherApps.setOnPreferenceClickListener(this);
		
		// Set available memory
		File DIRECTORY = Helper.getFilesDirectory(getActivity(), preferences);
		// Usable space counts only what this app may write; Helper.getFilesDirectory has already
		// created the folder, so both figures describe the partition that holds it.
		long AVAIL = DIRECTORY.getUsableSpace();
		long TOTAL = DIRECTORY.getTotalSpace();
		
		// Percentage truncated by the int cast: 5 GB usable of 20 GB total gives 25.0 and shows
		// 25%; if both calls return 0, 0.0/0.0 is NaN and the cast shows 0.
		double procent = (((double)AVAIL) / ((double)TOTAL))*100;
		// Produces text such as "5.00 GB of 20.00 GB (25%)", with the middle word taken from a
		// string resource so it can be translated.
		String SUM = Helper.getSize(AVAIL)+" "+getString(R.string.settings_memory_summary_of)+" "+Helper.getSize(TOTAL)+" ("+String.valueOf((int)procent)+"%)";
		Preference memory = findPreference("memory");
		memory.setSummary(SUM);
		
		// Set prefix of file name
		CheckBoxPreference namePrefix = (CheckBoxPreference) findPreference("name_prefix");
		// Summary follows the checkbox state; onSharedPreferenceChanged repeats the same choice
		// when name_prefix changes.
		namePrefix.setSummary(namePrefix.isChecked() ? R.string.settings_name_prefix_summary_enabled : R.string.settings_name_prefix_summary_disabled);
		
		// Set recordings directory
		Preference recordingsDirectory = findPreference("select_folder");
		recordingsDirectory.setOnPreferenceClickListener(this);
		// The folder choice is offered only while external storage is mounted; a disabled
		// preference receives no clicks, so the folder dialog can't be opened otherwise.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			// Shows the folder Helper resolved, which is the default folder when the stored PATH
			// is not writable.
			recordingsDirectory.setSummary(DIRECTORY.getAbsolutePath());
			recordingsDirectory.setEnabled(true);
		} else {
			recordingsDirectory.setSummary(R.string.settings_directory_no_sd_card);
			recordingsDirectory.setEnabled(false);
		}
		
		// Set call recording states
		Preference callRecording = findPreference("call_recording");
		callRecording.setOnPreferenceClickListener(this);
		// Index 0 means off, 1 manual and any other value automatic; a missing key reads as 0.
		if(preferences.getInt("CALL_RECORDING", 0)==0){
			callRecording.setSummary(R.string.settings_call_recording_summary_off);
		} else if(preferences.getInt("CALL_RECORDING", 0)==1) {
			callRecording.setSummary(R.string.settings_call_recording_summary_manual);
		} else {
			callRecording.setSummary(R.string.settings_call_recording_summary_auto);
		}
		
		// Set call source
		Preference callSource = findPreference("call_source");
		callSource.setOnPreferenceClickListener(this);
		// Index 0 gets the single-channel label and anything else the both-channels label, the
		// same split Helper.getCallSource uses.
		if(preferences.getInt("CALL_SOURCE", 0)==0){
			callSource.setSummary(R.string.settings_call_source_summary_single);
		} else {
			callSource.setSummary(R.string.settings_call_source_summary_both);
		}
		
		// Set extension
		Preference extension = findPreference("extension");
		extension.setOnPreferenceClickListener(this);
		// Index 0 is MP4 and anything else WAV, the same split Helper.getExtension uses for the
		// file suffix.
		extension.setSummary(preferences.getInt("EXTENSION", 0)==0 ? "MP4" : "WAV");
		
		// Set source
		Preference source = findPreference("source");
		source.setOnPreferenceClickListener(this);
		// Index 0 is default, 1 mic, 2 camcorder and anything else the tuned label;
		// Helper.getSource maps the same indexes to MediaRecorder audio sources.
		if(preferences.getInt("SOURCE", 0)==0){
			source.setSummary(R.string.settings_source_summary_default);
		} else if(preferences.getInt("SOURCE", 0)==1){
			source.setSummary(R.string.settings_source_summary_mic);
		} else if(preferences.getInt("SOURCE", 0)==2){
			source.setSummary(R.string.settings_source_summary_camcorder);
		} else {
			source.setSummary(R.string.settings_source_summary_tuned);
		}
		
		// Set bitrate
		Preference bitrate = findPreference("bitrate");
		bitrate.setOnPreferenceClickListener(this);
		// Default index is 3, so with nothing stored this reads 128 kB/s; indexes 0 to 5 step
		// through 32, 64, 96, 128, 192 and 256, and any other value shows 320, the thousands of
		// what Helper.getBitrate returns.
		if(preferences.getInt("BITRATE", 3)==0){
			bitrate.setSummary(String.valueOf(32)+" kB/s");
		} else if(preferences.getInt("BITRATE", 3)==1){
			bitrate.setSummary(String.valueOf(64)+" kB/s");
		} else if(preferences.getInt("BITRATE", 3)==2){
			bitrate.setSummary(String.valueOf(96)+" kB/s");
		} else if(preferences.getInt("BITRATE", 3)==3){
			bitrate.setSummary(String.valueOf(128)+" kB/s");
		} else if(preferences.getInt("BITRATE", 3)==4){
			bitrate.setSummary(String.valueOf(192)+" kB/s");
		} else if(preferences.getInt("BITRATE", 3)==5){
			bitrate.setSummary(String.valueOf(256)+" kB/s");
		} else {
			bitrate.setSummary(String.valueOf(320)+" kB/s");
		}
		
		// Set sampling rate
		Preference sampling = findPreference("sampling");
		sampling.setOnPreferenceClickListener(this);
		// Default index 2 gives 44100 Hz, while 0 and 1 give 8000 and 16000, as in
		// Helper.getSamplingRate.
		if(preferences.getInt("SAMPLING", 2)==0){
			sampling.setSummary(String.valueOf(8000)+" Hz");
		} else if(preferences.getInt("SAMPLING", 2)==1){
			sampling.setSummary(String.valueOf(16000)+" Hz");
		} else {
			sampling.setSummary(String.valueOf(44100)+" Hz");
		}
	}
	
	/**
	 * Dispatches on the preference key and returns true for each key it handles, which consumes
	 * the click; any other key returns false and is left to the preference's own handling.
	 */
	public boolean onPreferenceClick(Preference preference) {
		if(preference.getKey().equals("email")){
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			// The message/rfc822 type narrows the chooser to apps that send email; when none is
			// installed the exception is only logged and the click has no visible effect.
			emailIntent.setType("message/rfc822");
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "support@modernrecorder.example" });
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name));
			try { 
			    startActivity(emailIntent); 
			} catch (ActivityNotFoundException e) {
			    e.printStackTrace();
			} 
			return true;
		}
		if(preference.getKey().equals("ads")){
			try {
			    // Tries the store app's market URI first; when no activity can handle it, the same
			    // listing is opened as a web page instead.
			    this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.modernrecorder")));
			} catch (android.content.ActivityNotFoundException anfe) {
			    this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.example.modernrecorder")));
			}
			return true;
		}
		if(preference.getKey().equals("rate")){
			try {
			    // Same store-then-web order as above, pointed at this app's own listing.
			    this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.modernrecorderfree")));
			} catch (android.content.ActivityNotFoundException anfe) {
			    this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.example.modernrecorderfree")));
			}
			return true;
		}
		if(preference.getKey().equals("other_apps")){
			try {
			    // Same fallback order, using a publisher search rather than a details page.
			    this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Example Developer")));
			} catch (android.content.ActivityNotFoundException anfe) {
			    this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:Example Developer")));
			}
			return true;
		}
		if(preference.getKey().equals("call_recording")){
			// Each dialog is shown under its own fragment tag; the summary is not touched here and
			// changes only when onSharedPreferenceChanged sees the stored key change.
			DialogPrefsCalls d = DialogPrefsCalls.newInstance();
			d.show(getFragmentManager(), "CALLS_RECORDING");
			return true;
		}
		if(preference.getKey().equals("call_source")){
			DialogPrefsCallsSource d = DialogPrefsCallsSource.newInstance();
			d.show(getFragmentManager(), "CALLS_SOURCE");
			return true;
		}
		if(preference.getKey().equals("extension")){
			DialogPrefsExtension d = DialogPrefsExtension.newInstance();
			d.show(getFragmentManager(), "EXTENSION");
			return true;
		}
		if(preference.getKey().equals("source")){
			DialogPrefsSource d = DialogPrefsSource.newInstance();
			d.show(getFragmentManager(), "SOURCE");
			return true;
		}
		if(preference.getKey().equals("bitrate")){
			DialogPrefsBitrate d = DialogPrefsBitrate.newInstance();
			d.show(getFragmentManager(), "BITRATE");
			return true;
		}
		if(preference.getKey().equals("sampling")){
			DialogPrefsSampling d = DialogPrefsSampling.newInstance();
			d.show(getFragmentManager(), "SAMPLING");
			return true;
		}
		if(preference.getKey().equals("select_folder")){
			DialogPrefsFilesDir d = DialogPrefsFilesDir.newInstance();
			d.show(getFragmentManager(), "FILES_DIR");
			return true;
		}
		return false;
	}

	/**
	 * Called for each change to the shared preferences while the fragment is resumed; the stored
	 * key is mapped to its on-screen preference and the summary is redrawn with the labels
	 * onCreate uses, while unlisted keys are ignored.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if(key.equals("name_prefix")){
			// For the checkbox the stored key and the preference key are the same, so
			// findPreference can take key directly.
			CheckBoxPreference namePrefix = (CheckBoxPreference) findPreference(key);
			namePrefix.setSummary(namePrefix.isChecked() ? R.string.settings_name_prefix_summary_enabled : R.string.settings_name_prefix_summary_disabled);
		} else if(key.equals("CALL_RECORDING")){
			Preference preference = findPreference("call_recording");
			int value = sharedPreferences.getInt(key, 0);
			if(value==0){
				preference.setSummary(R.string.settings_call_recording_summary_off);
			} else if(value==1) {
				preference.setSummary(R.string.settings_call_recording_summary_manual);
				// Every non-zero value also raises the call-recording warning under the tag
				// ALERT_CALLS; switching recording off shows no alert.
				DialogPrefsAlert d = DialogPrefsAlert.newInstance(getString(R.string.settings_call_recording_alert));
				d.show(getFragmentManager(), "ALERT_CALLS");
			} else {
				preference.setSummary(R.string.settings_call_recording_summary_auto);
				DialogPrefsAlert d = DialogPrefsAlert.newInstance(getString(R.string.settings_call_recording_alert));
				d.show(getFragmentManager(), "ALERT_CALLS");
			}
		} else if(key.equals("CALL_SOURCE")){
			Preference preference = findPreference("call_source");
			int value = sharedPreferences.getInt(key, 0);
			if(value==0){
				preference.setSummary(R.string.settings_call_source_summary_single);
				// Unlike call recording, both outcomes raise an alert, with different text and
				// tags for the single and both-channel choices.
				DialogPrefsAlert d = DialogPrefsAlert.newInstance(getString(R.string.settings_call_source_alert_single));
				d.show(getFragmentManager(), "ALERT_CALL_SINGLE");
			} else {
				preference.setSummary(R.string.settings_call_source_summary_both);
				DialogPrefsAlert d = DialogPrefsAlert.newInstance(getString(R.string.settings_call_source_alert_both));
				d.show(getFragmentManager(), "ALERT_CALL_BOTH");
			}
		} else if(key.equals("EXTENSION")){
			Preference preference = findPreference("extension");
			preference.setSummary(sharedPreferences.getInt(key, 0)==0 ? "MP4" : "WAV");
		} else if(key.equals("SOURCE")){
			Preference preference = findPreference("source");
			int value = sharedPreferences.getInt(key, 0);
			if(value==0){
				preference.setSummary(R.string.settings_source_summary_default);
			} else if(value==1){
				preference.setSummary(R.string.settings_source_summary_mic);
			} else if(value==2){
				preference.setSummary(R.string.settings_source_summary_camcorder);
			} else {
				preference.setSummary(R.string.settings_source_summary_tuned);
			}
			
		} else if(key.equals("BITRATE")){
			Preference preference = findPreference("bitrate");
			// The fallback indexes here (3 for bitrate, 2 for sampling) match onCreate, so an
			// absent key shows the same label in both places.
			int value = sharedPreferences.getInt(key, 3);
			if(value==0){
				preference.setSummary(String.valueOf(32)+" kB/s");
			} else if(value==1){
				preference.setSummary(String.valueOf(64)+" kB/s");
			} else if(value==2){
				preference.setSummary(String.valueOf(96)+" kB/s");
			} else if(value==3){
				preference.setSummary(String.valueOf(128)+" kB/s");
			} else if(value==4){
				preference.setSummary(String.valueOf(192)+" kB/s");
			} else if(value==5){
				preference.setSummary(String.valueOf(256)+" kB/s");
			} else {
				preference.setSummary(String.valueOf(320)+" kB/s");
			}
			
		} else if(key.equals("SAMPLING")){
			Preference preference = findPreference("sampling");
			int value = sharedPreferences.getInt(key, 2);
			if(value==0){
				preference.setSummary(String.valueOf(8000)+" Hz");
			} else if(value==1){
				preference.setSummary(String.valueOf(16000)+" Hz");
			} else {
				preference.setSummary(String.valueOf(44100)+" Hz");
			}
		} else if(key.equals("PATH")){
			Preference preference = findPreference("select_folder");
			// Shows the stored PATH string as it is, whereas onCreate shows the folder Helper
			// resolved; an absent key leaves an empty summary.
			preference.setSummary(sharedPreferences.getString(key, ""));
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Paired with onResume, so onSharedPreferenceChanged runs only between onResume and
		// onPause and the dialogs it raises are shown only from a resumed fragment.
		this.getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		this.getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	
}
