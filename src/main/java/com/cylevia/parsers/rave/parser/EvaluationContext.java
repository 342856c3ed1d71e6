/*
 * Pairs the ruleset instance under evaluation with the positional arguments passed to it.
 */
package com.cylevia.parsers.rave.parser;

import com.cylevia.parsers.parser.RaveEvaluationException;

public class EvaluationContext
{
    RulesetInstance ctx;
    Object[] args;

    public EvaluationContext(RulesetInstance ctx, Object... arguments)
    {
        this.ctx = ctx;
        // A null or empty argument list is stored as null, so size returns 0 either way.
        if (arguments == null || arguments.length == 0)
            args = null;
        else
            args = arguments;
    }

    public Object get(int index) throws RaveEvaluationException
    {
        // Reading at or past the argument count raises RaveEvaluationException instead of
        // returning null.
        if (args != null && index < args.length)
        {
            return args[index];
        }

        throw new RaveEvaluationException("Argument count mismatch");
    }

    public int size()
    {
        return args == null ? 0 : args.length;
    }
}
