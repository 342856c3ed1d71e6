/*
 * Parses and represents a set, which is either a list of constant members or an external set drawn
 * from a named column of some expression's result. The constructor walks the children after the
 * name, taking PARAMETER markers, EXTERNAL groups of type, expression and column, remarks, and
 * members. bindDefinition later binds the members and infers the common item type that
 * getReturnType reports, so a listed set's type is Unknown until it is bound. eval returns the
 * members' values as a list for a listed set and defers to the superclass for an external one.
 */
package com.cylevia.parsers.rave.parser;

import com.cylevia.parsers.parser.RaveException;
import com.cylevia.parsers.parser.RaveParserException;

import java.util.ArrayList;

import org.antlr.runtime.tree.Tree;

/**
 * A set definition.
 *
 */
public class RaveSet extends RaveDefinition {

    /**
     * The type of the set.
     */
    private DataType setItemType = DataType.Unknown;

    /**
     * Expressions whose result is part of set (may be null for external sets).
     */
    private RaveExpression[] expressions = null;

    /**
     * If true, this set may be passed around as an argument.
     */
    private boolean isParameter = false;

    /**
     * An optional expression which computes the parameter which the set is
     * taken from.
     */
    private RaveExpression external = null;

    /**
     * The name of the column the set is derived from.
     */
    private String externalColumn = null;

    RaveSet(RaveCompilationUnit definingModule, Tree t, String fileName)
            throws RaveParserException {
        super(definingModule, t, fileName);
        final ArrayList<RaveExpression> exprs = new ArrayList<RaveExpression>();

        // Children are read one past firstToken until getChild returns null. Each branch advances
        // firstToken itself, so an EXTERNAL group consumes four children: the keyword, a TYPE, an
        // expression and a STRING column name.
        while (true) {
            Tree c = t.getChild(++firstToken);
            if (c == null) {
                break;
            }

            if (c.getType() == raveParser.PARAMETER) {
                isParameter = true;
                continue;
            }

            if (c.getType() == raveParser.EXTERNAL) {
                c = t.getChild(++firstToken);
                if (c == null ||
                        c.getType() != raveParser.TYPE) {
                    throw new RaveParserException(fileName, c == null ? t : c,
                                                  "Expected data type");
                }

                // An external set's item type comes from its declaration; a listed set infers it
                // during binding.
                setItemType = DataType.parse(c);

                c = t.getChild(++firstToken);
                external = RaveExpression.parseSafe(fileName, c, this);

                c = t.getChild(++firstToken);
                if (c == null ||
                        c.getType() != raveParser.STRING) {
                    throw new RaveParserException(fileName, c == null ? t : c,
                                                  "Expected column name");
                }

                externalColumn = unquoteString(c.getText());
                continue;
            }

            if (c.getType() == raveParser.REMARK) {
                parseRemarks(fileName, c);
                continue;
            }

            // Once an external group has been seen, any later child that is not a remark is an
            // error.
            if (external != null) {
                throw new RaveParserException(fileName, c, "Unexpected " +
                        c.getText() + " at end of definition");
            }

            // A member node must hold its expression as its first child.
            if (c.getChild(0) == null) {
                throw new RaveParserException(fileName, c, "Expected set member");
            }

            try {
                RaveExpression e = RaveExpression.parseConstSafe(fileName,
                                                                 c.getChild(0),
                                                                 this, false);
                exprs.add(e);
            } catch (final Exception ex) {
                ex.printStackTrace();
                throw new RaveParserException(fileName, c, "Error:" +
                        ex.getMessage());
            }
        }
        // expressions stays null for an external set, and eval, describe, traverseTree and
        // bindDefinition choose their branch on that.
        if (external == null) {
            expressions = exprs.toArray(new RaveExpression[exprs.size()]);
        }
    }

    /**
     * A set of listed members evaluates to the list of their values; an external set's members
     * live in its table and are not evaluable here.
     */
    @Override
    public Object eval(EvaluationContext stack) throws RaveException {
        if (expressions == null) {
            return super.eval(stack);
        }
        final ArrayList<Object> members = new ArrayList<Object>();
        // Members are evaluated in declaration order in the same context, and equal values are all
        // kept.
        for (RaveExpression e : expressions) {
            members.add(e.eval(stack));
        }
        return members;
    }

    @Override
    public boolean isParameter() {
        return isParameter;
    }

    public boolean isExternal() {
        if (external != null) {
            return true;
        }
        return false;
    }

    @Override
    public DataType getReturnType(RulesetInstance ctx) {
        return setItemType;
    }

    @Override
    public String describe() {
        String pfx = "";
        // An external set over expression t with column "id" describes as (column "id" in t).
        if (external != null) {
            return "(column \"" + externalColumn + "\" in " +
                    external.toString() + ")";
        }
        if (isParameter) {
            pfx = "(param) ";
        }
        if (expressions != null) {
            // Only the first five members are listed
            for (int i = 0; i < expressions.length && i < 5; i++) {
                if (i > 0) {
                    pfx += ", ";
                }
                pfx += expressions[i].toString();
            }
            // E.g. seven members print the first five followed by ", ...".
            if (expressions.length > 5) {
                pfx += ", ...";
            }
        }
        return pfx;
    }

    public String getExternalColumnName() {
        return externalColumn;
    }

    @Override
    public int getType() {
        return TYPE_SET;
    }

    @Override
    public void traverseTree(RulesetInstance ctx, int level, TreeAction ta) {
        if (external != null) {
            ta.invoke(level, this, external);
            if (ta.stop(level, this, external)) {
                return;
            }
            external.traverseTree(ctx, level + 1, ta);
        } else if (expressions != null) {
            for (RaveExpression e : expressions) {
                ta.invoke(level, this, e);
                if (ta.stop(level, this, e)) {
                    return;
                }
                e.traverseTree(ctx, level + 1, ta);
            }
        }
    }

    @Override
    public boolean bindDefinition(RulesetInstance ctx) throws RaveException {
        // An external set binds only its source expression, and its item type stays as declared.
        if (external != null) {
            return external.bind(ctx);
        } else if (expressions != null) {
            boolean b = true;
            for (RaveExpression e : expressions) {
                b &= e.bind(ctx);
                if (ctx != null) {
                    // The first member with a known type fixes setItemType; e.g. members typed A,
                    // A, B fail on the third, while Unknown types are skipped.
                    final DataType rt = e.getReturnType(ctx);
                    if (rt != null && rt != DataType.Unknown) {
                        if (setItemType == DataType.Unknown) {
                            setItemType = rt;
                        } else if (rt != setItemType) {
                            // Only the first failure is reported here, while b is still true; once
                            // any member fails to bind, b is false and mismatches are no longer
                            // reported.
                            if (b) {
                                getCompilationUnit().
                                        addError(new RaveParserException(fileName,
                                                                         e,
                                                                         "Set members must have the same data type"));
                            }
                            b = false;
                        }
                    }
                }
            }
            // On any failure the inferred type is reset to Unknown, so getReturnType gives Unknown
            // and a later bind infers the type from scratch.
            if (!b) {
                setItemType = DataType.Unknown;
            }
            return b;
        }
        return false;
    }
}
