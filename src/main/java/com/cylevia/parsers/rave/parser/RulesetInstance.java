package com.cylevia.parsers.rave.parser;

import com.cylevia.parsers.parser.ProductType;
import com.cylevia.parsers.parser.RaveException;
import com.cylevia.parsers.parser.RaveParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.MismatchedTokenException;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.Token;
import org.antlr.runtime.tree.Tree;

/**
 * <p>
 * An instance of a <code>Ruleset</code>, giving access to the definitions contained within it. Modules used by the ruleset are resolved, instantiated
 * and bound by this class, and Rave expressions can be parsed and bound against it.
 * </p>
 *
 * @see Ruleset
 * @see RaveExpression
 */
public class RulesetInstance {

    /**
     * Enum to be used for getting a list of modules from a ruleset instance.
     *
     */
    public enum ModuleListType {

        /** List all the unique modules loaded. */
        All,
        /** List only the root modules. */
        Root,
        /** List only the leaf modules. */
        Leaf
    }

    /**
     * Keep track of the version of the binding data.
     */
    private long version = 1L;

    /**
     * The <code>Ruleset</code> of this <code>RulesetInstance</code>
     */
    Ruleset rst;

    /**
     * Parent instance (instance whose overridden version we are looking at)
     */
    private RulesetInstance parent;

    /**
     * Binding data kept per object by this instance
     */
    private Map<RaveObject, RaveObject.BindingData> data;

    /**
     * Major version used as the basis for this instance.
     */
    private int majorVersion = 16;

    /**
     * Product type used as the basis for this instance.
     */
    private ProductType productType = ProductType.STUDIO;

    /**
     * The built in resolver for the specified product type.
     */
    private RaveBuiltins builtins = null;

    /**
     * List of imported modules, code model module name to compilation unit
     */
    HashMap<String, RaveCompilationUnit> modules = new HashMap<String, RaveCompilationUnit>();

    /**
     * List of the modules in topological order.
     */
    private ArrayList<RaveCompilationUnit> sortedModules = null;

    /**
     * List of bound units.
     */
    private HashSet<RaveCompilationUnit> boundUnits = new HashSet<RaveCompilationUnit>();

    /**
     * List of all global definitions
     */
    HashMap<String, RaveDefinition> globals = new HashMap<String, RaveDefinition>();

    /**
     * List of compilation units to instance, actual instanciated modules
     */
    HashMap<RaveCompilationUnit, ModuleInstance> instances = new HashMap<RaveCompilationUnit, ModuleInstance>();

    /**
     * Keep track if user has enabled auto keywords
     */
    private boolean autoKeywords = false;

    /**
     * Whether keywords have been loaded
     */
    private boolean keywordsLoaded = false;

    /**
     * All binding is guared by this object
     */
    private Object bindingLock = new Object();

    /**
     * Flag to make sure the bind method is only executed once, even if there was exceptions thrown during binding (it is assumed that any exceptions would
     * be captured and may thus inspected later). Purging a unit from the code model clears it.
     */
    boolean allBound = false;

    /**
     * Flag to keep track whether we are currently in the initial binding phase of the instance
     */
    private boolean inBind;

    /**
     * The keyword cache object for this product type
     */
    private RaveKeywordCache keywords;

    /**
     * <p>
     * Constructor of <code>RulesetInstance</code>.
     * </p>
     *
     * @param rs The <code>Ruleset</code> which this instance represents
     * @param productType The product type to base the function selection on.
     * @throws NullPointerException If the ruleset is null
     */
    RulesetInstance(final Ruleset rs, final ProductType productType) {
        // The null check runs before any field is assigned, so a rejected ruleset leaves no partly
        // built instance behind.
        if (rs == null) {
            throw new NullPointerException("Ruleset cannot be null");
        }
        rst = rs;

        // Make sure we set the correct product field
        this.productType = productType;
        keywords = null;
        // Builtins are resolved once per product type here, while keywords stay null until bind()
        // loads them from the ruleset cache.
        builtins = RaveBuiltins.get(productType);
    }

    /**
     * A child instance keeps only a parent link; its ruleset, builtins and keywords stay null, and
     * binding-data lookups fall back to the parent.
     */
    public RulesetInstance(final RulesetInstance parent) {
        this.parent = parent;
    }

