package com.cylevia.parsers.rave.parser;

import com.cylevia.parsers.parser.RaveException;
import com.cylevia.parsers.parser.RaveParserException;

import java.util.ArrayList;

import org.antlr.runtime.tree.Tree;

/**
 * Base class for all expression objects. Expressions are contained in definitions and other expressions.
 */
public abstract class RaveExpression extends RaveObject {

    /**
     * Builtin functions
     */
    public static final String BUILTIN_FUNCTION_NMAX = "nmax";
    public static final String BUILTIN_FUNCTION_NMIN = "nmin";
    public static final String BUILTIN_FUNCTION_ABS = "abs";
    public static final String BUILTIN_FUNCTION_SQRT = "sqrt";
    public static final String BUILTIN_FUNCTION_CONCAT = "concat";
    public static final String BUILTIN_FUNCTION_SUBSTR = "substr";
    public static final String BUILTIN_FUNCTION_LENGTH = "length";
    public static final String BUILTIN_FUNCTION_LOCATE = "locate";
    public static final String BUILTIN_FUNCTION_DEFAULT = "default";
    public static final String BUILTIN_FUNCTION_VOID = "void";

    public static final String BUILTIN_FUNCTION_ROUND_DOWN = "round_down";
    public static final String BUILTIN_FUNCTION_ROUND_UP = "round_up";
    public static final String BUILTIN_FUNCTION_ROUND_DOWN_WEEK = "round_down_week";
    public static final String BUILTIN_FUNCTION_ROUND_UP_WEEK = "round_up_week";
    public static final String BUILTIN_FUNCTION_ROUND_DOWN_MONTH = "round_down_month";
    public static final String BUILTIN_FUNCTION_ROUND_UP_MONTH = "round_up_month";
    public static final String BUILTIN_FUNCTION_ROUND_DOWN_YEAR = "round_down_year";
    public static final String BUILTIN_FUNCTION_ROUND_UP_YEAR = "round_up_year";
    public static final String BUILTIN_FUNCTION_ADD_MONTHS = "add_months";
    public static final String BUILTIN_FUNCTION_ADD_WEEKS = "add_weeks";
    public static final String BUILTIN_FUNCTION_ADD_YEARS = "add_years";
    public static final String BUILTIN_FUNCTION_TIME = "time";
    public static final String BUILTIN_FUNCTION_FORMAT_TIME = "format_time";
    public static final String BUILTIN_FUNCTION_FORMAT_INT = "format_int";
    public static final String BUILTIN_FUNCTION_TIME_OF_DAY = "time_of_day";
    public static final String BUILTIN_FUNCTION_TIME_OF_WEEK = "time_of_week";
    public static final String BUILTIN_FUNCTION_TIMES_INDEX = "times_index";
    public static final String BUILTIN_FUNCTION_OVERLAP = "overlap";
    public static final String BUILTIN_FUNCTION_SCALE_TIME = "scale_time";
    public static final String BUILTIN_FUNCTION_INDEX = "index";

    public static final String BUILTIN_FUNCTION_TRANSFORM = "transform";

    public static final String BUILTIN_FUNCTION_RULEFAILURE = "rulefailure";
    public static final String BUILTIN_FUNCTION_RULE_FAILURE = "rule_failure";
    public static final String BUILTIN_FUNCTION_RULE_ON = "rule_on";
    public static final String BUILTIN_FUNCTION_CURRENT_RULE_ID = "current_rule_id";
	public static final String BUILTIN_FUNCTION_TOTAL_RULE_PENALTY = "total_rule_penalty";
	
	/* 
	 * Pseudo built-ins, handled like built-in functions.
	 */
	public static final String PSEUDO_BUILTIN_STATION_LOCALTIME = "station_localtime";
	public static final String PSEUDO_BUILTIN_STATION_UTCTIME = "station_utctime";
	public static final String PSEUDO_BUILTIN_STATION_COUNTRY = "station_country";
    
    
    
