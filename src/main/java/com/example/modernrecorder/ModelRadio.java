/*
 * One row of a radio dialog, with a fixed label and a checked state that can change.
 */
package com.example.modernrecorder;

public class ModelRadio {
	// FIELDS
	private final String name;
	private boolean selected;

	// CONSTRUCTOR
	public ModelRadio(String name, boolean selected) {
		this.name = name;
		this.selected = selected;
	}

	// GETTERS
	public String getName() {
		return name;
	}

	public boolean isSelected() {
		return selected;
	}

	// SETTERS
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
