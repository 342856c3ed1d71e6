/*
 * Writes text to a Writer while tracking an indent depth. writeNewline emits a newline followed by
 * the options' indent string once per level, and every mutating method returns this so calls can
 * be chained.
 */
package com.cylevia.parsers.parser;

import java.io.IOException;
import java.io.Writer;

public class RaveFormatter {

	private int indent = 0;
	private Writer writer;
	public RaveFormatter(Writer wr) {
		writer = wr;
	}
	public RaveFormatter increaseIndent() {
		indent++;

		return this;
	}
	/**
	 * There is no lower bound. Below zero the loop in writeNewline does not run, so no indent is
	 * written.
	 */
	public RaveFormatter decreaseIndent() {
		indent--;

		return this;
	}
	public int getIndent() {
		return indent;
	}
	public RaveFormatter writeNewline(RaveFormattingOptions options) throws IOException {
		writer.write("\n");
		String istr = options.getIndentString();
		
		for (int i = 0; i < indent; i++) {
			writer.write(istr);
		}
		// Flushes only here; text passed to write is not flushed until the next newline.
		writer.flush();
		return this;
	}
	public RaveFormatter write(String str) throws IOException {
		writer.write(str);
		return this;
	}
}
