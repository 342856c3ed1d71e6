/*
 * Root checked exception whose line, warning and file-name accessors return 0, false and an empty
 * string, for subclasses to override.
 */
package com.cylevia.parsers.parser;

public class RaveException extends Exception {

	private static final long serialVersionUID = -2733702205896583607L;

	public RaveException(String message) {
		super(message);
	}

	public int getLine() {
		return 0;
	}

	public boolean isWarning() {
		return false;
	}

	public String getFileName() {
		return "";
	}
}
