/*
 * Turns a COLUMN tree node into a typed column: the first character of the node text picks the
 * data type, the rest becomes the name, and a STRING first child is kept as the title. Problems
 * are reported to the owning EtabTable rather than thrown, except a node of the wrong type.
 * Formatting rebuilds the type letter from the stored type. The output is that prefix, the
 * lowercased name, the title and a trailing comma.
 */
package com.cylevia.parsers.etab.parser;

import com.cylevia.parsers.parser.RaveException;
import com.cylevia.parsers.parser.RaveFormatter;
import com.cylevia.parsers.parser.RaveFormattingOptions;
import com.cylevia.parsers.parser.RaveParserException;
import com.cylevia.parsers.rave.parser.DataType;

import java.io.IOException;

import org.antlr.runtime.tree.Tree;

public class EtabColumn 
extends EtabObject {

	private DataType colType;
	/**
	 * Needed because S and C both map to DataType.String; it lets getEncodedColumnName give back
	 * the C prefix.
	 */
	private boolean isCommentType = false;
	
	private EtabConst title;
	private EtabConst description;
	
	EtabColumn(EtabTable tab, String fileName, Tree t)
	throws RaveParserException
	{
		setParent(tab);
		
		if (t.getType() != etableParser.COLUMN)
			throw new RaveParserException(fileName, t, "Syntax error");
		
		String text = t.getText();
		char c1 = text.charAt(0);
		char c = Character.toUpperCase(c1);
		// A lower-case type letter is still accepted after a warning; e.g. "iCount" gives type Int
		// and name "count".
		if (c1 != c) {
			tab.addWarning(fileName, t, "Column type should be in upper case");
		}
		this.setStartEnd(t);
		this.setName(text.substring(1));
		switch (c)
		{
			case 'A':
				this.colType = DataType.AbsTime;
				break;
			case 'B':
				this.colType = DataType.Bool;
				break;
			case 'S':
			case 'C':
				isCommentType = (c == 'C');
				this.colType = DataType.String; 
				break;
			case 'E':
				this.colType = DataType.Enum;
				break;
			case 'I':
				this.colType = DataType.Int;
				break;
			case 'R':
				this.colType = DataType.RelTime;
				break;
			// For an unknown letter the whole text stays as the name, so getEncodedColumnName adds
			// no prefix: "Xfoo" comes back as "xfoo".
			default:
				this.colType = DataType.Unknown;
				this.setName(text);
				tab.addError(fileName, t, "Invalid column type '" + c + "'");
		}
		
		// Only the first child is checked for a note; a column may have no children.
		t = t.getChild(0);
		
		if (t != null && t.getType() == etableParser.STRING)
		{
			title = new EtabConst(t);
		}
	}

	@Override
	protected void formatCore(RaveFormatter formatter, RaveFormattingOptions options)
	throws RaveException, IOException
	{
		formatter.write(getEncodedColumnName());
		
		if (title != null)
		{
			// With whitespace kept, no separator is added here, and the title's format writes its
			// own recorded whitespace, if any.
			if (!options.isKeepWhitespace())
			{
				formatter.write(" ");
			}
			title.format(formatter, options);
		}
		
		formatter.write(",");
	}

	/**
     * Returns the name including its prefix.
     * 
     * @return The encoded column name.
     */
    public String getEncodedColumnName()
    {
        String c = "";
        
        switch (colType) {

            case RelTime:
                c = "R";
                break;
            case AbsTime:
                c = "A";
                break;
            case Bool:
                c = "B";
                break;
            case Enum:
                c = "E";
                break;
            case Int:
                c = "I";
                break;
            case String:
            	if (isCommentType)
            	{
            		c = "C";
            	}
            	else
            	{
            		c = "S";
            	}
            	break;
            // No prefix for the other data types
        }
        
        return c + getName();
    }

	public DataType getColumnType() {
		return colType;
	}
    
	public String getTitle() {
		if (title == null)
			return null;
		
		return title.stringValue();
	}
	
	public String getDescription() {
		if (description == null)
			return null;
		
		return description.stringValue();
	}
}
