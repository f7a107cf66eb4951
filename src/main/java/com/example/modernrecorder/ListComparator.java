/*
 * Returns a comparator for sorting recordings, chosen by an int sort code. 0 sorts by name, 2 by
 * size, and every other value by modification time.
 */
package com.example.modernrecorder;

import java.util.Comparator;

public class ListComparator {
	// SORT_BY: 0 name A to Z, 1 latest first, 2 largest first
	public static Comparator<ModelFile> getComparator(int sortBy) {
		switch (sortBy) {
		case 0:
			return new Comparator<ModelFile>() {
				@Override
				public int compare(ModelFile item_1, ModelFile item_2) {
					// The comparison ignores case and uses the name without its extension, so
					// "b.wav" sorts before "C.mp4".
					return item_1.getName().compareToIgnoreCase(item_2.getName());
				}
			};
		case 2:
			return new Comparator<ModelFile>() {
				@Override
				public int compare(ModelFile item_1, ModelFile item_2) {
					// The operands are swapped to sort in descending order, so a 2048-byte file
					// comes before a 512-byte one.
					return Long.valueOf(item_2.getFile().length()).compareTo(item_1.getFile().length());
				}
			};
		// This covers code 1 and any unknown code, which all sort newest first.
		default:
			return new Comparator<ModelFile>() {
				@Override
				public int compare(ModelFile item_1, ModelFile item_2) {
					return Long.valueOf(item_2.getFile().lastModified()).compareTo(item_1.getFile().lastModified());
				}
			};
		}
	}
}
