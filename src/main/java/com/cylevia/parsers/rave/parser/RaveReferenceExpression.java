/*
 * Resolves a name, optionally module-qualified and optionally called with arguments, to what it
 * refers to, and evaluates through that target. bind tries these in order: a parameter of the
 * enclosing definition, a let binding of it, the root module's definitions, and then a lookup with
 * no module. The result of the definition lookup is recorded per ruleset instance in BindingData,
 * while parameter and let matches are kept in fields. Type, scope, voidness and set queries go
 * through getReferencedDefinition, so they only have answers after bind has run for the same
 * ruleset instance. eval rethrows any error stored during binding, then reads an argument slot,
 * evaluates the let expression, or evaluates the bound target with freshly evaluated arguments.
 */
package com.cylevia.parsers.rave.parser;

import com.cylevia.parsers.parser.RaveEvaluationException;
import com.cylevia.parsers.parser.RaveException;
import com.cylevia.parsers.parser.RaveParserException;
import com.cylevia.parsers.parser.RaveUnresolvedReferenceException;

import java.util.Collection;
import java.util.HashSet;

import org.antlr.runtime.tree.Tree;

/**
 * An expression that consists of a reference to some other definition.
 *
 */
class RaveReferenceExpression extends RaveExpression {

    /**
     * Module qualifier as written, or null when the reference is unqualified; null is what sends
     * bind through the root-module lookup with its fallback.
     */
    private String module;
    /**
     * Bare name without the module prefix; the qualified form goes only to setName in the
     * constructor.
     */
    private String name;
    /**
     * Call arguments, or null when none were written; the constructor turns an empty array into
     * null, so empty parentheses bind like a plain reference.
     */
    private RaveExpression[] _args;
    /**
     * Set by bind when the name matches a parameter of the enclosing definition; eval then reads
     * the argument at its index instead of any bound target. It is held on the object, not per
     * ruleset instance.
     */
    private RaveParameterDeclaration _referencedParameter;
    /**
     * Set by bind when the name matches a let binding of the enclosing definition; bind keeps it
     * and _referencedParameter from both being set.
     */
    private RaveExpression _letExpr = null;

    RaveReferenceExpression(Tree t, RaveDefinition context, String name,
                            String module, RaveExpression[] args) {
        super(t, context);
        this.name = name;
        this.module = module;
        if (args != null && args.length == 0) {
            args = null;
        }
        _args = args;

        // The qualified form goes to setName, e.g. module m and name x give m.x, while the name
        // field keeps x.
        if (module != null && module.length() > 0) {
            name = module + "." + name;
        }
        setName(name);
    }

    @Override
    public RaveObject getReferencedDefinition(RulesetInstance ctx) {
        // Local matches take precedence over the per-instance binding; with no ruleset instance or
        // no binding data, the result is null.
        if (_letExpr != null) {
            return _letExpr;
        }
        if (_referencedParameter != null) {
            return _referencedParameter;
        }
        if (ctx != null) {
            // Read-only lookup, so the data may be absent and is checked before use.
            BindingData data = ctx.getBindingData(this, false);
            if (data != null) {
                return data.boundTo;
            }
        }
        return null;
    }

    @Override
    public boolean isReferenceTo(RulesetInstance ctx, RaveDefinition def) {
        // Compares by identity with whatever getReferencedDefinition returns for this instance.
        if (def == getReferencedDefinition(ctx)) {
            return true;
        }
        return false;
    }

    @Override
    public RaveLevel getScopeDependency(RulesetInstance ctx, boolean getScope) {
        // Delegated to the target; null when nothing is resolved for this instance.
        RaveObject obj = getReferencedDefinition(ctx);
        if (obj != null) {
            return obj.getScopeDependency(ctx, getScope);
        }
        return null;
    }

    @Override
    public Boolean isVoidy(RulesetInstance ctx) {
        // Null means unknown, which is the answer when nothing is resolved.
        RaveObject obj = getReferencedDefinition(ctx);
        if (obj != null) {
            return obj.isVoidy(ctx);
        }
        return null;
    }

