/*
 * Defines a rule, a definition that always returns a boolean and keeps its keyed subdefinitions by
 * index in keys, in the order of SUBDEFS. parseKeyedExpression files each keyed subdefinition
 * under its name, matched without regard to case. It reports unknown names, and parameters on
 * anything but failtext and failobject. Expressions from legal clauses are collected as subrules,
 * and foreach subrule definitions, which the base constructor passes to parseSubruleDef, are
 * refused. getSubdefinition reads keys back by the same names.
 */
package com.cylevia.parsers.rave.parser;

import com.cylevia.parsers.parser.RaveParserException;

import java.util.ArrayList;

import org.antlr.runtime.tree.Tree;

/**
 * A rule.
 * 
 */
public class RaveRule extends RaveRuleBase {

    /**
     * Indexes into keys; EX_FAILTEXT, index 0, is declared in RaveRuleBase.
     */
    public static final int EX_FAILOBJECT = 1;
    public static final int EX_SEVERITY = 2;
    public static final int EX_STARTDATE = 3;
    public static final int EX_ENDDATE = 4;
    public static final int EX_MAXPENALTY = 5;
    public static final int EX_MINPENALTY = 6;
    public static final int EX_DEADLINE = 7;
    public static final int EX_OVERSHOOTMAX = 8;
    public static final int EX_OVERSHOOTMIN = 9;

    /**
     * The index into this array is the index into keys: 0 is failtext, 1 is failobject, and 2
     * through 9 match the EX_ constants.
     */
    public static final String[] SUBDEFS = { "failtext",
                                "failobject",
                                "severity",
                                "startdate",
                                "enddate",
                                "max_penalty",
                                "min_penalty",
                                "deadline",
                                "overshoot_max_limit",
                                "overshoot_min_limit", };

    /**
     * Expressions collected from legal clauses; null until the first one is parsed.
     */
    private ArrayList<RaveExpression> subrules = null;

    public RaveRule(RaveCompilationUnit definingModule, Tree t,
                    String fileName)
            throws RaveParserException {
        // One key slot per SUBDEFS entry, ten in all.
        super(definingModule, t, fileName, SUBDEFS.length);
    }

    /**
     * Rules always evaluate to booleans.
     */
    @Override
    public DataType getReturnType(RulesetInstance ctx) {
        return DataType.Bool;
    }

    @Override
    public int getType() {
        return TYPE_RULE;
    }

    @Override
    protected void parseKeyedExpression(String fileName, Tree t, String id,
                                        RaveDefinitionKey key) {
        boolean paramsOk = false;

        if (id.equalsIgnoreCase("failtext")) {
            keys[EX_FAILTEXT] = key;
            paramsOk = true;
        } else if (id.equalsIgnoreCase("failobject")) {
            keys[EX_FAILOBJECT] = key;
            paramsOk = true;
        } else {
            boolean valid = false;
            // Starting at 2 skips the two names handled above. The loop index is also the keys
            // index, e.g. deadline is SUBDEFS[7] and lands in keys[EX_DEADLINE].
            for (int i = 2; i < SUBDEFS.length; i++) {
                if (id.equalsIgnoreCase(SUBDEFS[i])) {
                    keys[i] = key;
                    valid = true;
                    break;
                }
            }
            // An unknown name is reported without stopping the parse, and its key is not stored.
            if (!valid) {
                addError(fileName, t,
                         "Expected rule subdefinition, but got '" + id + "'");
            }

        }
        // Only failtext and failobject may take parameters; an unknown name with parameters gets
        // both errors.
        if (!paramsOk && key.params != null) {
            addError(fileName, t, "Rule subdefinition '" + id +
                    "' can not take parameters.");
        }
    }

    @Override
    protected void parseLegal(String fileName, Tree cn) {
        if (subrules == null) {
            subrules = new ArrayList<RaveExpression>();
        }
        RaveExpression e = RaveExpression.parseSafe(fileName, cn.getChild(0),
                                                    this);
        // Invalid expressions and references are kept; any other valid expression is reported and
        // dropped.
        if (!e.isInvalid() && !e.isReference()) {
            addError(fileName, cn.getChild(0), "Expression not valid here");
        } else {
            subrules.add(e);
        }
    }

    @Override
    protected void parseSubruleDef(String fileName, Tree t) {
        addError(fileName, t, "Rule subdefinition not valid here.");
    }

    @Override
    public RaveDefinitionKey getSubdefinition(String key) {
        // Matches without regard to case, as parsing does, so FailText finds keys[0]; an unknown
        // name gives null.
        for (int i = 0; i < SUBDEFS.length; i++) {
            if (key.equalsIgnoreCase(SUBDEFS[i])) {
                return keys[i];
            }
        }
        return null;
    }

}
