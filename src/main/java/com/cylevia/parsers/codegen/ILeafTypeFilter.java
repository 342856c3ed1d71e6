package com.cylevia.parsers.codegen;

/**
 * Allows data objects to advertise which leaf types the object is interested in
 * recursing.
 */
public interface ILeafTypeFilter {

	/**
	 * Sets a recursion flag to a particular leaf type
	 *
	 * @param type the Rave leaf type.
	 * @param value the recursion flag to assign the type.
	 */
	public void setLeafType(int type, boolean value);

	/**
	 * Returns the recursion flag of the specified leaf type.
	 *
	 * @param type the Rave leaf type.
	 * @return <code>true</code> if leaf types of <code>type</code>
	 *         should be recursed, otherwise <code>false</code>.
	 */
	public boolean getLeafType(int type);

	/**
	 * Clear all set flags.
	 */
	public void clearLeafTypes();

}