    @Override
    public boolean isArgumentReference() {
        if (_referencedParameter != null) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isReference() {
        return true;
    }

    @Override
    public Boolean isSet(RulesetInstance ctx) {
        if (name.startsWith("%")) { // predefined values are never sets
            return false;
        }
        if (ctx != null) {
            RaveObject obj = getReferencedDefinition(ctx);
            if (obj != null) {
                return obj instanceof RaveSet;
            }
        }
        // Null means unknown: there is either no ruleset instance or no resolved target.
        return null;
    }

    @Override
    public synchronized boolean bind(RulesetInstance ctx) throws RaveException {
        // Clears the target left by an earlier bind with this instance, so a failed lookup leaves
        // the reference unbound rather than pointing at a stale definition.
        final BindingData data = ctx.getBindingData(this, true);
        data.boundTo = null;

        // Only a plain name with no % prefix, no arguments and no module can be a parameter or let
        // binding; e.g. x may match a parameter, while x(1) or m.x always go to the definition
        // lookup.
        if (!name.startsWith("%") && _args == null && module == null) {
            final RaveDefinition ctxd = getContext();
            if (ctxd != null) {
                // A parameter wins over a let binding of the same name, and the bind succeeds at
                // once.
                _referencedParameter = ctxd.lookupArgument(name);
                if (_referencedParameter != null) {
                    _letExpr = null;
                    return true;
                }

                _letExpr = ctxd.lookupLet(name);
                if (_letExpr != null) {
                    _referencedParameter = null;
                    // The let expression is bound in place of this reference, and its result is
                    // this bind's result.
                    return _letExpr.bind(ctx);
                }
            }
        }

        // Collects the results of binding the arguments; it stays true when there are no
        // arguments.
        boolean bdf = true;

        try {
            // Looking up the referenced definition
            _referencedParameter = null;
            // Both local fields are cleared so that a name which matched a parameter or let in an
            // earlier bind now falls through to the definition lookup.
            _letExpr = null;

            if (ctx != null) {
                if (module == null) {
                    // An unqualified name is first searched in the root module of the compilation
                    // unit that holds the enclosing definition.
                    RaveDefinition def = getContext();
                    if (def != null) {
                        RaveCompilationUnit cu = def.getCompilationUnit();
                        RaveCompilationUnit rootModule = ctx.getRootModule(cu);
                        String defModule = rootModule.getName();
                        data.boundTo = ctx.lookup(defModule, name);
                    }

                    // Falls back to the lookup without a module only when the root-module lookup
                    // found nothing or there was no enclosing definition.
                    if (data.boundTo == null) {
                        data.boundTo = ctx.lookup(null, name);
                        if (data.boundTo == null) {
                            throw new RaveUnresolvedReferenceException(
                                                                       getFileName(),
                                                                       this,
                                                                       name);
                        }
                    }
                } else {
                    // A qualified name is searched only in the given module, with no fallback, and
                    // the error names it as module.name.
                    data.boundTo = ctx.lookup(module, name);
                    if (data.boundTo == null) {
                        throw new RaveUnresolvedReferenceException(
                                                                   getFileName(),
                                                                   this,
                                                                   module +
                                                                           "." +
                                                                           name);
                    }
                }

                if (_args != null) {
                    // We must have a definition that can take args
                    for (int i = 0; i < _args.length; i++) {
                        // Every argument is bound even after one fails, so all their errors are
                        // recorded; &= keeps the result false once any fails.
                        bdf &= _args[i].bind(ctx);
                    }

                    // A built-in function receives the arguments through bindReference. Any other
                    // target is cast to RaveDefinition and must declare exactly as many parameters
                    // as there are arguments, e.g. two parameters with three arguments gives
                    // 'requires 2 arguments, but 3 were given'.
                    if (data.boundTo instanceof RaveBuiltinFunction) {
                        ((RaveBuiltinFunction) data.boundTo).
                                bindReference(ctx, this, _args);
                    } else {
                        final RaveParameterDeclaration[] s =
                                ((RaveDefinition) data.boundTo).getParameters();
                        if (s == null) {
                            throw new RaveParserException(
                                                          getFileName(),
                                                          this,
                                                          "'" + name
                                                                  +
                                                                          "' does not take arguments.");
                        }
                        if (s.length != _args.length) {
                            throw new RaveParserException(
                                                          getFileName(),
                                                          this,
                                                          "'" + name
                                                                  +
                                                                          "' requires " +
                                                                          s.length
                                                                  +
                                                                          " arguments, but " +
                                                                          _args.length +
                                                                          " were given");
                        }
                    }
                } else { // references with no args
                    // A built-in referenced without arguments is still passed this reference, with
                    // null for the arguments.
                    if (data.boundTo instanceof RaveBuiltinFunction) {
                        ((RaveBuiltinFunction) data.boundTo).
                                bindReference(ctx, this, null);
                    }

                    // A variable that declares parameters may not be referenced without arguments.
                    if (data.boundTo instanceof RaveVariable) {
                        RaveVariable v = (RaveVariable) data.boundTo;
                        RaveParameterDeclaration[] s = v.getParameters();
                        if (s != null) {
                            throw new RaveParserException(
                                                          getFileName(),
                                                          this,
                                                          "Function '" + name +
                                                                  "' requires arguments");
                        }
                    }
                }
            }

        } catch (RaveException e) {
            // The error is kept in the binding data so that eval rethrows it and getException
            // returns it. When a target was found despite the error, e.g. a wrong argument count,
            // the dependency is still recorded and the result follows the argument bindings alone.
            addError(e.getMessage());
            data.bindingError = e;
            if (data.boundTo == null) {
                return false;
            }

            if (data.boundTo instanceof RaveDefinition) {
                cacheDependencies(ctx, (RaveDefinition) data.boundTo);
            }

            return bdf;
        }

        final RaveDefinition def = (RaveDefinition) data.boundTo;

        if (def == null) {
            return false;
        }

        // An unexported definition may only be used from the same root module; a reference from
        // another root module records an error but still binds.
        if (!def.isExported()) {
            final RaveDefinition ctxd = getContext();
            final RaveCompilationUnit dm = def.getCompilationUnit();
            if (dm != null && ctxd != null &&
                    ctx.getRootModule(dm) !=
                    ctx.getRootModule(ctxd.getCompilationUnit())) {
                addError("'" + def.getName() +
                         "' is not exported, but referenced from another module.");
            }
        }

        // A cyclic dependency makes the bind fail, and the reference stays unbound.
        if (cacheDependencies(ctx, def)) {
            // Dropping the target makes eval report this reference as not bound.
            data.boundTo = null;
            return false;
        }
        // The definition is bound before this reference's type is read, so a reference to a
        // definition written further on gets its type.
        try {
            def.bind(ctx);
        } catch (RaveException e) {
            // A failure while binding the target is stored on the target itself, not on this
            // reference, which still returns the argument result.
            def.addError(e);
        }
        return bdf;
    }

    /**
     * Records def as a dependency of the enclosing definition, in that definition's binding data,
     * unless it would close a cycle. A cycle is def being the enclosing definition, or def
     * reporting through dependsOn that it depends on it, e.g. a referring to b while b depends on
     * a. Returns true, after adding an error, only for a cycle.
     */
    private boolean cacheDependencies(RulesetInstance ctx, RaveDefinition def) {
        final RaveDefinition parentDef = getContext();

        if (def == parentDef || def.dependsOn(ctx, parentDef)) {
            addError("Reference to '" + def.getName() +
                     "' causes cyclic dependency chain.");
            return true;
        }
        
        final BindingData defData =
                ctx.getBindingData(parentDef, true);
        if (defData.dependencies == null) {
            // The set is created on first use; as a HashSet, it stores a definition referenced
            // several times only once.
            defData.dependencies = new HashSet<RaveDefinition>();
        }
        defData.dependencies.add(def);
        return false;
    }

    @Override
    public RaveException getException(RulesetInstance ctx) {
        if (ctx != null) {
            final BindingData data =
                    ctx.getBindingData(this, false);
            if (data != null) {
                return data.bindingError;
            }
        }
        return null;
    }

    @Override
    public String getTypeName() {
        if (_referencedParameter != null) {
            return "Argument";
        }
        if (_letExpr != null) {
            return "Local";
        }
        return "Reference";
    }

    @Override
    public DataType getReturnType(RulesetInstance ctx) {
        // Resolution order matches getReferencedDefinition: parameter, then let, then the
        // per-instance target.
        if (_referencedParameter != null) {
            return _referencedParameter.getReturnType(ctx);
        }

        if (_letExpr != null) {
            return _letExpr.getReturnType(ctx);
        }

        RaveObject o = getReferencedDefinition(ctx);
        if (o != null) {
            // A built-in function stores the type it worked out from the arguments with this
            // reference.
            BindingData data = ctx.getBindingData(this, false);
            if (data != null && data.returnType != null && data.returnType != DataType.Unknown) {
                return data.returnType;
            }
            return o.getReturnType(ctx);
        }
        return DataType.Unknown;
    }

    @Override
    public Object eval(EvaluationContext scope) throws RaveException {
        BindingData data = null;
        if (scope != null) {
            if (scope.ctx != null) {
                data = scope.ctx.getBindingData(this, false);
            }
        }
        // A stored binding error is rethrown on every evaluation, before any parameter or let is
        // tried.
        if (data != null && data.bindingError != null) {
            throw data.bindingError;
        }

        if (_referencedParameter != null) {
            if (scope == null) {
                // With no scope, a parameter reference reads from a context built with no ruleset
                // instance.
                scope = new EvaluationContext(null);
            }
            return scope.get(_referencedParameter.getIndex());
        }

        if (_letExpr != null) {
            return _letExpr.eval(scope);
        }

        // A missing binding, for this scope's instance or with no instance at all, is an
        // evaluation error naming the bare name.
        if (data == null || data.boundTo == null) {
            throw new RaveEvaluationException("Expression '" + name +
                                              "' has not been bound to a ruleset");
        }
        if (_args == null) {
            // A definition without arguments gets the ruleset instance but not the caller's
            // arguments.
            return data.boundTo.eval(new EvaluationContext(scope.ctx));
        }
        // Arguments are evaluated eagerly, in the caller's scope, left to right, before the callee
        // sees them.
        Object[] args = new Object[_args.length];
        for (int i = 0; i < args.length; i++) {
            args[i] = _args[i].eval(scope);
        }
        // Bound data implies a scope with a ruleset instance, which the callee keeps.
        scope = new EvaluationContext(scope.ctx, args);

        return data.boundTo.eval(scope);
    }

    @Override
    public String toString() {
        // Prints the qualified name and a comma-separated argument list, e.g. m.f(a, b); a call
        // with empty parentheses prints as a plain name, because the constructor stores no
        // arguments for it.
        String pfx = "";
        if (module != null && module.length() > 0) {
            pfx = module + ".";
        }
        pfx += name;
        if (_args != null && _args.length > 0) {
            pfx += "(";
            boolean first = true;
            for (RaveExpression arg : _args) {
                if (first) {
                    first = false;
                } else {
                    pfx += ", ";
                }
                pfx += arg.toString();
            }
            pfx += ")";
            return pfx;
        }
        return pfx;
    }

    @Override
    protected void getLocalDependencies(RulesetInstance ctx,
                                        boolean refsToDefs, int type,
                                        Collection<RaveObject> oc) {
        // Parameters and let bindings add no dependency. A resolved target is added, with this
        // reference as the last argument when refsToDefs is set and the target otherwise. An
        // unresolved one becomes an UndefinedReference that carries the qualified name and any
        // binding error.
        if (_referencedParameter == null && _letExpr == null) {
            RaveObject def = getReferencedDefinition(ctx);
            if (def != null) {
                addDependency(type, oc, def,
                              refsToDefs ? this : def);
            } else {
                String n = name;
                if (module != null && module.length() > 0) {
                    n = module + "." + name;
                }
                UndefinedReference ref =
                        new UndefinedReference(getException(ctx), n);
                addDependency(type, oc, ref, ref);
            }
        }
    }

    @Override
    public void traverseTree(RulesetInstance ctx, int level, TreeAction ta) {
        // Arguments are visited first: each is announced by invoke and then descended one level
        // deeper. A stop from the action ends this node's traversal, including the leaf call.
        if (_args != null) {
            for (RaveExpression e : _args) {
                ta.invoke(level, this, e);
                if (ta.stop(level, this, e)) {
                    return;
                }
                e.traverseTree(ctx, level + 1, ta);
            }
        }
        // The action decides whether the reference is followed. A parameter reference is never
        // followed, and a let expression is followed in place of a definition.
        if (ta.doDereference(this)) {

            if (_referencedParameter == null) {
                if (_letExpr != null) {
                    ta.invoke(level, this, _letExpr);
                    if (ta.stop(level, this, _letExpr)) {
                        return;
                    }
                    _letExpr.traverseTree(ctx, level + 1, ta);
                } else {
                    RaveObject def = getReferencedDefinition(ctx);
                    if (def != null) {
                        ta.invoke(level, this, def);
                        if (ta.stop(level, this, def)) {
                            return;
                        }

                        def.traverseTree(ctx, level + 1, ta);
                    }
                }
            }
        }

        // leaf is reported after the children and any followed target, unless a stop returned
        // earlier.
        ta.leaf(level, this);
    }
}
