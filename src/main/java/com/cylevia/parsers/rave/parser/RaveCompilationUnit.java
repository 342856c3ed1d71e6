/*
 * Parses one rave source into an ANTLR tree, decides from its top node and the lookup type whether
 * it is a module or a ruleset, then walks the top-level children to collect module references
 * (inherit, import, use, require) and definitions, and reports every problem to the code model's
 * error handler. Nested conditional blocks are walked recursively, each carrying a copied
 * condition map that is attached to the references made inside them. Queries that need parsed data
 * go through assertLoaded, so load or reload must run first, and a second parse needs purge. bind
 * later checks that the inherited module is already bound in the given ruleset instance and then
 * binds each definition. Dependency and reference queries either read the parsed lists or delegate
 * to the ruleset instance's per-module state.
 */
package com.cylevia.parsers.rave.parser;

import com.cylevia.parsers.parser.ICompilationUnit;
import com.cylevia.parsers.parser.ProductType;
import com.cylevia.parsers.parser.RaveException;
import com.cylevia.parsers.parser.RaveParserException;
import com.cylevia.parsers.parser.RaveUnresolvedReferenceException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.antlr.runtime.ANTLRInputStream;
import org.antlr.runtime.CharStream;
import org.antlr.runtime.CommonToken;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.Token;
import org.antlr.runtime.tree.CommonErrorNode;
import org.antlr.runtime.tree.RewriteEmptyStreamException;
import org.antlr.runtime.tree.Tree;

/**
 * RaveCompilationUnit contains a parse structure of a rave module file,
 * or a ruleset
 */
public class RaveCompilationUnit extends RaveObject implements Iterable<RaveDefinition>, ICompilationUnit {

    /**
     * Shared code model: it supplies the error handler and is notified when this unit finishes
     * loading and after each bind attempt.
     */
    private RaveCodeModel cache;

    /**
     * When null there is nothing to parse: load returns false at once and getFileName falls back
     * to an empty name.
     */
    private RaveCodeModel.RaveParserSourceInput source;

    /**
     * Set only when the parsed top node is a MODULE; getLogicalModuleName depends on it.
     */
    private boolean isModule = false;
    /**
     * How this unit was looked up; load checks it against what the file declares: Import needs a
     * module declaration, and Ruleset turns on isRuleset.
     */
    private RaveCodeModel.LookupType type = null;

    private boolean isRoot = false;
    private boolean isLoaded = false;
    /**
     * Re-entrance guard: true only while load runs and cleared in its finally block; assertLoaded
     * rejects queries while it is set.
     */
    private boolean isLoading = false;
    private boolean isSuper = false;
    /**
     * Set when reading the source throws IOException; isLoaded is set at the same time so the
     * failed read is not retried automatically.
     */
    private boolean isMissing = false;
    private boolean isRuleset = false;

    /**
     * Inherit reference from the module header; bind requires its unit to be bound already, and
     * getAllCompilationUnitReferences lists it first.
     */
    RaveModuleReference superModule = null;
    RaveCompilationUnit childModule = null;

    /**
     * Import, use and require references in source order; recreated as an empty list at the start
     * of each load.
     */
    private List<RaveModuleReference> references;
    /**
     * Created lazily by addDefinition, so it stays null when the file has no valid definitions.
     */
    List<RaveDefinition> definitions;
    /**
     * Unquoted names from require statements in source order, duplicates included;
     * getReferencedFiles removes repeats.
     */
    private Vector<String> requiredFiles = null;

    /**
     * Collects each valid product value named in a product conditional; created on the first one.
     */
    HashSet<ProductType> referencedProducts;

    /**
     * Only stores its arguments; nothing is parsed until load runs.
     */
    RaveCompilationUnit(RaveCodeModel cache, String name, RaveCodeModel.RaveParserSourceInput source, RaveCodeModel.LookupType type) {
        this.cache = cache;
        this.type = type;
        this.source = source;
        setName(name);
    }

    public RaveCodeModel.IErrorHandler getErrorHandler() {
        return cache.getErrorHandler();
    }

    public RaveCodeModel.RaveParserSourceInput getSourceFile() {
        return source;
    }

