package com.cylevia.parsers.codegen;

/**
 * Allows data objects to advertise which definition types the object is
 * interested in recursing.
 */
public interface IDefinitionTypeFilter {

	/**
	 * Sets a recursion flag to a particular definition type
	 *
	 * @param type the Rave definition type.
	 * @param value the recursion flag to assign the type.
	 */
	public void setDefinitionType(int type, boolean value);

	/**
	 * Returns the recursion flag of the specified definition type.
	 *
	 * @param type the Rave definition type.
	 * @return <code>true</code> if definition types of <code>type</code>
	 *         should be recursed, otherwise <code>false</code>.
	 */
	public boolean getDefinitionType(int type);

	/**
	 * Clear all Set flags.
	 */
	public void clearDefinitionTypes();

}
