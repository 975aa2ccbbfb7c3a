package com.syvavex.base.model;

/**
 * One line of a table's chat. A negative sender pid marks a line that no player wrote.
 */
public class ChatLine {
	private final int senderPid;
	private final String senderName;
	private final String text;

	public ChatLine(int senderPid, String senderName, String text) {
		this.senderPid = senderPid;
		this.senderName = senderName;
		this.text = text;
	}

	public int getSenderPid() {
		return senderPid;
	}

	public String getSenderName() {
		return senderName;
	}

	public String getText() {
		return text;
	}
}
