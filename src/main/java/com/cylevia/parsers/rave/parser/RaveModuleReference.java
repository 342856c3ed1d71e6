/*
 * Records a reference by name from one compilation unit to another, of one of five kinds. Binding
 * always succeeds, and the target unit is resolved only when asked for, through a given ruleset
 * instance or through the code model's global lookup. Optional product and version conditions
 * decide whether the reference applies to a particular ruleset instance.
 */
package com.cylevia.parsers.rave.parser;

import com.cylevia.parsers.parser.ProductType;
import com.cylevia.parsers.parser.RaveException;
import com.cylevia.parsers.parser.RaveParserException;

import java.util.HashMap;
import java.util.Map;

import org.antlr.runtime.tree.Tree;

public class RaveModuleReference extends RaveDefinition {

	/**
	 * This type of definition is a reference to another compilation unit
	 * (ruleset, inherit, import, use or require).
	 */

	public enum ReferenceType {
		Ruleset, Inherit, Import, Use, Require;
		
		/**
		 * Ruleset and Require map to their own lookup types, while Inherit, Import and Use all
		 * share the Import lookup.
		 */
		public RaveCodeModel.LookupType toLookupType() {
			switch (this) {
			case Ruleset: return RaveCodeModel.LookupType.Ruleset;
			case Require: return RaveCodeModel.LookupType.Require;
			default: return RaveCodeModel.LookupType.Import;
			}
		}
	}

	private ReferenceType type;
	private Map<String, Object> conditions;

	RaveModuleReference(RaveCompilationUnit defModule, String name, String fileName,
			Tree t, ReferenceType type) throws RaveParserException { 
		super(defModule, t, fileName, false);
		setName(name);
		this.type = type;
	}

	public String getFileName() {
		return fileName;
	}

	public DataType getReturnType(RulesetInstance ctx) {
		return DataType.Unknown;
	}

	/**
	 * Only Inherit has its own type code; the other four kinds all report TYPE_IMPORT.
	 */
	public int getType() {
		if (type == ReferenceType.Inherit) {
			return TYPE_INHERIT;
		} else {
			return TYPE_IMPORT;
		}
	}

	public ReferenceType getReferenceType() {
		return type;
	}

	@Override
	protected boolean bindDefinition(RulesetInstance ctx) throws RaveException {
		return true;
	}

	public void setConditions(Map<String, Object> conditions) {
		if (conditions == null) {
			this.conditions = null;
		} else {
			// The map is copied, so later changes to the caller's map leave these conditions
			// unchanged, and null clears them.
			this.conditions = new HashMap<String, Object>(conditions);
		}
	}

	/**
	 * @param ctx
	 *            - the ruleset instance in which to perform the lookup. If
	 *            NULL, then the global/default lookup will be used
	 * @return the compilation unit referenced by this object.
	 */
	public RaveCompilationUnit getReferencedCompilationUnit(RulesetInstance ctx) {
		// Without an instance, the defining unit's code model resolves the name with the lookup
		// type for this kind; with one, the instance resolves the name alone and the kind is not
		// used.
		if (ctx == null) {
			return getCompilationUnit().
				getCodeModel().
				getCompilationUnit(type.toLookupType(), getName());
		}  else {
			return ctx.getCompilationUnit(getName());
		}
	}
	
	@Override
	public String getQualifiedName(RulesetInstance ctx) {
	    return getName();
	}

	public boolean applyConditions(RulesetInstance ctx) {
		// Absent or empty conditions mean the reference always applies, and only in that case may
		// ctx be null.
		if (conditions == null || conditions.size() == 0) {
			return true; // no conditions to apply
		}
		// A product condition matches only the instance's exact product type, and a null value
		// stored under the key never matches.
		if (conditions.containsKey("product")) {
			ProductType p = (ProductType) conditions.get("product");
			if (p == null || p != ctx.getProductType()) {
				return false;
			}
		}
		if (conditions.containsKey("version")) {
			Integer v = (Integer) conditions.get("version");
			// The version condition must equal the instance's major version, e.g. a condition of 8
			// rejects an instance whose major version is 9.
			if (v == null || v != ctx.getMajorCarmenVersion()) {
				return false;
			}
		}
		return true;
	}
}
