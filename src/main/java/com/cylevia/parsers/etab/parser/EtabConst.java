package com.cylevia.parsers.etab.parser;

import com.cylevia.parsers.parser.RaveException;
import com.cylevia.parsers.parser.RaveFormatter;
import com.cylevia.parsers.parser.RaveFormattingOptions;
import com.cylevia.parsers.rave.parser.Abstime;
import com.cylevia.parsers.rave.parser.DataType;
import com.cylevia.parsers.rave.parser.RaveObject;
import com.cylevia.parsers.rave.parser.Reltime;

import java.io.IOException;

import org.antlr.runtime.tree.Tree;

/**
 * A constant value from an ETab row or a column note, typed by its token.
 */
public class EtabConst 
extends EtabObject {
	
	Object value;
	DataType type;
	
	EtabConst(Tree t)
	{
		// Dispatch on the token type of the value tree
		switch (t.getType())
		{
			// String, int and absolute time values carry their text in the first child; a column
			// note carries it in the node itself.
			case etableParser.STRING_VALUE:
				value = RaveObject.unquoteString(t.getChild(0).getText());
				type = DataType.String;
				break;
			case etableParser.STRING:
				value = RaveObject.unquoteString(t.getText());
				type = DataType.String;
				break;
			case etableParser.INT_VALUE:
				// Non-numeric or out-of-range text throws NumberFormatException, which load does
				// not catch.
				value = Integer.parseInt(t.getChild(0).getText());
				type = DataType.Int;
				break;
			case etableParser.ABSTIME_VALUE:
				value = new Abstime(t.getChild(0).getText());
				type = DataType.AbsTime;
				break;
			// A relative time is the token itself.
			case etableParser.RELTIME:
				value = new Reltime(t.getText());
				type = DataType.RelTime;
				// Other token types leave value and type null, and stringValue then returns null.
				break;
		}
	}

	@Override
	protected void formatCore(RaveFormatter formatter,
			RaveFormattingOptions options) throws RaveException, IOException {

		if (value instanceof String)
		{
			formatter.write(RaveObject.quoteString((String)value));
			return;
		}
		
		// Numbers and times are written as their text, which reads back the same.
		if (value instanceof Integer || value instanceof Abstime || value instanceof Reltime)
		{
			formatter.write(value.toString());
			return;
		}
		
		if (value == null) throw new IllegalArgumentException("Can not write void constant to code");
		
		throw new IllegalArgumentException("Can not write constant of type " + value.getClass().getName() + " to code");
		
	}

	/**
	 * Returns the value of the constant as a string.
	 * If the value is null, null is returned.
	 */
	public String stringValue() {
		if (value == null) return null;
		return value.toString();
	}

}
