package com.cylevia.parsers.codegen;

import com.cylevia.parsers.parser.RaveException;
import com.cylevia.parsers.rave.parser.RaveObject;

/**
 * Exception describing a generation problem with Rave code.
 */
public class RaveCodeGenerationException extends RaveException {

	/**
	 * Changing this value breaks deserialization of instances serialized with the current value.
	 */
	private static final long serialVersionUID = 4936995946557836126L;

	// TODO: Extend the exception to handle sub-expressions.
	
	/**
	 * Constructs a new instance of <code>RaveCodeGenerationException</code> with a
	 * message and the object causing the exception.
	 * 
	 * @param obj the object causing the exception.
	 * @param message the message describing the error.
	 */
	public RaveCodeGenerationException(RaveObject obj, String message) {
		// The object is accepted but not stored, so callers cannot retrieve it from the exception.
		super(message);
	}
}
