/*
 * Declares one function argument: its name, declared type, position, owner and an optional cache
 * specification expression. The specification is checked once at construction without a ruleset
 * instance, and again in bind after it binds successfully. It must be a set reference or range,
 * and its type must match the argument's type unless that type is Unknown. Errors found during
 * construction go to the owning compilation unit instead of being thrown.
 */
package com.cylevia.parsers.rave.parser;

import com.cylevia.parsers.parser.RaveException;
import com.cylevia.parsers.parser.RaveParserException;

import org.antlr.runtime.tree.Tree;

public class RaveParameterDeclaration extends RaveObject {
	
	private DataType argType;
	private RaveExpression cacheSpecification;
	private int index;
	
	public RaveParameterDeclaration(Tree t, String argName, DataType argType, RaveObject parent, int index) {
	    this(t, argName, argType, parent, null, index);
	}
	
	public RaveParameterDeclaration(Tree t, String argName, DataType argType, RaveObject parent, RaveExpression cacheSpecification, int index) {
	    super(argName);
		// A null tree leaves every position field at zero.
		if (t != null) {
	        setStartEnd(t);
		}
		this.argType = argType;
		// The parent must be set before updateTypes runs, because getFileName and the error
		// reporting below walk up through it.
		setParent(parent);
		this.cacheSpecification = cacheSpecification;
		this.index = index;
		
        try {
            updateTypes(null);
        } catch (RaveException e) {
            RaveDefinition context = getDefinition();
            if (context != null) {
                context.getCompilationUnit().addError(e);
            } else {
                e.printStackTrace();
            }
        }

	}
	
	@Override
	public String describe() {
		return "(argument)"; 
	}
	
	@Override
	public String getTypeName() {
		return "Argument";
	}
	
	@Override
	public boolean bind(RulesetInstance ctx) throws RaveException {
	    boolean rv = true;
        if (cacheSpecification != null) {
            // Types are checked again only after the specification binds, since whether it is a
            // set and what type it has may depend on the instance.
            rv &= cacheSpecification.bind(ctx);
	        if (rv) {
	            updateTypes(ctx);
	        }
	    }
	    return rv;
	}

    private void updateTypes(RulesetInstance ctx) throws RaveException {
        if (cacheSpecification != null) {
            Boolean b = cacheSpecification.isSet(ctx);
            // An invalid specification skips both checks, and a null from isSet means unknown and
            // passes; only a definite false fails.
            if (!cacheSpecification.isInvalid()) {
                if (b != null && !b) {
                    throw new RaveParserException(getFileName(), this, "Expected a set reference or range expression");
                }
                // E.g. an Int argument with a RelTime specification fails, while a specification
                // of Unknown type passes.
                if (argType != cacheSpecification.getReturnType(ctx) && cacheSpecification.getReturnType(ctx) != DataType.Unknown) {
                    throw new RaveParserException(getFileName(), this, "Type mismatch in cache specification");
                }
            }
        }
    }

	@Override
	public DataType getReturnType(RulesetInstance ctx) {
		return argType;
	}
	@Override
	public int getType() {
		return TYPE_PARAMETER;
	}

	public RaveExpression getCacheSpecification() {
		return cacheSpecification;
	}

	public int getIndex() {
		return index;
	}
}
