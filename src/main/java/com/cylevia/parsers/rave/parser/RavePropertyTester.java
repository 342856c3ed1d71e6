/*
 * Answers Eclipse property tests on parse objects. Five boolean properties compare a type check on
 * the receiver with the expected value. definitionTypeEquals compares the display name of the
 * definition's type code with the expected value's text, ignoring case. Any other property yields
 * false.
 */
package com.cylevia.parsers.rave.parser;

import org.eclipse.core.expressions.PropertyTester;

public class RavePropertyTester extends PropertyTester {

	public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
		// The cast throws ClassCastException when the receiver is not a RaveObject.
		RaveObject rcv = (RaveObject) receiver;
		System.out.println("Checking property " + property);
		
		if (property.equalsIgnoreCase("isDefinition")) {
			return check(receiver instanceof RaveDefinition, expectedValue);
		} else if (property.equalsIgnoreCase("isCompilationUnit")) {
			return check(receiver instanceof RaveCompilationUnit, expectedValue);
		} else if (property.equalsIgnoreCase("isModule")) {
			return check(receiver instanceof RaveCompilationUnit && ((RaveCompilationUnit)receiver).isModule(), expectedValue);
		} else if (property.equalsIgnoreCase("isRuleset")) {
			return check(receiver instanceof RaveCompilationUnit && ((RaveCompilationUnit)receiver).isRuleset(), expectedValue);
		} else if (property.equalsIgnoreCase("isParameter")) {
			return check(receiver instanceof RaveDefinition && ((RaveDefinition)receiver).isParameter(), expectedValue);
		} else if (property.equalsIgnoreCase("definitionTypeEquals")) {
			if (! (receiver instanceof RaveDefinition)) {
				return false;
			}
			// E.g. a level definition gives "Level", so an expected value of "level" matches.
			return (RaveObject.getTypeName(rcv.getType()).equalsIgnoreCase(expectedValue.toString()));
		}
		return false;
	}

	private boolean check(boolean v, Object exp) {
		// The expected value must be a Boolean, or this cast throws.
		if (v == ((Boolean)exp).booleanValue()) {
			return true;
		}
		return false;
	}

}