    /**
     * The map is created lazily: clearing data on an instance that never stored any allocates
     * nothing, and a null value removes the entry instead of storing it.
     */
    void setBindingData(final RaveObject obj, final RaveObject.BindingData data) {
        if (this.data == null) {
            if (data == null) {
                return;
            }
            this.data = new HashMap<RaveObject, RaveObject.BindingData>();
        }

        if (data == null) {
            this.data.remove(obj);
        } else {
            this.data.put(obj, data);
        }
    }

    /**
     * With create set, an object that neither this instance nor its parents hold data for gets a
     * new entry in this instance.
     */
    RaveObject.BindingData getBindingData(final RaveObject obj, final boolean create) {
        RaveObject.BindingData bd = getBindingData(obj);
        if (bd == null && create) {
            bd = new RaveObject.BindingData();
            setBindingData(obj, bd);
        }
        return bd;
    }

    /**
     * Lookup order is own map first, then the parent chain, also when this instance has no map yet.
     */
    private RaveObject.BindingData getBindingData(final RaveObject obj) {
        final RaveObject.BindingData data = this.data == null ? null : this.data.get(obj);
        if (data != null) {
            return data;
        }

        if (parent != null) {
            return parent.getBindingData(obj);
        }

        return null;
    }

    /**
     * Parse a Rave expression and return the abstract syntax tree representing the expression.
     * @param expr The expression to parse
     * @return An AST representing the expression. The parsed result is not bound to
     *         this Ruleset instance.
     * @throws RaveParserException On parsing errors
     */
    private static Tree parseExpr(final String expr) throws RaveParserException {
        // Each call builds its own lexer, token stream and parser, so no parser state is shared
        // between calls.
        final raveLexer lexer = new raveLexer(new ANTLRStringStream(expr));
        final CommonTokenStream tokens = new CommonTokenStream(lexer);
        final raveParser p = new raveParser(tokens);
        // The tree adaptor is installed before parsing so the resulting tree carries the boundary
        // information recorded by that adaptor.
        p.setTreeAdaptor(new BoundaryRecordingTreeAdaptor());

        try {
            final Tree t = (Tree) p.expression().getTree();
            // The whole input must be one expression.
            if (tokens.LA(1) != Token.EOF) {
                throw new MismatchedTokenException(Token.EOF, tokens);
            }
            return t;
        } catch (final RecognitionException e) {
            // Recognition errors are reported against the fixed source name "<input>" and the
            // offending token, matching the name given to RaveExpression.parse below.
            throw new RaveParserException("<input>", e.token, "Syntax error at '" + (e.token == null ? "" : e.token.getText()) + "'");
        }
    }

    /**
     * Function for parsing, but not binding an expression.
     * @param expr The expression to parse
     * @return A rave expression if parsing was successful
     * @throws RaveException If parsing failed
     */
    static RaveExpression parseNoBind(final String expr) throws RaveException {
        final Tree t = parseExpr(expr);
        // No ruleset instance is involved at this point; binding happens separately in
        // parse(String).
        return RaveExpression.parse("<input>", t, null);
    }

    public RaveExpression parse(final String expr) throws RaveException {
        final RaveExpression e = parseNoBind(expr);
        // The expression is bound against this instance, so lookups resolve through this
        // instance's globals, keywords, builtins and modules.
        e.bind(this);

        return e;
    }

    public Object eval(final RaveExpression expr) throws RaveException {
        // The context carries this instance, so references find what they are bound to here.
        return expr.eval(new EvaluationContext(this));
    }

    /**
     * Parses a Rave expression, binds it with this instance and returns the result of evaluating the expression.
     *
     * @param expr Expression to parse, bind and evaluate
     * @throws RaveException If the expression fails to parse, bind or evaluate
     * @return Result of the expression evaluation
     */
    public Object eval(final String expr) throws RaveException {
        return eval(parse(expr));
    }

    /**
     * Retrieve built-in functions as definitions.
     *
     * @return Definitions
     */
    public RaveDefinition[] getBuiltins() {

        // Keywords stay null until bind() runs, so an unbound instance reports an empty array
        // rather than failing.
        if (keywords == null) {
            return new RaveDefinition[0];
        } else {
            return keywords.getBuiltins();
        }
    }

