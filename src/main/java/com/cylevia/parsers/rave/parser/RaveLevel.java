/*
 * Represents a level, either one of three named built-in instances or one parsed from a syntax
 * tree whose body is a when clause or a reference. A level evaluates to itself, reports the Leg
 * data type and is its own scope dependency, so any expression that references it carries this
 * level into scope combination.
 */
package com.cylevia.parsers.rave.parser;

import com.cylevia.parsers.parser.RaveException;
import com.cylevia.parsers.parser.RaveParserException;

import org.antlr.runtime.tree.Tree;

public class RaveLevel extends RaveDefinition {
    
    RaveCompilationUnit definingModule;
    RaveExpression when;
    RaveExpression ref;
    String builtin = null;
    
    /**
     * These shared instances are the values combineScopesDependencies checks for, and CONST marks
     * a value that depends on no level.
     */
    public static final RaveLevel ATOM = new RaveLevel("atom"); 
    public static final RaveLevel CONST = new RaveLevel("const"); 
    public static final RaveLevel CHAIN = new RaveLevel("chain"); 
    
    /**
     * Built-in levels have no module, tree or expressions; only the name is set, lowercased by
     * setName.
     */
    private RaveLevel(String builtinName) {
        setName(builtinName);
    }
    
    RaveLevel(RaveCompilationUnit definingModule, Tree t, String fileName) throws RaveParserException {
        super(definingModule, t, fileName);
        
        // Increments firstToken and reads that child, which holds the level body.
        Tree c = t.getChild(++firstToken);
        
        if (c.getType() == raveParser.WHEN) {
            this.when = RaveExpression.parseSafe(fileName, c.getChild(0), this);
        } else {
            this.ref = RaveExpression.parseSafe(fileName, c, this);
            // A body that does not parse to a reference is recorded as an error and dropped, so
            // describe then prints "null".
            if (!ref.isReference()) {
                addError(fileName, c, "Expected reference");
                ref = null;
            }
        }
    }

    /**
     * Returning itself means a reference to this level contributes exactly this level when scopes
     * are combined.
     */
    public RaveLevel getScopeDependency(RulesetInstance ctx, boolean getScope) {
        return this;
    }
    
    public String getFileName() {
        return fileName;
    }

    public DataType getReturnType(RulesetInstance ctx) {
        return DataType.Leg;
    }
    
    public int getType() {
        return TYPE_LEVEL;
    }

    public Object eval(EvaluationContext scope) {
        return this;
    }

    public String describe() {
        if (when != null) {
            String pfx = "when( ";
            pfx += when.toString();
            pfx += " )";
            return pfx;
        } else {
            return ""+ref;
        }
    }
    
    public String toString() {
        return "<level " + getName() + ">";
    }

    @Override
    protected boolean bindDefinition(RulesetInstance ctx) throws RaveException {
        return true;
    }
}
