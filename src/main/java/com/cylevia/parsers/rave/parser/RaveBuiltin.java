package com.cylevia.parsers.rave.parser;

import com.cylevia.parsers.parser.RaveEvaluationException;

/**
 * Base for built-in functions. A return type that depends on the arguments is kept per parent
 * expression in the RulesetInstance binding data, not in the shared builtin instance.
 */
abstract class RaveBuiltin {

    String name;
    /**
     * Used only as the leading word of argument-check error messages.
     */
    String typ = "Function"; 

    RaveBuiltin(String name) {
        this.name = name;
    }

    RaveBuiltin(String name, DataType defaultReturnType) {
        this.rt = defaultReturnType;
        this.name = name;
    }

    private DataType rt = DataType.Unknown;
    
    /**
     * Get return type of this function. If it is dependent on another expression
     * a non-null 'parent' expression must be given.
     * 
     * @param parent
     * @return
     */
    DataType getReturnType(RaveObject parent, RulesetInstance ctx) {
        // 1) Check if the return type has been bound (typically the case when
        //    the type depends on another object)
        // 2) Otherwise return the default_return_type
        
        if(ctx == null) return DataType.Unknown;
        
        // This check is reached only when ctx is not null; with a null ctx, Unknown is returned
        // even for a null parent.
        if(parent == null) {
            throw new NullPointerException("parent can not be null");
        }
        
        RaveObject.BindingData data = ctx.getBindingData(parent, false);
        // A stored binding wins over the default type; a stored Unknown falls back to the default.
        if(data != null && data.returnType != null && data.returnType != DataType.Unknown) {
            return data.returnType;
        }
        else {
            return rt;
        }
    }
    
    /**
     * Stores a type in context which has been determined from the argument types.
     * 
     * @param parent
     * @param dt
     */
    protected void setReturnType(RaveObject parent, RulesetInstance ctx, DataType dt) {
        RaveObject.BindingData data = new RaveObject.BindingData();
        data.returnType = dt;
        // Without a ctx the type is dropped without notice, so getReturnType keeps reporting the
        // default.
        if(ctx != null) {
            ctx.setBindingData(parent, data);
        }
    }
    
    /**
     * Should return the maximum necessary dependency level of this function.
     *
     * @param scope
     * @return
     */
    public RaveLevel getScopeDependency(boolean scope) {
        return RaveLevel.CONST;
    }

    /**
     * Return true if this function can be executed with only a subset of its
     * potential arguments.
     * 
     * @return
     */
    public boolean canSkipArguments() {
        return false;
    }

    /**
     * Common default implementation of voidy for functions.
     *
     * @param b
     * @return
     */
    Boolean isVoidy(Boolean[] b) {
        // No arguments is treated as not voidy. Otherwise the flags are folded left to right
        // through combineVoidy.
        if(b.length == 0) {
            return false;
        }
        Boolean b0 = b[0];
        for(int i = 1; i < b.length; i++) {
            b0 = RaveObject.combineVoidy(b0, b[i]);
        }
        return b0;
    }

    /**
     * Evaluate the builtin function.
     * 
     * @param args
     * @return
     * @throws RaveEvaluationException
     */
    abstract public Object eval(Object[] args) throws RaveEvaluationException;

    /**
     * Called when parent (and its return field to be used for storing the
     * return type) and arguments have been bound.
     * 
     * @param parent
     */
    public void bind(RaveObject parent, RulesetInstance ctx, DataType[] paramTypes) {
    }
    
    protected void assertCount(int ct, Object[] args) {
        // A null args array counts as zero arguments.
        if((args != null && args.length == ct) || ((args == null) && ct == 0)) {
            return;
        }
        throw new IllegalArgumentException(typ + " '" + name + "' takes " + ct + " arguments, " + (args == null ? 0 : args.length) + " were given");
    }
    
    protected void assertCount(int c0, int c1, Object[] args) {
        if((args != null && args.length >= c0 && args.length <= c1) || ((args == null) && c0 == 0)) {
            return;
        }
        throw new IllegalArgumentException(typ + " '" + name + "' takes " + c0 + " to " + c1 + " arguments, " + (args == null ? 0 : args.length)+ " were given");
    }
    
    protected void assertType(DataType exp, DataType act) {
        // Unknown or null on either side skips the check, so a type that is not yet resolved never
        // fails here.
        if(act == null || act == DataType.Unknown || exp == null || exp == DataType.Unknown) return;
        if(act != exp) {
            throw new IllegalArgumentException(typ + " '" + name + "': Expected " + exp + " but got " + act);
        }
    }
    
    protected void assertTypes(DataType exp1, DataType exp2, DataType act) {
        // Unlike assertType, an Unknown expected type is not skipped here; only the actual type is
        // checked for null or Unknown.
        if(act == null || act == DataType.Unknown) return;
        if(!(act == exp1 || act == exp2)) {
            throw new IllegalArgumentException(typ + " '" + name + "': Expected " + exp1 + " or " + exp2 + " but got " + act);
        }
    }

    protected void assertTypes(DataType exp1, DataType exp2, DataType exp3, DataType act) {
        if(act == null || act == DataType.Unknown) return;
        if(!(act == exp1 || act == exp2 || act == exp3)) {
            throw new IllegalArgumentException(typ + " '" + name + "': Expected " + exp1 + ", " + exp2 + " or " + exp3 + " but got " + act);
        }
    }
}