    public static final String[] BUILTIN_FUNCTIONS = new String[] { BUILTIN_FUNCTION_NMAX, BUILTIN_FUNCTION_NMIN,
        BUILTIN_FUNCTION_ABS, BUILTIN_FUNCTION_SQRT,
        BUILTIN_FUNCTION_CONCAT, BUILTIN_FUNCTION_SUBSTR, BUILTIN_FUNCTION_LENGTH, BUILTIN_FUNCTION_LOCATE,
        BUILTIN_FUNCTION_DEFAULT,
        BUILTIN_FUNCTION_VOID,
        BUILTIN_FUNCTION_ROUND_DOWN, BUILTIN_FUNCTION_ROUND_UP,
        BUILTIN_FUNCTION_ROUND_DOWN_WEEK, BUILTIN_FUNCTION_ROUND_UP_WEEK,
        BUILTIN_FUNCTION_ROUND_UP_YEAR, BUILTIN_FUNCTION_ROUND_DOWN_YEAR,
        BUILTIN_FUNCTION_ROUND_DOWN_MONTH, BUILTIN_FUNCTION_ROUND_UP_MONTH,
        BUILTIN_FUNCTION_ADD_MONTHS, BUILTIN_FUNCTION_ADD_WEEKS, BUILTIN_FUNCTION_ADD_YEARS,
        BUILTIN_FUNCTION_FORMAT_TIME, BUILTIN_FUNCTION_FORMAT_INT,
        BUILTIN_FUNCTION_TIME_OF_DAY, BUILTIN_FUNCTION_TIME_OF_WEEK, BUILTIN_FUNCTION_TIMES_INDEX,
        BUILTIN_FUNCTION_OVERLAP, BUILTIN_FUNCTION_SCALE_TIME, BUILTIN_FUNCTION_INDEX,
		PSEUDO_BUILTIN_STATION_LOCALTIME, PSEUDO_BUILTIN_STATION_UTCTIME, PSEUDO_BUILTIN_STATION_COUNTRY,
        BUILTIN_FUNCTION_TRANSFORM, BUILTIN_FUNCTION_TIME, BUILTIN_FUNCTION_RULEFAILURE, 
		BUILTIN_FUNCTION_RULE_ON, BUILTIN_FUNCTION_CURRENT_RULE_ID, BUILTIN_FUNCTION_TOTAL_RULE_PENALTY,
        BUILTIN_FUNCTION_RULE_FAILURE };

    /**
     * Built-in set traversers
     */
    public static final String BUILTIN_TRAVERSER_COUNT = "count";
    public static final String BUILTIN_TRAVERSER_SUM = "sum";
    public static final String BUILTIN_TRAVERSER_AVG = "avg";
    public static final String BUILTIN_TRAVERSER_MAX = "max";
    public static final String BUILTIN_TRAVERSER_MIN = "min";
    public static final String BUILTIN_TRAVERSER_ALL = "all";
    public static final String BUILTIN_TRAVERSER_ANY = "any";
    public static final String BUILTIN_TRAVERSER_IS_FIRST = "is_first";
    public static final String BUILTIN_TRAVERSER_IS_LAST = "is_last";
    public static final String BUILTIN_TRAVERSER_FIRST = "first";
    public static final String BUILTIN_TRAVERSER_LAST = "last";
    public static final String BUILTIN_TRAVERSER_NEXT = "next";
    public static final String BUILTIN_TRAVERSER_PREV = "prev";
    public static final String BUILTIN_TRAVERSER_CAT = "cat";

    public static final String SPECIAL_TRAVERSER_MAP = "map";

    public static final int CONTEXTFLAGS_DEFAULT = 0;
    public static final int CONTEXTFLAGS_ALLOWMAP = 0x00001000;

    public static final String[] BUILTIN_TRAVERSERS = new String[] { BUILTIN_TRAVERSER_COUNT,
        BUILTIN_TRAVERSER_SUM, BUILTIN_TRAVERSER_MAX, BUILTIN_TRAVERSER_MIN, BUILTIN_TRAVERSER_ALL,
        BUILTIN_TRAVERSER_ANY, BUILTIN_TRAVERSER_AVG, BUILTIN_TRAVERSER_IS_FIRST, BUILTIN_TRAVERSER_IS_LAST,
        BUILTIN_TRAVERSER_FIRST, BUILTIN_TRAVERSER_LAST, BUILTIN_TRAVERSER_NEXT, BUILTIN_TRAVERSER_PREV, BUILTIN_TRAVERSER_CAT };

    /**
     * The definition that contains this expression
     */
    private RaveDefinition context;

    /**
     * Return the filename of this expression
     *
     * @return Name of file
     */
    @Override
    public String getFileName() {
        if (context != null) {
            return context.getFileName();
        }
        return super.getFileName();
    }

