/*
 * Base for definitions built from several keyed sub-expressions, each of which is held as an inner
 * RaveDefinitionKey with its own expression and optional parameters. The constructor creates
 * nexprs empty slots, and parseKeyedExpression builds one key from a tree node and passes it to
 * the abstract overload, which decides how it is stored. Binding and traversal walk the slots in
 * index order and skip empty ones.
 */
package com.cylevia.parsers.rave.parser;

import com.cylevia.parsers.parser.RaveException;
import com.cylevia.parsers.parser.RaveParserException;

import org.antlr.runtime.tree.Tree;

public abstract class RaveKeyedDefinition extends RaveDefinition 
{
  protected RaveDefinitionKey[] keys;

  /**
   * An inner (non-static) class, so every key is tied to the keyed definition that created it and
   * can reach it for argument lookup.
   */
  public class RaveDefinitionKey extends RaveDefinition
  {
    protected RaveExpression expr;
    protected RaveParameterDeclaration[] params;

    protected RaveDefinitionKey(RaveCompilationUnit m, Tree t, String fn) 
      throws RaveParserException
    {
      super(m, t, fn);
    }
  
    protected boolean bindDefinition(RulesetInstance ctx) throws RaveException
    {
      return expr.bind(ctx);
    }

    public DataType getReturnType(RulesetInstance ctx)
    {
      return expr.getReturnType(ctx);
    }
    
    public int getType() { return TYPE_SUBDEFINITION; }
  
    public RaveExpression getExpression() { return expr; }
  
    public void traverseTree(final RulesetInstance ctx, final int level, final TreeAction ta)
    {
      ta.invoke(level, this, expr);
      if (ta.stop(level, this, expr)) return;
      expr.traverseTree(ctx ,level +1, ta);
    }
    
    public RaveParameterDeclaration[] getParameters() { return params; }

    /**
     * The key's own parameters are checked first, and the enclosing definition's arguments are the
     * fallback.
     */
    public RaveParameterDeclaration lookupArgument(String name)
    {
      RaveParameterDeclaration p = super.lookupArgument(name);
      if (p != null) return p;

      return RaveKeyedDefinition.this.lookupArgument(name);
    } 
  }

  RaveKeyedDefinition(RaveCompilationUnit definingModule,
                      Tree t, String fileName, int nexprs) 
    throws RaveParserException
  {
    super(definingModule, t, fileName);
    // Every slot starts as null, and bindDefinition and traverseTree skip slots that are still
    // null.
    keys = new RaveDefinitionKey[nexprs];
  }
  
  public RaveDefinitionKey getSubdefinition(int index) { return keys[index]; }
  public abstract RaveDefinitionKey getSubdefinition(String name);

  protected boolean bindDefinition(RulesetInstance ctx) throws RaveException
  {
    boolean rv = true;
    if (keys == null) return rv;
    for (int i = 0; i < keys.length; i++)
    {
      if (keys[i] == null) continue;
      // The &= keeps binding the keys after one fails, and the result is true only if every key
      // bound.
      rv &= keys[i].bind(ctx);
    }
    return rv;
  }
  
  public void traverseTree(final RulesetInstance ctx, final int level, final TreeAction ta)
  {
    if (keys == null) return;
    
    for (int i = 0; i < keys.length; i++)
    {
      if (keys[i] == null) continue;
      ta.invoke(level, this, keys[i]);
      if (ta.stop(level, this, keys[i])) return;
      keys[i].traverseTree(ctx, level +1, ta);
    }
  }
  
  /**
   * The node's text is the key id. Its first child is either ARGS, followed by the body as the
   * second child, or the body itself.
   */
  protected final void parseKeyedExpression(String fileName, Tree cn) throws RaveParserException
  {
    String id        = cn.getText();
    Tree ccn         = cn.getChild(0);
    RaveDefinitionKey key   = new RaveDefinitionKey(getCompilationUnit(), cn, fileName);
    RaveParameterDeclaration[] parameters = null;
    
    if (ccn == null)
      throw new RaveParserException(fileName, cn, "Missing arguments");
    
    if (ccn.getType() == raveParser.ARGS) 
    {
      parameters = new RaveParameterDeclaration[ccn.getChildCount()];
      for (int i = 0; i < parameters.length; i++) 
      {
        Tree pt = ccn.getChild(i);
        // Each parameter's type comes from the first child of the parameter node, and its index is
        // its position in the ARGS list.
        parameters[i] = new RaveParameterDeclaration(pt, pt.getText(), DataType.parse(pt.getChild(0)), this, i);
      }
      // With ARGS present, a missing second child leaves ccn null, and it is passed to parseSafe
      // as it is.
      ccn = cn.getChild(1);
    }
    key.expr = RaveExpression.parseSafe(fileName, ccn, key);
    // params stays null when there is no ARGS node, which is not the same as an empty array.
    key.params = parameters;
    
    parseKeyedExpression(fileName, cn, id, key);
  }

  protected abstract void parseKeyedExpression(String fileName, Tree cn, String id, RaveDefinitionKey key) throws RaveParserException;
}
