/*
 * Pairs an expression with the name of the context it is evaluated in. The return type comes from
 * the wrapped expression, toString renders context(name, expr), and traversal visits only the
 * wrapped expression, one level deeper.
 */
package com.cylevia.parsers.rave.parser;

import org.antlr.runtime.tree.Tree;

/**
 * An expression evaluated in a named context.
 */
class RaveContextExpression extends RaveExpression {

	String _context;
	RaveExpression _expr;

	protected RaveContextExpression(Tree t, RaveDefinition context
                                    , String contextName, RaveExpression expr) {
		super(t, context);
		_context = contextName;
        _expr = expr;
	}

	@Override
	public DataType getReturnType(RulesetInstance ctx) {
        return _expr.getReturnType(ctx);
	}

	@Override
	public String toString() {
		return "context(" + _context + ", " + _expr + ")";
	}

	@Override
	public void traverseTree(RulesetInstance ctx, int level, TreeAction ta) {
		// A null wrapped expression means traversal visits nothing.
		if (_expr != null) {
			ta.invoke(level, this, _expr);
			if (ta.stop(level, this, _expr))
				return;
			_expr.traverseTree(ctx, level + 1, ta);
		}
	}
  
}
