/*
 * Subclass of RaveException carrying only a message, with the base defaults for line, warning and
 * file name.
 */
package com.cylevia.parsers.parser;

public class RaveEvaluationException extends RaveException {

	private static final long serialVersionUID = 8536630503127978750L;

	public RaveEvaluationException(String message) {
		super(message);
	}
}
