/*
 * Lets the user browse folders, create a subfolder and save the chosen folder as the recordings
 * path. It starts at the folder Helper.getFilesDirectory returns and lists that folder's visible
 * subdirectories through getArray, sorted by getComparator. Each list tap or back press replaces
 * FILE and refills the shared adapter. The create button sets isEditMode, and setButtonsVisibility
 * then swaps the path and navigation buttons for the name field with confirm and cancel. The
 * positive button stores FILE's absolute path under the PATH preference key, and because the
 * fragment is retained, FILE, isEditMode and the adapter survive a rebuilt dialog view.
 */
package com.example.modernrecorder;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelravo.modernrecorderfree.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;

public class DialogPrefsFilesDir extends DialogFragment implements DialogInterface.OnClickListener, AdapterView.OnItemClickListener, View.OnClickListener {

	private SharedPreferences preferences;
	
	/**
	 * Folder currently listed; every navigation step replaces it and the positive button saves it.
	 */
	private File FILE;
	/**
	 * True while the new-folder name field and its confirm and cancel buttons replace the path
	 * label and navigation buttons.
	 */
	private boolean isEditMode = false;
	
	private AdapterHomePath mAdapterHomePath;
	private TextView tv_path;
	private EditText et_name;
	private ImageButton ib_back, ib_create, ib_confirm, ib_cancel;
	
	public static DialogPrefsFilesDir newInstance() {
		DialogPrefsFilesDir fragment = new DialogPrefsFilesDir();
		// A retained instance is not recreated on a configuration change, so onCreate runs once
		// and its state and adapter carry over to each new dialog.
		fragment.setRetainInstance(true);
		return fragment;
	}
	