    /**
     * Base constructor.
     *
     * @param t
     *            Source token.
     * @param c
     *            Context. The definition that contains this expression.
     */
    protected RaveExpression(final Tree t, final RaveDefinition c) {
        if (t != null) {
            setStartEnd(t);
        }
        this.context = c;
    }

    /**
     * Internally log an error.
     *
     * @param message
     *            Message text.
     */
    protected void addError(String message) {
        final RaveDefinition ctx = getContext();
        if (ctx != null) {
            final RaveCompilationUnit m = ctx.getCompilationUnit();
            if (m != null) {
                m.addError(new RaveParserException(getFileName(), this, message));
            }
        }
    }

    public static RaveExpression parseSafe(final String fileName, final Tree t, final RaveDefinition context) {
        return parseSafe(fileName, t, context, null, CONTEXTFLAGS_DEFAULT);
    }

    /**
     * Safely parse an expression.
     *
     * @param fileName
     *            Source name of file.
     * @param t
     *            Source token.
     * @param context
     *            Context. The definition that contains this expression.
     * @return The parsed expression.
     */
    static RaveExpression parseSafe(final String fileName, final Tree t, final RaveDefinition context,
            RaveCompilationUnit cunit, final int contextFlags) {
        if (cunit == null && context != null) {
            cunit = context.getCompilationUnit();
        }
        try {
            return parse(fileName, t, context, contextFlags);
        } catch (final RaveParserException e) {
            if (cunit != null) {
                cunit.addError(e);
            }
            return new RaveInvalidExpression(t, context, e);
        } catch (final Exception e) {
            e.printStackTrace();
            if (cunit != null) {
                cunit.addError(fileName, t, "Internal error: " + e);
            }
            return new RaveInvalidExpression(t, context, new RaveParserException(fileName, t, "Internal error: " + e));
        }
    }

    public static RaveExpression parse(final String fileName, final Tree t, final RaveDefinition context)
            throws RaveParserException {
        return parse(fileName, t, context, CONTEXTFLAGS_DEFAULT);
    }

