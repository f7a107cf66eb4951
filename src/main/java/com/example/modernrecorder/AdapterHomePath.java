/*
 * Supplies rows for a directory picker list, each inflated from dialog_directory_row and showing
 * one ModelHomePath's name in Roboto Light. Reused rows keep their ViewHolder in the view tag, so
 * inflation, view lookup and font loading happen only for new rows, while every call rebinds the
 * text.
 */
package com.example.modernrecorder;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelravo.modernrecorderfree.R;

import java.util.ArrayList;

public class AdapterHomePath extends ArrayAdapter<ModelHomePath> {
	protected static class ViewHolder {
		protected TextView file_name;
	}

	// FIELDS
	private final ArrayList<ModelHomePath> array;

	// CONSTRUCTOR
	public AdapterHomePath(Context context, int row, ArrayList<ModelHomePath> array) {
		super(context, row, array);
		this.array = array;
	}

	// GETTERS
	public ArrayList<ModelHomePath> getItems() {
		// Returns the same list the adapter was built with, so edits made through it change what
		// the list shows once the adapter is notified.
		return array;
	}

	// LIST
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;

		if (rowView == null) {
			ViewHolder holder = new ViewHolder();
			rowView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_directory_row, parent, false);

			holder.file_name = (TextView) rowView.findViewById(R.id.dialog_select_folder_row_name);
			
			Typeface light = Typeface.createFromAsset(getContext().getAssets(), "Roboto-Light.ttf");
			holder.file_name.setTypeface(light);

			rowView.setTag(holder);
		}

		ViewHolder holder = (ViewHolder) rowView.getTag();

		ModelHomePath item = getItem(position);
		holder.file_name.setText(item.getName());

		return rowView;
	}
}
