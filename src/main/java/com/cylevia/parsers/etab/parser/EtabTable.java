/*
 * Loads an ETab source through the generated lexer and parser. It reads the header first, with its
 * column count, columns and any rows in it, then each remaining row one by one until the token
 * stream is used up. Columns become EtabColumn objects, and each row node is cut into EtabRow
 * objects by the number of columns read so far. Problems go through addError, which prints them
 * and forwards them to the error handler when one is set. isLoading and isLoaded make load run
 * once, so reload calls unload first; formatCore writes back the count, the columns and the rows,
 * one per line.
 */
package com.cylevia.parsers.etab.parser;

import com.cylevia.parsers.parser.ICompilationUnit;
import com.cylevia.parsers.parser.RaveException;
import com.cylevia.parsers.parser.RaveFormatter;
import com.cylevia.parsers.parser.RaveFormattingOptions;
import com.cylevia.parsers.parser.RaveParserException;
import com.cylevia.parsers.rave.parser.BoundaryRecordingTree;
import com.cylevia.parsers.rave.parser.BoundaryRecordingTreeAdaptor;
import com.cylevia.parsers.rave.parser.RaveCodeModel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import org.antlr.runtime.ANTLRInputStream;
import org.antlr.runtime.CharStream;
import org.antlr.runtime.CommonToken;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.Token;
import org.antlr.runtime.tree.RewriteEmptyStreamException;
import org.antlr.runtime.tree.Tree;

/*
 * Represents an ETab.
 *
 */
