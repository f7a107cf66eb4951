/*
 * Builds a single-choice list dialog from three values a subclass supplies: a preference key, a
 * title resource and label resources. The rows are built in onCreate with the saved choice
 * checked. onCreateDialog puts them into an inflated layout. A tap stores the row's position under
 * the key and closes the dialog. Subclasses set the instance to be retained, so the rows and
 * preferences built once survive recreation.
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

// The radio-list dialogs of the settings that save one int choice, in the pattern of DialogPrefsSource
public abstract class DialogPrefsRadio extends DialogFragment implements AdapterView.OnItemClickListener {
	
	/**
	 * The default shared preferences, read when the rows are built and written on each tap.
	 */
	private SharedPreferences preferences;
	
	/**
	 * This is created once in onCreate and reused by every dialog that onCreateDialog builds.
	 */
	private AdapterRadio mAdapterRadio;
	
	// The saved key, the dialog's title and the labels of its choices
	protected abstract String getKey();
	
	/**
	 * This returns a string resource id for the dialog's title.
	 */
	protected abstract int getTitle();
	
	/**
	 * The order of the labels defines the saved values: the label at index i is stored as i.
	 */
	protected abstract int[] getLabels();
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		final ArrayList<ModelRadio> array = new ArrayList<ModelRadio>();
		for (int label : getLabels()) {
			array.add(new ModelRadio(getString(label), false));
		}
		// The stored index checks its row, and 0 when nothing is stored. With three labels a saved
		// 2 checks the third row. A saved value must be below the label count.
		array.get(preferences.getInt(getKey(), 0)).setSelected(true);
		
		mAdapterRadio = new AdapterRadio(getActivity(), R.layout.dialog_radio_row, array);
	}
	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		// A null root is used because the AlertDialog supplies the parent for the custom view.
		View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_radio, null);
		AlertDialog.Builder DIALOG_BUILDER = new AlertDialog.Builder(getActivity());
		DIALOG_BUILDER.setView(v);
		// The button has no listener and only closes the dialog, leaving the saved value
		// unchanged.
		DIALOG_BUILDER.setPositiveButton(R.string.settings_source_neutral, null);

		// The font is read from the app's assets each time the dialog is built.
		Typeface Roboto_Light = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Light.ttf");
		
		((ImageView) v.findViewById(R.id.dialog_radio_icon)).setImageResource(R.drawable.ic_action_settings);
		
		TextView tv_title = (TextView) v.findViewById(R.id.dialog_radio_title);
		tv_title.setText(getTitle());
		tv_title.setTypeface(Roboto_Light);
	
		ListView list = (ListView) v.findViewById(R.id.dialog_radio_list);
		// Row taps go to onItemClick, which saves the choice and dismisses the dialog.
		list.setOnItemClickListener(this);
		list.setAdapter(mAdapterRadio);
		
		return DIALOG_BUILDER.create();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		SharedPreferences.Editor EDITOR = preferences.edit();
		EDITOR.putInt(getKey(), position);
		// commit writes synchronously, so the new value is stored before the dialog is dismissed
		// on the next line.
		EDITOR.commit();
		this.dismiss();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// The positive button exists only after the dialog is shown, so styling waits until
		// onStart.
		Button b = ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
		b.setBackgroundResource(R.drawable.btn_dialog);
	}

	@Override 
	public void onDestroyView() {
		// This keeps a retained dialog from dismissing itself when its view is destroyed on
		// recreation.
		if(getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}
	
}
