/*
 * Wraps one recording file and the strings its list row shows. load fills the icon, size, duration
 * and date, and it does file and media work, so callers run it in the background. Parcelable
 * support writes these strings out and restores them without loading again. The playing flag is
 * not parcelled and comes back false.
 */
package com.example.modernrecorder;

import android.annotation.SuppressLint;
import android.media.MediaMetadataRetriever;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelravo.modernrecorderfree.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ModelFile implements Parcelable {
	// FIELDS
	private File file;
	/**
	 * These stay null until load runs or a parcel restores them.
	 */
	private String date, size, duration;
	private int icon;
	private boolean selected, playing;

	// CONSTRUCTOR
	public ModelFile(File file) {
		this.file = file;
	}

	// LOADING (off the UI thread, by LoaderRecords)
	@SuppressLint("SimpleDateFormat")
	public void load() {
		String name = file.getName();
		// The icon follows the file extension: .wav and .3gp get their own icons and any other
		// name gets the mp4 icon, so "a.m4a" shows the mp4 icon.
		icon = name.endsWith(".wav") ? R.drawable.ic_list_wav : name.endsWith(".3gp") ? R.drawable.ic_list_3gp : R.drawable.ic_list_mp4;
		size = Helper.getSize(file.length());

		// The duration stays 0 when the file has no readable duration metadata.
		int millis = 0;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		// An unreadable file or a non-numeric duration raises a RuntimeException, which is caught
		// so the rest of the row still loads.
		try {
			retriever.setDataSource(file.getAbsolutePath());
			String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			millis = value != null ? Integer.parseInt(value) : 0;
		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
			try {
				// The retriever is released in every case, including after a failure.
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		duration = Helper.getDuration(millis);

		// The modification time is formatted to the minute in the device's default time zone.
		date = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(file.lastModified()));
	}

	// GETTERS
	public File getFile() {
		return file;
	}

	public String getName() {
		String name = file.getName();
		// Only the last extension is removed, and dot > 0 keeps names that start with a dot whole:
		// "a.b.wav" becomes "a.b" and ".wav" stays ".wav".
		int dot = name.lastIndexOf(".");
		return dot > 0 ? name.substring(0, dot) : name;
	}

	public String getDate() {
		return date;
	}

	public String getSize() {
		return size;
	}

	public String getDuration() {
		return duration;
	}

	public int getIcon() {
		return icon;
	}

	public boolean isSelected() {
		return selected;
	}

	public boolean isPlaying() {
		return playing;
	}

	// SETTERS
	public void setFile(File file) {
		// Only the file changes here, and the loaded strings and icon keep their old values until
		// load runs again.
		this.file = file;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	// PARCELABLE
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order must match the read order in createFromParcel. The playing flag is not
		// written.
		out.writeString(file.getAbsolutePath());
		out.writeString(date);
		out.writeString(size);
		out.writeString(duration);
		out.writeInt(icon);
		out.writeInt(selected ? 1 : 0);
	}

	public static final Parcelable.Creator<ModelFile> CREATOR = new Parcelable.Creator<ModelFile>() {
		@Override
		public ModelFile createFromParcel(Parcel in) {
			ModelFile item = new ModelFile(new File(in.readString()));
			item.date = in.readString();
			item.size = in.readString();
			item.duration = in.readString();
			item.icon = in.readInt();
			item.selected = in.readInt() == 1;
			return item;
		}

		@Override
		public ModelFile[] newArray(int size) {
			return new ModelFile[size];
		}
	};
}
