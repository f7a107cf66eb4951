/*
 * Asks the user to confirm deleting a set of ModelFile entries picked in a FragmentRecordings
 * screen. newInstance stores the list in the arguments and makes that fragment the target. On the
 * positive button, onClick hands the list to IntentServiceDelete, drops the same entries from the
 * target's list and ends its action mode. The instance is retained, and onDestroyView keeps the
 * dialog open across configuration changes.
 */
package com.example.modernrecorder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelravo.modernrecorderfree.R;

import java.util.ArrayList;

public class DialogDelete extends DialogFragment implements DialogInterface.OnClickListener {
	// SINGLE OBJECTS
	public static DialogDelete newInstance(Fragment fragment, ArrayList<ModelFile> selected) {
		DialogDelete dialog = new DialogDelete();
		Bundle bundle = new Bundle();

		// Read back under the same key in onClick; ModelFile must be Parcelable for this call to
		// compile.
		bundle.putParcelableArrayList("selected", selected);

		dialog.setArguments(bundle);
		dialog.setRetainInstance(true);
		dialog.setTargetFragment(fragment, 0);

		return dialog;
	}

	// DIALOG
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// INITIALIZE
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_delete, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(view);
		builder.setPositiveButton(R.string.dialog_delete_positive, this);
		// A null listener means the negative button just closes the dialog, so onClick only runs
		// for the positive button.
		builder.setNegativeButton(R.string.dialog_delete_negative, null);

		// DECORATE
		Typeface light = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Light.ttf");

		TextView tv_title = (TextView) view.findViewById(R.id.dialog_delete_title);
		tv_title.setTypeface(light);

		TextView tv_content = (TextView) view.findViewById(R.id.dialog_delete_content);
		tv_content.setTypeface(light);

		return builder.create();
	}

	// OPERATIONS
	@Override
	public void onClick(DialogInterface dialog, int which) {
		ArrayList<ModelFile> selected = getArguments().getParcelableArrayList("selected");

		Intent intent = new Intent(getActivity(), IntentServiceDelete.class);
		intent.putExtra("selected", selected);
		getActivity().startService(intent);

		// Uses the same list that was sent to the service, so the rows removed from the screen
		// match the files sent for deletion.
		getFragment().removeItems(selected);
		getFragment().getActionMode().finish();
	}

	// SYSTEM
	@Override
	public void onStart() {
		super.onStart();

		Button positive = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
		positive.setBackgroundResource(R.drawable.btn_dialog);

		Button negative = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE);
		negative.setBackgroundResource(R.drawable.btn_dialog);
	}

	@Override
	public void onDestroyView() {
		// HANDLE DIALOG ROTATION
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}

		super.onDestroyView();
	}

	// GETTERS
	public FragmentRecordings getFragment() {
		return (FragmentRecordings) getTargetFragment();
	}
}