    /**
     * Parse an expression.
     *
     * @param fileName
     *            Source file.
     * @param t
     *            Source token.
     * @param context
     *            Context. The definition that contains this expression.
     * @return The parsed expression.
     * @throws RaveParserException
     *             In case of unparseable expression.
     */
    public static RaveExpression parse(final String fileName, Tree t, final RaveDefinition context,
            final int contextFlags) throws RaveParserException {
        try {
            int tt = t.getType();
            boolean isParen = false;
            // Unwrap compound expressions like "(a=b)" or "((((call))))"
            while (tt == raveParser.LPAREN) {
                isParen = true;
                t = t.getChild(0);
                tt = t.getType();
            }
            switch (tt) {
            // "-" and "+" can be binary or unary, so the child count decides which node is built.
            // For example, "a - b" has two children and "-a" has one. Any other count is rejected.
            case raveParser.MINUS:
            case raveParser.PLUS:
                if (t.getChildCount() == 2) {
                    return new RaveBinaryOperatorExpression(t, context, tt, parse(fileName, t.getChild(0), context), parse(
                            fileName, t.getChild(1), context), isParen);
                } else if (t.getChildCount() == 1) {
                    return new RaveUnaryOperatorExpression(t, context, tt, parse(fileName, t.getChild(0), context));
                } else {
                    throw new RaveParserException(fileName, t, "Expected one or two operands");
                }
            // These are the strictly binary operators that opToString knows: =, and, or, <>, <,
            // <=, >, >=, *, / and mod. Both operands are parsed with default flags, so 'map' is
            // never allowed inside an operand.
            case raveParser.EQ:
            case raveParser.AND:
            case raveParser.OR:
            case raveParser.NE:
            case raveParser.LT:
            case raveParser.LE:
            case raveParser.GT:
            case raveParser.GE:
            case raveParser.STAR:
            case raveParser.SLASH:
            case raveParser.MOD:
                if (t.getChildCount() != 2) {
                    throw new RaveParserException(fileName, t, "Expected two operands");
                }
                return new RaveBinaryOperatorExpression(t, context, tt, parse(fileName, t.getChild(0), context), parse(
                        fileName, t.getChild(1), context), isParen);
            case raveParser.NOT:
                // "not" takes exactly its first child. No child count is checked here, so a
                // malformed node without children fails inside getChild rather than with a parser
                // message.
                return new RaveUnaryOperatorExpression(t, context, tt, parse(fileName, t.getChild(0), context));

            case raveParser.IF: {
                // The branches of an if expression use parseSafe, so an error in one branch is
                // logged and replaced by an invalid expression while the other branches are still
                // built. Only a missing else clause aborts the whole expression.
                if (t.getChildCount() == 3) {
                    final RaveExpression cond = parseSafe(fileName, t.getChild(0), context);
                    final RaveExpression trueClause = parseSafe(fileName, t.getChild(1), context);
                    final RaveExpression falseClause = parseSafe(fileName, t.getChild(2), context);
                    return new RaveIfElseExpression(t, context, cond, trueClause, falseClause);
                }
                throw new RaveParserException(fileName, t, "'if' requires an 'else' clause, near " + t.toStringTree());
            }

            case raveParser.CONST:
                // A constant wrapper node delegates to parseConst with table constants disabled.
                return parseConst(fileName, t.getChild(0), context, false);
            case raveParser.CONTEXT:
            {
                // The first child holds the context name as plain text. The second child is the
                // expression evaluated in that context, and it is parsed safely.
                final String ctx = t.getChild(0).getText();
                final RaveExpression e = parseSafe(fileName, t.getChild(1), context);
                return new RaveContextExpression(t, context, ctx, e);
            }
            case raveParser.IN: {
                if ((t.getChildCount()) == 3) {
                    // E.g. a not in (b)
                    if (t.getChild(1).getType() != raveParser.NOT) {
                        throw new RaveParserException(fileName, t, "Invalid modifier " + t.getChild(1).getText());
                    }
                    return new RaveBinaryOperatorExpression(t, context, raveParser.NOT_IN, parse(fileName, t.getChild(0),
                            context), parse(fileName, t.getChild(2), context), isParen);
                } else if ((t.getChildCount()) == 2) {
                    return new RaveBinaryOperatorExpression(t, context, tt, parse(fileName, t.getChild(0), context), parse(
                            fileName, t.getChild(1), context), isParen);
                } else {
                    throw new RaveParserException(fileName, t, "Expected two operands");
                }
            }
            case raveParser.VARIABLE:
            case raveParser.REF:
            case raveParser.IDENT:
            case raveParser.UNUSED_70:
            case raveParser.VOID: {
                // This shortcut turns a void node whose first child is a type node into a
                // typed literal taken from DataType.parse. It runs before any reference handling.
                if (tt == raveParser.VOID && t.getChildCount() > 0 && t.getChild(0).getType() == raveParser.TYPE) {
                    return new RaveLiteralExpression(t, context, DataType.parse(t.getChild(0)));
                }
                Tree vn = t;
                // For an identifier the node itself carries the name. For the other reference node types
                // the name sits on the first child.
                if (tt != raveParser.IDENT) {
                    vn = t.getChild(0);
                }
                String mod = null;
                {
                    // Child index 1 may be an optional module modifier, and i moves past it.
                    // That way an argument list is looked for at index 1 or 2, depending
                    // on whether a modifier is present.
                    int i = 1;
                    if (t.getChildCount() > i) {
                        if (t.getChild(1).getType() == raveParser.MODULE) {
                            // The modifier text is the first child of the modifier node.
                            mod = t.getChild(i).getChild(0).getText();
                            ++i;
                        }
                    }

                    // args stays null when there is no argument list. It becomes a zero-length
                    // array when the list is present but empty, so callers can tell "name" apart
                    // from "name()".
                    RaveExpression[] args = null;
                    // A trailing child that is not an argument list is ignored without an error.
                    if (t.getChildCount() > i) {
                        final Tree ax = t.getChild(i);
                        if (ax.getType() == raveParser.CALLARGS) {
                            final int ac = ax.getChildCount();
                            args = new RaveExpression[ac];
                            for (int j = 0; j < ac; j++) {
                                args[j] = parse(fileName, ax.getChild(j), context);
                            }
                        }
                    }

                    return new RaveReferenceExpression(t, context, vn.getText(), mod, args);
                }
            }
            case raveParser.SET: {
                final RaveExpression start = parse(fileName, t.getChild(0), context);
                final RaveExpression end = parse(fileName, t.getChild(1), context);
                RaveExpression step = null;
                if (t.getChildCount() > 2) {
                    // The optional step of a range must be a constant, and it is parsed without
                    // table constants. The start and end may be full expressions.
                    step = parseConst(fileName, t.getChild(2), context, false);
                }
                return new RaveSetRangeExpression(t, context, start, end, step);
            }
            case raveParser.TRAVERSER: {
                final String traverserName = t.getChild(0).getText();
                final boolean isMap = t.getChild(0).getType() == raveParser.MAP;

                // 'map' is only accepted when the caller passed CONTEXTFLAGS_ALLOWMAP. The
                // top-level parse and the nested operand parses use the default flags, so this
                // needs an explicit opt-in.
                if (isMap && (contextFlags & CONTEXTFLAGS_ALLOWMAP) == 0) {
                    throw new RaveParserException(fileName, t, "'map' not valid in this context");
                }

                Tree scp = t.getChild(1);
                RaveReferenceExpression level = null;
                String specialTraverser = null;
                RaveExpression times = null;

                // A reference wrapper around the level is unwrapped so that a bare level
                // name (an identifier) is what gets checked below.
                if (scp.getType() == raveParser.REF) {
                    scp = scp.getChild(0);
                }

                if (scp.getType() == raveParser.IDENT) {
                    final String levelName = scp.getText();
                    String module = null;
                    if (scp.getChildCount() > 0) {
                        int idx = 0;
                        // After the level name there may be a module modifier, followed by
                        // either a dotted name, which replaces the modifier text, or a
                        // parenthesised times expression (an argument list). Anything else is a syntax
                        // error.
                        if (scp.getChild(idx).getType() == raveParser.MODULE) {
                            module = scp.getChild(idx).getChild(0).getText();
                            idx++;
                        }
                        if (scp.getChildCount() > idx) {
                            final int ttch = scp.getChild(idx).getType();
                            if (ttch == raveParser.IDENT) {
                                module = scp.getChild(idx).getText();
                            } else {
                                if (ttch != raveParser.CALLARGS) {
                                    throw new RaveParserException(fileName, t, "Syntax error in traverser, expected '(' or '.'");
                                }
                                times = parse(fileName, scp.getChild(idx).getChild(0), context);
                            }
                        }
                    }
                    // "times" and "above" are matched case-insensitively and become special
                    // traversers with no level reference. Every other name is kept as a reference
                    // to a level definition.
                    if (levelName.equalsIgnoreCase("times")) {
                        specialTraverser = "times";
                    } else if (levelName.equalsIgnoreCase("above")) {
                        specialTraverser = "timesabove";
                    } else {
                        level = new RaveReferenceExpression(scp, context, scp.getText(), module,  null);
                    }

                    // Traverser args are: exp-expr, where-expr, filter and sort specs
                    final ArrayList<RaveExpression> exprs = new ArrayList<>();
                    // The sort direction is 0 when unspecified. A forwards node sets it to 1 and a
                    // backwards node sets it to -1. If both appear, the last one wins.
                    int dir = 0; // Default to no sort direction.
                    final ArrayList<RaveTraverserSpec> specs = new ArrayList<>();

                    // Child 0 is the traverser name and child 1 is the level, so the scan of extra
                    // clauses starts at index 2.
                    for (int i = 2; i < t.getChildCount(); i++) {
                        // Skip the traverser name and the level.
                        final Tree exp = t.getChild(i);
                        switch (exp.getType()) {
                        case raveParser.FORWARDS:
                            dir = 1;
                            break;
                        case raveParser.BACKWARDS:
                            dir = -1;
                            break;

                        case raveParser.WHERE:
                        case raveParser.WHILE:
                            // These specs carry an expression argument that is parsed with default
                            // flags.
                            specs.add(RaveTraverserExpression.lookupSpec(exp.getText(),
                                    parse(fileName, exp.getChild(0), context)));
                            break;

                        case raveParser.FROM:
                        case raveParser.TO:
                            // These specs carry only the token type of their first child, not a
                            // parsed expression.
                            specs.add(RaveTraverserExpression.lookupSpec(exp.getText(), exp.getChild(0).getType()));
                            break;

                        default:
                            // Only the ALLOWMAP bit is passed on to plain traverser expressions.
                            // This keeps 'map' allowed in nested traversers while all other
                            // context flags are dropped.
                            exprs.add(parse(fileName, exp, context, (contextFlags & CONTEXTFLAGS_ALLOWMAP)));
                            break;
                        }
                    }

                    return new RaveTraverserExpression(t, context, traverserName, level, times, specialTraverser, exprs
                            .toArray(new RaveExpression[exprs.size()]), specs.toArray(new RaveTraverserSpec[specs.size()]), dir);
                }

                if (context != null) {
                    System.out.println("***** " + context.getName());
                }
                System.out.println(t.toStringTree());
                throw new RaveParserException(fileName, t, "Level expected in traverser, got '" + scp.getText() + "'");
            }

            default:
                break;
            }
        } catch (final IllegalArgumentException e) {
            throw new RaveParserException(fileName, t, e.getMessage());
        }

        // This is reached for any node type that the switch does not handle.
        throw new RaveParserException(fileName, t, "Syntax error near '" + t.getText() + "'");
    }

