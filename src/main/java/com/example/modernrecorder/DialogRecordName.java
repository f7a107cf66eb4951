/*
 * Asks for a recording name in a dialog, prefilled with a default name, and passes a cleaned-up
 * name to the target recorder fragment's startRecording when the positive button is pressed. The
 * instance is retained, so the field reference and its text survive when the dialog is rebuilt.
 */
package com.example.modernrecorder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelravo.modernrecorderfree.R;

public class DialogRecordName extends DialogFragment implements DialogInterface.OnClickListener {
	
	private EditText et;
	
	public static DialogRecordName newInstance(Fragment parent) {
		DialogRecordName fragment = new DialogRecordName();
		fragment.setTargetFragment(parent, 0);
		// Retaining keeps et alive across recreation, which onCreateDialog relies on.
		fragment.setRetainInstance(true);
	    
	    return fragment;
	}

	@Override    
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_record_name, null);
		AlertDialog.Builder DIALOG_BUILDER = new AlertDialog.Builder(getActivity());
		DIALOG_BUILDER.setView(v);
		DIALOG_BUILDER.setPositiveButton(R.string.dialog_record_name_positive, this);
		DIALOG_BUILDER.setNegativeButton(R.string.dialog_record_name_negative, null);	
		
		Typeface Roboto_Light = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Light.ttf");

		TextView tv_title = (TextView) v.findViewById(R.id.dialog_record_name_title);
		tv_title.setTypeface(Roboto_Light);
		
		String NEW_NAME;
		
		// et is non-null only when the dialog is being rebuilt, so text the user typed is carried
		// over.
		if(et != null) {
			NEW_NAME = et.getText().toString();
		} else {
			NEW_NAME = Helper.getDefaultName();
		}
		
		et = (EditText) v.findViewById(R.id.dialog_record_name_field);
		et.setText(NEW_NAME);
		// Puts the cursor at the end of the prefilled name.
		et.setSelection(NEW_NAME.length());
		
		return DIALOG_BUILDER.create();
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Strips \ / * : ? | < > and ", so "a:b?" becomes "ab".
		String NAME = et.getText().toString().replaceAll("[\\\\\\/\\*\\:\\?\\|\\<\\>\"]", "");

		// A name that is empty after stripping falls back to the default.
		if(NAME.equals("")) {
			NAME = Helper.getDefaultName();
		}
		
		getParent().startRecording(NAME);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// The dialog's buttons exist only once it is shown, which is why this styling happens in
		// onStart.
		Button b = ((AlertDialog)getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
		b.setBackgroundResource(R.drawable.btn_dialog);
		
		Button c = ((AlertDialog)getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE);
		c.setBackgroundResource(R.drawable.btn_dialog);
	}
	
	@Override 
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getDialog().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}
	
	@Override 
	public void onDestroyView() {
		if(getDialog() != null && getRetainInstance()) {
			// Clearing the dismiss message stops the retained dialog from being dismissed when its
			// view is destroyed on recreation.
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}
	
	public FragmentRecorder getParent() {
		// The cast fails if the target is not a FragmentRecorder.
		return (FragmentRecorder) getTargetFragment();
	}
	
}