    /**
     * Gets all references to a definition.
     *
     * @param def The definition
     * @param getDependencies Return which definitions this definition depends on, or which definitions depend on this one
     * @return References, empty if none
     */
    public RaveObject[] getReferencesDependencies(final RaveDefinition def, final boolean getDependencies) {
        if (getDependencies) {
            final ArrayList<RaveObject> ad = new ArrayList<RaveObject>();
            // The dependency direction walks from the definition itself; the reverse direction
            // below has to scan the root unit and every loaded module.
            def.getDependencies(this, false, RaveObject.TYPE_ANY, ad);
            return ad.toArray(new RaveObject[ad.size()]);
        } else {
            final ArrayList<RaveObject> ad = new ArrayList<RaveObject>();
            rst.getRoot().getReferencesDependencies(this, def, ad, getDependencies);

            if (modules != null) {
                // The values are copied to an array before iterating, so the loop sees a snapshot
                // if the module map changes during the scan.
                for (final RaveCompilationUnit m : modules.values().toArray(new RaveCompilationUnit[modules.size()])) {
                    if (m.isLoaded()) {
                        
                        m.getReferencesDependencies(this, def, ad, getDependencies);
                    }
                }
            }
            return ad.toArray(new RaveObject[ad.size()]);
        }
    }

    /**
     * Make sure all the definitions are added and resolved correctly
     */
    private void addDefinition(final RaveDefinition d) {
        // Definitions may only be added while bind() holds the binding lock, because globals and
        // module instances are rebuilt there.
        if (!inBind) {
            throw new IllegalStateException("addDefinition only valid during bind");
        }

        // Names are lowercased with a fixed locale so lookups are case-insensitive and behave the
        // same on every default locale.
        final String name = d.getName().toLowerCase(Locale.ENGLISH);
        final RaveCompilationUnit cu = d.getCompilationUnit();

        // This throws if the unit has no module instance, so addReferencedModulesRecursive must
        // have created instances before definitions are added.
        final ModuleInstance inst = getModuleInstance(cu);

        final boolean global = d.isGlobal();
        final boolean redefine = d.isRedefinition();

        if (global) {
            final RaveDefinition prevDef = globals.get(name);

            boolean add = true;
            if (prevDef != null) {
                // If we have an existing global definition and it does not come
                // from a parent module, this is an error, "name causes global
                // name conflict"
                if (!inherits(cu, prevDef.getCompilationUnit())) {
                    String msg = "'" + name + "' causes global name conflict.";
                    msg += " (Previous definition in unrelated module: " + prevDef.getFileName() + "(" + prevDef.getLine() + ")" + " )";
                    cu.addError(d, msg);
                    add = false;
                }
                // If the new definition is just not marked redefine, we
                // have an error
                else if (!redefine) {
                    String msg = "'" + name + "' redefined globally without 'redefine' keyword.";
                    msg += " (Previous definition: " + prevDef.getFileName() + "(" + prevDef.getLine() + ")" + " )";
                    cu.addError(d, msg);
                    add = false;
                }
            }

            // When a conflict is reported, the first definition stays in globals; the rejected one
            // is still registered with its module instance below.
            if (add) {
                globals.put(name, d);
            }
        }

        inst.addDefinition(d, name, redefine, global);

        // Sub-definitions go through the same checks recursively, so nested globals are also
        // tested for conflicts.
        for (final RaveDefinition subd : d.getSubDefinitions()) {
            addDefinition(subd);
        }
    }

    /**
     * <p>
     * Lookup definition according to definition keys.
     * </p>
     *
     * @param module Code model module name to search within, or null to search global scope
     * @param name Code model name to lookup
     * @return Definition, or null if not found
     */
    public RaveDefinition lookup(final String module, String name) {
        // Lowercased to match the keys stored by addDefinition.
        name = name.toLowerCase(Locale.ENGLISH);

        // Global lookup
        if (module == null || module.length() == 0) {
            RaveDefinition def;

            // Redefinition is not possible in the global context
            def = globals.get(name);

            if (def != null) {
                return def;
            }

            // Look among the keywords, which an instance has once it is bound
            def = keywords == null ? null : keywords.lookup(name);

            if (def != null) {
                return def;
            }

            // Looks among the built in functions, which a child instance does not have
            return builtins == null ? null : builtins.lookup(name);
        }

        // The module key is matched exactly as given; only the definition name is lowercased.
        RaveCompilationUnit c = modules.get(module);
        // Module not found
        if (c == null) {
            return null;
        }
        // Lookup in the module, starting at the leaf
        c = getLeafModule(c);
        return getModuleInstance(c).lookup(name);
    }

