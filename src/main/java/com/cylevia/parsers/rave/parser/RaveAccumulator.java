/*
 * Parses an accumulator definition from its syntax tree and holds it. The constructor walks the
 * children after the name, taking a parameter list, remarks, one main expression and keyed
 * subdefinitions, and stores each subdefinition at its SUBDEFS index in the inherited keys array.
 * Traversal and binding handle the main expression first and then hand the keys to the base class,
 * and getSubdefinition reads a slot back by name.
 */
package com.cylevia.parsers.rave.parser;

import com.cylevia.parsers.parser.RaveException;
import com.cylevia.parsers.parser.RaveParserException;

import org.antlr.runtime.tree.Tree;

/**
 * Represents an accumulation definition. The accumulation is defined by a
 * main expression and a set of "subdefinitions" (see {@link #SUBDEFS}).
 * 
 */
public class RaveAccumulator extends RaveKeyedDefinition {

    /**
     * Private and not reassigned in this class, so getReturnType reports Unknown.
     */
    private DataType accumType = DataType.Unknown;
    private RaveExpression expr;
    /**
     * Stays null unless the tree has an ARGS child.
     */
    RaveParameterDeclaration[] parameters = null;

    /**
     * Indexes into keys; each matches the position of its name in SUBDEFS.
     */
    public static final int EX_KEY = 0;
    /**
     * The overshoot limits at indexes 8 and 9 have no constant, and EX_FORCESTORE jumps to 10 to
     * match acc_force_store's position.
     */
    public static final int EX_PLANSTART = 1;
    public static final int EX_PLANEND = 2;
    public static final int EX_PROJINTERVALFUNC = 3;
    public static final int EX_ACCSTART = 4;
    public static final int EX_ACCEND = 5;
    public static final int EX_ACCNEXT = 6;
    public static final int EX_ACCFILTER = 7;
    public static final int EX_FORCESTORE = 10;

    /**
     * Each subdefinition is stored at its index here.
     */
    public static final String[] SUBDEFS = { "key",//
            "plan_start", "plan_end", //
            "proj_interval_func", //
            "acc_start", "acc_end", "acc_next",
            "acc_filter", "overshoot_max_limit", "overshoot_min_limit", //
            "acc_force_store" };

    /**
     * The base class is given SUBDEFS.length, which is 11, as the number of key slots.
     */
    RaveAccumulator(RaveCompilationUnit definingModule, Tree t, String fileName)
            throws RaveParserException {
        // One key slot for each subdefinition.
        super(definingModule, t, fileName, SUBDEFS.length);

        // First child is accumulation name
        while (true) {
            // firstToken is pre-incremented, so the name child is skipped, and the loop ends when
            // getChild returns null past the last child.
            Tree c = t.getChild(++firstToken);
            if (c == null)
                break;

            if (c.getType() == raveParser.ARGS) { // function parameter list
                parseFunctionParameters(c, fileName, this);
            } else if (c.getType() == raveParser.REMARK) { // remark
                parseRemarks(fileName, c);
            } else if (expr == null) { // Must be first expression
                // The first child that is neither ARGS nor REMARK becomes the main expression, and
                // every later one is parsed as a subdefinition.
                expr = RaveExpression.parseSafe(fileName, c, this);
            } else {
                // Subdefinition.
                parseKeyedExpression(fileName, c);
            }
        }

        // Only reached when no child qualified as the main expression, for example a definition
        // holding only remarks.
        if (expr == null) {
            throw new RaveParserException(fileName, t,
                    "Expected expression in accumulator definition");
        }
    }

    @Override
    public void traverseTree(RulesetInstance ctx, int level, TreeAction ta) {

        // Traverse main expression
        if (expr != null) {
            // If the action asks to stop at the main expression, the method returns at once, so
            // the base-class traversal of the keys is skipped as well.
            ta.invoke(level, this, expr);
            if (ta.stop(level, this, expr))
                return;

            expr.traverseTree(ctx, level + 1, ta);
        }

        // Let the base class traverse the rest
        super.traverseTree(ctx, level, ta);
    }

