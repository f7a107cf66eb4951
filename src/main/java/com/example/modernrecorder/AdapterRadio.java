/*
 * Supplies rows for a single-choice list dialog, each showing a ModelRadio's name beside a radio
 * button that mirrors its isSelected flag. A new row is inflated once and its views are cached in
 * a ViewHolder in the view tag. Reused rows skip inflation and font loading but are fully rebound.
 */
package com.example.modernrecorder;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.pelravo.modernrecorderfree.R;

import java.util.ArrayList;

public class AdapterRadio extends ArrayAdapter<ModelRadio> {
	protected static class ViewHolder {
		protected TextView title;
		protected RadioButton radio;
	}

	// FIELDS
	private final ArrayList<ModelRadio> array;

	// CONSTRUCTOR
	public AdapterRadio(Context context, int row, ArrayList<ModelRadio> array) {
		super(context, row, array);
		this.array = array;
	}

	// GETTERS
	public ArrayList<ModelRadio> getItems() {
		return array;
	}

	// LIST
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;

		if (rowView == null) {
			ViewHolder holder = new ViewHolder();
			rowView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_radio_row, parent, false);

			holder.title = (TextView) rowView.findViewById(R.id.dialog_radio_row_name);
			holder.radio = (RadioButton) rowView.findViewById(R.id.dialog_radio_row_radio);

			Typeface light = Typeface.createFromAsset(getContext().getAssets(), "Roboto-Light.ttf");
			holder.title.setTypeface(light);

			rowView.setTag(holder);
		}

		ViewHolder holder = (ViewHolder) rowView.getTag();

		ModelRadio item = getItem(position);
		holder.title.setText(item.getName());
		// Set on every bind, not only for new rows, because a recycled row may still show the
		// checked state of the item it held before.
		holder.radio.setChecked(item.isSelected());

		return rowView;
	}
}
