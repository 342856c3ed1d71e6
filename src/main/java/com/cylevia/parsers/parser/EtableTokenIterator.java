/*
 * Supplies TokenIteratorBase with tokens from the generated etable lexer, run over the whole
 * string given to the constructor, one token per nextToken call.
 */
package com.cylevia.parsers.parser;

import com.cylevia.parsers.etab.parser.etableLexer;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonToken;

public class EtableTokenIterator extends TokenIteratorBase {

	etableLexer lex;
	
	public EtableTokenIterator(String text) {
		lex = new etableLexer(new ANTLRStringStream(text));
	}

	@Override
	protected CommonToken nextToken() {
		return (CommonToken)lex.nextToken();
	}

}