    void parseFunctionParameters(Tree c, String fileName, RaveDefinition def) {
        // Each ARGS child is one parameter: its text is the name, child 0 is the type, and an
        // optional child 1 wraps a cache expression.
        parameters = new RaveParameterDeclaration[c.getChildCount()];
        for (int i = 0; i < parameters.length; i++) {

            Tree cn = c.getChild(i);
            String vn = cn.getText();
            DataType dt = DataType.parse(cn.getChild(0));

            // Check & warn for duplicates
            if (lookupArgument(vn) != null) {
                // A duplicate name is only reported; the parameter is still stored at index i.
                addError(fileName, cn,
                        "Two arguments can not have the same name '" + vn + "'");
            }

            RaveExpression cacheExpr = null;
            if (cn.getChildCount() > 1) {
                Tree cachen = cn.getChild(1);
                cacheExpr = RaveExpression.parseSafe(fileName,
                        cachen.getChild(0), def);
            }

            parameters[i] = new RaveParameterDeclaration(cn, vn, dt, def,
                    cacheExpr, i);
        }
    }

    /**
     * @see com.cylevia.parsers.rave.parser.RaveDefinition#getParameters()
     */
    @Override
	public RaveParameterDeclaration[] getParameters() {
        return parameters;
    }

    /**
     * @see com.cylevia.parsers.rave.parser.RaveObject#getFileName()
     */
    @Override
	public String getFileName() {
        return fileName;
    }

    /**
     * @see com.cylevia.parsers.rave.parser.RaveDefinition#getReturnType(com.cylevia.parsers.rave.parser.RulesetInstance)
     */
    @Override
	public DataType getReturnType(RulesetInstance ctx) {
        return accumType;
    }

    /**
     * @see com.cylevia.parsers.rave.parser.RaveObject#getType()
     */
    @Override
	public int getType() {
        return TYPE_ACCUMULATOR;
    }

    /**
     * @see com.cylevia.parsers.rave.parser.RaveDefinition#bindDefinition(com.cylevia.parsers.rave.parser.RulesetInstance)
     */
    @Override
	protected boolean bindDefinition(RulesetInstance ctx)
            throws RaveException {
        boolean rv = true;
        if (expr != null) {
            // The &= operator lets both bindings run even when the first fails, and the result is
            // true only if both succeed.
            rv &= expr.bind(ctx);
        }
        rv &= super.bindDefinition(ctx);
        return rv;
    }

    /**
     * @see com.cylevia.parsers.rave.parser.RaveKeyedDefinition#parseKeyedExpression(java.lang.String,
     *      org.antlr.runtime.tree.Tree, java.lang.String,
     *      com.cylevia.parsers.rave.parser.RaveKeyedDefinition.RaveDefinitionKey)
     */
    @Override
    protected void parseKeyedExpression(String fileName, Tree t, String id,
            RaveKeyedDefinition.RaveDefinitionKey key)
            throws RaveParserException {

        // acc_force_store and acc_next get slots 10 and 6 directly, which are their SUBDEFS
        // positions, and they also set paramsOk.
        boolean paramsOk = false;

        // acc_force_store and acc_next are the only subdefinitions that may take parameters.
        if (id.equalsIgnoreCase("acc_force_store")) {
            keys[EX_FORCESTORE] = key;
            paramsOk = true;
        } else if (id.equalsIgnoreCase("acc_next")) {
            keys[EX_ACCNEXT] = key;
            paramsOk = true;
        } else {
            boolean valid = false;
            // Matching ignores case, so ACC_START lands in slot 4. An unknown id is reported and
            // stored nowhere.
            for (int i = 0; i < SUBDEFS.length; i++) {
                if (id.equalsIgnoreCase(SUBDEFS[i])) {
                    // Slot equals the SUBDEFS index.
                    keys[i] = key;
                    valid = true;
                    break;
                }
            }

            if (!valid) {
                addError(fileName, t,
                        "Expected accumulator subdefinition, but got '" + id
                                + "'");
            }
        }

        // Parameters on any other id are rejected; an unknown id with parameters produces both
        // errors.
        if (!paramsOk && key.params != null) {
            addError(fileName, t, "Accumulator subdefinition '" + id
                    + "' can not take parameters.");
        }

    }

    /**
     * @see com.cylevia.parsers.rave.parser.RaveDefinition#getTypeName()
     */
    @Override
	public String getTypeName() {
        return "Accumulator";
    }

    /**
     * Uses the same case-insensitive SUBDEFS index as parsing and returns null for names outside
     * SUBDEFS.
     */
    @Override
    public RaveKeyedDefinition.RaveDefinitionKey getSubdefinition(String key) {
        for (int i = 0; i < SUBDEFS.length; i++) {
            if (key.equalsIgnoreCase(SUBDEFS[i])) {
                return keys[i];
            }
        }

        return null;
    }

}
