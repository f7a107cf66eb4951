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

public class DialogPrefsExtension extends DialogFragment implements AdapterView.OnItemClickListener {
	
	private SharedPreferences preferences;
	
	private AdapterRadio mAdapterRadio;
	
	public static DialogPrefsExtension newInstance() {
		DialogPrefsExtension fragment = new DialogPrefsExtension();
		fragment.setRetainInstance(true);
		return fragment;
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		final ArrayList<ModelRadio> array = new ArrayList<ModelRadio>();
		array.add(new ModelRadio("MP4", false));
		array.add(new ModelRadio("WAV", false));
		array.get(preferences.getInt("EXTENSION", 0)).setSelected(true);
		
		mAdapterRadio = new AdapterRadio(getActivity(), R.layout.dialog_radio_row, array);
	}
	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_radio, null);
		AlertDialog.Builder DIALOG_BUILDER = new AlertDialog.Builder(getActivity());
		DIALOG_BUILDER.setView(v);
		DIALOG_BUILDER.setPositiveButton(R.string.settings_source_neutral, null);

		Typeface Roboto_Light = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Light.ttf");
		
		((ImageView) v.findViewById(R.id.dialog_radio_icon)).setImageResource(R.drawable.ic_action_settings);
		
		TextView tv_title = (TextView) v.findViewById(R.id.dialog_radio_title);
		tv_title.setText(R.string.settings_extension_title);
		tv_title.setTypeface(Roboto_Light);
	
		ListView list = (ListView) v.findViewById(R.id.dialog_radio_list);
		list.setOnItemClickListener(this);
		list.setAdapter(mAdapterRadio);
		
		return DIALOG_BUILDER.create();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		SharedPreferences.Editor EDITOR = preferences.edit();
		EDITOR.putInt("EXTENSION", position);
		EDITOR.commit();
		this.dismiss();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		Button b = ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
		b.setBackgroundResource(R.drawable.btn_dialog);
	}

	@Override 
	public void onDestroyView() {
		if(getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}
	
}
