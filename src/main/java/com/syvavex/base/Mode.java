package com.syvavex.base;

/**
 * What the account may play, set from the web login's answer: only free tables, or paid ones
 * too.
 */
public enum Mode {
	ONLY_FREE, PAID;

	private static Mode currentMode = ONLY_FREE;

	public static Mode getCurrentMode() {
		return currentMode;
	}

	/**
	 * @param mode the login answer's "mode": "paid" allows paid tables, anything else is free only
	 */
	public static void setCurrentMode(String mode) {
		currentMode = "paid".equals(mode) ? PAID : ONLY_FREE;
	}
}
