/*
 * Reads one recording's details off the UI thread and then fills its list row on the UI thread.
 * The row keeps its position so that a late result does not overwrite a row that now shows another
 * file.
 */
package com.example.modernrecorder;

import android.os.AsyncTask;

public class LoaderRecords extends AsyncTask<ModelFile, Void, ModelFile> {
	// FIELDS
	private final AdapterFiles.ViewHolder holder;
	/**
	 * The holder's position at the time the task started, compared again when the task finishes.
	 */
	private final int position;

	// CONSTRUCTOR
	public LoaderRecords(AdapterFiles.ViewHolder holder, int position) {
		this.holder = holder;
		this.position = position;
	}

	// LOADING
	@Override
	protected ModelFile doInBackground(ModelFile... items) {
		// Only the first argument is loaded, so each task handles exactly one file.
		items[0].load();
		return items[0];
	}

	@Override
	protected void onPostExecute(ModelFile item) {
		// The row may show another recording by now
		if (holder.position == position) {
			// Fields are written only if the holder still carries the position this task started
			// with, and otherwise the result is dropped.
			holder.icon.setImageResource(item.getIcon());
			holder.date.setText(item.getDate());
			holder.size.setText(item.getSize());
			holder.duration.setText(item.getDuration());
		}
	}
}
