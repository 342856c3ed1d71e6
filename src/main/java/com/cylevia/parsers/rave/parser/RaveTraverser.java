/*
 * Base for builtin traversers. Each one is labelled "Traverser" in error messages, and the helpers
 * check the expressions passed to a traverser. By default a traverser takes an expression, needs
 * order, does nothing when bound and evaluates to null, and subclasses replace these behaviours as
 * needed.
 */
package com.cylevia.parsers.rave.parser;

import com.cylevia.parsers.parser.RaveEvaluationException;

abstract class RaveTraverser extends RaveBuiltin
{
    RaveTraverser(String name)
    {
        super(name);
        typ = "Traverser";
    }
    
    RaveTraverser(String name, DataType rt)
    {
        super(name, rt);
        typ = "Traverser";
    }
    
    boolean haveExpr()
    {
        return true;
    }
    
    void bind(RaveObject parent, RulesetInstance ctx, RaveExpression[] exprs)
    { 
    }
    
    /**
     * Needs exactly one expression and gives the traverser that expression's return type. For
     * example, two expressions throw "... requires 1 expression, got 2.".
     */
    protected void bindToReturnOne(RaveObject parent, RulesetInstance ctx, RaveExpression[] exprs)
    {
        if (exprs == null || exprs.length != 1)
        {
            throw new IllegalArgumentException(typ + " '" + name + "' requires 1 expression, got " + (exprs == null ? 0 : exprs.length) + ".");
        }
        
        setReturnType(parent, ctx, exprs[0].getReturnType(ctx));
    }
    
    /**
     * A null expression throws. Otherwise its type, resolved in the ruleset given, is passed to
     * the type check that takes only types.
     */
    protected void assertType(DataType dt, RulesetInstance ctx, RaveExpression expr)
    {
        if (expr == null)
        {
            throw new IllegalArgumentException(typ + " '" + name + "' requires expression.");
        }
        
        assertType(dt, expr.getReturnType(ctx));
    }
    
    /**
     * Checks that exactly one expression is given and that it has the required type.
     */
    protected void assertOneOfType(DataType dt, RulesetInstance ctx, RaveExpression[] expr)
    {
        if (expr == null || expr.length != 1)
        {
            throw new IllegalArgumentException(typ + " '" + name + "' requires 1 expression.");
        }
        
        assertType(dt, ctx, expr[0]);
    }
    
    @Override
    public Object eval(Object[] args) throws RaveEvaluationException
    {
        return null; // OVERRIDE
    }
    
    public boolean requiresOrder()
    {
        return true;
    }
}
