package com.cylevia.parsers.rave.parser;

import com.cylevia.parsers.parser.RaveEvaluationException;
import com.cylevia.parsers.parser.RaveException;
import com.cylevia.parsers.parser.RaveParserException;

/**
 * RaveBuiltinFunction extends RaveDefinition and represents a built-in function.
 * Binding and evaluation are delegated to a RaveBuiltinFunctionImplementation, which
 * also checks the arguments, if any are provided.
 */
public class RaveBuiltinFunction extends RaveDefinition {
    private static final RaveObject[] EMPTY_ARGLIST = new RaveObject[] {};
    private static final DataType[] EMPTY_DTLIST = new DataType[] {};

    /**
     * Subclasses supply eval and override the hooks they need. By default a builtin requires
     * arguments, accepts them, is CONST in scope and does nothing on bind.
     */
    public static abstract class RaveBuiltinFunctionImplementation {
        /**
         * Eval is called when the builtin function must
         * evaluate itself to an actual value.
         * 
         * @param arguments The arguments that has been passed to the function. The
         *            arguments will already have been evaluated when passed to this
         *            method.
         * 
         * @return returns an object corresponding to the returned value.
         * @throws RaveEvaluationException 
         */
        public abstract Object eval(Object[] arguments) throws RaveEvaluationException;

        /**
         * Bind is called when the builtin function gets bound to a particular definition.
         * It enables the builtin function to do whatever it wants to do in order
         * to bind from and set binddata on the passed RaveObject.
         * 
         * @param builtin_definition The RaveBuiltinFunction that has been bound.
         * @param parent_object this is the parent object to the reference.
         * @param ctx the instance that the function is being bound against.
         * @param argument_types the types of the arguments.
         * @param arguments the arguments that the builtin will use when it gets evaluated.
         * @throws RaveException
         */
        public void bind(RaveBuiltinFunction builtin_definition, RaveObject parent_object,
                RulesetInstance ctx, DataType[] argument_types, RaveObject[] arguments)
                throws RaveException {
        }

        /**
         * @return canSkipArguments returns true if the function may be called without
         *         providing arguments.
         */
        public boolean canSkipArguments() {
            return false;
        }

        /**
         * @return canTakeArguments returns false if the function gives a parser error
         *         when called with arguments.
         */
        public boolean canTakeArguments() {
            return true;
        }

        /**
         * Unlike the other hooks, this field is private and not read anywhere.
         */
        private String type = "Function";

        /**
         * getScopeDependency returns the level on which the function can take different values.
         * 
         * @param targetScope selects which kind of dependency is asked for.
         * @return The level on which the return value of this function depends; CONST by default.
         */
        public RaveLevel getScopeDependency(boolean targetScope) {
            return RaveLevel.CONST;
        }

        /**
         * Determines if the type currently says that the expression returns a Void type or not.
         * 
         * @param argStatus An array of boolean indicating the voidness of the arguments to the function. 
         * @return If this expression returns a Void type
         */
        Boolean isVoidy(Boolean[] argStatus) {
            // With no arguments the result is not void; otherwise voidness is folded left to right
            // through combineVoidy, starting from the first argument.
            if (argStatus.length == 0) {
                return false;
            }
            Boolean thisVoidy = argStatus[0];
            for (int i = 1; i < argStatus.length; i++) {
                thisVoidy = RaveObject.combineVoidy(thisVoidy, argStatus[i]);
            }
            return thisVoidy;
        }

        /**
         * getReturnType returns the return type for the given parent_object (if there is one).
         *
         * @param parent_object parent object to the reference made to this builtin function.
         * @param ctx the instance to use.
         * @return The return type of this builtin-functions reference.
         */
        DataType getReturnType(RaveObject parent_object, RulesetInstance ctx) {
            // A null instance gives Unknown before parent_object is checked, so a null parent only
            // throws when an instance is present.
            if (ctx == null)
                return DataType.Unknown;
            
            if(parent_object == null)
                throw new NullPointerException("parent can not be null");
            
            RaveObject.BindingData data = ctx.getBindingData(parent_object, false);
            // Missing binding data, a missing return type and Unknown all collapse to Unknown, so
            // callers only need to test for Unknown.
            if (data == null || data.returnType == null
                    || data.returnType == DataType.Unknown) {
                return DataType.Unknown;
            }
            return data.returnType;
        }

        /**
         * setReturnType sets the binddata for the given parent object.
         * 
         * @param parent_object The parent object to set the bind data on.
         * @param ctx the instance that the data should be set on.
         * @param type the return type to store in the binddata.
         */
        protected void setReturnType(RaveObject parent_object, RulesetInstance ctx,
                DataType type) {
            // With no instance nothing is stored and the type is dropped without any error. The
            // parent's own binding data is kept, so the reference stays bound.
            if (ctx == null)
                return;

            ctx.getBindingData(parent_object, true).returnType = type;
        }

        protected void assertCount(RaveBuiltinFunction func, int expected,
                Object[] arguments) throws RaveException {
            // A null argument list counts as zero arguments: it passes when zero are expected and
            // is reported as "0 were given" otherwise.
            if (arguments == null && expected == 0)
                return;

            if(arguments != null && arguments.length == expected)
                return;

            throw new RaveParserException(func.getFileName(), func,
                    func.describe() + " takes "
                            + expected + " arguments, "
                            + (arguments == null ? 0 : arguments.length)
                            + " were given");
        }

