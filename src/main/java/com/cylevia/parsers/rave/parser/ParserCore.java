/*
 * Base class for the generated parsers that sends syntax errors to the compilation unit being
 * parsed rather than to ANTLR's default output, once the unit field has been set.
 */
package com.cylevia.parsers.rave.parser;

import com.cylevia.parsers.parser.RaveParserException;

import org.antlr.runtime.Parser;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.RecognizerSharedState;
import org.antlr.runtime.TokenStream;

abstract class ParserCore extends Parser {

    RaveCompilationUnit unit;

    public ParserCore(TokenStream input) {
        super(input);
    }

    public ParserCore(TokenStream input, RecognizerSharedState state) {
        super(input, state);
    }

    /**
     * Uses ANTLR's default reporting while unit is still null; otherwise it records a
     * RaveParserException located at the offending token.
     */
    @Override
	public void reportError(RecognitionException e) {
        if (unit == null) {
            super.reportError(e);
        } else {
            // Stays empty when the exception has no token, giving the message "Syntax error at
            // ''".
            String tok = "";
            if (e.token != null) {
                tok = e.token.getText();
            }
            RaveParserException ex = new RaveParserException(unit.getFileName(),
                            e.token, "Syntax error at '" + tok + "'");
            unit.addError(ex);
        }
    }
}
