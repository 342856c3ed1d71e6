/*
 * Stands in the expression tree for something that failed to parse, and keeps the exception that
 * caused it. Its type is always Unknown, isSet answers null, and both describe and toString return
 * the exception's message.
 */
package com.cylevia.parsers.rave.parser;

import com.cylevia.parsers.parser.RaveException;

import org.antlr.runtime.tree.Tree;

class RaveInvalidExpression extends RaveExpression
{
  RaveException _ex;

  public RaveInvalidExpression(Tree t, RaveDefinition context, RaveException ex)
  {
    super(t, context);
    _ex = ex;
  }

  public boolean isInvalid() { return true; }

  public RaveException getException(RulesetInstance ctx)
  {
    return _ex;
  }

  public DataType getReturnType(RulesetInstance ctx)
  {
    return DataType.Unknown;
  }

  public Boolean isSet(RulesetInstance ctx)
  {
    return null;
  }

  public String describe()
  {
    return _ex.getMessage();
  }

  public String toString()
  {
    return _ex.getMessage();
  }
}
