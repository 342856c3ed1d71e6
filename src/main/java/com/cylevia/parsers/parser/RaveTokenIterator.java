/*
 * Supplies TokenIteratorBase with tokens from the generated rave lexer, run over the whole text
 * given to the constructor, one token per nextToken call.
 */
package com.cylevia.parsers.parser;

import com.cylevia.parsers.rave.parser.raveLexer;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonToken;

public class RaveTokenIterator extends TokenIteratorBase {

	raveLexer lex;
	
	public RaveTokenIterator(String text) {
		lex = new raveLexer(new ANTLRStringStream(text));
	}

	@Override
	protected CommonToken nextToken() {
		return (CommonToken)lex.nextToken();
	}

}