    /**
     * Retrieve all available completions to the provided string arguments.
     *
     * @param localModule Local module scope, may be null
     * @param namePrefix Optional name prefix, may be null
     * @param includeGlobals Whether to include globals definitions
     * @param includeVariables Whether to include variables
     * @param includeNonVariables Whether to include non variables
     * @param includeKeywordsTransformsAndContexts If non variables are included, whether to include keywords, base table names and context names
     * @param includeBuiltins Whether to include built in functions
	* @param sorted If true, then the result will be returned sorted alphabetically
     * @return Definitions
     */
    public RaveDefinition[] getCompletions(final String localModule, final String namePrefix, final boolean includeGlobals,
            final boolean includeVariables, final boolean includeNonVariables, final boolean includeKeywordsTransformsAndContexts,
			final boolean includeBuiltins, final boolean sorted) {
        final HashSet<RaveDefinition> result = new HashSet<RaveDefinition>();

        getCompletions(localModule, namePrefix, includeGlobals, includeVariables, includeNonVariables, includeKeywordsTransformsAndContexts, includeBuiltins,
                result);

        final RaveDefinition[] ret = result.toArray(new RaveDefinition[result.size()]);
        // Sorting is by bare name, so definitions whose names differ only in a prefix such as %
        // are ordered together.
        if (sorted && ret.length > 0) {
            Arrays.sort(ret, new Comparator<RaveDefinition>() {
                public int compare(RaveDefinition o1, RaveDefinition o2) {
                    return o1.getBareName().compareTo(o2.getBareName());
                }
            });
        }
        return ret;
    }

    /**
     * Retrieve all global definitions
     * @return globals definitions
     */
    public RaveDefinition[] getGlobals() {
        return globals.values().toArray(new RaveDefinition[globals.size()]);
    }

    private void getCompletions(final String localModule, String namePrefix, final boolean includeGlobals, final boolean includeVariables,
            final boolean includeNonVariables, final boolean includeKeywordsTransformsAndContexts, final boolean includeBuiltins, final Set<RaveDefinition> result) {

        // Translate the zero-length prefix to a null one
        if (namePrefix != null && namePrefix.length() == 0) {
            namePrefix = null;
        } else if (namePrefix != null) {
            namePrefix = namePrefix.toLowerCase(Locale.ENGLISH);
        }

        // Complete both variables and non-variables
        if (includeNonVariables && includeVariables && namePrefix != null) {
            getCompletions(localModule, namePrefix, includeGlobals, true, false, false, false, result);
            getCompletions(localModule, namePrefix, includeGlobals, false, true, includeKeywordsTransformsAndContexts, includeBuiltins, result);
        } else if (!includeNonVariables && !includeVariables) {
            // At least one of variables or non-variables must be requested.
            throw new IllegalArgumentException("Either includeVariables or includeNonVariables must be specified");
        }

        if (includeNonVariables || includeVariables) {
            // If we want variables, but are required to match, then prefix the
            // search with a % sign
            if (includeVariables && namePrefix != null && !namePrefix.startsWith("%")) {
                namePrefix = "%" + namePrefix;
            }

            if (includeGlobals) {
                for (final RaveDefinition global : globals.values()) {
                    // Globals are added even when they are also found in a module below; the
                    // result set removes duplicates.
                    if (namePrefix == null || global.getName().startsWith(namePrefix)) {
                        result.add(global);
                    }
                }
            }

            for (final ModuleInstance instance : instances.values()) {
                // A unit without definitions, such as the rule set itself, has no map.
                if (instance.definitions == null) {
                    continue;
                }
                for (final RaveDefinition def : instance.definitions.values()) {
                    // Standard field checks. Make sure it contains the
                    // requested prefix
                    if (namePrefix == null || def.getName().startsWith(namePrefix)) {
                        // Skip redefined definitions
						if (!isRedefined(def)) {
							result.add(def);
                        }
                    }
                }
            }

            // Keywords, transforms and built-in functions are offered when asked for.
            final ArrayList<RaveDefinition> more = new ArrayList<RaveDefinition>();
            if (includeNonVariables && includeKeywordsTransformsAndContexts && keywords != null) {
                more.addAll(keywords.keywords.values());
                more.addAll(keywords.transforms.values());
                more.addAll(keywords.contexts.values());
            }
            if (includeBuiltins && builtins != null) {
                more.addAll(builtins.functions.values());
                more.addAll(builtins.keywords.values());
            }
            for (final RaveDefinition def : more) {
                if (namePrefix == null || def.getName().startsWith(namePrefix)) {
                    result.add(def);
                }
            }
        }
    }

