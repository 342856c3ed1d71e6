package com.cylevia.parsers.rave.parser;

import com.cylevia.parsers.parser.RaveException;
import com.cylevia.parsers.parser.RaveParserException;

import org.antlr.runtime.tree.Tree;

/**
 * Base class for rules.
 * 
 */
public abstract class RaveRuleBase extends RaveKeyedDefinition {

    /**
     * Rules may be prefixed with ON/OFF or nothing at all.
     */
    protected int onOff = 0;

    /**
     * An expression which, if it evaluates to false, means this rule is not to
     * be evaluated.
     */
    protected RaveExpression valid;

    /**
     * The test expression that determines if the rule is true or not.
     */
    protected RaveExpression condition;

    protected static final int EX_FAILTEXT = 0;

    /**
     * An optional ON or OFF token comes first, followed by the name token. Every
     * remaining child is then dispatched by type, and any unrecognised child becomes the
     * condition; a later one overwrites an earlier one.
     */
    RaveRuleBase(RaveCompilationUnit definingModule, Tree t,
                 String fileName, int nexprs)
            throws RaveParserException {
        super(definingModule, t, fileName, nexprs);
        switch (t.getChild(firstToken).getType()) {
        case raveParser.ON:
            onOff = 1;
            firstToken++;
            break;
        case raveParser.OFF:
            onOff = -1;
            firstToken++;
            break;
        }

        if (onOff != 0) {
            setName(t.getChild(firstToken).getText());
        }
        firstToken++;
        while (firstToken < t.getChildCount()) {
            final Tree cn = t.getChild(firstToken);
            if (cn.getType() == raveParser.VALID) {
                valid = RaveExpression.parseSafe(fileName, cn.getChild(0),
                                                 this);
            } else if (cn.getType() == raveParser.REMARK) {
                parseRemarks(fileName, cn);
            } else if (cn.getType() == raveParser.FOREACH) {
                parseSubruleDef(fileName, cn);
            } else if (cn.getType() == raveParser.LEGAL) {
                parseLegal(fileName, cn);
            } else if (cn.getType() == raveParser.IDENT &&
                    cn.getChildCount() > 0) {
                parseKeyedExpression(fileName, cn);
            } else {
                condition = RaveExpression.parseSafe(fileName, cn, this);
            }
            firstToken++;
        }
    }

    protected void parseLegal(String fileName, Tree cn) {
        addError(fileName, cn, "'legal' is not valid here");
    }

    @Override
    public void traverseTree(RulesetInstance ctx, int level, TreeAction ta) {
        if (valid != null) {
            ta.invoke(level, this, valid);
            if (ta.stop(level, this, valid)) {
                return;
            }
            valid.traverseTree(ctx, level + 1, ta);
        }
        if (condition != null) {
            ta.invoke(level, this, condition);
            if (ta.stop(level, this, condition)) {
                return;
            }
            condition.traverseTree(ctx, level + 1, ta);
        }
        super.traverseTree(ctx, level, ta);
    }

    @Override
    public String describe() {
        String s = "";
        if (valid != null) {
            s += "valid(" + valid + ");\n";
        }
        s += condition;
        return s;
    }

    @Override
    protected boolean bindDefinition(RulesetInstance ctx) throws RaveException {
        // A rule without a condition fails to bind; one without a validity does not.
        boolean rv = condition != null && condition.bind(ctx);
        if (valid != null) {
            rv &= valid.bind(ctx);
        }
        // The keys bind too, even after a failure above, so errors from all of them are collected.
        rv &= super.bindDefinition(ctx);
        return rv;
    }

    protected abstract void parseSubruleDef(String fileName, Tree t)
            throws RaveParserException;

    @Override
    public DataType getReturnType(RulesetInstance ctx) {
        return DataType.Unknown;
    }

    public RaveExpression getCondition() {
        return condition;
    }

    public RaveExpression getValidity() {
        return valid;
    }
}
