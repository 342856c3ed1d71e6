/*
 * An ANTLR tree node that also records the character offsets and the end line and column of the
 * source span it covers. BoundaryRecordingTreeAdaptor fills these in through
 * setTokenStartStopIndex, and until then the offset getters fall back to the node's own token.
 */
package com.cylevia.parsers.rave.parser;

import org.antlr.runtime.CommonToken;
import org.antlr.runtime.Token;
import org.antlr.runtime.tree.CommonTree;

public class BoundaryRecordingTree extends CommonTree
{
    /**
     * -1 marks an offset that has not been recorded and sends the getter to the token instead.
     */
    protected int startOffset = -1;
    protected int stopOffset = -1;
    protected int stopLine;
    protected int stopCol;

    public BoundaryRecordingTree(Token payload)
    {
        super(payload);
    }

    public int getStartOffset()
    {
        if (this.startOffset < 0 && token instanceof CommonToken)
            return ((CommonToken)token).getStartIndex();
        return this.startOffset;
    }

    public int getEndOffset()
    {
        // The end offset is exclusive, so the stop index gets 1 added: a token covering characters
        // 4 to 6 ends at 7.
        if (this.stopOffset < 0 && token instanceof CommonToken)
            return ((CommonToken)token).getStopIndex() + 1;
        return this.stopOffset;
    }

    /**
     * Sets the CommonTree token indexes together with the character span, so both views stay in
     * step.
     */
    void setTokenStartStopIndex(int startIndex, int startOffset, int stopIndex, int stopOffset, int stopLine, int stopCol)
    {
        this.stopOffset = stopOffset;
        this.startOffset = startOffset;
        this.startIndex = startIndex;
        this.stopIndex = stopIndex;
        this.stopLine = stopLine;
        this.stopCol = stopCol;
    }

    public int getEndCharPositionInLine()
    {
        return 0;
    }

    public int getEndLine()
    {
        return this.stopLine;
    }

    public int getEndColumn()
    {
        return this.stopCol;
    }

}
