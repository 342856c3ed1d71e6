package com.cylevia.parsers.rave.parser;

import com.cylevia.parsers.parser.RaveParserException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Stack;

/**
 * Maintains state for a single parsed compilation unit.
 * 
 * 
 */
class ModuleInstance {
    /**
     * The ruleset we belong to.
     */
    private RulesetInstance ctx;

    /**
     * The module this object controls.
     */
    private RaveCompilationUnit unit;

    /**
     * The module that references us via its base reference.
     */
    private ModuleInstance subModule;

    /**
     * The module that we reference via our base reference.
     */
    private ModuleInstance superModule;

    /**
     * Resolved base and import targets, built lazily by getResolvedModuleReferences(); the base
     * module, when present, always comes first.
     */
    private RaveCompilationUnit[] references;

    /**
     * Transitive closure of base and imports, computed once and cached, so later changes to
     * references are not seen.
     */
    private RaveCompilationUnit[] dependencies;

    private boolean hasCyclicModuleDependencies = false;

    private boolean missingBaseModule = false;

    /**
     * Stays null until the first definition is added; addDefinition uses a non-null map in a sub
     * module to detect that binding has started.
     */
    HashMap<String, RaveDefinition> definitions = null;

    /**
     * Creates a new instance controlling <tt>unit</tt>.
     * 
     * @param unit The unit this instance will control.
     */
    public ModuleInstance(RulesetInstance ctx, RaveCompilationUnit unit) {

        this.ctx = ctx;
        this.unit = unit;

        // A base reference whose conditions do not apply is ignored, so the unit behaves as a root
        // module.
        if (unit.superModule != null && unit.superModule.applyConditions(ctx)) {

            RaveCompilationUnit mod = unit.superModule
                    .getReferencedCompilationUnit(ctx);
            if (mod == null) {
                this.unit
                        .addError(unit.superModule, "Base module '"
                                + unit.superModule.getName() + "' not found");
                // Remembered so that later "redefine" checks do not report spurious errors caused
                // only by the missing base.
                missingBaseModule = true;
                superModule = null; // FIXME: Check so that we are not in a
                                    // cyclic dependency
            } else {
                missingBaseModule = false;
                // Linking is two-way: the base learns its sub module here, so each base keeps only
                // the last sub module constructed.
                superModule = ctx.getModuleInstance(mod);
                superModule.subModule = this;
            }
        }

    }

    public RaveCompilationUnit getCompilationUnit() {
        return unit;
    }

    /**
     * Adds a definition to this module. If it already exists (ie has already
     * been bound in this or any base unit), the redefine is only allowed if
     * <code>redefine == true</code>.
     * 
     * If <code>def</code> is a RaveGroup, then it is added to the ruleset by
     * iterating the hierarchy of the redefined units.
     * 
     * @param redefine whether this module is allowed to redefined another.
     * @param global whether this unit is in the global scope.
     * @param def the definition to add to this module instence.
     */
    void addDefinition(RaveDefinition def, String name, boolean redefine,
            boolean global) {

        // Should not add any definition to this object since the hierarchy
        // has started binding.
        if (subModule != null && subModule.definitions != null) {
            // A base may not gain definitions once its sub module has any, because lookups made by
            // the sub module would then miss them.
            throw new IllegalStateException("Invalid binding order");
        }

        if (definitions == null) {
            definitions = new HashMap<String, RaveDefinition>();
        }

        // Names are case-insensitive; the fixed English locale keeps folding independent of the
        // default locale.
        name = name.toLowerCase(Locale.ENGLISH);
        RaveDefinition prev = definitions.get(name);

        if (prev != null) {
            // If both the previous and new def are groups, they are added
            // one in front of the other.
            if (def instanceof RaveGroup && prev instanceof RaveGroup) {
                ((RaveGroup) prev).addNextDefinition(ctx, (RaveGroup) def);
            } else {
                String msg = "'" + name + "' is defined more than once. ";
                // Compares file names only, so two definitions in one file get the line-only
                // message.
                if (!def.getFileName().equals(prev.getFileName())) {

                    // in another file version
                    msg += "(Prevous definition: " + prev.getFileName() + " ("
                            + prev.getLine() + ") ).";
                } else {
                    // in this file version
                    msg += "(Prevous definition on line " + prev.getLine()
                            + ").";
                }
                unit.addError(def, msg);
            }

        } else {
            // If our superModule is null, then we are a root module.
            if (superModule == null) {
                // In a root module nothing can be redefined; this is skipped when the base is
                // missing, since the failed base lookup already raised an error.
                if (redefine && !missingBaseModule) {
                    unit.addError(def, "'" + def.getName()
                            + "' redefined in a root module");
                }
            }

            // If this is a subversion, check so that we actually are either
            // 1) redefining a rule from the superversion
            // 2) defing a completely new rule
            else {

                // Searches the whole base chain; the name is already lower-cased, and lookup()
                // expects it that way.
                prev = superModule.lookup(name);

                if (prev != null && !redefine) {
                    // Can't redefine something without knowingly declaring it.
                    unit.addError(def, "'" + def.getName()
                            + "' redefined, but 'redefine' is not specified."
                            + " (Prevous definition: " + prev.getFileName()
                            + " (" + prev.getLine() + ") ).");
                } else if (prev == null && redefine && !missingBaseModule) {
                    unit.addError(def, "'" + def.getName() + "' redefined, but"
                            + " is not defined in a base module.");

                }

            }

            // The new definition is stored even after a redefine error, so later lookups still
            // find it.
            definitions.put(name, def);
        }
    }

