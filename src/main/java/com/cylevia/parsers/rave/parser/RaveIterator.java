package com.cylevia.parsers.rave.parser;

import com.cylevia.parsers.parser.RaveException;
import com.cylevia.parsers.parser.RaveParserException;

import org.antlr.runtime.tree.Tree;

/**
 * Parses the children of an iterator definition tree node that come after firstToken, accepting
 * only PARTITION and BY children. Binding always succeeds and the return type is always Unknown,
 * so the parsed parts are used only by traversal.
 */
public class RaveIterator extends RaveDefinition
{
  RaveReferenceExpression partition;
  RaveExpression[] by;
  
  public RaveIterator(RaveCompilationUnit definingModule,
                      Tree t, String fileName) throws RaveParserException
  {
    super(definingModule, t, fileName);
    // firstToken is advanced before each read, and the loop ends at the first missing child.
    while (true)
    {
      Tree c = t.getChild(++firstToken);
      if (c == null) break;
      if (c.getType() == raveParser.PARTITION)
      {
        Tree nn = c.getChild(0);
        if (nn == null) throw new RaveParserException(fileName, c, "Expected level.");
        String levelName = nn.getText();
        Tree mn = nn.getChild(0);
        String mod = null;
        if (mn != null) mod = mn.getText();
        // The level name comes from the PARTITION's first child, and an optional modifier comes
        // from that child's own first child.
        partition = new RaveReferenceExpression(c.getChild(0), this, levelName, mod, null);
      }
      else if (c.getType() == raveParser.BY)
      {
        int cc = c.getChildCount();
        if (cc == 0) throw new RaveParserException(fileName, c, "Expected expression.");
        by = new RaveExpression[cc];
        for (int i = 0; i < cc; i++)
        {
          Tree be = c.getChild(i);
          by[i] = RaveExpression.parseSafe(fileName, be, this, null, RaveExpression.CONTEXTFLAGS_ALLOWMAP);
        }
      }
      else
        throw new RaveParserException(fileName, c, "Token '" + c.getText() + "' not expected here.");
    }
  }

  public boolean bindDefinition(RulesetInstance ctx) throws RaveException { return true; }

  public DataType getReturnType(RulesetInstance ctx)
  {
    return DataType.Unknown;
  }

  public int getType() { return TYPE_ITERATOR; }

  /**
   * The partition is visited before the BY expressions, and a stop on any item ends the rest of
   * the walk.
   */
  public void traverseTree(final RulesetInstance ctx, final int level, final TreeAction ta)
  {
    if (partition != null)
    {
      ta.invoke(level, this, partition);
      if (ta.stop(level, this, partition)) return;
      partition.traverseTree(ctx, level +1, ta);
    }
    if (by != null)
      for (RaveExpression e : by)
      {
        ta.invoke(level, this, e);
        if (ta.stop(level, this, e)) return;
        e.traverseTree(ctx, level +1, ta);
      }
  }
}
