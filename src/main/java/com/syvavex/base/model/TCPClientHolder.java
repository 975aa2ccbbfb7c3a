package com.syvavex.base.model;

import android.util.SparseArray;

/**
 * Every TCP client of the process, by id. Screens pass the id on, so a screen finds its
 * connection again; ids live only as long as the process.
 */
public class TCPClientHolder {
	private static final SparseArray<TCPClient> clients = new SparseArray<TCPClient>();
	private static int lastId = 0;

	/**
	 * @return false until the first client of this process was made
	 */
	public static synchronized boolean isInitialized() {
		return lastId > 0;
	}

	/**
	 * Makes a new, unconnected client with a new id.
	 */
	public static synchronized TCPClient generateTCPClient() {
		TCPClient client = new TCPClient(++lastId);
		clients.put(client.getId(), client);
		return client;
	}

	/**
	 * @return the client or null for an unknown id
	 */
	public static synchronized TCPClient getTCPClient(int id) {
		return clients.get(id);
	}
}
