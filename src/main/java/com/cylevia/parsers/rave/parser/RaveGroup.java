/*
 * A definition kind for groups, with Unknown return type and binding that always succeeds;
 * addNextDefinition chains groups through per-ruleset binding data, where each group's first
 * points to the chain head and next to its successor.
 */
package com.cylevia.parsers.rave.parser;

import com.cylevia.parsers.parser.RaveException;
import com.cylevia.parsers.parser.RaveParserException;

import org.antlr.runtime.tree.Tree;

/**
 * A grouping construct for categorized definitions.
 */
public class RaveGroup extends RaveDefinition {

	RaveGroup(final RaveCompilationUnit definingModule, final Tree t, final String fileName) throws RaveParserException {
		super(definingModule, t, fileName);
	}

	@Override
	public DataType getReturnType(RulesetInstance ctx) {
		return DataType.Unknown; // Can't determine this
	}

	/**
	 * @return Object type code.
	 */
	@Override
	public int getType() {
		return TYPE_GROUP;
	}

	/**
	 * Binding a group always succeeds.
	 */
	@Override
	protected boolean bindDefinition(RulesetInstance ctx) throws RaveException {
		return true;
	}

	public void addNextDefinition(final RulesetInstance ctx, final RaveGroup grp) {
		final RaveObject.BindingData data = ctx.getBindingData(this, true);
		final RaveObject.BindingData grpData = ctx.getBindingData(grp, true);

		// Example: A.addNextDefinition(ctx, B) then B.addNextDefinition(ctx, C) gives A.next=B,
		// B.next=C, and first=A for all three.
		if (data.first == null) {
			data.first = this;
		}

		grpData.first = data.first;
		data.next = grp;
		grpData.next = null;
	}
}
