/*
 * One named member of an enumeration, created by RaveEnum's constructor for each identifier child.
 * It takes its exported and global flags from the parent enum, its type is Enum and its scope
 * level is CONST, and binding always succeeds.
 */
package com.cylevia.parsers.rave.parser;

import com.cylevia.parsers.parser.RaveException;
import com.cylevia.parsers.parser.RaveParserException;

import org.antlr.runtime.tree.Tree;

public class RaveEnumValue extends RaveDefinition{
	public RaveEnumValue(RaveEnum definingEnum, Tree t, String fileName) throws RaveParserException {
		
		// A null enum gives a null module, so addError calls from this value are ignored.
		super(definingEnum==null?null:definingEnum.getCompilationUnit(),t,fileName);
		
		setName(t.getText());
		// The super constructor set the compilation unit as parent; this replaces it with the
		// enum, which the casts in isExported, isGlobal and getEnum rely on.
		setParent(definingEnum); // The parent is the defining enum
	}
	
	@Override
	public boolean isExported() {
		return ((RaveEnum)getParent()).isExported();
	}
	
	@Override
	public boolean isGlobal() {
		return ((RaveEnum)getParent()).isGlobal();
	}
	
	public RaveEnum getEnum() {
		return ((RaveEnum)getParent());
	}

	@Override
	protected boolean bindDefinition(RulesetInstance ctx) throws RaveException {
		return true;

	}

	@Override
	public DataType getReturnType(RulesetInstance ctx) {
		return DataType.Enum;
	}

	@Override
	public int getType() {
		return TYPE_ENUM_VALUE;
	}
	
	@Override
	public RaveLevel getScopeDependency(RulesetInstance ctx, boolean getScope){
		return RaveLevel.CONST;
	}
	
	@Override
	public String describe() {
		return getName();
	}
}
