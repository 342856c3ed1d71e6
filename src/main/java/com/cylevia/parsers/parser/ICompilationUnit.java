/*
 * Contract for objects that expose their RaveCodeModel source input.
 */
package com.cylevia.parsers.parser;

import com.cylevia.parsers.rave.parser.RaveCodeModel;

public interface ICompilationUnit {
	public RaveCodeModel.RaveParserSourceInput getSourceFile();
}