	@Override
    public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		FILE = Helper.getFilesDirectory(getActivity(), preferences);
		// The adapter is built here rather than in onCreateDialog so the listing outlives dialog
		// recreation.
		mAdapterHomePath = new AdapterHomePath(getActivity(), R.layout.dialog_directory_row, getArray(FILE));
		mAdapterHomePath.sort(getComparator());
    }
	@Override    
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_directory, null);
		AlertDialog.Builder DIALOG_BUILDER = new AlertDialog.Builder(getActivity());
		DIALOG_BUILDER.setView(v);
		DIALOG_BUILDER.setPositiveButton(R.string.settings_directory_dialog_positive, this);
		DIALOG_BUILDER.setNegativeButton(R.string.settings_directory_dialog_negative, null);	

		Typeface Roboto_Light = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Light.ttf");
		
		TextView tv_title = (TextView) v.findViewById(R.id.dialog_directory_title);
		tv_title.setTypeface(Roboto_Light);
		
		TextView tv_empty = (TextView) v.findViewById(R.id.dialog_directory_empty);
		tv_empty.setTypeface(Roboto_Light);
		
		ListView list = (ListView) v.findViewById(R.id.dialog_directory_list);
		list.setOnItemClickListener(this);
		list.setEmptyView(tv_empty);
		list.setAdapter(mAdapterHomePath);

		ib_back = (ImageButton) v.findViewById(R.id.dialog_directory_back);
		ib_back.setOnClickListener(this);
		
		ib_create = (ImageButton) v.findViewById(R.id.dialog_directory_create);
		ib_create.setOnClickListener(this);
		
		ib_confirm = (ImageButton) v.findViewById(R.id.dialog_directory_confirm);
		ib_confirm.setOnClickListener(this);
		
		ib_cancel = (ImageButton) v.findViewById(R.id.dialog_directory_cancel);
		ib_cancel.setOnClickListener(this);
		
		tv_path = (TextView) v.findViewById(R.id.dialog_directory_path);
		tv_path.setTypeface(Roboto_Light);
		tv_path.setText(FILE.getName());
		
		String NEW_NAME;
		
		// et_name is non-null only when an earlier dialog view existed for this retained fragment,
		// so a half-typed name carries into the rebuilt view; otherwise the default name is used.
		if(et_name != null) {
			NEW_NAME = et_name.getText().toString();
		} else {
			NEW_NAME = getString(R.string.settings_directory_dialog_new_name_default);
		}

		et_name = (EditText) v.findViewById(R.id.dialog_directory_name);
		et_name.setText(NEW_NAME);
		// Puts the cursor after the restored text.
		et_name.setSelection(NEW_NAME.length());

		setButtonsVisibility();
		
		return DIALOG_BUILDER.create();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// Tapping a row descends into that subdirectory and reloads the list from it.
		FILE = mAdapterHomePath.getItem(position).getFile();

		mAdapterHomePath.clear();
		mAdapterHomePath.addAll(getArray(FILE));
		mAdapterHomePath.sort(getComparator());
		
		tv_path.setText(FILE.getName());

	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.dialog_directory_back:
				// At the filesystem root getParentFile returns null, so back does nothing there.
				if(FILE.getParentFile() != null) {
					FILE = FILE.getParentFile();
					mAdapterHomePath.clear();
					mAdapterHomePath.addAll(getArray(FILE));
					mAdapterHomePath.sort(getComparator());
					tv_path.setText(FILE.getName());
				}

			break;
			case R.id.dialog_directory_create:
				// A folder can only be created inside a writable parent, so edit mode is never
				// entered otherwise.
				if(!FILE.canWrite()) {
					Toast.makeText(getActivity(), getString(R.string.settings_directory_dialog_cant_create), Toast.LENGTH_SHORT).show();
				} else {
					isEditMode = true;
					setButtonsVisibility();
					
					et_name.setText(getString(R.string.settings_directory_dialog_new_name_default));
					// Selecting the whole default name lets the first keystroke replace it.
					et_name.setSelection(0, et_name.getText().toString().length());
					et_name.requestFocusFromTouch();

					InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(et_name, 0);
				}
			break;
			case R.id.dialog_directory_confirm:
				if(!FILE.canWrite()) {
					Toast.makeText(getActivity(), getString(R.string.settings_directory_dialog_cant_create), Toast.LENGTH_SHORT).show();
				} else {
					// Removes backslash, slash, asterisk, colon, question mark, pipe, angle
					// brackets and double quote; a name made only of these becomes empty and the
					// press does nothing.
					String NAME = et_name.getText().toString().replaceAll("[\\\\\\/\\*\\:\\?\\|\\<\\>\"]", "");
					
					if(!NAME.equals("")) {
						File NEW_FILE = new File(FILE.getAbsolutePath(), NAME);
						int i = 1;
						
						// Appends a counter until the name is free: with Music taken it tries
						// Music (1), then Music (2), and so on.
						while(NEW_FILE.exists()) {
							NEW_FILE = new File(FILE.getAbsolutePath(), NAME + " (" + String.valueOf(i) + ")");
							i++;
						}
						
						// On failure the dialog stays in edit mode so the user can retry.
						if(!NEW_FILE.mkdirs()) {
							Toast.makeText(getActivity(), getString(R.string.settings_directory_dialog_cant_create), Toast.LENGTH_SHORT).show();
							break;
						}
						
						isEditMode = false;
						setButtonsVisibility();
						// The new folder goes to the top unsorted; it joins the sorted order on
						// the next reload.
						mAdapterHomePath.insert(new ModelHomePath(NEW_FILE), 0);
						
						InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(et_name.getWindowToken(), 0);
					}
				}
			break;
			case R.id.dialog_directory_cancel:
				isEditMode = false;
				setButtonsVisibility();

				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(et_name.getWindowToken(), 0);
			break;
		}
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// An unwritable folder is not saved and the PATH preference keeps its old value.
		if(!FILE.canWrite()) {
			Toast.makeText(getActivity(), getString(R.string.settings_directory_dialog_cant_select), Toast.LENGTH_SHORT).show();
		} else {
			// Choosing the storage root itself stores a Modern Recorder subfolder path instead;
			// only the path is written here, and no folder is made.
			if(FILE.equals(Environment.getExternalStorageDirectory())) {
				FILE = new File(FILE.getAbsolutePath(), "Modern Recorder");
			}
			SharedPreferences.Editor EDITOR = preferences.edit();
			EDITOR.putString("PATH", FILE.getAbsolutePath());
			EDITOR.commit();
		}
	}
	
	/**
	 * INVISIBLE rather than GONE keeps each view's layout space, so the header does not shift when
	 * edit mode toggles.
	 */
	public void setButtonsVisibility() {
		ib_back.setVisibility(isEditMode ? View.INVISIBLE : View.VISIBLE);
		ib_create.setVisibility(isEditMode ? View.INVISIBLE : View.VISIBLE);
		tv_path.setVisibility(isEditMode ? View.INVISIBLE : View.VISIBLE);
		
		ib_confirm.setVisibility(isEditMode ? View.VISIBLE : View.INVISIBLE);
		ib_cancel.setVisibility(isEditMode ? View.VISIBLE : View.INVISIBLE);
		et_name.setVisibility(!isEditMode ? View.INVISIBLE : View.VISIBLE);
	}
	
	/**
	 * listFiles returns null when the path is not a readable directory, which gives an empty list
	 * and lets the list show its empty view.
	 */
	public static ArrayList<ModelHomePath> getArray(File file) {
		ArrayList<ModelHomePath> array = new ArrayList<ModelHomePath>();
		File[] childs = file.listFiles();

		if(childs != null) {
			for(File child : childs) {
				if(child.isDirectory() && !child.isHidden()) {
					array.add(new ModelHomePath(child));
				}
			}
		}
		return array;
	}
	
	public static Comparator<ModelHomePath> getComparator() {
		return new Comparator<ModelHomePath>() {
			@Override
			@SuppressLint("DefaultLocale")
			public int compare(ModelHomePath item_1, ModelHomePath item_2) {
				// Lower-casing both names makes the order case-insensitive, so Alarms sorts before
				// music.
				return item_1.getName().toLowerCase().compareTo(item_2.getName().toLowerCase());
			}
		};
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// The AlertDialog's buttons exist only once the dialog has been created, so they are
		// styled here rather than in onCreateDialog.
		Button b = ((AlertDialog)getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
		b.setBackgroundResource(R.drawable.btn_dialog);

		Button c = ((AlertDialog)getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE);
		c.setBackgroundResource(R.drawable.btn_dialog);
	}
	
	@Override 
	public void onDestroyView() {
		if(getDialog() != null && getRetainInstance()) {
			// Clearing the dismiss message stops the retained dialog's dismissal message from
			// being sent when its view is torn down on a configuration change.
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}
}
