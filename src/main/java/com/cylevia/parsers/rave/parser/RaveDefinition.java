package com.cylevia.parsers.rave.parser;

import com.cylevia.parsers.parser.RaveException;
import com.cylevia.parsers.parser.RaveParserException;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.antlr.runtime.tree.Tree;

/**
 * A definition in a <code>RaveCompilationUnit</code>.
 * 
 */
public abstract class RaveDefinition extends RaveObject {

	protected static final RaveDefinition[] EMPTY_ARRAY = new RaveDefinition[0];

	String fileName;

	/**
	 * Whether this definition is <code>exported</code>, <code>global</code>,
	 * or redefines another definition.
	 */
	boolean isExported = false, isGlobal = false, isRedefine = false;

	// Index of the name token in the definition tree
	protected int firstToken = 0;

	/**
	 * The module in which this definition is defined.
	 */
	RaveCompilationUnit definingModule;

	/** Remarks introduced after definition's name and after code space. */
	List<RaveRemark> remarks = null;

	/**
	 * The definition this one overrides, and the definition overriding this one.
	 */
	RaveDefinition baseDef, subDef;

	/**
	 * The indexes in the originating file at which the name starts/ends.
	 */
	int nameStartOffset, nameEndOffset;

	/**
	 * The latest modification time that this definition has been
	 * <code>bind</code>ed to.
	 */
	long latestBoundTo = 0;
	boolean latestBoundSuccess = true;

	/**
	 * Additional information text of the definition.
	 */
	String info;

	/**
	 * Constructs a definition that is not backed by a definition tree.
	 */
	protected RaveDefinition() {
		// Definitions not built from a tree are treated as exported and global, so other modules
		// can reach them.
		super();

		fileName = "";
		isExported = true;
		isGlobal = true;
	}

	/**
	 * Constructs a new <code>RaveDefinition</code> with the specified
	 * properties.
	 * <p>
	 * This method assumes that the receiver starts at the first token in the
	 * definition tree. The name of the definition will be parsed.
	 * 
	 * @param dm
	 *            the defining module.
	 * @param t
	 *            the definition tree.
	 * @param fn
	 *            the original filename.
	 */
	public RaveDefinition(RaveCompilationUnit dm, Tree t, String fn) throws RaveParserException {
		this(dm, t, fn, true);
	}

	/**
	 * Constructs a new <code>RaveDefinition</code> with the specified
	 * properties.
	 * 
	 * @param dm
	 *            the defining module.
	 * @param t
	 *            the definition tree.
	 * @param fn
	 *            the original filename.
	 * @param parse
	 *            should the name be parsed or not.
	 */
	public RaveDefinition(RaveCompilationUnit dm, Tree t, String fn, boolean parse) throws RaveParserException {
		super();

		// Indicating how many tokens has been parsed
		int idx = 0;

		definingModule = dm;
		fileName = fn;

		Tree c;

		// With parsing off or an empty tree, the whole node gives the source range and the name is
		// never set.
		if (!parse || (c = t.getChild(idx)) == null) {
			setStartEnd(t);
			return;
		}

		// Scope markers, when present, take up the first child, so the name moves to the next
		// child and firstToken records its index.
		if (c.getType() == raveParser.MODIFIERS) // Definition scope markers
		{
			for (int i = 0; i < c.getChildCount(); i++) {
				switch (c.getChild(i).getType()) {
				case raveParser.REDEFINE: // redefine
					isRedefine = true;
					break;
				// Global implies exported, because isGlobal() requires both flags.
				case raveParser.GLOBAL: // global
					isGlobal = true;
					isExported = true;
					break;
				case raveParser.EXPORT: // export
					isExported = true;
					break;
				}
			}
			idx++;

			c = t.getChild(idx);
		}

		// Subclasses read their own children starting after firstToken.
		firstToken = idx;

		if (c != null) {
			setName(c.getText());

			// A parent without a line number still has the name token placed correctly: the range
			// starts at the name. The null check below comes after getParent() has already been
			// dereferenced.
			if (c.getParent().getLine() == 0 && c.getLine() > 0) {
				setStart(c);
				if (c.getParent() != null)
					setEnd(c.getParent());
				else
					setEnd(c);
			} else
				setStartEnd(c.getParent());

			nameStartOffset = getStartOffset(c);
			nameEndOffset = getEndOffset(c);
		} else {
			setName(t.getText());
			setStartEnd(t);

			nameStartOffset = getStartOffset(t);
			nameEndOffset = getEndOffset(t);
		}

		setParent(dm);
	}