    /**
     * Returns compilation units that this unit depends on. Any errors are
     * registered at the imports.
     */
    public RaveCompilationUnit[] getModuleDependencies() {
        if (dependencies == null) {
            ArrayList<RaveCompilationUnit> rv = new ArrayList<RaveCompilationUnit>();
            // The helper returns false when a cycle was found
            hasCyclicModuleDependencies = !getModuleDependencies(ctx,
                            new Stack<RaveCompilationUnit>(), rv);

            // Cached after the first call, so hasCyclicModuleDependencies is only meaningful after
            // this has run.
            dependencies = rv.toArray(new RaveCompilationUnit[rv.size()]);
        }
        return dependencies;
    }

    public ModuleInstance getSubModule() {
        return subModule;
    }

    public ModuleInstance getSuperModule() {
        return superModule;
    }

    /**
     * Helper function for getModuleDependencies(). Does the real work.
     */
    private boolean getModuleDependencies(RulesetInstance ctx,
            Stack<RaveCompilationUnit> stack,
            ArrayList<RaveCompilationUnit> result) {

        // The unit is already on the current path, so a cycle exists; returning false lets callers
        // report it.
        if (stack.contains(unit)) {
            return false;
        }

        boolean rv = true;
        stack.push(unit);

        // Recursively iterate base
        if (superModule != null && !result.contains(superModule.unit)) {
            boolean acyclic = superModule.getModuleDependencies(ctx, stack, result);

            // Only the outermost call, with stack size 1, reports the error, so a cycle gives one
            // message at the starting unit, not one per frame.
            if (!acyclic && stack.size() == 1) {
                unit.addError(new RaveParserException(unit.getFileName(),
                                unit.superModule, "Cyclic inheritance"));
            }

            rv &= acyclic;

            // Added after recursion, so result lists dependencies before the units that need them.
            result.add(superModule.unit);
        }

        // Recursively iterate imports
        if (references == null)
            getResolvedModuleReferences();

        // The base also appears in references, but the result.contains check stops it from being
        // visited twice.
        for (RaveCompilationUnit cu : references) {
            if (cu != null && !result.contains(cu)) {
                boolean acyclic = ctx.getModuleInstance(cu).getModuleDependencies(
                                ctx, stack, result);

                if (!acyclic && stack.size() == 1) {

                    RaveModuleReference ref = null;
                    // Finds the import that resolved to cu so the error points at it; if several
                    // match, the last one wins, and ref stays null if none does.
                    for (RaveModuleReference rf : unit.getModuleReferences()) {
                        if (rf.getReferencedCompilationUnit(ctx) == cu) {
                            ref = rf;
                        }
                    }

                    unit.addError(new RaveParserException(unit.getFileName(),
                                    ref, "Import causes cyclic dependency chain"));
                }

                rv &= acyclic;
                result.add(cu);
            }
        }

        RaveCompilationUnit popped = stack.pop();
        // Push and pop must balance; an early return placed after the push would leave the stack
        // corrupted.
        assert (popped == unit);

        return rv;
    }

    public RaveCompilationUnit[] getResolvedModuleReferences() {
        if (references == null) {
            LinkedList<RaveCompilationUnit> refs = new LinkedList<RaveCompilationUnit>();

            if (superModule != null) {
                refs.add(superModule.unit);
            }

            for (RaveModuleReference ref : unit.getModuleReferences()) {
                if (ref.applyConditions(ctx)) {
                    RaveCompilationUnit cu = ref
                            .getReferencedCompilationUnit(ctx);
                    if (cu != null) {
                        refs.add(cu);
                    }

                }
            }

            // Conditional imports that do not apply, or that do not resolve, are left out without
            // an error.
            references = refs.toArray(new RaveCompilationUnit[refs.size()]);
        }

        return references;
    }

    /**
     * Returns whether this unit has found any cyclic dependencies to other
     * modules.
     */
    public boolean hasCyclicModuleDependencies() {
        return hasCyclicModuleDependencies;
    }

    /**
     * Expects an already lower-cased name; a local definition shadows one in the base chain.
     */
    public RaveDefinition lookup(String definitionName) {

        if (definitions != null) {
            RaveDefinition def = definitions.get(definitionName);
            if (def != null) {
                return def;
            }
        }

        if (superModule != null) {
            return superModule.lookup(definitionName);
        }

        return null;
    }

}
