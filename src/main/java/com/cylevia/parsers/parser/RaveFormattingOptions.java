/*
 * Bundle of layout settings: an indent string, four spaces by default; where to break around a
 * definition's equals sign; whether to break after then and else; and whether to keep whitespace.
 * RaveFormatter reads the indent string. Setters return this so settings can be chained, and copy
 * gives a separate instance with the same values.
 */
package com.cylevia.parsers.parser;

public class RaveFormattingOptions {

	/**
	 * Where a newline goes relative to a token, or None for no newline.
	 */
	public enum Position {
		None,
		Before,
		After
	}
	
	/**
	 * Written once per indent level by RaveFormatter.writeNewline, so with this default two levels
	 * give eight spaces.
	 */
	private String indent = "    ";
	private Position newlineAtDefinitionEqual = Position.After;
	private boolean newlineAfterThenElse = false;
	private boolean keepWhitespace = false;

	/**
	 * Copies field by field. Every field is a String, an enum value or a boolean, so the copy
	 * shares nothing that can be changed in place.
	 */
	public RaveFormattingOptions copy() {
		RaveFormattingOptions rv = new RaveFormattingOptions();

		rv.indent = this.indent;
		rv.newlineAtDefinitionEqual = this.newlineAtDefinitionEqual;
		rv.newlineAfterThenElse = this.newlineAfterThenElse;
		rv.keepWhitespace = this.keepWhitespace;

		return rv;
	}
	
	public String getIndentString() {
		return indent;
	}
	
	public RaveFormattingOptions setIndentString(String indent) {
		this.indent = indent;
		
		return this;
	}

	public RaveFormattingOptions setNewlineAtDefinitionEqual(Position newlineAtDefinitionEqual) {
		this.newlineAtDefinitionEqual = newlineAtDefinitionEqual;
		
		return this;
	}

	public Position getNewlineAtDefinitionEqual() {
		return newlineAtDefinitionEqual;
	}

	public RaveFormattingOptions setNewlineAfterThenElse(boolean newlineAfterThenElse) {
		this.newlineAfterThenElse = newlineAfterThenElse;

		return this;
	}
	
	public boolean isNewlineAfterThenElse() {
		return newlineAfterThenElse;
	}

	public RaveFormattingOptions setKeepWhitespace(boolean keepWhitespace) {
		this.keepWhitespace = keepWhitespace;

		return this;
	}

	public boolean isKeepWhitespace() {
		return keepWhitespace;
	}
}