    /**
     * Check if a definition is currently redefined
     * @param def To check
     * @return Always false
     */
    public boolean isRedefined(final RaveDefinition def) {
        // No definition is ever reported as redefined, so the redefinition filters in this class
        // currently keep every definition.
        return false;
    }

    /**
     * Get all definitions of the instantiated modules.
     * @param includeRedefinitions Whether redefined definitions should be included
     * @return All definitions.
     */
    public RaveDefinition[] getDefinitions(final boolean includeRedefinitions) {
        final ArrayList<RaveDefinition> defs = new ArrayList<RaveDefinition>();

        // Order follows HashMap iteration, so the order of the result is not defined.
        for (final ModuleInstance inst : instances.values()) {
            final HashMap<String, RaveDefinition> ddefs = inst.definitions;
            if (ddefs != null) {
                for (final RaveDefinition def : ddefs.values()) {
                    // Skip redefined definitions unless requested
                    if (includeRedefinitions || !isRedefined(def)) {
                        defs.add(def);
                    }
                }
            }
        }

        return defs.toArray(new RaveDefinition[defs.size()]);
    }

    /**
     * Get all data fields loaded by a module, includes data fields rules of a super module and only the last redefinition for a data field. Implements module
     * rules
     * @param rootModule The root there you want to get the definitions from.
     * @param includeRedefined Include redefined rules
     * @return Complete set of data fields
     */
    public RaveDefinition[] getDefinitions(final RaveCompilationUnit rootModule, final boolean includeRedefined) {
        // Find root module
        ModuleInstance inst = instances.get(rootModule);

        // Returns null, not an empty array, when the unit has no instance.
        if (inst == null) {
            return null;
        }

        // Walks up to the root of the inheritance chain so that definitions are collected from the
        // root down to the leaf.
        while (inst.getSuperModule() != null) {
            inst = inst.getSuperModule();
        }

        if (includeRedefined) {
            // Capacity is a guess of twice the root's definition count; the list grows if needed.
            final ArrayList<RaveDefinition> defs = new ArrayList<RaveDefinition>(2 * inst.definitions.size());

            while (inst != null) {
                defs.addAll(inst.definitions.values());
                inst = inst.getSubModule();
            }

            return defs.toArray(new RaveDefinition[defs.size()]);
        } else {
            final HashMap<String, RaveDefinition> h = new HashMap<String, RaveDefinition>(inst.definitions);

            inst = inst.getSubModule();

            while (inst != null) {
                // Sub-modules come later in the chain, so their definitions overwrite same-named
                // root ones. For example, x in the root and x in the leaf leaves only the leaf's
                // x.
                h.putAll(inst.definitions);
                
                inst = inst.getSubModule();
            }

            return h.values().toArray(new RaveDefinition[h.size()]);
        }
        
    }

    /**
     * Returns the cached result of a bind in the current version. Otherwise it returns null and
     * the caller must bind again.
     */
    Boolean conditionalBind(final RaveObject obj) {
        if (data == null) {
            data = new HashMap<RaveObject, RaveObject.BindingData>();
        }

        final RaveObject.BindingData data = this.data.get(obj);
        // Only this instance's map is checked here; parent data is not consulted.
        if (data != null && data.version == version) {
            return data.result;
        }

        return null;
    }

    void conditionalBindComplete(final RaveObject obj, final boolean rv) {
        if (data == null) {
            data = new HashMap<RaveObject, RaveObject.BindingData>();
        }

        // A new entry in a child instance starts as a copy of the parent's data, so inherited
        // binding data is kept while this result is recorded.
        RaveObject.BindingData data = this.data.get(obj);
        if (data == null) {
            if (parent != null) {
                data = new RaveObject.BindingData(getBindingData(obj));
            } else {
                data = new RaveObject.BindingData();
            }

            this.data.put(obj, data);
        }

        data.version = version;
        data.result = rv;
    }
    
