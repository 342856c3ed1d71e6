package com.cylevia.parsers.parameter.parser;

/**
 * One tag line of a parameters file; the text keeps its angle brackets.
 */
public class RaveParameterTag extends BaseRaveParameter {

	/**
	 * Held exactly as read, brackets included, and never reassigned after construction.
	 */
	private final String tag;

	public RaveParameterTag(String tag) {
		this.tag = tag;
	}
}