	@Override
	public RaveDefinition getDefinition() {
		return this;
	}

	public int getNameStartOffset() {
		return nameStartOffset;
	}

	public int getNameEndOffset() {
		return nameEndOffset;
	}

	public RaveDefinition getBaseDefinition() {
		return baseDef;
	}

	public RaveDefinition getOverridingDefinition() {
		return subDef;
	}

	/**
	 * Links both directions; base must not be null.
	 */
	public void setBaseDefinition(RaveDefinition base) {
		this.baseDef = base;
		base.subDef = this;
	}

	protected void parseRemarks(String fileName, Tree t) throws RaveParserException {
		// Replaces any existing remarks instead of adding to them.
		if (t.getType() != raveParser.REMARK)
			throw new RaveParserException(fileName, t, "Expected remark(s)");

		remarks = new LinkedList<RaveRemark>();
		for (int i = 0; i < t.getChildCount(); i++)
			remarks.add(new RaveRemark(fileName, t.getChild(i)));
	}

	/** @return the generic remark of the current definition */
	public String getRemarkString() {
		return getRemarkString(null);
	}

	/**
	 * @return The list of remarks after the definition's name (not the ones
	 *         before the "def").
	 */
	public List<RaveRemark> getRemarks() {
		return remarks;
	}

	/**
	 * Retrieves the remark for a specific department.
	 * 
	 * @return the remark of the current definition for the specified department
	 */
	public String getRemarkString(String department) {
		if (remarks == null)
			return null;

		if (department == null)
			department = "";

		// An exact department match wins and is returned without unquoting; only the generic
		// fallback is unquoted.
		for (RaveRemark rmk : remarks)
			if (department.length() > 0 && rmk.getDepartment().equalsIgnoreCase(department))
				return rmk.getRemark();

		// If no remark is found, return the generic one.
		String rmkStr = null;
		// All generic remarks are joined in list order, e.g. "a" and "b" give ab.
		for (RaveRemark rmk : remarks) {
			if (rmk.getDepartment().equalsIgnoreCase("")) {
				if (rmkStr == null)
					rmkStr = unquoteString(rmk.getRemark());
				else
					rmkStr += unquoteString(rmk.getRemark());
			}
		}

		return rmkStr;
	}

	/**
	 * Sets the generic remark of the current definition.
	 * 
	 * @param remark
	 *            the remark of the current definition
	 */
	public void setRemark(String remark) {
		setRemark(remark, null);
	}

	/**
	 * Adds a remark (string) to the current definition for the specified
	 * department.
	 * 
	 * @param remark
	 *            the remark string to be added
	 * @param department
	 *            the name of the department for which the remark is written
	 */
	public void setRemark(String remark, String department) {
		// Null and the empty string both address the generic remark, and department matching
		// ignores case.
		if (department == null)
			department = "";

		if (this.remarks == null)
			this.remarks = new LinkedList<RaveRemark>();

		// Modify an existing department remark, if found
		for (RaveRemark rmk : remarks)
			if (rmk.getDepartment().equalsIgnoreCase(department)) {
				rmk.setText(remark);
				return;
			}

		// or add a new remark for the specified department
		remarks.add(new RaveRemark(remark, department));
	}

	/**
	 * Retrieve the parameters of the receiver, if any.
	 * <p>
	 * Definitions that take parameters override this method.
	 * 
	 * @return the parameters of the receiver, or <code>null</code> if no
	 *         parameters are defined.
	 */
	public RaveParameterDeclaration[] getParameters() {
		return null;
	}

	/**
	 * Reports an error in the parsing phase of a <code>RaveCompilationUnit</code>.
	 * 
	 * @param file
	 *            name of the file in which the error occurred.
	 * @param t
	 *            the tree node at which the error occurred.
	 * @param msg
	 *            the error message.
	 */
	protected void addError(String file, Tree t, String msg) {
		// Without a defining module the error is silently dropped.
		if (definingModule == null)
			return;
		definingModule.addError(file, t, msg);
	}

	/**
	 * Adds a <code>RaveException</code> to the list of exceptions stored by
	 * the <code>RaveCompilationUnit</code> that defines this
	 * <code>RaveDefinition</code>.
	 * 
	 * @param ex
	 *            the <code>RaveException</code> to be added
	 */
	protected void addError(RaveException ex) {
		if (definingModule == null)
			return;
		definingModule.addError(ex);
	}

