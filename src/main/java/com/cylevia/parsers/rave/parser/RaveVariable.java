/*
 * Builds one named definition from a parsed syntax subtree: a plain variable, a parameter with
 * optional min and max bounds, a function with typed arguments and local let bindings, an abstract
 * declaration, or a table column when a defining table is supplied. The constructor walks the
 * subtree's children once and fills the fields that the other methods later read. Binding,
 * evaluation, scope and voidness queries and reference checks then delegate to the stored value
 * expression and the let expressions. A table column may carry no expression of its own, so most
 * queries give it a separate answer.
 */
package com.cylevia.parsers.rave.parser;

import com.cylevia.parsers.parser.RaveEvaluationException;
import com.cylevia.parsers.parser.RaveException;
import com.cylevia.parsers.parser.RaveParserException;

import org.antlr.runtime.tree.Tree;

/**
 * The class RaveVariable represents a variable definition.
 * 
 */
public class RaveVariable extends RaveDefinition {
	/**
	 * Non-null only for a table column; it forbids arguments, lets and the parameter flag, and it
	 * drops the need for a value expression.
	 */
	RaveTable definingTable;
	/**
	 * Zero-based column index; describe prints it one-based, so 0 shows as column 1.
	 */
	int definingColumn;
	DataType definingColumnType = DataType.Unknown;
	/**
	 * Value expression; it stays null for abstract definitions and may stay null for table
	 * columns.
	 */
	RaveExpression expr = null;
	Boolean isParameter = false;
	RaveExpression paramMin = null;
	RaveExpression paramMax = null;

	/**
	 * Parallel arrays: letExprs[i] is the expression bound to letNames[i].
	 */
	String[] letNames = null;
	RaveExpression[] letExprs = null;
	/**
	 * Null for a plain variable; an ARGS node, even an empty one, makes this non-null and turns
	 * the definition into a function.
	 */
	RaveParameterDeclaration[] parameters = null;
	boolean isAbstract = false;
	boolean durable = false;

	/**
	 * Creates a new instance of RaveVariable
	 * 
	 * @param definingModule
	 * @param t
	 * @param fileName
	 * @throws RaveParserException
	 */
	RaveVariable(RaveCompilationUnit definingModule, Tree t, String fileName) throws RaveParserException {
		this(definingModule, t, fileName, null);
	}
	
	/**
	 * Creates a new instance of RaveVariable
	 * 
	 * @param definingModule
	 * @param t
	 * @param fileName
	 * @throws RaveParserException
	 */
	RaveVariable(RaveCompilationUnit definingModule, Tree t, String fileName, RaveTable tableDef) throws RaveParserException {
		super(definingModule, t, fileName);

		this.definingTable = tableDef;
		
		// Children are dispatched on their parser token type
		for (;;) {
			// The pre-increment advances firstToken before each read, so the child at its starting
			// index is not visited here; a null child ends the loop.
			Tree c = t.getChild(++firstToken);
			if(c == null) {
				break;
			}
			if (c.getType() == raveParser.PARAMETER) {
				// Table columns may carry remarks and min/max bounds, but not the parameter flag,
				// arguments or lets.
				if (definingTable != null) {
					throw new RaveParserException(fileName, c, "Parameter not valid here");
				}
				isParameter = true;
			} else if(c.getType() == raveParser.ARGS) {
				if (definingTable != null) {
					throw new RaveParserException(fileName, c, "Arguments not valid here");
				}
				parseFunctionParameters(c, fileName, this);
			} else if(c.getType() == raveParser.LET) {
				if (definingTable != null) {
					throw new RaveParserException(fileName, c, "Local variable declaration not valid here");
				}
				parseLets(fileName, c, this);
			} else if(c.getType() == raveParser.REMARK) {
				parseRemarks(fileName, c);
			} else if(c.getType() == raveParser.MINVALUE) {
				paramMin = RaveExpression.parseConstSafe(fileName, c.getChild(0), this, false);
			} else if(c.getType() == raveParser.MAXVALUE) {
				paramMax = RaveExpression.parseConstSafe(fileName, c.getChild(0), this, false);
			} else {
				
				// Only one value or TYPE child is allowed; a second one, or any value child after
				// a TYPE, is rejected.
				if (isAbstract || expr != null) {
					throw new RaveParserException(fileName, c, "Unexpected after definition");
				}
				
				// A TYPE child makes the definition abstract with no value, and eval then throws
				// for it.
				if(c.getType() == raveParser.TYPE) {
					isAbstract = true;
					expr = null;
				} else {
					// isParameter is read at this point, so the PARAMETER child must come before
					// the value for the constant parser to be chosen.
					if(isParameter) {
						// A parameter's value is parsed as a constant unless it is a reference,
						// which takes the general expression parser.
						if(c.getType() == raveParser.REF) {
							expr = RaveExpression.parseSafe(fileName, c, this);
						} else {
							expr = RaveExpression.parseConstSafe(fileName, c, this, false);
						}
					} else {
						expr = RaveExpression.parseSafe(fileName, c, this);
					}
				}
			}
		}
		// Table columns may end without a value; every other definition needs either a value or a
		// TYPE child.
		if(expr == null && !isAbstract && tableDef == null) {
			throw new RaveParserException(fileName, t, "Expected expression in variable definition");
		}			
	}