    /**
     * <p>
     * Check if this ruleset has state relating to a particular <code>RaveObject</code>.
     * </p>
     * 
     * <p>
     * If a user calls this method on the master ruleset instance, they will only 
     * be notified if the ruleset object is referenced within the master ruleset,
     * not a child instance.
     * <p>
     *
     * @param boundTo
     *            Object to check
     */
    public boolean contains(final RaveObject boundTo) {
        // Only this instance's own map is checked; the parent chain is not.
        if (data == null) {
            return false;
        }
        
        return data.containsKey(boundTo);
    }
    
    /**
     * Return the root module that the compilation unit inherits top-level.
     *
     * @param unit Compilation unit
     * @return Root module, or the unit itself if it does not implement any module
     */
    public RaveCompilationUnit getRootModule(final RaveCompilationUnit unit) {
        // Non-module units are their own root. The recursion ends at a unit whose super module is
        // absent or was never added to the module map.
        if (!unit.isModule()) {
            return unit;
        }

        final RaveCompilationUnit u = getSuperModule(unit);
        if (u == null) {
            return unit;
        }

        return getRootModule(u);
    }

    /**
     * Return the leaf module for a root module.
     *
     * @param unit Compilation unit
     * @return Leaf module, or the unit itself if it does not implement any module
     */
    public RaveCompilationUnit getLeafModule(final RaveCompilationUnit unit) {
        if (!unit.isModule()) {
            return unit;
        }

        // This fails if the unit has no module instance, because getModuleInstance throws.
        final RaveCompilationUnit u = getSubModule(unit);
        if (u == null) {
            return unit;
        }

        return getLeafModule(u);
    }

    /**
     * Find module immediately inherited by this module.
     *
     * @param unit Compilation unit
     * @return Super module, or null if it's a root module
     */
    public RaveCompilationUnit getSuperModule(final RaveCompilationUnit unit) {
        if (!unit.isModule()) {
            return null;
        }

        final RaveModuleReference ref = unit.superModule;
        if (ref == null) {
            return null;
        }

        // Resolved by name through the module map, so a super module that was never added yields
        // null.
        return modules.get(ref.getName());
    }

    /**
     * Find module immediately inheriting this module.
     *
     * @param unit Compilation unit
     * @return Sub module, or null if it's a leaf module
     */
    public RaveCompilationUnit getSubModule(final RaveCompilationUnit unit) {
        if (!unit.isModule()) {
            return null;
        }

        ModuleInstance inst = getModuleInstance(unit);
        inst = inst.getSubModule();

        if (inst == null) {
            return null;
        }

        return inst.getCompilationUnit();
    }

    /**
     * Check if a module inherits another
     *
     * @param module Module that may inherit <i>parent</i>
     * @param parent Parent module to look for in the lineage
     * @return True if it inherits this module <b>all the way up</b>
     */
    public boolean inherits(final RaveCompilationUnit module, final RaveCompilationUnit parent) {
        // In case we are asked with non-modules
        if (!module.isModule()) {
            // Both arguments must be modules, so a non-module is never treated as inheriting
            // itself.
            return false;
        }

        if (!parent.isModule()) {
            return false;
        }

        // We inherit ourselves
        if (module == parent) {
            return true;
        }

        final RaveCompilationUnit u = getSuperModule(module);

        if (u == null) {
            return false;
        }

        return inherits(u, parent);
    }

    /**
     * Sort modules topologically based on dependencies. Modules that a module depends on come before it in the list. Used to ensure always bind all
     * referenced compilation units prior to binding the referencing compilation units. Cycles in imports do not cause endless recursion.
     *
     * @param index Current compilation unit to analyze
     * @param mods Modules to sort, or null to start sorting all modules. Only used to pass down the list on recursive calls
     * @param visited Flags for already visited modules
     */
    private void sortTopologicallyByDependency(final int index, RaveCompilationUnit[] mods, boolean[] visited) {

        // Start with all modules
        if (mods == null) {
            // The top-level call snapshots all modules and starts a fresh result list. Every
            // recursive call receives these arrays and skips this block.
            mods = modules.values().toArray(new RaveCompilationUnit[modules.size()]);
            visited = new boolean[mods.length];

            sortedModules = new ArrayList<RaveCompilationUnit>();

            for (int i = 0; i < mods.length; i++) {
                sortTopologicallyByDependency(i, mods, visited);
            }

            return;
        }

        if (visited[index]) {
            return;
        }

        // Marked visited before its dependencies are visited, so an import cycle stops here
        // instead of recursing forever; in a cycle, the first unit reached is added last.
        visited[index] = true;

        for (int m = 0; m < mods.length; m++) {
            // Don't include myself
            if (m == index) {
                continue;
            }

            if (mods[index].dependsOn(this, mods[m])) {
                sortTopologicallyByDependency(m, mods, visited);
            }
        }

        // A module is added only after all of its dependencies have been added, which gives the
        // dependency-first order.
        sortedModules.add(mods[index]);
    }

