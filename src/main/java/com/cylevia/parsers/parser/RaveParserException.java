/*
 * Parser error or warning that records a file name, a line and a character range, taken from
 * whatever source is at hand: an ANTLR tree node, a token, a RaveObject or explicit numbers. Each
 * constructor fills in what it can and leaves the rest at 0. The createWarning factories build an
 * instance the same way and then set the warning flag.
 */
package com.cylevia.parsers.parser;

import com.cylevia.parsers.rave.parser.BoundaryRecordingTree;
import com.cylevia.parsers.rave.parser.RaveObject;

import org.antlr.runtime.CommonToken;
import org.antlr.runtime.Token;
import org.antlr.runtime.tree.CommonErrorNode;
import org.antlr.runtime.tree.Tree;

public class RaveParserException extends RaveException {

	private static final long serialVersionUID = 5531634658937766419L;

	/**
	 * Leaves the file name null and the line and range at 0.
	 */
	public RaveParserException(String message) {
		super(message);
	}
	/**
	 * A null tree leaves the line and range at 0, and tree kinds other than the two handled below
	 * set only the line.
	 */
	public RaveParserException(String file, Tree t, String message) {
		super(message);
		this.fileName = file;
		if (t != null) {
			this.line = t.getLine();
			// BoundaryRecordingTree supplies its own start and end offsets, which are used
			// unchanged.
			if (t instanceof BoundaryRecordingTree){
				this.charStart = ((BoundaryRecordingTree)t).getStartOffset();
				this.charEnd = ((BoundaryRecordingTree)t).getEndOffset();
			} else if (t instanceof CommonErrorNode) {
				CommonErrorNode e = (CommonErrorNode)t;
				// Error nodes prefer the start and stop tokens of the failed span and fall back to
				// the single offending token. If none is set, the range stays 0.
				if (e.start!=null) this.charStart = ((CommonToken)e.start).getStartIndex();
				else if (e.token!=null) this.charStart = ((CommonToken)e.token).getStartIndex();
				// Stop indexes are inclusive, so one is added to make charEnd exclusive. For
				// example, a token covering characters 10 to 14 gives charStart 10 and charEnd 15.
				if (e.stop!=null) this.charEnd = ((CommonToken)e.stop).getStopIndex()+1;
				else if (e.token!=null) this.charEnd = ((CommonToken)e.token).getStopIndex()+1;
			}
		}
	}
	/**
	 * Only a CommonToken carries character indexes; any other token gives just the line.
	 */
	public RaveParserException(String file, Token t, String message) {
		super(message);
		this.fileName = file;
		if (t != null) {
			this.line = t.getLine();
			if (t instanceof CommonToken){
				this.charStart = ((CommonToken)t).getStartIndex();
				this.charEnd = ((CommonToken)t).getStopIndex()+1;
			} 
		}
	}
	public RaveParserException(String file, RaveObject o, String message) {
		super(message);
		this.fileName = file;
		if (o != null) {
			this.line = o.getLine();
			this.charStart =o.getStartOffset();
			this.charEnd = o.getEndOffset();
		}
	}
	/**
	 * Stores the range exactly as given, without the +1 adjustment used for tokens.
	 */
	public RaveParserException(String file,int line, int charStart, int charEnd,  String message) {
		super(message);
		this.line = line;
		this.fileName = file;
		this.charStart = charStart;
		this.charEnd = charEnd;
	}
	public static RaveParserException createWarning(String file,int line, int charStart, int charEnd, String message) {
		RaveParserException rv = new RaveParserException(file,line,charStart,charEnd,message);
		rv.isWarning = true;
		return rv;
	}
	public static RaveParserException createWarning(String file,Tree token, String message) {
		RaveParserException rv = new RaveParserException(file,token,message);
		rv.isWarning = true;
		return rv;
	}
	/**
	 * These initialisers run after super(message) and before the rest of each constructor body, so
	 * the values the constructors assign are not reset.
	 */
	boolean isWarning = false;
	int line = 0;
	int charStart = 0;
	int charEnd = 0;
	/**
	 * Null when built with the message-only constructor, unlike the base class's empty string.
	 */
	String fileName;
	
	public boolean isWarning() {
		return isWarning;
	}

	public int getLine() {
		return line;
	}
	public int getCharStart() {
		return charStart;
	}
	public int getCharEnd() {
		return charEnd;
	}
	public String getFileName() {
		return fileName;
	}
}
