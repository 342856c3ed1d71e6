/*
 * Makes the parser build BoundaryRecordingTree nodes and stores the span that the parser reports
 * for each one.
 */
package com.cylevia.parsers.rave.parser;

import org.antlr.runtime.CommonToken;
import org.antlr.runtime.Token;
import org.antlr.runtime.tree.CommonTreeAdaptor;

public class BoundaryRecordingTreeAdaptor extends CommonTreeAdaptor
{
    @Override
    public void setTokenBoundaries(Object t, Token startToken, Token stopToken)
    {
        // Other node types are left untouched, and the base class is not called.
        if (t instanceof BoundaryRecordingTree)
        {
            int start = 0;
            // A missing start or stop token leaves the offset at -1, so the node falls back to its
            // own token.
            int startOffset = -1;
            int stop = 0;
            int stopOffset = -1;
            int stopLine = 0;
            int stopCol = 0;

            if (startToken != null)
            {
                start = startToken.getTokenIndex();
                // Requires CommonToken instances, since a different Token type would fail this
                // cast.
                startOffset = ((CommonToken)startToken).getStartIndex();
            }

            if (stopToken != null)
            {
                stop = stopToken.getTokenIndex();
                stopOffset = ((CommonToken)stopToken).getStopIndex() + 1;
                stopLine = ((CommonToken)stopToken).getLine();
                stopCol = ((CommonToken)stopToken).getCharPositionInLine();
            }

            ((BoundaryRecordingTree)t).setTokenStartStopIndex(start, startOffset, stop, stopOffset, stopLine, stopCol);
        }

    }

    @Override
    public Object create(Token payload)
    {
        return new BoundaryRecordingTree(payload);
    }
}
