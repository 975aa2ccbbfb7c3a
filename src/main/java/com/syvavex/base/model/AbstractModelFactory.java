package com.syvavex.base.model;

/**
 * Makes the app's own table type; the application names the factory class.
 */
public abstract class AbstractModelFactory {
	public abstract BaseTable createTable(int tid, int tcpConnection);
}
