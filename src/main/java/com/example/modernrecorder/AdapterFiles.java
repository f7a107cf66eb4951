/*
 * Binds a list of ModelFile items to recording rows, reusing row views through a tag-held holder.
 * Each row's background and name style come from the item's selected and playing state. Rows whose
 * metadata is not loaded yet show placeholders and start a LoaderRecords task with the holder and
 * position, which supplies the date, size, duration and icon. getSelected filters the same backing
 * list.
 */
package com.example.modernrecorder;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelravo.modernrecorderfree.R;

import java.util.ArrayList;

public class AdapterFiles extends ArrayAdapter<ModelFile> {
	/**
	 * Cached in the row's tag so recycled rows skip findViewById; position is the item the row
	 * shows now and is handed to LoaderRecords with the holder.
	 */
	protected static class ViewHolder {
		protected ImageView icon;
		protected TextView name, date, size, duration;
		protected int position;
	}

	// FIELDS
	private final ArrayList<ModelFile> array;
	private final Typeface typeface;

	// CONSTRUCTOR
	public AdapterFiles(Context context, int row, ArrayList<ModelFile> array, Typeface typeface) {
		super(context, row, array);
		this.array = array;
		this.typeface = typeface;
	}

	// GETTERS
	public ArrayList<ModelFile> getItems() {
		return array;
	}

	/**
	 * Builds a new list on each call, in list order; it is empty when nothing is selected.
	 */
	public ArrayList<ModelFile> getSelected() {
		ArrayList<ModelFile> selected = new ArrayList<ModelFile>();

		for (ModelFile item : array) {
			if (item.isSelected()) {
				selected.add(item);
			}
		}

		return selected;
	}

	// LIST
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;

		// Inflated only when there is no recycled view. The typefaces of date, size and duration
		// never change, so they are set once here; the name's style depends on the item and is set
		// on every call.
		if (rowView == null) {
			ViewHolder holder = new ViewHolder();
			rowView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_recordings_row, parent, false);

			holder.icon = (ImageView) rowView.findViewById(R.id.icon);
			holder.name = (TextView) rowView.findViewById(R.id.name);
			holder.date = (TextView) rowView.findViewById(R.id.date);
			holder.size = (TextView) rowView.findViewById(R.id.length);
			holder.duration = (TextView) rowView.findViewById(R.id.duration);

			holder.date.setTypeface(typeface);
			holder.size.setTypeface(typeface);
			holder.duration.setTypeface(typeface);

			rowView.setTag(holder);
		}

		ViewHolder holder = (ViewHolder) rowView.getTag();

		ModelFile item = getItem(position);
		holder.position = position;

		// Both branches set the background, so a recycled row never keeps the previous item's
		// highlight.
		if (item.isSelected()) {
			rowView.setBackgroundColor(getContext().getResources().getColor(R.color.selected));
		} else {
			rowView.setBackgroundResource(android.R.drawable.list_selector_background);
		}

		if (item.isPlaying()) {
			holder.name.setTypeface(typeface, Typeface.BOLD);
		} else {
			holder.name.setTypeface(typeface, Typeface.NORMAL);
		}

		holder.name.setText(item.getName());

		// A null date means the metadata is not loaded yet. Every getView call for such a row
		// starts another loader while placeholders are shown.
		if (item.getDate() == null) {
			new LoaderRecords(holder, position).execute(item);

			holder.icon.setImageResource(R.drawable.ic_list_unknown);
			holder.date.setText(getContext().getString(R.string.recordings_list_loading));
			// Cleared so a recycled row does not show the previous item's size and duration.
			holder.size.setText("");
			holder.duration.setText("");
		} else {
			holder.icon.setImageResource(item.getIcon());
			holder.date.setText(item.getDate());
			holder.size.setText(item.getSize());
			holder.duration.setText(item.getDuration());
		}

		return rowView;
	}
}
