package com.cylevia.parsers.rave.parser;

import com.cylevia.parsers.parser.RaveException;
import com.cylevia.parsers.parser.RaveParserException;

import java.util.ArrayList;

import org.antlr.runtime.tree.Tree;

/**
 * An explicit enumeration definition.
 * 
 */
public class RaveEnum extends RaveDefinition {
	RaveEnumValue[] values;

	RaveEnum(RaveCompilationUnit definingModule,
			Tree t, String fileName) throws RaveParserException {

		super(definingModule, t, fileName);

		ArrayList<RaveEnumValue> enumValues = new ArrayList<RaveEnumValue>();

		RaveEnumValue value = null;

		// Children start after the name token; value names are identifiers, and remarks
		// are remark nodes.
		for (int i = firstToken + 1; i < t.getChildCount(); i++)
		{
			Tree ch = t.getChild(i);
			if(ch.getType() == raveParser.IDENT)
			{
				try {
					value = new RaveEnumValue(this,ch,fileName);
					enumValues.add(value);
				} catch (Exception e) {
					e.printStackTrace();
					addError(fileName,ch,e.getMessage());
				}
			}
			else if(ch.getType() == raveParser.REMARK)
			{
				// remark belongs to the latest enum value, or to the enum
				// itself before any value
				if(value == null)
					parseRemarks(fileName, ch);
				else
					value.parseRemarks(fileName, ch);
			}
			else
			{
				addError(fileName,ch,"Expected enum value");
			}
		}
		values = enumValues.toArray(new RaveEnumValue[enumValues.size()]);
	}

	public RaveEnumValue[] getValues() {
		return values;
	}

	@Override
	public RaveDefinition[] getSubDefinitions() {
		// Returns the internal array, not a copy.
		return values;
	}
	
	/**
	 * Get the file name of this enum.
	 * 
	 * @return the file name.
	 */
    @Override
    public String getFileName() {
        return fileName;
    }

	@Override
	public DataType getReturnType(RulesetInstance ctx) {
		return DataType.Unknown;
	}

	@Override
	public int getType() {
		return TYPE_ENUM;
	}

	@Override
	protected boolean bindDefinition(RulesetInstance ctx) throws RaveException {
		return true;
	}
	
	@Override
	public String describe() {
		String s = "{";
		if(values != null) {
			for(RaveEnumValue v : values) {
				// The check is against the opening brace, so a separator goes before every value
				// except the first.
				if(s.length()>1)
					s += ", ";
				s += v.describe();
			}
		}
		s += "}";
		return s;
	}
}