    @Override
    public RaveCodeModel getCodeModel() {
        return cache;
    }

    /**
     * Every non-module unit, that is every ruleset, reports the same logical name.
     */
    public String getLogicalModuleName() {
        if (!isModule) return "_topmodule";
        return getName();
    }

    public boolean isModule() {
        return isModule;
    }

    /**
     * Wraps load so no exception escapes: parser exceptions are recorded directly, and any other
     * Throwable (for example a runtime error from the generated grammar) becomes a parser error.
     * Returns true only when load returns true. An exception without a message, such as a bare
     * NullPointerException, is reported as "Internal error: NullPointerException".
     */
    boolean loadSafe() {
        try {
            return load();
        } catch (RaveParserException ex) {
            addError(ex);
        } catch (Throwable oex) { // Internal grammar errors ...

            oex.printStackTrace();
            String msg = oex.getMessage();
            if (msg == null || msg.length() == 0) {
                msg = "Internal error: " + oex.getClass().getSimpleName();
            }
            addError(new RaveParserException(msg));
        }
        return false;
    }

    public RaveCodeModel.LookupType getLookupType() {
        return type;
    }

    /**
     * @return true if this unit was loaded
     */
    private boolean load() throws IOException, RaveParserException {
        // Returns false without work when the unit is already loaded, is currently loading or has
        // no source, so parsing again requires purge first, which reload and reloadSafe do.
        if (isLoaded || isLoading || source == null) {
            return false;
        }
        isLoading = true; // Re-entrance protect
        isModule = false;
        try {
            // Drops errors from any earlier load so the handler only holds this parse's problems.
            clearErrors();
            references = new ArrayList<RaveModuleReference>();
            Tree t;
            String errorMessage = "Previous syntax error prevents further parsing";
            try {
                t = parseFile(source);
            } catch (IOException ioe) {
                isLoading = false;
                isMissing = true;
                isLoaded = true; // Doesn't mean we want to re-load and re-fail ...
                throw ioe;
            }
            // parseFile has already reported the syntax error; this adds the generic message and
            // returns with isLoaded still false, so a later load parses again.
            if (t == null) {
                addError(getFileName(), 0, 0, 0, errorMessage);
                return false;
            }
            // Counts the header children consumed below, so addDefinitions starts right after
            // them.
            int childIdx = 0;
            Tree tt;
            int cc;
            String nm;

            switch (t.getType()) {
                // Module children are: optional ROOT marker, the name, then optionally INHERITS
                // followed by the parent name. For [ROOT, name, INHERITS, parent, defs...]
                // childIdx ends at 4.
                case raveParser.MODULE: // module declaration
                    cc = t.getChildCount();
                    isModule = true;
                    // A module found by a non-import lookup is still processed; only an error is
                    // recorded.
                    if (type != RaveCodeModel.LookupType.Import) {
                        addError(getFileName(), t, "Did not expect a module here");
                    }
                    if (t.getChild(childIdx).getType() == raveParser.ROOT) { // root marker
                        isRoot = true;
                        childIdx++;
                    }
                    // Mandatory module name for all modules
                    tt = t.getChild(childIdx++);
                    nm = tt.getText();
                    // Compares against the last path element, ignoring case; on a mismatch the
                    // unit takes the declared name.
                    String fileName = new File(getFileName()).getName();
                    if (!nm.equalsIgnoreCase(fileName)) {
                        addError(getFileName(), tt, "Module name (" + nm + ") different from file name (" + fileName + ')');
                        setName(nm); // Use module name
                    }
                    // Optionally an inherit here
                    if (childIdx < cc && t.getChild(childIdx).getType() == raveParser.INHERITS) {
                        childIdx++;
                        tt = t.getChild(childIdx);
                        String inhFrom = tt.getText();
                        // The reference is positioned at the whole module header tree.
                        superModule = new RaveModuleReference(this, inhFrom, getFileName(), t, RaveModuleReference.ReferenceType.Inherit);
                        childIdx++;
                    }
                    break;
                default:
                    // A ROOT top node in a non-module tree marks a super ruleset whose name is the
                    // next child; it is flagged unsupported but parsing goes on.
                    if (t.getType() == raveParser.ROOT) { // super ruleset
                        isSuper = true;
                        addError(getFileName(), t, "Super-rulesets are not supported");
                        String srsn = t.getChild(childIdx++).getText();
                        if (srsn.compareToIgnoreCase(getName()) != 0) {
                            addError(getFileName(), t, "Super ruleset name different from file name");
                            setName(srsn); // Super file, use super name
                        }
                    }
                    // Ok, this is a ruleset so it cannot be imported from
                    if (type == RaveCodeModel.LookupType.Import) {
                        addError(getFileName(), t, "Expected module declaration");
                    } else if (type == RaveCodeModel.LookupType.Ruleset) {
                        isRuleset = true;
                    }
                    // Every non-module unit is marked root, whatever the lookup type.
                    isRoot = true; // A ruleset is always a root
                    break;
            }
            // Walks the remaining children with imports allowed, since this is the top level.
            addDefinitions(true, t, childIdx, t.getChildCount(), null, getFileName());

            isLoaded = true;
            // Runs only after isLoaded is set, so listeners see a loaded unit.
            cache.raiseCompilationUnitLoaded(this);
        } catch (RaveException ex) {
            // Errors from definition processing are recorded; the method returns false and
            // isLoaded stays false.
            addError(ex);
            return false;
        } catch (IOException ex) {
            addError(getFileName(), 0, 0, 0, ex.getMessage());
            return false;
        } finally {
            // Clears the guard on every path, including the early returns and the rethrown read
            // failure.
            isLoading = false;
        }
        return true;
    }

