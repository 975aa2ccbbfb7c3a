package com.syvavex.base.mainhall.createtable;

/**
 * An integer option value with the label it is shown with.
 */
public class NamedInteger {
	private final int val;
	private final String name;

	public NamedInteger(int val, String name) {
		this.val = val;
		this.name = name;
	}

	public int getVal() {
		return val;
	}

	public String getName() {
		return name;
	}
}