	/**
	 * Fills the let arrays in child order: each child's text is the name and its first child is
	 * the expression. Duplicate names and clashes with arguments are recorded through addError
	 * rather than thrown, and the name is still stored, so lookupLet keeps returning the first
	 * entry.
	 */
	void parseLets(String fileName, Tree c, RaveDefinition def) {
		letNames = new String[c.getChildCount()];
		letExprs = new RaveExpression[letNames.length];
		
		for(int i=0; i<letNames.length; i++) {
			Tree cn = c.getChild(i);
			String vn = cn.getText();
			
			if(lookupLet(vn) != null) {
				addError(fileName, cn, "Two local variables can not have the same name '" + vn
						+ "'");
			}
			else if(lookupArgument(vn) != null) {
				addError(fileName, cn, "Local variable '" + vn
						+ "' collides with argument");
			}
			
			letNames[i] = vn;
			letExprs[i] = RaveExpression.parseSafe(fileName, cn.getChild(0), def);
		}
	}
	
	/**
	 * Builds one declaration per ARGS child, giving it the child's text as name, its first child
	 * as data type and its position i. When a second child exists, the expression under that child
	 * becomes the cache expression. A repeated name is reported through addError and is still
	 * declared.
	 */
	void parseFunctionParameters(Tree c, String fileName, RaveDefinition def) {
		parameters = new RaveParameterDeclaration[c.getChildCount()];
		
		for(int i=0; i<parameters.length; i++) {
			Tree cn = c.getChild(i);
			String vn = cn.getText();

			DataType dt = DataType.parse(cn.getChild(0));
			
			if(lookupArgument(vn) != null) {
				addError(fileName, cn, "Two arguments can not have the same name '" + vn
						+ "'");
			}
			
			RaveExpression cacheExpr = null;
			if(cn.getChildCount() > 1) {
				Tree cachen = cn.getChild(1);
				cacheExpr = RaveExpression.parseSafe(fileName, cachen.getChild(0), def);
			}
			
			
			parameters[i] = new RaveParameterDeclaration(cn, vn, dt, def, cacheExpr, i);
		}
	}
	
	@Override
	public RaveParameterDeclaration[] getParameters() {
		return parameters;
	}
	
	@Override
	public String getTypeName() {
		if(parameters != null) {
			return "Function";
		}
		return "Variable";
	}

	@Override
	public RaveExpression lookupLet(String name) {
		if(name == null || name.length() == 0) {
			throw new IllegalArgumentException("Let name not specified");
		}
		if(letNames == null) {
			return null;
		}
		for(int i=0; i<letNames.length; i++) {
			// Matching ignores case. Null slots are skipped because parseLets allocates both
			// arrays first and checks each new name against the partly filled array.
			if(letNames[i] == null) {
				continue;
			}
			if(letNames[i].equalsIgnoreCase(name)) {
				return letExprs[i];
			}
		}
		return null;
	}
	
	@Override
	public String getShortName() {
		String n = getName();
		// Drops the first and last character, so a name such as xabcx gives abc; a name shorter
		// than two characters makes substring throw.
		return n.substring(1,n.length()-1);
	}
	
	@Override
	public String getLongName() {
		String n = getName();
		// Variables return the bare name; functions append each parameter's type and name in
		// parentheses, separated by commas, and an empty argument list gives name().
		if(parameters == null) {
			return n;
		}
		n += "(";
		for(int i=0; i<parameters.length; i++) {
			if (i > 0) {
				n += ", ";
			}
			n += parameters[i].getReturnType(null).toString() + " " + parameters[i].getName();
		}
		n += ")";
		return n;
	}

	@Override
	public String getFileName() {
		return fileName;
	}
	
	@Override
	public DataType getReturnType(RulesetInstance ctx) {		
		// Columns report their column type, or Unknown when it is null; an abstract definition has
		// no expression and also reports Unknown.
		if(definingTable != null) {
			if(definingColumnType == null) {
				return DataType.Unknown;
			}
			return definingColumnType;
		}
			
		if(expr == null) {
			return DataType.Unknown;
		}
		return expr.getReturnType(ctx);
	}
	
	/**
	 * A function is reported as TYPE_FUNCTION even if it is also marked as a parameter.
	 */
	@Override
	public int getType() {
		if(parameters != null) {
			return TYPE_FUNCTION;
		}
		else if(isParameter) {
			return TYPE_VARIABLE_PARAM;
		}
		else {
			return TYPE_VARIABLE;
		}
	}

	@Override
	public Object eval(EvaluationContext stack) throws RaveException {
		// The abstract check comes first, then the table column check; otherwise the result is the
		// value expression evaluated on the given stack.
		if (isAbstract) {
			throw new RaveEvaluationException("Variable " + getName() + " is abstract and not overridden.");
		}

		if(definingTable != null) {
			throw new RaveEvaluationException("Tables can not be evaluated");
		}
		return expr.eval(stack);
	}