    /**
     * Resolve module lookup by name to module CU.
     *
     * @param ref Module reference
     * @return Compilation unit
     */
    private RaveCompilationUnit resolve(final RaveModuleReference ref) {
        try {
            final RaveCodeModel.RaveParserSourceInput source = rst.cache.lookupFile(ref);

            if (source == null) {
                return null;
            }

            return rst.cache.getCompilationUnit(ref.getReferenceType().toLookupType(), source);
        } catch (final IOException e) {
            // An I/O failure is recorded as an error on the root unit and treated as a module that
            // was not found.
            rst.getRoot().addError(new RaveParserException(e.getMessage()));

            return null;
        }
    }

    /**
     * Try to add module, together with its super modules. Does not check for cycles in the module structure.
     *
     * @param ref Module to add
     * @param declaredRulesetUse Whether the module is used directly by the ruleset, if true the method will check if the module is already used by another
     *        module and add an error if so
     * @return Compilation unit of added module, or null on errors (error have been added to the referencing module).
     */
    private RaveCompilationUnit addModule(final RaveModuleReference ref, final boolean declaredRulesetUse) {
        final RaveCompilationUnit u = resolve(ref);

        if (u == null) {
            ref.getCompilationUnit().addError(ref, "Module '" + ref.getName() + "' not found.");

            return null;
        }

        // Check if we already have this module or another
        // implementation of the same root module
        if (declaredRulesetUse) {
            // A module declared by the ruleset is rejected if its name, ignoring case, is already
            // used, or if it shares a root module with a module already added.
            for (final Map.Entry<String, RaveCompilationUnit> entry : modules.entrySet()) {
                // Check for duplicate references
                if (entry.getKey().equalsIgnoreCase(ref.getName())) {
                    ref.getCompilationUnit().addError(ref, "Module '" + u.getName() + "' referenced more than once.");

                    return null;
                }

                if (getRootModule(entry.getValue()) == getRootModule(u)) {
                    ref.getCompilationUnit().addError(ref,
                            "Module '" + u.getName() + "' and implements the root module " + getRootModule(u).getName() + ", which is already used.");

                    return null;
                }
            }
        }

        // Add module to the list of modules
        modules.put(u.getName(), u);

        // Add the super module as well
        if (u.superModule != null) {
            // Super modules are added without the duplicate checks, so an implementation and its
            // parents can coexist in the map.
            addModule(u.superModule, false);
        }

        return u;
    }

    void bind() {
        // Already completed binding once
        if (allBound) {
            return;
        }

        if (rst == null) {
            throw new NullPointerException("Ruleset cannot be null");
        }

        synchronized (bindingLock) {
            // Another thread may have bound the instance while this one waited for the lock.
            if (allBound) {
                return;
            }
            inBind = true;

            // All per-bind state is reset inside the lock, so a bind after a purge starts from
            // scratch.
            instances.clear();
            data = null;
            modules.clear();
            globals.clear();
            boundUnits.clear();

            keywords = rst.cache.getKeywords(productType);

            // Import all the root module comp units specified
            final RaveCompilationUnit root = rst.getRoot();

            for (final RaveModuleReference ref : root.getModuleReferences()) {
                if (ref.getReferenceType() == RaveModuleReference.ReferenceType.Use && ref.applyConditions(this)) {
                    addModule(ref, true);
                }
            }

            // Add referenced modules as well
            allBound = true;

            addReferencedModulesRecursive(root);

            // Make sure bind happens in the order which modules reference each
            // other.
            // This sort has to finish before the passes below, which both walk modules in
            // dependency order; it builds sortedModules anew.
            sortTopologicallyByDependency(0, null, null);

            // Pre-bind to make sure it is possible to reference fields before
            // being fully bound
            for (final RaveCompilationUnit unit : sortedModules.toArray(new RaveCompilationUnit[sortedModules.size()])) {
                if (unit.definitions != null) {
                    for (final RaveDefinition def : unit.definitions) {
                        addDefinition(def);
                    }
                }
            }

            // Bind all modules
            for (final RaveCompilationUnit unit : sortedModules.toArray(new RaveCompilationUnit[sortedModules.size()])) {
                unit.bind(this);
                boundUnits.add(unit);
            }

            // inBind is not reset if binding throws, so addDefinition would still be accepted
            // afterwards.
            inBind = false;
        }
    }