	/**
	 * Bind this definition to a <code>RulesetInstance</code>. This will take
	 * into account already bound definitions, so that only unbound definitions
	 * will be <code>bind</code>ed.
	 * 
	 * @param ctx
	 *            the <code>RulesetInstance</code> to use.
	 * @return <code>true</code> if all sub-definitions could be correctly
	 *         bound.
	 */
	@Override
	public final boolean bind(RulesetInstance ctx) throws RaveException {
		if (ctx == null)
			throw new NullPointerException("Can not bind to a null context");

		// A non-null result means this context already bound, or is binding, the definition, so
		// the cached result is reused.
		Boolean res = ctx.conditionalBind(this);
		if (res != null)
			return res.booleanValue();

		boolean rv = false;
		try {
			// The finally block records a failure even when bindDefinition throws, so it is not
			// retried.
			rv = bindDefinition(ctx);
		} finally {
			// If this should fail, record it as failing.
			ctx.conditionalBindComplete(this, rv);
		}
		return rv;
	}

	protected abstract boolean bindDefinition(RulesetInstance ctx) throws RaveException;

	/**
	 * Returns the <code>RaveCompilationUnit</code> in which the receiver is defined.
	 * 
	 * @return the definition module.
	 */
	public RaveCompilationUnit getCompilationUnit() {
		return definingModule;
	}

	/**
	 * Returns the short name for the receiver. By default this is the same name
	 * returned by getName.
	 * 
	 * @return the short name for the receiver.
	 */
	public String getShortName() {
		return getName();
	}

	/**
	 * Returns the 'long name' for this definition. By default this is the same
	 * name returned by getName.
	 * 
	 * @return the long name for the receiver.
	 */
	public String getLongName() {
		return getName();
	}

	/**
	 * Returns whether the receiver is a parameter.
	 * 
	 * @return <code>true</code> for a parameter declaration,
	 *         <code>false</code> otherwise.
	 */
	public boolean isParameter() {
		return false;
	}

	/**
	 * Returns whether the receiver may be referenced from a different module
	 * than the one in which it is defined. Note that a global definition is not
	 * the same as an <i>exported</i> definition.
	 * 
	 * @return <code>true</code> if the <code>RaveDefinition</code> is global,
	 *         <code>false</code> otherwise.
	 */
	public boolean isGlobal() {
		// Both flags are required; exported alone is not global.
		if (isGlobal && isExported)
			return true;

		return false;
	}

	/**
	 * Returns whether the receiver is defined using the <code>redefine</code>
	 * keyword.
	 * 
	 * @see #isExported()
	 * @see #isGlobal()
	 * @return <code>true</code> if the <code>RaveDefinition</code> replaces
	 *         another definition, <code>false</code> otherwise.
	 */
	public boolean isRedefinition() {
		return isRedefine;
	}

	/**
	 * Returns whether the receiver may be referenced from a different module
	 * than the one in which it is defined.
	 * 
	 * @return <code>true</code> if the <code>RaveDefinition</code> is
	 *         exported, <code>false</code> otherwise.
	 */
	public boolean isExported() {
		return isExported;
	}

	/**
	 * Returns the name of the file containing the definition of the receiver.
	 * 
	 * @return the name of the file containing the definition.
	 */
	@Override
	public String getFileName() {
		return fileName;
	}

	/**
	 * Returns whether this definition is referencing a specified definition.
	 * 
	 * @param def
	 *            a <code>RaveDefinition</code> for which to test reference.
	 * @return <code>true</code> if the receiver references the specified
	 *         definition, <code>false</code> otherwise.
	 */
	public boolean isReferencing(RulesetInstance ctx, RaveDefinition def) {
		return false;
	}

	/**
	 * Returns a qualified name of an object, like "my_module.my_variable".
	 * 
	 * @return name in context
	 */
	public String getQualifiedName(RulesetInstance ctx) {
		// The module name comes from the root module in ctx, which may differ from definingModule.
		return definingModule != null ? ctx.getRootModule(definingModule).getName() + "."
				+ getName() : getName();
	}

	/**
	 * Returns a qualified name of an object, like "my_module.my_variable".
	 * 
	 * @return name in context
	 */
	public String getDefinedQualifiedName() {
		return definingModule != null ? definingModule.getName() + "." + getName() : getName();
	}

