/*
 * Holds one parameter line from a parameters file: the inherited comment flag, a name in
 * definition, a linked RaveDefinition, default and current values, and three position and length
 * integers. It is a plain bean with no logic. RaveParameterSet.parseLine fills only the comment
 * flag and definition, so the other fields stay null or zero until some caller sets them.
 */
package com.cylevia.parsers.parameter.parser;

import com.cylevia.parsers.rave.parser.RaveDefinition;

public class RaveParameter extends BaseRaveParameter {

	private RaveDefinition raveDefinition;
	private String defaultValue;
	private String value;
	/**
	 * Set by RaveParameterSet.parseLine to regex group 4, the identifier at the start of the line.
	 * For example, "max_duty = 10 #D> text" gives "max_duty".
	 */
	private String definition;
	private int startOffset;
	private int variableLenght;
	private int lineLenght;
	
	public String getDefinition() {
		return definition;
	}

	public void setDefinition(String definition) {
		this.definition = definition;
	}
	
	public RaveDefinition getRaveDefinition() {
		return raveDefinition;
	}

	public void setRaveDefinition(RaveDefinition raveDefinition) {
		this.raveDefinition = raveDefinition;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public int getStartOffset() {
		return startOffset;
	}

	public void setStartOffset(int startOffset) {
		this.startOffset = startOffset;
	}

	public int getVariableLenght() {
		return variableLenght;
	}

	public void setVariableLenght(int variableLenght) {
		this.variableLenght = variableLenght;
	}

	public int getLineLenght() {
		return lineLenght;
	}

	public void setLineLenght(int lineLenght) {
		this.lineLenght = lineLenght;
	}	
}
