/*
 * Holds one file path and reports its last path segment as its name.
 */
package com.example.modernrecorder;

import java.io.File;

public class ModelHomePath {
	// FIELDS
	private final File file;

	// CONSTRUCTOR
	public ModelHomePath(File file) {
		this.file = file;
	}

	// GETTERS
	public String getName() {
		return file.getName();
	}

	public File getFile() {
		return file;
	}
}