    private void addReferencedModulesRecursive(final RaveCompilationUnit unit) {
        // Check if we already have this module
        if (instances.containsKey(unit)) {
            return;
        }

        // Add the super module first
        if (unit.superModule != null && unit.superModule.applyConditions(this)) {
            final RaveCompilationUnit superUnit = unit.superModule.getReferencedCompilationUnit(this);

            if (superUnit != null) {
                addReferencedModulesRecursive(superUnit);
            }
        }

        // Instanciate module
        final ModuleInstance instance = new ModuleInstance(this, unit);

        // Registered before its references are followed, which stops reference cycles from
        // re-entering this unit.
        instances.put(unit, instance);

        for (final RaveCompilationUnit cunit : instance.getResolvedModuleReferences()) {
            addReferencedModulesRecursive(cunit);
        }
    }

    /**
     * Retrieve the <code>RaveCompilationUnit</code> corresponding to this module name.
     *
     * @param name Module name
     * @return Compilation unit
     */
    public RaveCompilationUnit getCompilationUnit(final String name) {
        return modules.get(name);
    }

    /**
     * Check if a module has been bound.
     *
     * @param cu Module to check
     * @return True if bound by this instance
     */
    public boolean isBound(final RaveCompilationUnit cu) {
        return boundUnits.contains(cu);
    }

    /**
     * Retrieve the product type.
     *
     * @return Product type
     */
    public ProductType getProductType() {
        return productType;
    }

    /**
     * <p>
     * Returns the major version number for this instance's ruleset as a basis for function selection.
     * </p>
     *
     * @return The major version number
     */
    public int getMajorCarmenVersion() {
        return majorVersion;
    }

    /**
     * Returns the <code>Ruleset</code> that this <code>RulesetInstance</code> is producted from.
     *
     * @return The <code>Ruleset</code>
     */
    public Ruleset getRuleset() {
        return rst;
    }

    /**
     * Enable auto keywords.
     *
     * @param useAutoKeywords Whether auto keywords should be enabled or not
     */
    public void setAutoKeywords(final Boolean useAutoKeywords) {
        // Unboxing a null argument throws NullPointerException.
        autoKeywords = useAutoKeywords;
    }

    /**
     * Retrieve the defined names at global scope.
     *
     * @return Global rules
     */
    public RaveDefinition[] getGlobalDefinitions() {
        return globals.values().toArray(new RaveDefinition[globals.size()]);
    }

    /**
     * Lookup module instance by compilation unit.
     *
     * @param u Compilation unit
     * @return Module instance, not null
     */
    ModuleInstance getModuleInstance(final RaveCompilationUnit u) {
        final ModuleInstance m = instances.get(u);

        // Fails fast instead of returning null for a unit outside this ruleset.
        if (m == null) {
            throw new IllegalArgumentException("Compilation unit '" + u.getName() + "' is not a part of the ruleset");
        }

        return m;
    }

    /**
     * Get name of the ruleset for this RulesetInstance.
     *
     * @return The name of this RulesetInstance
     */
    public String getName() {
        return rst.getName();
    }

    /**
     * Retrieve the modules.
     *
     * @param type Type of module to return
     * @return Modules, empty if none
     */
    public RaveCompilationUnit[] getModules(final ModuleListType type) {
        final ArrayList<RaveCompilationUnit> mds = new ArrayList<RaveCompilationUnit>();

        for (final RaveCompilationUnit cu : modules.values()) {
            boolean add = true;

            if (type == ModuleListType.Root && !cu.isRoot()) {
                add = false;
            } else if (type == ModuleListType.Leaf && getSubModule(cu) != null) {
                add = false;
            }

            if (add) {
                mds.add(cu);
            }
        }

        return mds.toArray(new RaveCompilationUnit[mds.size()]);
    }

    /**
     * Get all compilation units in use.
     *
     * @return Units in use, empty if none
     */
    public RaveCompilationUnit[] getCompilationUnits() {
        if (instances == null) {
            return new RaveCompilationUnit[0];
        }

        return instances.keySet().toArray(new RaveCompilationUnit[instances.size()]);
    }
}
