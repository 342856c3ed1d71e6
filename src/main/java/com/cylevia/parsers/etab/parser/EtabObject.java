package com.cylevia.parsers.etab.parser;

import com.cylevia.parsers.parser.RaveException;
import com.cylevia.parsers.parser.RaveFormatter;
import com.cylevia.parsers.parser.RaveFormattingOptions;
import com.cylevia.parsers.rave.parser.BoundaryRecordingTree;

import java.io.IOException;

import org.antlr.runtime.tree.CommonTree;
import org.antlr.runtime.tree.Tree;

/**
 * Base of all ETab entities: name, source position, parent link and whitespace-preserving
 * formatting.
 */
public class EtabObject {

	
	private String name;
	private String rawname;

	/**
	* Start line number.
	*/
	private int startLine = 0;
	
	/**
	* Start column offset.
	*/
	private int startColumn = 0;

	/**
	* End line number.
	*/
	private int endLine = 0;
	
	/**
	* End column offset.
	*/
	private int endColumn = 0;

	/**
	* Start offset in characters.
	*/
	private int startOffset = 0;

	/**
	* End offset in characters.
	*/
	private int endOffset = 0;
	
	/**
	 * Reference to the parent object.
	 */
	private EtabObject parent;
	
	/**
	 * Whitespace before the object.
	 */
	private String whitespaceBefore = null;
	
	/**
	 * Whitespace after the object.
	 */
	private String whitespaceAfter = null;
	
	/**
	 * Comment block before the object.
	 */
	private EtabComment commentBefore = null;

	protected EtabObject(String n)
	{
		name = n;
	}
	
	protected EtabObject()
	{
		// Placeholder name for objects created without one; setName later replaces it.
		name = "<unnamed>";
	}
	
	/**
	 * Returns the whitespace before or after the object.
	 * 
	 * @param before Set to true to get whitespace before object, false to get whitespace after the object.
	 * @return Whitespace string or null if the whitespace was not set. 
	 */
	public final String getWhitespace(boolean before)
	{
		if (before)
			return whitespaceBefore;
		else
			return whitespaceAfter;
	}
	
	/**
	 * Returns the comment block before the object.
	 * 
	 * @return The comment block or null if it was not set. 
	 */
	public final EtabComment getCommentBefore()
	{
		return commentBefore;
	}
	
	/**
	 * Returns the name of the table object.
	 * 
	 * @return The name of the object.
	 */
	public final String getName()
	{
		return name;
	}
	
	/**
	 * Sets the name to the value specified.
	 * The lower case version of the name is stored as the name,
	 * the original one as the raw name.
	 * 
	 * @param n
	 */
	protected final void setName(String n)
	{
		// Names compare case-insensitively through getName, while getRawName keeps the source
		// spelling.
		rawname = n;
		name = n.toLowerCase();
	}
	
	/**
	 * Returns the name as it was written in the source file.
	 * 
	 * @return The name of the object.
	 */
	public final String getRawName()
	{
		return rawname;
	}
	
	protected final void setStartEnd(Tree t)
	{
		setStart(t);
		setEnd(t);
	}
	
	/**
     * Retrieves the start offset character position.
     * 
     * @param t A tree; the value will be returned if it is a
     *            BoundaryRecordingTree, otherwise 0 is returned.
     * @return The start offset character position.
     */
	protected static int getStartOffset(Tree t)
	{
		if (t instanceof BoundaryRecordingTree)
		{
			return ((BoundaryRecordingTree)t).getStartOffset();
		}
		else
		{
			return 0;
		}
	}
	
    /**
     * Retrieves the end offset character position.
     * 
     * @param t A tree; the value will be returned if it is a
     *            BoundaryRecordingTree, otherwise 0 is returned.
     * @return The end offset character position.
     */
	protected static int getEndOffset(Tree t)
	{
		if (t instanceof BoundaryRecordingTree)
		{
			return ((BoundaryRecordingTree)t).getEndOffset();
		}
		else
		{
			return 0;
		}
	}
	
