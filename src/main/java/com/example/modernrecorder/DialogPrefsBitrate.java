/*
 * Shows a single-choice dialog of seven bitrates and saves the picked one in default shared
 * preferences under "BITRATE". onCreate reads the stored choice, marks it in a ModelRadio list and
 * builds the AdapterRadio once. Because the instance is retained, that adapter is reused when
 * onCreateDialog rebuilds the view after a configuration change. Tapping a row stores its position
 * and closes the dialog.
 */
package com.example.modernrecorder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelravo.modernrecorderfree.R;

import java.util.ArrayList;

public class DialogPrefsBitrate extends DialogFragment implements AdapterView.OnItemClickListener {
	// FIELDS
	private SharedPreferences preferences;
	private AdapterRadio mAdapterRadio;

	// SINGLE OBJECTS
	public static DialogPrefsBitrate newInstance() {
		DialogPrefsBitrate dialog = new DialogPrefsBitrate();
		dialog.setRetainInstance(true);

		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		ArrayList<ModelRadio> array = new ArrayList<ModelRadio>();

		array.add(new ModelRadio(String.valueOf(32) + " kB/s", false));
		array.add(new ModelRadio(String.valueOf(64) + " kB/s", false));
		array.add(new ModelRadio(String.valueOf(96) + " kB/s", false));
		array.add(new ModelRadio(String.valueOf(128) + " kB/s", false));
		array.add(new ModelRadio(String.valueOf(192) + " kB/s", false));
		array.add(new ModelRadio(String.valueOf(256) + " kB/s", false));
		array.add(new ModelRadio(String.valueOf(320) + " kB/s", false));
		// The preference holds the list index, not the rate: with no saved value the default 3
		// selects "128 kB/s", and a saved value outside 0 to 6 would make get throw.
		array.get(preferences.getInt("BITRATE", 3)).setSelected(true);

		mAdapterRadio = new AdapterRadio(getActivity(), R.layout.dialog_radio_row, array);
	}

	// DIALOG
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// INITIALIZE
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_radio, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(view);
		// The button has no listener and only closes the dialog; a choice is saved only by tapping
		// a row.
		builder.setPositiveButton(R.string.settings_bitrate_neutral, null);

		// DECORATE
		Typeface light = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Light.ttf");

		ImageView iv_icon = (ImageView) view.findViewById(R.id.dialog_radio_icon);
		iv_icon.setImageResource(R.drawable.ic_action_settings);

		TextView tv_title = (TextView) view.findViewById(R.id.dialog_radio_title);
		tv_title.setText(R.string.settings_bitrate_title);
		tv_title.setTypeface(light);

		ListView lv_radio = (ListView) view.findViewById(R.id.dialog_radio_list);
		lv_radio.setOnItemClickListener(this);
		lv_radio.setAdapter(mAdapterRadio);

		return builder.create();
	}

	// OPERATIONS
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		SharedPreferences.Editor editor = preferences.edit();
		// Saving the row position keeps the stored value in step with the index read in onCreate;
		// for example, tapping the first row stores 0 for "32 kB/s".
		editor.putInt("BITRATE", position);
		// commit writes synchronously, so the value is on disk before the dialog is dismissed.
		editor.commit();

		dismiss();
	}

	// SYSTEM
	@Override
	public void onStart() {
		super.onStart();

		Button positive = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
		positive.setBackgroundResource(R.drawable.btn_dialog);
	}

	@Override
	public void onDestroyView() {
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}

		super.onDestroyView();
	}
}
