package com.cylevia.parsers.etab.parser;

import com.cylevia.parsers.parser.RaveException;
import com.cylevia.parsers.parser.RaveFormatter;
import com.cylevia.parsers.parser.RaveFormattingOptions;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.antlr.runtime.tree.Tree;

/**
 * One data row of an ETab: a fixed number of constants, one per column.
 */
public class EtabRow 
extends EtabObject {

	private EtabConst[] values;
	
	private EtabRow(EtabTable tab, Tree t, int firstCol, int ncols)
	{
		setParent(tab);
		
		this.values = new EtabConst[ncols];
		
		for (int i = 0; i < this.values.length; i++)
		{
			// Rows are slices of one flat child list: row k holds children k*ncols to
			// k*ncols+ncols-1.
			Tree c = t.getChild(firstCol + i);
			values[i] = new EtabConst(c);
			values[i].setParent(this);
		}
	}
	
	public static List<EtabRow> createRows(EtabTable tab, Tree ct) {
    	int itemCount = ct.getChildCount();
    	
    	int ncols = tab.getColumns().length;
    	
    	// Without columns there is nothing to slice the values by.
    	if (ncols == 0)
    	{
    		tab.addError(tab.getFileName(), ct, "Row not expected before the columns");
    		return new LinkedList<EtabRow>();
    	}
    	
    	// Check for dangling values
    	if (itemCount % ncols > 0)
    	{
    		// Points the error at the first item that does not fill a row; e.g. 7 items over 3
    		// columns reports at child 6.
    		tab.addError(tab.getFileName(), ct.getChild(itemCount - itemCount % ncols), 
    				"Number of items (" + itemCount + ") does not match number of columns (N * " + ncols + ")");
    	}
    	
    	List<EtabRow> rows = new LinkedList<EtabRow>();
    	
    	// Split the child trees into rows
    	int nRows = itemCount / ncols;
    	for (int i = 0; i < nRows; i++) 
    	{	
    		rows.add(new EtabRow(tab, ct, i * ncols, ncols));
    	}
    	
    	return rows;
	}

	public EtabConst[] getValues() {
		return this.values;
	}

	/**
	 * Writes the values as in the file, each followed by a comma.
	 */
	@Override
	protected void formatCore(RaveFormatter formatter, RaveFormattingOptions options)
	throws RaveException, IOException
	{
		for (int i = 0; i < values.length; i++)
		{
			if (i > 0 && !options.isKeepWhitespace())
			{
				formatter.write(" ");
			}
			values[i].format(formatter, options);
			formatter.write(",");
		}
	}
}
