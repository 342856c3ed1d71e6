/*
 * Models a conditional expression that evaluates a boolean condition and returns the value of one
 * of its two branches. The result type is worked out from the condition and branch types when the
 * node is built, and worked out again during bind while it is still Unknown or when bind gets a
 * null context. Evaluation, scope dependency, voidiness and tree traversal all pass through the
 * three children in the order condition, true branch, false branch.
 */
package com.cylevia.parsers.rave.parser;

import com.cylevia.parsers.parser.RaveException;
import com.cylevia.parsers.parser.RaveParserException;

import org.antlr.runtime.tree.Tree;

class RaveIfElseExpression extends RaveExpression
{
  RaveExpression _c = null;
  RaveExpression _t = null;
  RaveExpression _f = null;
  /**
   * Cached result type, set only by updateTypes and returned as is by getReturnType, whatever
   * context is passed in.
   */
  private DataType _rt = DataType.Unknown;

  public RaveIfElseExpression(Tree t, RaveDefinition context,
                              RaveExpression cond, 
                              RaveExpression ifTrue,
                              RaveExpression ifFalse)
    throws RaveParserException
  {
    super(t, context);
    _c = cond;
    _t = ifTrue;
    _f = ifFalse;
    setName("IF");
    // Runs at construction with a null context, so a non-boolean condition or mismatched branch
    // types fail as a parse error straight away.
    updateTypes(null);
  }

  public DataType getReturnType(RulesetInstance ctx)
  {
    return _rt;
  }

  /**
   * An Unknown branch gives way to the other one: Int and Unknown gives Int, Unknown and Unknown
   * stays Unknown, and Int and String throws.
   */
  private void updateTypes(RulesetInstance ctx)
    throws RaveParserException
  {
    DataType ct = _c.getReturnType(ctx);
    DataType tt = _t.getReturnType(ctx);
    DataType ft = _f.getReturnType(ctx);
    // An Unknown condition is let through, because its type may only become known after binding.
    if (ct != DataType.Bool && ct != DataType.Unknown)
    {
      throw new RaveParserException(getFileName(), this, "Condition must be a boolean expression");
    }
    if (tt == DataType.Unknown)
    {
      if (ft == DataType.Unknown)
        _rt = DataType.Unknown;
      else
        _rt = ft;
    }
    else if (ft == DataType.Unknown)
    {
      _rt = tt;
    }
    else if (tt != ft)
    {
      throw new RaveParserException(getFileName(), this, "Both sides of a conditional expression must have the same type");
    }
    else
      _rt = tt;
  }

  public boolean bind(RulesetInstance ctx)
    throws RaveException
  {
    // Each child is bound in its own statement, so all three run even when an earlier one returns
    // false.
    boolean b1 = _c.bind(ctx);
    boolean b2 = _t.bind(ctx);
    boolean b3 = _f.bind(ctx);
    // The types are worked out again once the children are bound, in case an Unknown type has
    // since become concrete.
    if (_rt == DataType.Unknown || ctx == null)
    {
      updateTypes(ctx);
    }
    if (b1 && b2 && b3)
      return true;
    return false;
  }

  public Object eval(EvaluationContext scope)
    throws RaveException
  {
    // A null condition yields null and neither branch is evaluated.
    Boolean b = (Boolean)_c.eval(scope);
    if (b == null)
      return null;
    if (b.booleanValue())
    {
      return _t.eval(scope);
    }
    else
    {
      return _f.eval(scope);
    }
  }

  public RaveLevel getScopeDependency(RulesetInstance ctx, boolean getScope)
  {
    // Returns null unless all three children are present.
    if (_c != null && _t != null && _f != null)
    {
      RaveLevel cl = _c.getScopeDependency(ctx, getScope);
      RaveLevel tl = _t.getScopeDependency(ctx, getScope);
      RaveLevel fl = _f.getScopeDependency(ctx, getScope);
      return combineScopesDependencies(combineScopesDependencies(cl, tl, getScope), fl, getScope);
      
    }
    else return null;
  }

  public Boolean isVoidy(RulesetInstance ctx)
  {
    if (_c != null && _t != null && _f != null)
    {
      Boolean b1 = _c.isVoidy(ctx);
      Boolean b2 = _t.isVoidy(ctx);
      Boolean b3 = _f.isVoidy(ctx);
      // The true and false voidiness are merged first, and that result is then merged with the
      // condition's.
      return combineVoidy(b1, combineVoidy(b2, b3));
    }
    else return null;
  }

  public String toString()
  {
    return "if " + _c.toString() + " then " + _t.toString() + " else " + _f.toString();
  }

  /**
   * Each child is offered to the action before it is walked, and a stop on any child ends the walk
   * of this node, skipping the children after it.
   */
  public void traverseTree(RulesetInstance ctx, int level, TreeAction ta)
  {
    if (_c != null)
    {
      ta.invoke(level, this, _c);
      if (ta.stop(level, this, _c)) return;
      _c.traverseTree(ctx, level +1, ta);
    }
    if (_t != null)
    {
      ta.invoke(level, this, _t);
      if (ta.stop(level, this, _t)) return;
      _t.traverseTree(ctx, level +1, ta);
    }
    if (_f != null)
    {
      ta.invoke(level, this, _f);
      if (ta.stop(level, this, _f)) return;
      _f.traverseTree(ctx, level +1, ta);
    }
  }
}
