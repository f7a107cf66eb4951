/*
 * Shows a message passed in through newInstance in a one-button alert. The instance is retained
 * across configuration changes, and the button is styled once the dialog is shown.
 */
package com.example.modernrecorder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.Button;

import com.pelravo.modernrecorderfree.R;

public class DialogPrefsAlert extends DialogFragment {
	
	public static DialogPrefsAlert newInstance(String message) {
		DialogPrefsAlert fragment = new DialogPrefsAlert();
		Bundle bundle = new Bundle();
		// Keeping the message in the arguments lets onCreateDialog read it again whenever the
		// dialog is rebuilt.
		bundle.putString("message", message);
		fragment.setArguments(bundle);
		fragment.setRetainInstance(true);
		return fragment;
	}
	
	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		AlertDialog.Builder DIALOG_BUILDER = new AlertDialog.Builder(getActivity());
		DIALOG_BUILDER.setMessage(getArguments().getString("message"));
		DIALOG_BUILDER.setPositiveButton(R.string.settings_alert_positive, null);
		return DIALOG_BUILDER.create();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// The dialog's buttons exist only once it is shown, which is why the styling waits for
		// onStart.
		Button b = ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
		b.setBackgroundResource(R.drawable.btn_dialog);
	}

	@Override 
	public void onDestroyView() {
		// Clearing the dismiss message stops a retained dialog from being dismissed when its view
		// is torn down during recreation.
		if(getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}
}
