/*
 * Models a set literal built from a start bound, an end bound and an optional step, and checks
 * their data types once, when the expression is built. The type of the start bound becomes the
 * type of the whole expression. isSet always reports true. traverseTree visits start, end and step
 * in that order and ends the whole walk as soon as the action asks it to stop.
 */
package com.cylevia.parsers.rave.parser;

import com.cylevia.parsers.parser.RaveParserException;

import org.antlr.runtime.tree.Tree;

class RaveSetRangeExpression extends RaveExpression
{
    /**
     * Start level expression 
     */
    RaveExpression _start;
    
    /**
     * end level expression 
     */
    RaveExpression _end;
    
    /**
     * Optional step expression 
     */
    RaveExpression _step;
    
    /**
     * Return type (taken from the start expression)
     */
    DataType _rt;
    
    protected RaveSetRangeExpression(Tree t, RaveDefinition context, RaveExpression start, RaveExpression end, RaveExpression step) throws RaveParserException
    {
        super(t, context);
    
        _start = start;
        _end = end;
        _step = step;
        
        // Types are read with a null ruleset, so they come from the expressions alone, and an
        // Unknown type lets most of the checks below pass.
        DataType t0 = _start.getReturnType(null);
        DataType t1 = _end.getReturnType(null);
    
        // Only Int, RelTime and AbsTime bounds, or Unknown, are accepted. Errors are reported
        // against the end node even when the start bound is at fault.
        if (t0 != DataType.Unknown && t0 != DataType.Int && t0 != DataType.RelTime && t0 != DataType.AbsTime)
        {
            throw new RaveParserException(getFileName(), _end, "Invalid set start and end type");
        }
        
        _rt = t0;
        
        // An Unknown end passes whatever the start is, but an Unknown start does not pass a typed
        // end. Start Int with end Unknown is accepted, while start Unknown with end Int throws
        // "Start (Unknown) and end (Int)".
        if (_rt != t1 && t1 != DataType.Unknown)
        {
            throw new RaveParserException(getFileName(), _end, "Start (" + t0 + ") and end (" + t1 + ") types must be the same");
        }

        if (_step != null)
        {
            DataType ts = _step.getReturnType(null);

            if (ts != DataType.Unknown)
            {
                // An AbsTime range steps by a RelTime amount, and any other range steps by its own
                // type. A step of Int on an Int range passes, and a step of Int on an AbsTime
                // range throws.
                if (_rt == DataType.AbsTime)
                {
                    if (ts != DataType.RelTime)
                    {
                        throw new RaveParserException(getFileName(), _end, "Step type must be RelTime");
                    }
                }
                else if (ts != _rt)
                {
                    throw new RaveParserException(getFileName(), _end, "Step type must be same as boundary types");
                }
            }
        }
  
    }
    
    @Override
    public String toString()
    {
        String rv = "set(" + _start + ", " + _end;
        
        if (_step != null)
        {
            rv += ", " + _step;
        }
        
        rv += ")";
        
        return rv;
    }

    @Override
    public DataType getReturnType(RulesetInstance ctx)
    {
        return _rt;
    }

    @Override
    public Boolean isSet(RulesetInstance ctx)
    {
        return Boolean.TRUE;
    }

    @Override
    public void traverseTree(RulesetInstance ctx, int level, TreeAction ta)
    {
        if (_start != null)
        {
            // The action sees each child before the stop check, and the child is walked one level
            // deeper only if traversal goes on. A stop here also skips end and step.
            ta.invoke(level, this, _start);
    
            if (ta.stop(level, this, _start))
            {
                return;
            }
    
            _start.traverseTree(ctx, level + 1, ta);
        }
    
        if (_end != null)
        {
            ta.invoke(level, this, _end);
    
            if (ta.stop(level, this, _end))
            {
                return;
            }
    
            _end.traverseTree(ctx, level + 1, ta);
        }
        
        if (_step != null)
        {
            ta.invoke(level, this, _step);
    
            if (ta.stop(level, this, _step))
            {
                return;
            }
    
            _step.traverseTree(ctx, level + 1, ta);
        }
    }
}
