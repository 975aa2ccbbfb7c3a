/*
 * Holds one process-wide set of web API account values in a single instance created when the class
 * loads, and callers read and set its fields through the accessors. ApiWrapper.requestAction reads
 * the session from it for every call and sends an empty session value while it is null.
 */
package com.syvavex.base.httpserver;

/**
 * Keeps the web API credentials and what the last login answered about the account.
 */
public class HTTPClient {
	private static HTTPClient instance = new HTTPClient();

	private String user;
	private String password;
	/**
	 * Null until set, and sent with each web API action.
	 */
	private String session;
	private boolean emailConfirmed;
	private boolean registrationComplete;

	public static HTTPClient getInstance() {
		return instance;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getSession() {
		return session;
	}

	public void setSession(String session) {
		this.session = session;
	}

	public boolean isEmailConfirmed() {
		return emailConfirmed;
	}

	public void setEmailConfirmed(boolean emailConfirmed) {
		this.emailConfirmed = emailConfirmed;
	}

	public boolean isRegistrationComplete() {
		return registrationComplete;
	}

	public void setRegistrationComplete(boolean registrationComplete) {
		this.registrationComplete = registrationComplete;
	}
}
