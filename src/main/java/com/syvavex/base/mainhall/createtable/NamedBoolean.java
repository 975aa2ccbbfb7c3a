package com.syvavex.base.mainhall.createtable;

/**
 * A boolean option value with the label it is shown with.
 */
public class NamedBoolean {
	private final boolean val;
	private final String name;

	public NamedBoolean(boolean val, String name) {
		this.val = val;
		this.name = name;
	}

	public boolean getVal() {
		return val;
	}

	public String getName() {
		return name;
	}
}