    /**
     * Parse a constant, logging an error instead of throwing.
     *
     * @return The parsed constant, or an invalid expression.
     */
    static RaveExpression parseConstSafe(final String fileName, final Tree ch, final RaveDefinition context,
            final boolean allowTableConsts) {
        try {
            // Unlike parseSafe, errors go to the definition's defining module. When the context is
            // null they are not recorded anywhere, and only the invalid expression is returned.
            return parseConst(fileName, ch, context, allowTableConsts);
        } catch (final RaveParserException ex) {
            if (context != null) {
                context.definingModule.addError(ex);
            }
            return new RaveInvalidExpression(ch, context, ex);
        }
    }

    /**
     * Parse a constant, optionally signed.
     *
     * @return The parsed constant.
     * @throws RaveParserException
     *             In case of an unknown or invalid constant.
     */
    static RaveLiteralExpression parseConst(final String fileName, final Tree ch, final RaveDefinition context,
            final boolean allowTableConsts) throws RaveParserException {
        final int cht = ch.getType();
        if (cht == raveParser.CONST) {
            return parseConst(fileName, ch.getChild(0), context, allowTableConsts);
        }
        // A sign node wraps a constant. Only Int and RelTime results may be signed. Unary "-"
        // negates the literal in place, while "+" returns it unchanged, so for example "-5"
        // becomes Int -5.
        if (cht == raveParser.PLUS || cht == raveParser.MINUS) {
            // Signed constant: only numbers and relative times may carry a sign.
            if (ch.getChildCount() < 1) {
                throw new RaveParserException(fileName, ch, "Sign cannot stand by itself");
            }
            final RaveLiteralExpression ex = parseConst(fileName, ch.getChild(0), context, allowTableConsts);
            // getReturnType is called with a null ruleset, which assumes a literal's type is fixed
            // when the literal is constructed.
            switch (ex.getReturnType(null)) {
            case Int:
            case RelTime:
                if (cht == raveParser.MINUS) {
                    ex.negate();
                }
                return ex;
            default:
                throw new RaveParserException(fileName, ch, "Data type cannot be signed");
            }
        }
        if (cht == raveParser.INT_T || cht == raveParser.STRING_T || cht == raveParser.RELTIME_T || cht == raveParser.BOOL_T) {
            final Tree ch1 = ch.getChild(0);
            return new RaveLiteralExpression(ch, context, ch1.getType(), ch1.getText());
        }
        if (cht == raveParser.ABSTIME_T) {
            // The child texts of this node are joined with single spaces into one literal string.
            // For example, children "10" and "jan" give "10 jan".
            String s = ch.getChild(0).getText();
            for (int i = 1; i < ch.getChildCount(); i++) {
                s = s + " " + ch.getChild(i).getText();
            }
            return new RaveLiteralExpression(ch, context, cht, s);
        }
        if (cht == raveParser.VOID_ABSTIME) {
            return new RaveLiteralExpression(ch, context, DataType.AbsTime);
        }
        if (cht == raveParser.VOID_BOOL) {
            return new RaveLiteralExpression(ch, context, DataType.Bool);
        }
        if (cht == raveParser.VOID_INT) {
            return new RaveLiteralExpression(ch, context, DataType.Int);
        }
        if (cht == raveParser.VOID_RELTIME) {
            return new RaveLiteralExpression(ch, context, DataType.RelTime);
        }
        if (cht == raveParser.VOID_STRING) {
            return new RaveLiteralExpression(ch, context, DataType.String);
        }
        // The two table-only constant kinds are only accepted when allowTableConsts is true.
        // Otherwise they fall through to the unknown-constant error.
        if (allowTableConsts && cht == 134) {
            return new RaveLiteralExpression(ch, context, DataType.Bool);
        }
        if (allowTableConsts && cht == 135) {
            return new RaveLiteralExpression(ch, context, DataType.Bool);
        }
        throw new RaveParserException(fileName, ch, "Unknown constant '" + ch.getText() + "'");
    }

