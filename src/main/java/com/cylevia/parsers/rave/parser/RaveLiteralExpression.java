/*
 * Holds a constant literal from the parse tree: the token type picks both the stored Java value
 * and its data type, and evaluation returns that value unchanged. A literal is always constant
 * with CONST scope, so it adds no level when scopes are combined. A null value stands for a typed
 * void, which toString names by its type and isVoidy reports as true.
 */
package com.cylevia.parsers.rave.parser;

import org.antlr.runtime.tree.Tree;

class RaveLiteralExpression extends RaveExpression {

    /**
     * This expression contains a constant literal value.
     */
	Object value = null;
	DataType dataType;

	/**
	 * Builds a typed void: the value stays null and only the data type is given.
	 */
	public RaveLiteralExpression(Tree t, RaveDefinition context, DataType dt) {
		super(t, context);
		dataType = dt;
	}

    /**
     * Only Long and Reltime values can be negated, and a Reltime is rebuilt from its negated
     * minute total, e.g. 90 becomes -90. Any other value, including a void null, throws.
     */
    public void negate() {
        if (value instanceof Long) {
            value = -(Long)value;
        } else if (value instanceof Reltime) {
            value = new Reltime(-((Reltime)value).totalMinutes);
        } else {
            throw new IllegalArgumentException("Cannot negate this type");
        }
    }


    /**
     * The token type picks the literal kind; an unknown one throws instead of leaving
     * dataType unset.
     */
    public RaveLiteralExpression(Tree tree, RaveDefinition context, int t, String txt) {
        super(tree, context);
		if (t == raveParser.STRING) {
			// Drops the first and last characters, the quotes, with no escape processing.
			value = unquoteString(txt);
			dataType = DataType.String;
		} else if (t == raveParser.INTEGER) {
			// parseLong throws NumberFormatException on text outside the long range.
			value = Long.parseLong(txt);
			dataType = DataType.Int;
		} else if (t == raveParser.RELTIME) {
			value = new Reltime(txt);
			dataType = DataType.RelTime;
		} else if (t == raveParser.TRUE) {
			value = true;
			dataType = DataType.Bool;
		} else if (t == raveParser.FALSE) {
			value = false;
			dataType = DataType.Bool;
		} else if (t == raveParser.ABSTIME_T) {
            value = new Abstime(txt);
            dataType = DataType.AbsTime;
        } else {
			throw new IllegalArgumentException("Unexpected literal type");
		}
        // The token text becomes the name, lowercased by setName, and the original stays available
        // as the raw name.
        setName(txt);
	}
	
    public RaveLevel getScopeDependency(RulesetInstance ctx, boolean getScope) {
		return RaveLevel.CONST;
	}

    public DataType getReturnType(RulesetInstance ctx) {
		return dataType;
	}

	public Object eval(EvaluationContext scope) {
		return value;
	}
	
	public String toString() {
	    
		// A void literal prints as void_ plus its type, e.g. an Int void gives void_int, and any
		// other type gives plain void.
		if (value == null) {
		    if (dataType == DataType.AbsTime) {
		        return "void_abstime";
		    } else if (dataType == DataType.RelTime) {
                return "void_reltime";
		    } else if (dataType == DataType.Int) {
                return "void_int";
		    } else if (dataType == DataType.Bool) {
                return "void_bool";
		    } else if (dataType == DataType.String) {
                return "void_string";
		    } else {
                return "void";
		    }
		} else 	if (value instanceof String) {
			// Strings are wrapped in double quotes again, without escaping.
			return '"' + (String)value + '"';
		} else {
			return value.toString();
		}
	}
	
	public void traverseTree(int level, TreeAction ta) {
	    ta.leaf(level, this);
	}
	
    @Override
    public boolean isConstant() {
        return true;
    }
    
    @Override
    public Boolean isVoidy(RulesetInstance ctx) {
        if (value == null) {
            return true;
        }
        return false;
    }

}
