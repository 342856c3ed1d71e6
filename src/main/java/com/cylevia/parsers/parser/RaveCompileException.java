/*
 * Compile error that records the source line it refers to and can be marked as a warning after
 * construction, replacing the base class's fixed zero line and false warning.
 */
package com.cylevia.parsers.parser;

public class RaveCompileException extends RaveException {

	private static final long serialVersionUID = -2733702205896583607L;


	private int line;

	private boolean warning;

	public RaveCompileException(String message, int line) {
		super(message);
		this.line = line;
	}

	public void setWarning(boolean warning) {
		this.warning = warning;
	}

	public int getLine() {
		return line;
	}
	public boolean isWarning() {
		return warning;
	}
}
