/*
 * Holds one traverser specifier, which is either a where/while condition or a from/to position
 * token, and prints it back as source text.
 */
package com.cylevia.parsers.rave.parser;

abstract class RaveTraverserSpec {
	String name;

	RaveExpression cond;

	/**
	 * Zero means a condition specifier; any other value is the token type of a position.
	 */
	int condType;

	RaveTraverserSpec(final String name, final RaveExpression cond) {
		this.name = name;
		this.cond = cond;
		this.condType = 0;
	}

	RaveTraverserSpec(final String name, final int condType) {
		this.name = name;
		this.cond = null;
		this.condType = condType;
	}

	@Override
	public String toString() {
		String s = name;
		// A specifier with neither a condition nor a position prints as its bare name. Otherwise a
		// condition gives for example "where(c)", and a FIRST token gives "from(first)".
		if (condType != 0 || cond != null) {
			s += "(";
			if (condType == 0)
				s += cond;
			else if (condType == raveParser.CURRENT)
				s += "current";
			else if (condType == raveParser.FIRST)
				s += "first";
			else if (condType == raveParser.LAST)
				s += "last";
			else if (condType == raveParser.NEXT)
				s += "next";
			else if (condType == raveParser.PREV)
				s += "prev";
			s += ")";
		}
		return s;
	}

	/**
	 * True for the positions next, current and prev, which make getScopeDependency return the
	 * traversed level.
	 */
	public boolean childDependency() {
		if (condType == raveParser.NEXT || condType == raveParser.CURRENT || condType == raveParser.PREV)
			return true;

		return false;
	}
}