public class EtabTable
extends EtabObject
implements ICompilationUnit
{
	/**
	 * When null, errors are only printed to standard output.
	 */
	private RaveCodeModel.IErrorHandler errorHandler;
	private RaveCodeModel.RaveParserSourceInput source;
	private boolean isLoading;
	private boolean isLoaded;
	private boolean isMissing;
	
	/**
	 * Null until load reaches the header; getColumns hands out an empty array meanwhile.
	 */
	private ArrayList<EtabColumn> columns;
	
	/**
	 * Created by the first row or by rows(); load rejects any later column once this is non-null,
	 * so columns must come before rows.
	 */
	private ArrayList<EtabRow> rows;
	
	/**
	 * Strips the folder and the last extension: "dir/crew.etab" gives "crew", "a.b.c" gives "a.b",
	 * and ".etab" stays whole because a dot at index 0 is ignored.
	 */
	private static String fileTitle(String path)
	{
		String t = new File(path).getName();
		int dot = t.lastIndexOf('.');
		if (dot > 0)
		{
			t = t.substring(0, dot);
		}
		
		return t;
		
	}
	
	public EtabTable(RaveCodeModel.RaveParserSourceInput source)
	{
		// A missing source gives an empty name, as getFileName does.
		super(EtabTable.fileTitle(source == null ? "" : source.getFileName()));
		this.source = source;
		this.isMissing = source == null;
	}
	
	/**
	 * Every error and warning is printed; with a handler set, it is also passed on with this table
	 * as the unit.
	 */
	public void addError(RaveException ex)
	{	
		if (errorHandler == null)
	    {
			System.out.println("Error: " + ex.getMessage());
	    }
	    else
	    {
	    	System.out.println("Error marker: " + ex.getMessage());
	    	errorHandler.addError(this, ex);
	    }
	}

	public boolean isMissing() {
		return isMissing;
	}
	
	public int rowCount()
	{
		if (rows == null)
			return 0;
		
		return rows.size();
	}
	
	public EtabRow getRow(int index)
	{
		if (rows == null)
			throw new IndexOutOfBoundsException();
		
		return rows.get(index);
	}
	
	public ArrayList<EtabRow> rows()
	{
		if (rows == null)
		{
			rows = new ArrayList<EtabRow>();
		}
		
		return rows;
	}

	/**
	 * Columns, rows and their values resolve their file name through the parent chain up to this
	 * override.
	 */
	@Override
	public String getFileName()
    {
    	if (source == null) return "";
    	return source.getFileName();
    }
	
    public RaveCodeModel.RaveParserSourceInput getSourceFile()
	{
		return source;
	}

	public void setErrorHandler(
			 RaveCodeModel.IErrorHandler errorHandler)
	{
		this.errorHandler = errorHandler;		
	}

	/**
	 * Returns a fresh array on each call; EtabRow.createRows uses its length to cut row values.
	 */
	public EtabColumn[] getColumns() {
		if (columns == null) return new EtabColumn[0];
		
		return columns.toArray(new EtabColumn[columns.size()]);
	}

    public void addError(String fileName, Tree t, String message)
    {
    	addError(new RaveParserException(fileName, t, message));
    }
	
    public void addWarning(String fileName, Tree t, String message)
    {
    	addError(RaveParserException.createWarning(fileName, t, message));
    }

    public void addError(String fileName, Token t, String message)
    {
    	addError(new RaveParserException(fileName, t, message));
    }

    public void addError(String fileName, int line, int startOffset, int endOffset, String message)
    {
    	addError(new RaveParserException(fileName, line, startOffset, endOffset, message));
    }

    public void addWarning(String fileName, int line, int startOffset, int endOffset, String message)
    {
    	addError(RaveParserException.createWarning(fileName, line, startOffset, endOffset, message));
    }
    
    /**
     * ANTLRInputStream reads the whole input in its constructor, so the source can be closed right
     * after.
     */
    private CharStream getStream(RaveCodeModel.RaveParserSourceInput input) throws IOException
	{
		InputStream in = input.getInputStream();
		try {
			return new ANTLRInputStream(in);
		} finally {
			in.close();
		}
	}

	/**
	 * Creates a parser for the source of this ETab.
	 * 
	 * @return The parser.
	 * @throws IOException
	 */
	private etableParser createParser() throws IOException
	{
		etableLexer lexer = new etableLexer(getStream(source));
		CommonTokenStream tokens = new CommonTokenStream(lexer);
		etableParser p = new etableParser(tokens);
		// The adaptor makes every node a BoundaryRecordingTree, which the casts in parseHeader and
		// parseRow and the end positions in setEnd rely on.
		p.setTreeAdaptor(new BoundaryRecordingTreeAdaptor());
		return p;
	}
	
	private BoundaryRecordingTree parseHeader(etableParser p) throws IOException
	{
		try
		{
			return (BoundaryRecordingTree)p.header().getTree();
		}
		catch (RecognitionException e)
		{
			addError(this.getFileName(), e.token, "Syntax error in Etab header near '" + (e.token == null ? "" : e.token.getText()) + "'");
        }
		catch (RewriteEmptyStreamException e)
        {
			String tk = "";
			
			e.printStackTrace();
			
			CommonTokenStream tokens = (CommonTokenStream)p.getTokenStream();
			// With no token in the exception, the token at the stream's current index serves as
			// the location.
			CommonToken tkn = (CommonToken)tokens.get(tokens.index());
			if (tkn != null) tk = tkn.getText();
			addError(this.getFileName(), tkn, "Syntax error in Etab header near '" + tk + "' reading " + e.elementDescription);
        }
		
		// Null tells load that the error has already been reported.
		return null;
	}
	
	private BoundaryRecordingTree parseRow(etableParser p) throws IOException
	{
		try
		{
			return (BoundaryRecordingTree)p.row().getTree();
		}
		catch (RecognitionException e)
		{
			addError(this.getFileName(), e.token, "Syntax error in Etab row near '" + (e.token == null ? "" : e.token.getText()) + "'");
        }
		catch (RewriteEmptyStreamException e)
        {
			String tk = "";
			
			e.printStackTrace();
			
			CommonTokenStream tokens = (CommonTokenStream)p.getTokenStream();
			CommonToken tkn = (CommonToken)tokens.get(tokens.index());
			if (tkn != null) tk = tkn.getText();
			addError(this.getFileName(), tkn, "Syntax error in Etab row near '" + tk + "' reading " + e.elementDescription);
        }
		
		return null;
	}
	
	/**
	 * Reloads the ETab.
	 * Exceptions that may be raised while reloading the ETab 
	 * are captured and the error handler is notified 
	 * (see {@link #addError(RaveException)}).
	 */
	public void safeReload()
	{
		// Never throws: Rave errors are reported as they are, and any other exception is wrapped,
		// including a NumberFormatException from a bad column count.
		try
		{
			reload();
		}
		catch (RaveException ex)
		{
			addError(ex);
		}
		catch (Exception e)
		{
			 // Non-Rave exceptions keep their message, or their class name when they have none.
			 addError(new RaveException(e.getMessage() == null ? "Internal error: " + e.getClass().getSimpleName() : e.getMessage()));
		}
	}
	
	/**
	 * Clearing isLoaded is what lets the following load run again.
	 */
	private void unload()
	{
		columns = null;
		rows = null;
		isLoaded = false;
	}
	
	/**
	 * Reloads the ETab.
	 * 
	 * @throws RaveParserException 
	 * @throws IOException
	 */
	public void reload()
	throws IOException, RaveParserException
	{
		// Unload (clean up) the ETab
		unload();
		load();
	}
	
	/**
	 * Does the actual loading.
	 * 
	 * @return true if the ETab was parsed, false otherwise.
	 * @throws RaveParserException 
	 * @throws IOException 
	 */
	public boolean load()
	throws IOException, RaveParserException
	{
		
		// Guards against re-entry while loading and against loading twice; reload unloads first.
		if (isLoaded || isLoading) return false;
		
		// A missing source yields false without reporting an error.
		if (this.source == null) return false;
		
		this.isLoading = true;
		
		try {
		
			etableParser p = createParser();
			
			// Kept to compare its index with its size, which tells whether input remains after the
			// header and after each row.
			CommonTokenStream strm = (CommonTokenStream)p.getTokenStream();
			
			Tree t = parseHeader(p);
			
			// The header error has already been reported
			if (t == null) return false;
			
			if (t.getType() != etableParser.HEADER)
				throw new RaveParserException(getFileName(), t, "Expected column count");
			
	        Tree colint = t.getChild(0);
	        // Child 0 holds the declared column count; it is compared with the columns found once
	        // the header is read.
	        int ncols = Integer.parseInt(colint.getText());
			
			
		    columns = new ArrayList<EtabColumn>(ncols);
			
		    
		    // Starts at 1 to skip the count. Later children may be columns, rows or bad rows in
		    // any order, except that a column after a row is fatal.
		    for(int i = 1; i < t.getChildCount(); i++)
		    {
		    	Tree ct = t.getChild(i);
	    
		    	switch(ct.getType())
		        {
		            case etableParser.COLUMN:
		                if (rows != null)
		                {
		                    throw new RaveParserException(getFileName(), ct, "Column not expected here");
		                }
		                columns.add(new EtabColumn(this, this.getFileName(), ct));
		                break;
		                
		            case etableParser.ROW:
		            	if (rows == null)
		            	{
		            		rows = new ArrayList<EtabRow>();
		            	}
		            	// Rows are cut by the columns read so far; e.g. with 3 columns and 7
		            	// values, two rows are made and an error marks the seventh value.
		            	rows.addAll(EtabRow.createRows(this, ct));
		                break;

		            case etableParser.BAD_ROW:
		            	// A bad row is reported and skipped, and the loop goes on with the next
		            	// child.
		            	addError(this.getFileName(), ct.getChild(0), 
		            			"Bad row near '" + ct.getChild(0).getText() + "'");
		            	break;
		            	
		            default:

		            	addError(this.getFileName(), ct, "Unexpected syntax near '" + ct.getText() + "'");
		                
		        }
		    }
		    
		    // A count mismatch is only reported; the columns found are kept and used.
		    if (columns.size() != ncols)
		    {
		    	addError(this.getFileName(), colint, "Actual number of columns count (" + columns.size() + ") does not match header (" + ncols + ")");
		    }

		    // The header may already cover the whole file; otherwise the remaining rows are parsed
		    // one call at a time.
		    if (strm.index() < strm.size())
		    {
		    	Tree previousTree = t;
		    	t = parseRow(p);
		    	while (t != null)
		        {
		    		if (t.getType() == Token.INVALID_TOKEN_TYPE)
		    		{
		    		    // The error is placed at the last good tree, then parsing stops.
		    		    addError(this.getFileName(), previousTree, "Syntax error");
		    			break;
		    		}
		            else if (t.getType() != etableParser.ROW)
		            {
		            	addError(this.getFileName(), t, "Expected row");
			            
		            	// No error recovery: abandon parse
		            	break;
		            }
		            
		            if (rows == null)
		            {
		            	rows = new ArrayList<EtabRow>();
		            }
			    	rows.addAll(EtabRow.createRows(this, t));
		            
			    	// Don't parse the tree if we have reached the end of the token stream.
		    		if (strm.index() < strm.size())
		    		{
		    			previousTree = t;
		    			t = parseRow(p);
		    		}
		    		else
		    		{
		    			break;
		    		}
		    		
		    	}
		    }
		    
		}
		catch (RaveException ex)
		{
		    // A thrown error stops the load; columns and rows built so far stay, but isLoaded
		    // stays false.
		    addError(ex);
		    return false;
		}
		catch (IOException ex)
		{
			// An input error has no source position, so it is reported at zero line and offsets.
			addError(this.getFileName(), 0, 0, 0, ex.getMessage());
			return false;
		}
		finally
		{
			isLoading = false;
		}
		
		// Reached only when the header parsed and nothing was thrown, even if errors were reported
		// along the way.
		isLoaded = true;
		return true;
	}

	public void format(OutputStream out,
			RaveFormattingOptions options)
	throws RaveException, IOException
	{
	    // Uses the platform default encoding; closing the writer also closes the given stream.
	    OutputStreamWriter writer = new OutputStreamWriter(out);
		try
		{
		    RaveFormatter fmt = new RaveFormatter(writer);
			format(fmt, options);
		}
		finally
		{
		    writer.close();
		}
	}
    
	@Override
	protected void formatCore(RaveFormatter formatter,
			RaveFormattingOptions options)
	throws RaveException, IOException
	{
		// An unloaded table writes nothing.
		if (columns == null) return;
		// Writes the number of columns actually parsed, not the header's count: a header of 3 with
		// 2 columns is written back as 2.
		formatter.write("" + columns.size());
		formatter.writeNewline(options);
		for (EtabColumn col : columns)
		{
			col.format(formatter, options);
			formatter.writeNewline(options);
			
		}
		if (rows != null)
		{
			for (EtabRow row : rows)
			{
				row.format(formatter, options);
				formatter.writeNewline(options);
			}
		}
		
		
	}
	
}
