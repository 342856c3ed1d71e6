/*
 * Holds one constraint rule. Keyed subdefinitions (failtext, cost, nonadditive) are stored in the
 * inherited keys array at the index of their name in SUBDEFS. Each foreach clause adds one entry
 * to each of four parallel lists: the set expression, the optional while and where conditions, and
 * an Int iterator declaration. RaveDefinition.lookupArgument searches those iterator declarations
 * after the parameters when it resolves a name. traverseTree and describe walk the clauses by the
 * same index.
 */
package com.cylevia.parsers.rave.parser;

import com.cylevia.parsers.parser.RaveParserException;

import java.util.ArrayList;
import java.util.List;

import org.antlr.runtime.tree.Tree;

/**
 * A foreach expression is stored as a TREE like this:
 *     "foreach" -> Var "in" -> cond 
 * and if the "where" or "while" keyword is used, a sequencial node is added with the condition expression as child.
 */
public class RaveConstraint extends RaveRuleBase {

    RaveParameterDeclaration foreachIterator;
    /**
     * foreachIns, foreachWheres, foreachWhiles and foreachVars are parallel: index i in each
     * belongs to the i-th foreach clause, and an absent where or while is stored as null.
     */
    List<RaveExpression> foreachIns;
    List<RaveExpression> foreachWheres;
    List<RaveExpression> foreachWhiles;
    List<RaveParameterDeclaration> foreachVars;
    /**
     * Returns null until the first foreach clause has been parsed.
     */
    public List<RaveParameterDeclaration> getForeachVars() { return foreachVars;}

	/**
	 * Indices into SUBDEFS and keys, so EX_COST 1 is "cost" and EX_NONADDITIVE 2 is "nonadditive";
	 * the names and these constants must stay in the same order.
	 */
	protected static final int EX_COST = 1,
		EX_NONADDITIVE = 2;

    public static final String[] SUBDEFS = { "failtext", "cost", "nonadditive"};

    RaveConstraint(RaveCompilationUnit definingModule, Tree t, String fileName) throws RaveParserException {
        // SUBDEFS.length sizes the key slots, one per subdefinition name.
        super(definingModule, t, fileName, SUBDEFS.length);
    }

    @Override
    public int getType() {
        return TYPE_CONSTRAINT;
    }

	@Override
	protected void parseKeyedExpression(String fileName, Tree t, String id, RaveKeyedDefinition.RaveDefinitionKey key) throws RaveParserException {
		// Only failtext and nonadditive accept parameters; a cost or unknown id written with
		// parameters gets this second error as well.
		boolean paramsOk = false;
        if (id.equalsIgnoreCase(SUBDEFS[EX_FAILTEXT])) {
            keys[EX_FAILTEXT] = key;
            paramsOk = true;
        } else if (id.equalsIgnoreCase(SUBDEFS[EX_NONADDITIVE])) {
            keys[EX_NONADDITIVE] = key;
            paramsOk = true;
        } else if (id.equalsIgnoreCase(SUBDEFS[EX_COST])) {
        	keys[EX_COST] = key;
        } else {
            addError(fileName, t,
                                "Expected constraint subdefinition, " + "but got '" + id + "'");
        }

        if (!paramsOk && key.params != null)
            addError(fileName, t,
                                "Constraint subdefinition '" + id + "' can not take parameters.");
	}

