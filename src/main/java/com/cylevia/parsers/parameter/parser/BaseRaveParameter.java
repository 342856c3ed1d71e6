/*
 * Common base for parsed parameter-file lines, holding only whether the line was commented out.
 */
package com.cylevia.parsers.parameter.parser;

public class BaseRaveParameter {

	private boolean comment;
	
	public boolean isComment() {
		return comment;
	}
	
	public void setComment(boolean comment) {
		this.comment = comment;
	}
	
}