        /**
         * Both bounds are inclusive; for example min 1 and max 3 accepts lengths 1, 2 and 3.
         */
        protected void assertCount(RaveBuiltinFunction func, int minExpected, int maxExpected,
                Object[] arguments) throws RaveException {
            // A null list passes only when minExpected is 0, matching the single-count overload.
            if (arguments == null && minExpected == 0)
                return;

            if(arguments != null && arguments.length >= minExpected && arguments.length <= maxExpected)
                return;

            throw new RaveParserException(func.getFileName(), func,
                    func.describe() + " takes "
                            + minExpected + " to " + maxExpected + " arguments, "
                            + (arguments == null ? 0 : arguments.length)
                            + " were given");
        }

        protected void assertType(RaveBuiltinFunction func, DataType expectedType, DataType actualType,
                RaveObject errorObject) throws RaveException {
            // An unknown or missing type on either side skips the check, so a type not yet
            // resolved never raises a parser error here.
            if (actualType == null || actualType == DataType.Unknown ||
                    expectedType == null || expectedType == DataType.Unknown)
                return;

            if (errorObject == null) errorObject = func; // no error object given: report on the function itself
            
            if (expectedType == actualType)
                return;
            throw new RaveParserException(errorObject.getFileName(), errorObject,
                    "Argument to '"
                    + func.getName() + "': Expected " + expectedType
                    + " but got " + actualType);
        }

        protected void assertTypes(RaveBuiltinFunction func, DataType expectedType1, DataType expectedType2,
                DataType actualType, RaveObject errorObject)
                throws RaveException {
            // Only the actual type is tested for Unknown; an expected type of Unknown or null
            // simply never matches.
            if (actualType == null || actualType == DataType.Unknown)
                return;

            if (errorObject == null) errorObject = func; // no error object given: report on the function itself
            
            // Any one matching expected type is enough; the order of the expected types affects
            // only the error message.
            if (expectedType1 == actualType || expectedType2 == actualType)
                return;
            throw new RaveParserException(errorObject.getFileName(), errorObject,
                    "Argument to '"
                            + func.getName() + "': Expected " + expectedType1
                            + " or " + expectedType2 +" but got " + actualType);
        }

        protected void assertTypes(RaveBuiltinFunction func, DataType expectedType1, DataType expectedType2, DataType expectedType3,
                DataType actualType, RaveObject errorObject)
                throws RaveException {
            if (actualType == null || actualType == DataType.Unknown)
                return;

            if (errorObject == null) errorObject = func; // no error object given: report on the function itself
            
            if (expectedType1 == actualType || expectedType2 == actualType || expectedType3 == actualType)
                return;
            throw new RaveParserException(errorObject.getFileName(), errorObject,
                    "Argument to '"
                            + func.getName() + "': Expected " + expectedType1
                            + ", " + expectedType2 +" or " + expectedType3 +" but got " + actualType);
        }


    }

    private RaveBuiltinFunctionImplementation impl;
    private DataType returnType;

    /**
     * Without an explicit return type the definition reports Unknown, so callers then rely on
     * per-reference binding data instead.
     */
    public RaveBuiltinFunction(String name, RaveBuiltinFunctionImplementation impl) {
        this.impl = impl;
        setName(name);
        this.returnType = DataType.Unknown;
    }

    public RaveBuiltinFunction(String name, RaveBuiltinFunctionImplementation impl, DataType returnType) {
        this.impl = impl;
        setName(name);
        this.returnType = returnType;
    }

    /**
     * A builtin has nothing of its own to bind, so binding the definition always succeeds; the
     * work happens per reference in bindReference.
     */
    @Override
    protected boolean bindDefinition(RulesetInstance ctx) throws RaveException {
        return true;
    }

    @Override
    public DataType getReturnType(RulesetInstance ctx) {
        // A null return type passed to the three-argument constructor is reported as Unknown.
        if (returnType == null || returnType == DataType.Unknown) {
            return DataType.Unknown;
        }
        
        return returnType;
    }

    @Override
	public int getType() {
		return TYPE_BUILTIN;
	}

    /**
     * The implementation gets the argument values that the calling reference evaluated.
     */
    @Override
    public Object eval(EvaluationContext stack) throws RaveException {
        return impl.eval(stack.args == null ? new Object[0] : stack.args);
    }

    /**
     * Called for each reference to this builtin. It checks that the presence or absence of
     * arguments is allowed, then hands the argument types to the implementation.
     */
    void bindReference(RulesetInstance instance, RaveReferenceExpression parent, RaveExpression[] arguments) throws RaveException {
        // A null argument list means the reference was written without parentheses; an empty array
        // is a call with zero arguments and goes through the canTakeArguments path.
        if (arguments != null) {
            if (!impl.canTakeArguments()) {
                throw new RaveParserException(parent.getFileName(), parent, "'" + this.getName()
                        + "' does not take arguments.");
            }

            // Argument types are computed before bind so implementations can type-check through
            // assertType or assertTypes without evaluating anything.
            DataType[] argument_types = new DataType[arguments.length];
            for(int i = 0; i < argument_types.length; i++)
                argument_types[i] = arguments[i].getReturnType(instance);
            impl.bind(this, parent, instance, argument_types, arguments);
        } else {
            if(!impl.canSkipArguments()) {
                throw new RaveParserException(parent.getFileName(), parent, "Function '" + this.getName() + "' requires arguments.");
            }
            // With no argument list, bind still gets empty arrays rather than null, so
            // implementations can read argument_types.length without a null check.
            impl.bind(this, parent, instance, EMPTY_DTLIST, EMPTY_ARGLIST);
        }
    }
}
