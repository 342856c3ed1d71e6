/*
 * A named context definition built without a parse tree; it always binds successfully, and its
 * value type is Leg.
 */
package com.cylevia.parsers.rave.parser;

import com.cylevia.parsers.parser.RaveException;

public class RaveContext extends RaveDefinition {

	boolean isAuto;
	String type;

	public RaveContext(String fileName, String name, boolean isAuto, String type) {
		setName(name);
		// The implicit super() has already set fileName to "" and marked the definition exported
		// and global, so a null name keeps "".
		if (fileName != null)
			this.fileName = fileName;
		this.isAuto = isAuto;
		this.type = type;
	}

	@Override
	protected boolean bindDefinition(RulesetInstance ctx) throws RaveException {
		return true;
	}

	@Override
	public DataType getReturnType(RulesetInstance ctx) {
		return DataType.Leg;
	}

	@Override
	public int getType() {
		return TYPE_CONTEXT;
	}
}