	/**
	 * Get a let object from the current definition. Only sub classes of
	 * RaveDefinition can possibly have lets - all others return null.
	 * <p>
	 * This method <em>only</em> checks the current definition and does not
	 * pass up to a parent. It may be called with <code>this</code> to check
	 * if the <em>current</em> definition contains the <code>String</code>
	 * passed as a <code>let</code> definition.
	 * 
	 * @param name
	 *            the <code>String</code> to check for
	 * @return the let expression in the current
	 *         definition if the <code>String</code> is found, null otherwise.
	 */
	public RaveExpression lookupLet(String name) {
		return null;
	}

	/**
	 * Get an argument object from the current definition, or from the foreach
	 * iterators of an enclosing constraint.
	 * 
	 * @param name
	 *            the <code>String</code> to check for
	 * @return the <code>RaveParameterDeclaration</code> object if the
	 *         <code>String</code> is found, <code>null</code> otherwise.
	 */
	public RaveParameterDeclaration lookupArgument(String name) {
		RaveParameterDeclaration[] params = getParameters();
		if (params != null) {
			for (RaveParameterDeclaration p : params)
				if (p != null && p.getName().equalsIgnoreCase(name))
					return p;
		}

		// Check the foreach iterators of an enclosing constraint
		for (RaveObject obj = this; obj != null; obj = obj.getParent()) {
			// getForeachVars is null for a constraint without foreach clauses.
			if (obj instanceof RaveConstraint && ((RaveConstraint) obj).getForeachVars() != null) {
				RaveConstraint rc = (RaveConstraint) obj;
				for (RaveParameterDeclaration rpd : rc.getForeachVars())
					if (rpd.getName().equalsIgnoreCase(name))
						return rpd;
			}
		}

		return null;
	}

	/**
	 * Traverses the dependencies of this definition recursively, invoking
	 * <code>ta</code> for every dependency definition.
	 * 
	 * @param ctx
	 *            a <code>RulesetInstance</code> context to bind during the
	 *            search
	 * @param level
	 *            a initial recursion level
	 * @param ta
	 *            a <code>TreeAction</code> to use at every recursion
	 *            iteration
	 */
	public void traverseDependencies(RulesetInstance ctx, int level, TreeAction ta) {
		ArrayList<RaveObject> oc = new ArrayList<RaveObject>();

		// Collects only the direct dependencies, then recurses; a cyclic dependency would recurse
		// without end.
		getDependencies(ctx, false, TYPE_ANY, oc);
		for (RaveObject o : oc) {
			if (o instanceof RaveDefinition) {
				RaveDefinition def = (RaveDefinition) o;
				ta.invoke(level, this, def);
				// Currently not stoppable
				def.traverseDependencies(ctx, level + 1, ta);
			}
		}
	}

	/**
	 * Adds this definition to <code>ad</code> if it references
	 * <code>def</code>, or, when <code>getDependencies</code> is set, if
	 * <code>def</code> references it.
	 * 
	 * @param ctx
	 * @param def
	 * @param ad
	 */
	void getReferencesDependencies(RulesetInstance ctx, RaveDefinition def,
			ArrayList<RaveObject> ad, boolean getDependencies) {
		// A definition is never listed as referencing or depending on itself.
		if (def == this)
			return;

		if (getDependencies) {
			if (def.isReferencing(ctx, this))
				ad.add(this);
		} else {
			if (isReferencing(ctx, def))
				ad.add(this);
		}
	}

	/**
	 * That is, symbol name like 'my_name' instead of 'my_module.my_name'.
	 */
	public String getBareName() {
		return getName();
	}

	/**
	 * Returns true if this definition depends, directly or indirectly, on
	 * the specified definition, <code>parentDef</code>, in <code>ctx</code>.
	 */
	public boolean dependsOn(RulesetInstance ctx, RaveDefinition parentDef) {
		// Passing false asks for data that already exists; an unbound definition has no
		// dependencies here. A reference that would close a cycle is never recorded.
		RaveObject.BindingData bd = ctx.getBindingData(this, false);
		if (bd == null || bd.dependencies == null)
			return false;

		if (bd.dependencies.contains(parentDef))
			return true;
		else
			for (RaveDefinition d : bd.dependencies)
				if (d.dependsOn(ctx, parentDef))
					return true;
		return false;
	}

	/**
	 * Returns the sub definitions of this definition, such as enum values.
	 */
	public RaveDefinition[] getSubDefinitions() {
		return EMPTY_ARRAY;
	}
}
