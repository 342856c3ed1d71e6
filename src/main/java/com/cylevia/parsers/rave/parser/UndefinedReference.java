/*
 * Marks an unresolved name in the object tree and keeps the exception that describes the failure.
 * It refers to no definition, returns an unknown data type and TYPE_ANY, and prints its name
 * followed by an unresolved marker.
 */
package com.cylevia.parsers.rave.parser;

import com.cylevia.parsers.parser.RaveException;

/**
 * Stub to keep track of undefined references anywhere within the rule structure.
 */
public class UndefinedReference extends RaveObject {
	RaveException ex;

	public UndefinedReference(final RaveException re, final String ref) {
		ex = re;
		setName(ref);
	}

	public RaveException getProblem() {
		return ex;
	}

	public RaveDefinition getReferencedObject() {
		return null;
	}

	@Override
	public DataType getReturnType(final RulesetInstance ctx) {
		return DataType.Unknown;
	}

	@Override
	public int getType() {
		return TYPE_ANY;
	}

	/**
	 * This constructor leaves the problem null and sets no name.
	 */
	public UndefinedReference() {
		// Empty
	}

	@Override
    public String toString() {
		return getName() + " (Unresolved)";
	}
}