	@Override
    protected void parseSubruleDef(String fileName, Tree t) throws RaveParserException {
        // FOREACH is the only subrule a constraint accepts.
        if (t.getType() == raveParser.FOREACH) {
            // Expected shape: child 0 is the iterator identifier, child 1 is IN with the set
            // expression as its first child and an optional where/while node as its second.
            if (t.getChild(0).getType() != raveParser.IDENT ||
                    t.getChild(1).getType() != raveParser.IN) {
                addError(fileName, t, "Invalid foreach expression.");
                return;
            }

            String var = t.getChild(0).getText();
            if (t.getChild(1).getType() != raveParser.IN)
                addError(fileName, t.getChild(1), "Expected 'in'.");
            Tree ct = t.getChild(1).getChild(0);
            if (ct == null) {
                addError(fileName, t.getChild(1), "Expected expression.");
                return;
            }
            RaveExpression fin = RaveExpression.parseSafe(fileName, ct, this);
            RaveExpression where = null;
            RaveExpression while_ = null;
            // isSet returns a Boolean: null means the type is not yet known, so the error is
            // raised only when it is known not to be a set.
            if (fin.isSet(null)!=null && fin.isSet(null) == false) {
                addError(fileName, ct, "Expected set");
            }
            // All four lists are created together so their sizes stay equal.
            if (foreachIns == null) {
                foreachIns = new ArrayList<RaveExpression>();
                foreachVars = new ArrayList<RaveParameterDeclaration>();
                foreachWheres = new ArrayList<RaveExpression>();
                foreachWhiles = new ArrayList<RaveExpression>();
            }

            if (t.getChild(1).getChildCount() >= 2) {
                // Where or while clause
                ct = t.getChild(1).getChild(1);
                // 0 matches neither WHERE nor WHILE, so after the 'Expected where' error no
                // condition is parsed.
                int type = 0;
                if (ct.getType() == raveParser.WHERE || ct.getType() == raveParser.WHILE) {
                    type = ct.getType();
                }
                else {
                    addError(fileName, ct, "Expected 'where'.");
                }
                Tree ct2 = ct.getChild(0);
                if (ct2 == null) {
                    addError(fileName, ct, "Expected condition expression.");
                }
                else {
                    if (type == raveParser.WHERE)
                        where = RaveExpression.parseSafe(fileName, ct2, this);
                    else
                        if (type == raveParser.WHILE)
                            while_ = RaveExpression.parseSafe(fileName, ct2, this);
                }
            }
            
            // All four lists get an entry even when where or while is null, which keeps the
            // indices aligned for traverseTree and describe.
            foreachWhiles.add(while_);
            foreachWheres.add(where);
            foreachIns.add(fin);
            foreachVars.add(new RaveParameterDeclaration(ct, var, DataType.Int, this, 0));
        } else
            addError(fileName, t, "Rule subdefinition not valid here.");
    }

    @Override
    public void traverseTree(RulesetInstance ctx, int level, TreeAction ta) {
        // The base parts come first, then each clause's set, while and where expressions; a stop
        // on any of them ends the whole traversal, not just the current clause.
        super.traverseTree(ctx, level, ta);

        if (foreachIns != null) {
            for (int i=0;i<foreachIns.size();i++) {
                RaveObject v = foreachIns.get(i);
                if (v != null) {
                    ta.invoke(level, this, v);
                    if (ta.stop(level, this, v))
                        return;
                    v.traverseTree(ctx, level+1, ta);
                }

                v = foreachWhiles.get(i);
                if (v != null) {
                    ta.invoke(level, this, v);
                    if (ta.stop(level, this, v))
                        return;
                    v.traverseTree(ctx, level+1, ta);
                }

                v = foreachWheres.get(i);
                if (v != null) {
                    ta.invoke(level, this, v);
                    if (ta.stop(level, this, v))
                        return;
                    v.traverseTree(ctx, level+1, ta);
                }
            }
        }
    }
    
    @Override
    public String describe() {
        // For example, one clause on x over S with a where condition c adds "foreach x in S where
        // c;\n" before the condition.
        String s = "";
        if (valid != null) {
            s += "valid(" + valid + ");\n";
        }

        if (foreachIns != null) {
            for (int i=0;i<foreachIns.size();i++) {
                s += "foreach " + foreachVars.get(i) + " in " + foreachIns.get(i); 
                if (foreachWhiles.get(i) != null)
                    s += " while " + foreachWhiles.get(i);
                if (foreachWheres.get(i) != null)
                    s += " where " + foreachWheres.get(i);
                s += ";\n";
            }
        }

        s += condition;

        return s;
    }
    
    @Override
    public RaveKeyedDefinition.RaveDefinitionKey getSubdefinition(String key) {
        for (int i = 0; i < SUBDEFS.length; i++)
            if (key.equalsIgnoreCase(SUBDEFS[i]))
                return keys[i];
        return null;
    }

}