	protected final void setStart(Tree t)
	{
		// Trees that are not CommonTree keep all start fields at 0.
		if (!(t instanceof CommonTree)) return;
		
		CommonTree tt = (CommonTree)t;
		startLine = tt.getLine();
        startColumn = tt.getCharPositionInLine();
        startOffset = getStartOffset(t);
	}
	
	protected final void setEnd(Tree t)
	{
		// Trees without recorded boundaries keep all end fields at 0, so getTextLength and
		// getLineSpan can be negative if a start was set.
		if (!(t instanceof BoundaryRecordingTree)) return;
		
		endOffset	= getEndOffset(t);
		BoundaryRecordingTree tt = (BoundaryRecordingTree)t;
        endLine = tt.getEndLine();
        endColumn = tt.getEndCharPositionInLine();
	}

	public String getFileName()
	{
		// Walks up the parent chain; EtabTable overrides this to end the walk with its source file
		// name.
		if (parent != null)
		{
			return parent.getFileName();
		}
		else
		{
			return null;
		}
	}
	
	protected final EtabObject getParent()
	{
		return this.parent;
	}
	
	protected final void setParent(EtabObject p)
	{
		this.parent = p;
	}
	
	public final int getLine()
	{
		return startLine;
	}
	
	public final int getEndLine()
	{
		return endLine;
	}

	public final int getLineSpan()
	{
		// Zero for an object on one line.
		return this.endLine - this.startLine;
	}
	
	public final int getColumn()
	{
		return startColumn;
	}
	
	public final int getEndColumn()
	{
		return endColumn;
	}
	
	public final int getStartOffset()
	{
		return startOffset;
	}
	
	public final int getEndOffset()
	{
		return endOffset;
	}

	/**
	 * Gets the length of the part of the object that is
	 * displayed by its short form.
	 * If it has a name specified, the length of the name is returned.
	 * If it does not have a name defined, the length of the text is returned.
	 */
	public final int getShortLength()
	{
		// Name is always set by the constructors, so getTextLength is used only after a null name
		// is stored.
		if (name != null)
		{
			return name.length();
		}
		else
		{
			return getTextLength();
		}
	}
	
	/**
	 * Gets the length of the text form of the object in characters.
	 */
	public final int getTextLength()
	{
		// End minus start offset; 0 when neither boundary was recorded.
		return endOffset - startOffset;
	}
	
	/**
	 * Formats the object to the formatter stream, surrounded by the
	 * recorded whitespace if the options ask to keep whitespace.
	 * The default implementation of {@link #formatCore(RaveFormatter, RaveFormattingOptions)}
	 * throws a RaveException.
	 * 
	 * @param formatter
	 * @param options
	 * 
	 */
	public void format(RaveFormatter formatter, RaveFormattingOptions options)
		throws RaveException, IOException
	{
	    // Surrounding whitespace is written only when the options keep it; otherwise formatCore
	    // output stands alone.
	    if (options.isKeepWhitespace())
	    {
	        if (whitespaceBefore != null)
	        {
	            formatter.write(this.whitespaceBefore);
	        }
	    }
	    formatCore(formatter, options);
	    if (options.isKeepWhitespace())
	    {
	        if (whitespaceAfter != null)
	        {
	            formatter.write(this.whitespaceAfter);
	        }
	    }
	}
	
    /**
     * The part of the {@link #format(RaveFormatter, RaveFormattingOptions)}
     * that actually writes the code to the formatter stream.
     * Subclasses that support formatting override this method.
     *  
     * @param formatter
     * @param options
     * @throws RaveException 
     * @throws IOException 
     */
    protected void formatCore(RaveFormatter formatter, RaveFormattingOptions options) throws RaveException, IOException
    {
        throw new RaveException("ETAB entity " + this.getClass().getName() + " can not be formatted.");
    }
	
}