    /**
     * Every error and warning overload funnels here; warnings are RaveParserExceptions created as
     * warnings and go to the same handler. Throws IllegalStateException when the code model has no
     * handler.
     */
    public void addError(RaveException ex) {
        RaveCodeModel.IErrorHandler errh = getErrorHandler();
        if (errh == null) {
            throw new IllegalStateException("No error handler is set");
        }
        errh.addError(this, ex);
    }

    /**
     * Same handler requirement as addError; errors are cleared per unit.
     */
    protected void clearErrors() {
        RaveCodeModel.IErrorHandler errh = getErrorHandler();
        if (errh == null) {
            throw new IllegalStateException("No error handler is set");
        }
        errh.clearErrors(this);
    }

    public void addError(String fileName, Tree t, String message) {
        addError(new RaveParserException(fileName, t, message));
    }

    public void addWarning(String fileName, Tree t, String message) {
        addError(RaveParserException.createWarning(fileName, t, message));
    }

    public void addError(String fileName, Token t, String message) {
        addError(new RaveParserException(fileName, t, message));
    }

    public void addError(String fileName, int line, int startOffset, int endOffset, String message) {
        addError(new RaveParserException(fileName, line, startOffset, endOffset, message));
    }

    /**
     * The position comes from the object's own file, line and offsets.
     */
    public void addError(RaveObject obj, String message) {
        addError(new RaveParserException(obj.getFileName(), obj.getLine(), obj.getStartOffset(), obj.getEndOffset(), message));
    }

    public void addWarning(String fileName, int line, int startOffset, int endOffset, String message) {
        addError(RaveParserException.createWarning(fileName, line, startOffset, endOffset, message));
    }

    public void addWarning(RaveObject obj, String message) {
        addWarning(obj.getFileName(), obj.getLine(), obj.getStartOffset(), obj.getEndOffset(), message);
    }

    /**
     * Reloads this module/ruleset. can raise errors.
     *
     */
    public void safeReload() {
        // Unlike reloadSafe, this catches only Exception; a non-rave exception is rewrapped
        // keeping only its message.
        try {
            reload();
        } catch (RaveException ex) {
            addError(ex);
        } catch (Exception e) {
            addError(new RaveException(e.getMessage()));
        }
    }

    /**
     * Clears parsed state so the next load() parses again. isMissing, isModule and
     * referencedProducts are not reset here.
     */
    void purge() {
        // Resets parsed data and the flags load derives from the tree so the next load starts from
        // scratch.
        references = null;
        requiredFiles = null;
        definitions = null;
        superModule = null;
        isSuper = false;
        isRoot = false;
        isRuleset = false;
        isLoaded = false;
    }

