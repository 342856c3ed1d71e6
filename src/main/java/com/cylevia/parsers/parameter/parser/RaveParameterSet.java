/*
 * Reads a parameters file line by line and turns each recognised line into a RaveParameterTag or a
 * RaveParameter, keeping them in file order. Construct it with the file, call parse, then read
 * getParameters. parse appends to the same list, so calling it twice repeats every entry. Any
 * exception while opening or reading the file ends parse silently and keeps whatever lines were
 * collected up to that point.
 */
package com.cylevia.parsers.parameter.parser;

import com.cylevia.parsers.rave.parser.Ruleset;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses a rave parameters file.
 */
public class RaveParameterSet {
	
	/**
	 * Group 2 captures an optional leading #, and group 4 captures the identifier, which may be
	 * empty. The line must contain #D>. Because group 6 is greedy, the text after the last #D>
	 * lands in groups 9 and 10.
	 */
	public static final Pattern parameterLine = Pattern.compile("(\\s*)(#?)(\\s*)([A-Za-z0-9_.]*)(\\s*)(.*)(#D>)(\\s*)((.*)$)");
	/**
	 * Matches a whole line made of an optional # followed by text in angle brackets. Group 1 is
	 * the #, and group 2 is the bracketed text including the < and >.
	 */
	public static final Pattern tagLine = Pattern.compile("\\s*(#?)\\s*(<(.*)>)\\s*$");

	List<BaseRaveParameter> parameters = new LinkedList<BaseRaveParameter>();
	
	File file;
	Ruleset ruleset = null;
	
	public RaveParameterSet(File f) {
		file = f;
	}
	
	public void parse() {
		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
            	BaseRaveParameter parameter = parseLineSafe(line);
            	// Null means the line matched neither pattern, such as a blank line or a line
            	// without #D>, or that parsing it threw; such lines are dropped.
            	if (parameter != null) {
            		parameters.add(parameter);
            	}
            }
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * If this line starts with # then it will be comment.
	 * If this line starts with a < and has text followed by a > it will be a tag.
	 */
	public BaseRaveParameter parseLine(String lineText) {
		Matcher tagMatch = tagLine.matcher(lineText);
		Matcher lineMatch = parameterLine.matcher(lineText);
		// Tags are tested first, so a line such as "<a #D> b>", which matches both patterns,
		// becomes a tag.
		if (tagMatch.matches()) {
			// Writes groups 0 through 2 of the tag match to standard output.
			for (int i = 0; i < tagMatch.groupCount(); i++) {
				System.out.println(tagMatch.group(i));
			}
			// The tag keeps its angle brackets. For example, "# <section>" gives "<section>" with
			// the comment flag set.
			RaveParameterTag tag = new RaveParameterTag(tagMatch.group(2));
			tag.setComment("#".equals(tagMatch.group(1)));
			return tag;
		} else if (lineMatch.matches()) {
			RaveParameter parameter = new RaveParameter();
			parameter.setComment("#".equals(lineMatch.group(2)));
			parameter.setDefinition(lineMatch.group(4));
			return parameter;
		} else {
			return null;
		}
	}
	/**
	 * Turns any exception thrown while parsing one line into null, so parse treats that line as
	 * unrecognised and moves on to the next.
	 */
	public BaseRaveParameter parseLineSafe(String lineText) {
		try {
			return parseLine(lineText);
		} catch (Exception e) {
			return null;
		}
	}

	public List<BaseRaveParameter> getParameters() {
		return parameters;
	}
	
}