    /**
     * Discover if an expression is set, i.e. if an activated column has a value.
     *
     * @param ctx
     *            Ruleset context.
     * @return TRUE if value is set, FALSE otherwise. May return NULL if it can't be determined.
     */
    public Boolean isSet(final RulesetInstance ctx) {
        // This base implementation reports "not set". Subclasses that can hold values override it.
        return Boolean.FALSE;
    }

    /**
     * Checks if this is a reference expression.
     *
     * @return TRUE if this expression is a reference to a definition.
     */
    public boolean isReference() {
        return false;
    }

    /**
     * Return the type of this object.
     *
     * @return Object type code.
     */
    @Override
    public int getType() {
        return TYPE_EXPRESSION;
    }

    /**
     * Return the context of this expression.
     *
     * @return Definition that contains the expression.
     */
    public RaveDefinition getContext() {
        return context;
    }

    public int getOperandCount() {
        return 0;
    }

    static String opToString(final int op) {

        switch (op) {
        case raveParser.OR:
            return "or";
        case raveParser.AND:
            return "and";
        case raveParser.PLUS:
            return "+";
        case raveParser.STAR:
            return "*";
        case raveParser.MINUS:
            return "-";
        case raveParser.SLASH:
            return "/";
        case raveParser.EQ:
            return "=";
        case raveParser.LT:
            return "<";
        case raveParser.GT:
            return ">";
        case raveParser.LE:
            return "<=";
        case raveParser.GE:
            return ">=";
        case raveParser.NE:
            return "<>";
        case raveParser.NOT:
            return "not";
        case raveParser.IN:
            return "in";
        case raveParser.MOD:
            return "mod";
        case raveParser.NOT_IN:
            return "not in";
        default:
            // Unknown operator codes are rendered as '#' followed by the number. For example, 42
            // gives "#42".
            return "#" + Integer.toString(op);
        }
    }

