package com.cylevia.parsers.diff;

import com.cylevia.parsers.parser.RaveException;
import com.cylevia.parsers.rave.parser.RulesetInstance;

/** Enables comparisons for all instances of a value in all rulesets
 * E is the type of value to compare
 */
public interface RulesetComparer<E> {
	/**
	 * Called once for each product instance of each ruleset; a null result counts as a value
	 * unless the difference skips nulls.
	 */
	public E getComparableProperty(RulesetInstance inst)
	throws RaveException;
}
