/*
 * Asks for a new name for a recording and renames its file on disk. The item arrives in the
 * arguments, and the target fragment is the recordings list, whose action mode is finished after
 * every press of the positive button. Input is stripped of characters that file names reject and
 * keeps the old extension. Helper.getNewFile supplies the destination, and the item takes the new
 * file only if the rename succeeds. The instance is retained, so typed text survives rotation.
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

import java.io.File;

public class DialogEdit extends DialogFragment implements DialogInterface.OnClickListener {
	// FIELDS
	private ModelFile ITEM;
	/**
	 * Outlives the dialog because the instance is retained; onCreateDialog reads it before
	 * replacing it.
	 */
	private EditText et;

	// SINGLE OBJECTS
	public static DialogEdit newInstance(Fragment fragment, ModelFile item) {
		DialogEdit dialog = new DialogEdit();
		Bundle bundle = new Bundle();

		bundle.putParcelable("item", item);

		dialog.setArguments(bundle);
		dialog.setRetainInstance(true);
		// The request code 0 is not read here; getFragment casts this target to
		// FragmentRecordings.
		dialog.setTargetFragment(fragment, 0);

		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ITEM = getArguments().getParcelable("item");
	}

	// DIALOG
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// INITIALIZE
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_edit, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(view);
		builder.setPositiveButton(R.string.dialog_edit_positive, this);
		// A null listener means the negative button only dismisses the dialog.
		builder.setNegativeButton(R.string.dialog_edit_negative, null);

		// DECORATE
		Typeface light = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Light.ttf");

		TextView tv_title = (TextView) view.findViewById(R.id.dialog_edit_title);
		tv_title.setTypeface(light);

		// On first creation et is null and the item's name is used; after rotation the text typed
		// into the old field carries over.
		String s = et != null ? et.getText().toString() : ITEM.getName();
		et = (EditText) view.findViewById(R.id.dialog_edit_field);
		et.setText(s);
		// Places the cursor after the last character.
		et.setSelection(s.length());

		return builder.create();
	}

	// OPERATIONS
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Removes \ / * : ? | < > and ", so "a/b?c" becomes "abc".
		String NEW_NAME = et.getText().toString().replaceAll("[\\\\\\/\\*\\:\\?\\|\\<\\>\"]", "");

		// Nothing is renamed when the name is empty after stripping or unchanged, but the action
		// mode is still finished.
		if (NEW_NAME.equals("")) { // Nothing to do
			getFragment().getActionMode().finish();
		} else if (ITEM.getName().equals(NEW_NAME)) { // Nothing to do
			getFragment().getActionMode().finish();
		} else { // Modify everything
			File FILE_FROM = ITEM.getFile();
			String FILE_FROM_NAME = FILE_FROM.getName();
			// The extension is taken from the last dot on, dot included: "memo.3gp" gives ".3gp".
			String EXTENSION = FILE_FROM_NAME.substring(FILE_FROM_NAME.lastIndexOf("."), FILE_FROM_NAME.length());
			File FILE_TO = Helper.getNewFile(FILE_FROM.getParent(), NEW_NAME, EXTENSION);

			// renameTo returns false on failure, and the item then keeps its old file.
			if (FILE_FROM.renameTo(FILE_TO)) {
				ITEM.setFile(FILE_TO);
			}

			getFragment().getActionMode().finish();
		}
	}

	// SYSTEM
	@Override
	public void onStart() {
		super.onStart();

		// The AlertDialog's buttons exist only once the dialog is shown, so they are styled here
		// and not in onCreateDialog.
		Button positive = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
		positive.setBackgroundResource(R.drawable.btn_dialog);

		Button negative = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE);
		negative.setBackgroundResource(R.drawable.btn_dialog);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Opens the soft keyboard together with the name field.
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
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