    /**
     * Return a definition that this expression refers, if any.
     *
     * @return The definition that is referenced, or null if the expression is not a reference.
     */

    public RaveObject getReferencedDefinition(final RulesetInstance ctx) {
        return null;
    }

    /**
     * Check if this expression is a reference to an argument.
     *
     * @return true if this expression is the name of an argument.
     */
    public boolean isArgumentReference() {
        return false;
    }

    /**
     * Describe expression in more detail.
     *
     * @return Expression text.
     */
    @Override
    public String describe() {
        return toString();
    }

	/**
	 * @return Invalid expression?
	 */
	public boolean isInvalid() {
		return false;
	}

	/**
	 * @return Exception object, if any.
	 */
	public RaveException getException(RulesetInstance ctx) {
		return null;
	}

	public String getBuiltinFunctionName() {
		return null;
	}

	public boolean isReferenceTo(RulesetInstance ctx, RaveDefinition def) {
		return false;
	}

	/**
	 * Find out if this expression or any sub-expression references the given Rave
	 * definition.
	 */
    public boolean isExpressionReferencing(final RulesetInstance ctx, final RaveDefinition def) {
		// The predicate matches any reference expression whose resolved definition is the same
		// object as def, since the comparison uses identity rather than equals.
		final TreePredicate tp = new TreePredicate(true) {
			@Override
			public boolean match(int level, RaveObject parent, RaveObject self) {
				if (self instanceof RaveReferenceExpression
					&& ((RaveReferenceExpression) self).getReferencedDefinition(ctx) == def) {
						return true;
				}
				return false;
			}
		};
		// The root is tested first because the traversal visits children, so a root that is itself
		// the reference would not be found through traverseTree alone.
		if (tp.match(0, null, this)) {
			return true;
		}

		traverseTree(ctx, 0, tp);
		if (tp.getMatch() != null) {
			return true;
		}
		return false;
	}
}