    public void reloadSafe() {
        // Same as reload but routed through loadSafe, so failures end up in the error handler
        // instead of propagating.
        purge();
        loadSafe();
    }

    public void reload() throws IOException, RaveParserException {
        // purge must precede load, otherwise load sees isLoaded and returns without parsing.
        purge();
        load();
    }

    /**
     * Appends this unit's file and then each required file, skipping names already in s, so one
     * list can be accumulated across several units. Throws if the unit is not loaded or is
     * loading.
     */
    public void getReferencedFiles(ArrayList<String> s) {
        assertLoaded();
        if (!s.contains(getFileName())) {
            s.add(getFileName());
        }
        if (requiredFiles != null) {
            for (int i = 0; i < requiredFiles.size(); i++) {
                String f = requiredFiles.elementAt(i);
                if (!s.contains(f)) {
                    s.add(f);
                }
            }
        }
    }

    /**
     *
     * allowimports if inside super/conditional def. forbidden
     */
    private void addDefinitions(boolean allowImport, Tree rt, int i, int c, Map<String, Object> conditions, String fn) throws IOException, RaveParserException {
        // A run of consecutive INVALID children is reported as one error: badidx is the start
        // offset of the run's first child (-1 when no run is open), badline its line, and badend
        // the end offset of the latest one. For children INVALID, INVALID, VARIABLE a single error
        // spans from the first start to the second end.
        int badidx = -1;
        int badend = 0;
        int badline = 0;

        for (; i < c; i++) {
            Tree tree = rt.getChild(i);
            // Error nodes left by parser recovery are reported with their trapped message; they
            // skip the run logic, so they neither start nor end an invalid run.
            if (tree instanceof CommonErrorNode) {
                addError(fn, tree, ((CommonErrorNode) tree).trappedException.getMessage());
            } else {
                // The cast relies on the BoundaryRecordingTreeAdaptor installed in parseFile,
                // which provides the offsets used here.
                BoundaryRecordingTree t = (BoundaryRecordingTree) tree;
                RaveDefinition var;

                int tt = t.getType();
                if (tt == raveParser.INVALID) { // not a valid definition
                    if (badidx < 0) {
                        badidx = t.getStartOffset();
                        badline = t.getLine();
                    }
                    badend = t.getEndOffset();
                }
                // Reports when a valid child closes the run or when the last child is itself
                // invalid; with three children and INVALID at index 2, i >= 2 triggers the report.
                if (badidx >= 0 && (tt != raveParser.INVALID || i >= (c - 1))) { // Report a run of bad definitions when it ends or at the last child
                    addError(fn, badline, badidx, badend, "Not a valid definition");
                }
                if (tt == raveParser.INVALID) {
                    continue;
                } else {
                    badidx = -1;
                }
                switch (tt) {
                    // Imports are accepted only before the first ordinary definition at this level
                    // (the default branch clears allowImport) and never inside conditional or
                    // super-if blocks.
                    case raveParser.IMPORT: // import
                        if (isSuper) {
                            addError(fn, t, "'" + t.getText() + "' not valid in super ruleset");
                        } else if (!allowImport) {
                            addError(fn, t, "Imports are not valid in this context");
                        } else {
                            String name = t.getChild(0).getText();
                            RaveModuleReference ref = new RaveModuleReference(this, name, fn, t, RaveModuleReference.ReferenceType.Import);
                            // Conditions are attached so getCompilationUnitReferences can filter
                            // the import per ruleset instance.
                            ref.setConditions(conditions);
                            references.add(ref);
                        }
                        break;
                    case raveParser.CONDITIONAL: // conditional
                        if (isSuper) {
                            addError(fn, t, "'" + t.getText() + "' not valid in super ruleset");
                        } else {
                            // Children are the key, the value, then the guarded definitions from
                            // index 2. The outer conditions are copied first, so nesting combines
                            // them: a product block inside a version block yields a map with both
                            // keys. Keys are stored lowercase.
                            String key = t.getChild(0).getText();
                            HashMap<String, Object> newconds = new HashMap<String, Object>();
                            if (conditions != null) {
                                newconds.putAll(conditions);
                            }
                            String value = t.getChild(1).getText();
                            if (key.compareToIgnoreCase("product") == 0) {
                                try {
                                    // An unknown product name throws IllegalArgumentException; the
                                    // key is then kept with a null value so the block is still
                                    // marked as conditional.
                                    ProductType pt = ProductType.fromString(value);
                                    if (referencedProducts == null) {
                                        referencedProducts = new HashSet<ProductType>();
                                    }
                                    referencedProducts.add(pt);
                                    newconds.put(key.toLowerCase(), pt);
                                } catch (IllegalArgumentException e) {
                                    newconds.put(key.toLowerCase(), null);
                                    addError(fn, t, "Invalid product type");
                                }
                            } else if (key.compareToIgnoreCase("version") == 0) {
                                try {
                                    // The number is stored even when out of range; "18" is stored
                                    // as 18 with a warning, while a non-numeric value is stored as
                                    // null with an error.
                                    int v = Integer.parseInt(value);
                                    newconds.put(key.toLowerCase(), v);
                                    if (v < 1 || v > 17) {
                                        addWarning(fn, t, "Invalid version number");
                                    }
                                } catch (NumberFormatException e) {
                                    newconds.put(key.toLowerCase(), null);
                                    addError(fn, t, "Expected integer version");
                                }
                            } else {
                                // An unknown key adds no entry, so the nested definitions carry
                                // only the inherited conditions.
                                addError(fn, t, "Unknown conditional '" + key + "'");
                            }
                            // Nested definitions may never import.
                            addDefinitions(false, t, 2, t.getChildCount(), newconds, fn);
                        }
                        break;

                    case raveParser.IF: // super if
                        if (!isSuper) {
                            addError(fn, t, "'" + t.getText() + "' is not valid in this context");
                        } else {
                            // Both branches start from the outer conditions; the same parsed
                            // expression is stored under super_if for the true branch and
                            // super_else for the else branch.
                            HashMap<String, Object> newcondstrue = new HashMap<String, Object>();
                            HashMap<String, Object> newcondsfalse = new HashMap<String, Object>();
                            if (conditions != null) {
                                newcondstrue.putAll(conditions);
                                newcondsfalse.putAll(conditions);
                            }
                            RaveExpression expr = RaveExpression.parseSafe(fn, t.getChild(0), null, this, RaveExpression.CONTEXTFLAGS_DEFAULT);
                            newcondstrue.put("super_if", expr);
                            newcondsfalse.put("super_else", expr);
                            // The true branch is child 0 and the else branch, when there is one,
                            // child 1.
                            addDefinitions(false, t.getChild(1), 0, 1, newcondstrue, fn);
                            addDefinitions(false, t.getChild(1), 1, t.getChild(1).getChildCount(), newcondsfalse, fn);
                        }
                        break;
                    // isRuleset is set in load before this walk, so use is only accepted when the
                    // unit was looked up as a ruleset.
                    case raveParser.USE: // use
                        if (!isRuleset) {
                            addError(fn, t, "'use' is only valid in rulesets");
                        } else {
                            String name = t.getChild(0).getText();
                            RaveModuleReference ref = new RaveModuleReference(this, name, fn, t, RaveModuleReference.ReferenceType.Use);
                            ref.setConditions(conditions);
                            references.add(ref);
                        }
                        break;
                    case raveParser.REQUIRE: // require
                        if (isSuper) {
                            addError(fn, t, "'" + t.getText() + "' not valid in super ruleset");
                        } else {
                            // The quoted file name is unquoted; unlike import and use, the
                            // reference gets no conditions.
                            String name = unquoteString(t.getChild(0).getText());
                            references.add(new RaveModuleReference(this, name, fn, t, RaveModuleReference.ReferenceType.Require));
                            if (requiredFiles == null) {
                                requiredFiles = new Vector<String>();
                            }
                            requiredFiles.add(name);
                        }
                        break;
                    default:
                        if (isSuper) {
                            addError(fn, t, "'" + t.getText() + "' not valid in super ruleset");
                        } else {
                            // The first ordinary definition closes the import window for the rest
                            // of this level.
                            allowImport = false;
                            // A failing definition is recorded and skipped, and the loop moves on
                            // to the next child.
                            try {
                                switch (tt) {
                                    case raveParser.VARIABLE: // variable
                                        var = new RaveVariable(this, t, fn);
                                        addDefinition(var, t, fn);
                                        break;
                                    case raveParser.LEVEL: // level
                                        var = new RaveLevel(this, t, fn);
                                        addDefinition(var, t, fn);
                                        break;
                                    case raveParser.SET: // set
                                        var = new RaveSet(this, t, fn);
                                        addDefinition(var, t, fn);
                                        break;
                                    case raveParser.ENUM: // enum
                                        var = new RaveEnum(this, t, fn);
                                        addDefinition(var, t, fn);
                                        break;
                                    case raveParser.TABLE: // table
                                    // Both table forms are built as RaveTable.
                                    case raveParser.MATRIX: // dynamic table
                                        var = new RaveTable(this, t, fn);
                                        addDefinition(var, t, fn);
                                        break;
                                    case raveParser.ITERATOR: // iterator
                                        var = new RaveIterator(this, t, fn);
                                        addDefinition(var, t, fn);
                                        break;
                                    case raveParser.RULE: // rule
                                        var = new RaveRule(this, t, fn);
                                        addDefinition(var, t, fn);
                                        break;
                                    case raveParser.CONSTRAINT: // constraint
                                        var = new RaveConstraint(this, t, fn);
                                        addDefinition(var, t, fn);
                                        break;
                                    case raveParser.GROUP: // group
                                        var = new RaveGroup(this, t, fn);
                                        addDefinition(var, t, fn);
                                        break;
                                    case raveParser.ACCUMULATOR: // accumulator
                                        var = new RaveAccumulator(this, t, fn);
                                        addDefinition(var, t, fn);
                                        break;
                                    default:
                                        addError(fn, t, "'" + t.getText() + "' is not valid here");
                                        break;
                                }
                            } catch (RaveParserException e) {
                                addError(e);
                            } catch (Exception e) {
                                // Other exceptions are reported with their toString text,
                                // positioned in the unit's own file rather than fn.
                                e.printStackTrace();
                                addError(getFileName(), t, "" + e);
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * Appends in source order and creates the list on first use; it does not check for repeated
     * names.
     */
    private void addDefinition(RaveDefinition def, Tree t, String _fileName) {
        if (definitions == null) {
            definitions = new ArrayList<RaveDefinition>();
        }
        definitions.add(def);
    }

    /**
     * ANTLRInputStream reads the whole input in its constructor, so the stream can be closed right
     * after, and the finally block closes it even when reading fails.
     */
    private CharStream getStream(RaveCodeModel.RaveParserSourceInput input) throws IOException {
        InputStream in = input.getInputStream();
        try {
            return new ANTLRInputStream(in);
        } finally {
            in.close();
        }
    }

    /**
     * The parser receives this unit, and the tree adaptor makes every node a
     * BoundaryRecordingTree. Returns null after a recognition error or an empty rewrite stream,
     * which load treats as a syntax failure.
     */
    private Tree parseFile(RaveCodeModel.RaveParserSourceInput input) throws IOException {
        raveLexer lexer = new raveLexer(getStream(input));
        CommonTokenStream tokens = new CommonTokenStream(lexer);
        raveParser p = new raveParser(tokens);
        p.unit = this;
        p.setTreeAdaptor(new BoundaryRecordingTreeAdaptor());
        try {
            return (Tree) p.toplevel().getTree();
        } catch (RecognitionException e) {
            p.reportError(e);
        } catch (RewriteEmptyStreamException e) {
            String tk = "";
            e.printStackTrace();
            // The token at the stream's current index locates the error; its text is left empty
            // when there is no token.
            CommonToken tkn = (CommonToken) tokens.get(tokens.index());
            if (tkn != null) {
                tk = tkn.getText();
            }
            addError(input.getFileName(), tkn, "Syntax error near '" + tk + "' reading " + e.elementDescription);
        }
        return null;
    }

    /**
     * IllegalArgumentException separates "currently loading" from "not loaded", so callers cannot
     * read half-built lists during a re-entrant load.
     */
    void assertLoaded() {
        if( isLoading ){
            throw new IllegalArgumentException("Module currently loading");
        }
        else if (!isLoaded) {
            throw new IllegalArgumentException("Module not loaded");
        }
    }

    /**
     * Throws unless loaded; a loaded unit without definitions counts 0.
     */
    public int getDefinitionCount() {
        assertLoaded();
        if (definitions == null) {
            return 0;
        }
        return definitions.size();
    }

    /**
     * The unit itself produces no value, so its type is always Unknown.
     */
    @Override
    public DataType getReturnType(RulesetInstance ctx) {
        return DataType.Unknown;
    }

    public boolean isLoaded() {
        return isLoaded;
    }

    public boolean isLoading() {
        return isLoading;
    }

    public boolean isRuleset() {
        return isRuleset;
    }

    public boolean isRoot() {
        return isRoot;
    }

    public boolean isMissing() {
        return isMissing;
    }

    @Override
    public String getFileName() {
        if (source == null) {
            return "";
        }
        return source.getFileName();
    }

    @Override
    public int getType() {
        return TYPE_MODULE;
    }

    /**
     *
     * Returns the number of defintions of a certain type in this module.
     * TYPE_ANY means all types
     *
     */
    public int getDefinitionCount(int objectType) {
        assertLoaded();
        if (definitions == null) {
            return 0;
        }
        int count = 0;
        // TYPE_ANY means every type, so the size is returned without scanning.
        if (objectType == TYPE_ANY) {
            return definitions.size();
        }

        for (RaveObject o : definitions) {
            if (o.getType() == objectType) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns all definitions in this module
     *
     *
     */
    public RaveDefinition[] getDefinitions() {
        // Returns a fresh array, so callers may change it without touching the list; unlike the
        // count methods it does not assert that the unit is loaded.
        if (definitions == null || definitions.size() == 0) {
            return new RaveDefinition[0];
        }
        return definitions.toArray(new RaveDefinition[definitions.size()]);
    }

    /**
     * Returns all definitions in this module; the type is not used for filtering.
     *
     */
    public RaveDefinition[] getDefinitions(int type) {
        if (definitions == null || definitions.size() == 0) {
            return new RaveDefinition[0];
        }
        return definitions.toArray(new RaveDefinition[definitions.size()]);
    }

    /**
     * Creates an empty list when none exists so iteration works before or without definitions;
     * afterwards definitions is non-null but empty.
     */
    public Iterator<RaveDefinition> iterator() {
        if (definitions == null) {
            definitions = new ArrayList<RaveDefinition>();
        }
        return definitions.iterator();
    }

    @Override
    public boolean bind(RulesetInstance rst) {
        // Errors from an earlier bind of this unit are cleared first.
        getErrorHandler().clearErrors(this);
        boolean bound = true;

        try {
            // The inherited module must already be bound in this ruleset instance, so parents have
            // to be bound before children.
            if (superModule != null) {
                RaveCompilationUnit cu = superModule.getReferencedCompilationUnit(rst);
                if (cu == null) {
                    throw new RaveUnresolvedReferenceException(getFileName(), superModule, superModule.getQualifiedName(rst));
                }
                if (!rst.isBound(cu)) {
                    // Diagnostics are printed to standard output before the exception, which the
                    // outer catch records and turns into false.
                    System.out.println("****** BINDING PROBLEM ******");
                    System.out.println("    bound " + getName());
                    System.out.println("   before " + superModule.getName());
                    throw new RaveParserException("Module " + superModule.getQualifiedName(rst) + " causes binding problem");
                }
            }
            if (definitions != null) {

                for (RaveDefinition d : definitions) {
                    if (d == null) {
                        continue;
                    }

                    try {
                        // Bitwise AND keeps binding the remaining definitions after a failure,
                        // while any false or exception makes the result false.
                        bound &= d.bind(rst);
                    } catch (RaveException e) {
                        addError(e);
                        bound = false;
                    }
                }
                // The finally block still runs, so the bound event is raised on every path,
                // including failure.
                return bound;
            }
        } catch (RaveException e) {
            addError(e);
            return false;
        } finally {
            cache.raiseModuleBound(rst, this);
        }
        // Reached only when there are no definitions, in which case binding succeeds.
        return bound;
    }

    /**
     * Asks every definition except def itself, all appending to the same list l.
     */
    public void getReferencesDependencies(RulesetInstance ctx, RaveDefinition def, ArrayList<RaveObject> l, boolean getDependencies) {
        if (definitions == null) {
            return;
        }
        for (RaveDefinition d : definitions) {
            if (def == d) {
                continue;
            }
            d.getReferencesDependencies(ctx, def, l, getDependencies);
        }
    }

    public RaveModuleReference[] getModuleReferences() {
        if (references == null) {
            return new RaveModuleReference[0];
        }
        return references.toArray(new RaveModuleReference[references.size()]);
    }

    /**
     * Without parsed references the result is empty; otherwise the ruleset instance's state for
     * this module supplies the resolved units.
     */
    public RaveCompilationUnit[] getResolvedModuleReferences(RulesetInstance ctx) {
        if (references == null) {
            return new RaveCompilationUnit[0];
        }
        return ctx.getModuleInstance(this).getResolvedModuleReferences();
    }

    /**
     * Linear search using identity, not equals, over the dependencies computed by the ruleset
     * instance.
     */
    public boolean dependsOn(RulesetInstance ctx, RaveCompilationUnit m) {
        RaveCompilationUnit[] d = getModuleDependencies(ctx);
        for (int i = 0; i < d.length; i++) {
            if (d[i] == m) {
                return true;
            }
        }
        return false;

    }

    public RaveCompilationUnit[] getModuleDependencies(RulesetInstance ctx) {
        return ctx.getModuleInstance(this).getModuleDependencies();
    }

    public boolean hasCyclicModuleDependencies(RulesetInstance ctx) {
        return ctx.getModuleInstance(this).hasCyclicModuleDependencies();
    }

    public boolean isPartOfCarmsys() {
        if (source == null) {
            return false;
        }
        return source.isPartOfCarmsys();
    }

    public RaveCodeModel.LookupType getCompilationUnitType() {
        return type;
    }

    public boolean inherits(RulesetInstance ctx, RaveCompilationUnit bm) {
            return ctx.inherits(this, bm);
    }

    /**
     * Lists all references unfiltered by conditions, inheritance first: a super module plus two
     * references gives an array of length 3 with the super module at index 0.
     */
    public RaveModuleReference[] getAllCompilationUnitReferences() {
        if (superModule != null) {
            if (references == null) {
                return new RaveModuleReference[]{superModule};
            } else {
                RaveModuleReference[] r = new RaveModuleReference[1 + references.size()];
                r[0] = superModule;
                int i = 1;
                for (RaveModuleReference ref : references) {
                    r[i++] = ref;
                }
                return r;
            }
        }
        if (references == null) {
            return new RaveModuleReference[0];
        }
        return references.toArray(new RaveModuleReference[references.size()]);
    }

    /**
     * Keeps only references whose conditions hold for ctx, with the inherited module first when it
     * applies.
     */
    public Collection<RaveModuleReference> getCompilationUnitReferences(RulesetInstance ctx) {
        LinkedList<RaveModuleReference> refs = new LinkedList<RaveModuleReference>();
        if (superModule != null && superModule.applyConditions(ctx)) {
            refs.add(superModule);
        }
        if (references != null) {
            for (RaveModuleReference ref : references) {
                if (ref.applyConditions(ctx)) {
                    refs.add(ref);
                }
            }
        }
        return refs;
    }

    /**
     * TYPE_ANY adds every type. When ignoreRedefines is set, redefinitions are skipped so only the
     * original definitions are collected.
     */
    void getDefinitions(ArrayList<RaveDefinition> defs, int type, boolean ignoreRedefines) {
        // Appends matching definitions to defs in source order; nothing is added when definitions
        // is null.
        if (definitions != null) {
            for (RaveDefinition def : definitions) {
                if (type != TYPE_ANY && def.getType() != type) {
                    continue;
                }
                if (ignoreRedefines && def.isRedefine) {
                    continue;
                }
                defs.add(def);
            }
        }
    }
}