	@Override
	public boolean bindDefinition(RulesetInstance ctx) throws RaveException {
		boolean bd = true;
		
		if(expr != null) {
			// &= does not short-circuit, so the min and max bounds are still bound after the value
			// fails, and errors from all of them get reported.
			bd &= expr.bind(ctx);
			// The constant check runs only when binding has succeeded so far; a reference is
			// accepted only if it resolves to an enum value. A violation is recorded as an error
			// and does not change the returned flag.
			if(bd && isParameter()) {
				if (expr.isReference() && !(expr.getReferencedDefinition(ctx) instanceof RaveEnumValue)) {
					addError(new RaveParserException(getFileName(), expr,
							"Only constants are supported in parameters."));
				}
			}
		}
		if(paramMin != null) {
			bd &= paramMin.bind(ctx);
		}
		if(paramMax != null) {
			bd &= paramMax.bind(ctx);
		}
		if(parameters != null) {
			for(RaveParameterDeclaration param : parameters) {
				// A failure to bind an argument declaration goes to the compilation unit's error
				// list and does not affect the result.
				try {
					param.bind(ctx);
				} catch(RaveException ex) {
					getCompilationUnit().addError(ex);
				}
			}
		}
		return bd;
	}

	@Override
	public String describe() {
		String pfx = "";
		if (definingTable != null) {
			return "(column " + (definingColumn + 1) + " in table " + definingTable.getName() + ")";
		}

		if(isParameter) {
			pfx = "(param) ";
		}
		if(expr != null) {
			pfx += expr.toString();
		}
		return pfx;
	}
	
    @Override
    public RaveLevel getScopeDependency(RulesetInstance ctx, boolean getScope) {
		if(definingTable != null) {
			return null;
		}
        
        // Folds the scope dependency of each let expression into that of the value expression, in
        // declaration order.
        RaveLevel sc = expr.getScopeDependency(ctx, getScope);
        if(letExprs != null) {
	        for(int i=0; i<letExprs.length; i++) {
	            sc = combineScopesDependencies(sc, letExprs[i].getScopeDependency(ctx, getScope), getScope);
	        }
        }
        return sc;
    }
    
    @Override
    public Boolean isVoidy(RulesetInstance ctx) {
		if(definingTable != null) {
			return null;
		}
    	
        // A definite true from the value expression decides at once; otherwise the result is
        // folded with each let expression through combineVoidy. Table columns answer null.
        Boolean b0 = expr.isVoidy(ctx);
        if(b0 != null && b0) {
        	return true;
        }
        
        if(letExprs != null) {
	        for(int i=0; i<letExprs.length; i++) {
	            b0 = combineVoidy(b0, letExprs[i].isVoidy(ctx));
	        }
	        return b0;
        }
        
        return b0;
    }

	@Override
	public boolean isParameter() {
		return isParameter;
	}
		
	@Override
	public void traverseTree(RulesetInstance ctx, int level, TreeAction ta) {
		// Visits only the value expression: the action runs on it at this level, and its subtree
		// is walked one level deeper unless stop returns true. Let and argument expressions are
		// not visited.
		if(expr != null) {
			ta.invoke(level, this, expr);
			if(ta.stop(level, this, expr))	return;
			expr.traverseTree(ctx, level+1, ta);
		}
	}

	@Override
	public boolean isReferencing(RulesetInstance ctx, RaveDefinition other) {
		// Let expressions are checked before the value expression, so an abstract definition can
		// still report references made through its lets.
		if (letExprs != null) {
			for(RaveExpression e : letExprs) {
				if (e.isExpressionReferencing(ctx, other)) {
					return true;
				}
			}
		}
		
		if (expr == null) {
			return false;
		}
		
		return expr.isExpressionReferencing(ctx, other);
	}


	/**
	 * Returns the table definition for this column, or null if there is no parent table
	 * @return
	 */
	public RaveTable getDefiningTable() {
		return this.definingTable;
	}

	public String getArgumentPrototype() {

		// Lists argument names only, e.g. "(a, b)"; unlike getLongName, an empty argument list
		// gives the empty string.
		if (parameters != null && parameters.length > 0) {
			StringBuilder args = new StringBuilder();
			args.append("(");
			boolean first = true;

			for (RaveParameterDeclaration s : parameters) {
				if (first) {
					first = false;
				}
				else {
					args.append(", ");
				}
				args.append(s.getName());
			}
			args.append(")");
			return args.toString();
		}
		return "";
	}
	
	@Override
	public String toString() {
		String s = "";
		RaveCompilationUnit m = getCompilationUnit();
		if(m != null) {
			// Adds the compilation unit name when there is one, e.g. Variable<mod.x>.
			s = m.getName() + ".";
		}
		return "Variable<" + s + getName() + ">";
	}
	
    /**
     * @return true if the definition is abstract
     */
	public boolean isAbstract() {
		return isAbstract;
	}

	public String getValue()
	{
		// A parameter returns the name of its value expression; non-parameters, and parameters
		// without a value, give the empty string.
		if (isParameter() && expr != null)
			return expr.getName();
		return "";
	}
}
