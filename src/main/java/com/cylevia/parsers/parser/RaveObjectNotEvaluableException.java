/*
 * Exception whose message quotes the given name; for example, foo gives: Object "foo" is not
 * evaluable.
 */
package com.cylevia.parsers.parser;

public class RaveObjectNotEvaluableException extends RaveException {

	private static final long serialVersionUID = 1993965291059818978L;
	
	public RaveObjectNotEvaluableException(String objectName) {
		super("Object \"" + objectName + "\" is not evaluable.");
	}
}
