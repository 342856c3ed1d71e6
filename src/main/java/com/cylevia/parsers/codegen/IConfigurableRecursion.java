package com.cylevia.parsers.codegen;

/**
 * Used to indicate that codegeneration is interested in recurion behaviour
 */
public interface IConfigurableRecursion {
	/**
	 * Mark that references should be followed if potentially available
	 * 
	 * @param deep If true references should be followed where possible
	 */
	public void setResolveReferences(boolean deep);

	/**
	 * Returns the status of the reference recursion flag
	 * 
	 * @return If true references should be followed if they can be resolved
	 */
	public boolean getResolveReferences();
	
	/**
	 * Mark that references should be followed that inherits other definitions.
	 * 
	 * @param flatten if true then various inheritance should be flatten, such that these definitions will contain all inherited parts as well.
	 */
	public void setFlattenInheritance(boolean flatten);

	/**
	 * Returns the status of the inherited references recursion flag
	 * 
	 * @return true if inherited definitions will be flatten.
	 */
	public boolean getFlattenInheritance();
	
	/**
	 * Mark that module redefinitions should be flattened.
	 * 
	 * @param flatten if true then module redefinitions should be flattened.
	 */
	public void setFlattenModules(boolean flatten);

	/**
	 * Returns the status of the modules redefintions flattening flag
	 * 
	 * @return true if module redefinitions will be flattened.
	 */
	public boolean getFlattenModules();

}
