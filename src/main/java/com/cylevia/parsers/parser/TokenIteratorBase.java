package com.cylevia.parsers.parser;

import org.antlr.runtime.CommonToken;
import org.antlr.runtime.Token;

public abstract class TokenIteratorBase
{
    CommonToken currentToken = null;
    
    
    public final int getCurrentStartIndex()
    {
        // Before the first token and after the end of input the position is reported as 0.
        if (currentToken == null)
            return 0;
        return currentToken.getStartIndex();
    }
    
    public final int getCurrentStopIndex()
    {
        if (currentToken == null)
            return 0;
        return currentToken.getStopIndex();
    }
    
    /**
     * Consume the next input token and return its type. Tokens on the hidden channel (99) and on
     * channel 100 are reported as token types 141 and 140 respectively.
     * @return the token type, or {@link Token#EOF} when there are no more tokens
     */
    public final int getNextToken()
    {
        // Stored before the null check so that after the end of input the index and text accessors
        // return 0 and null.
        currentToken = nextToken();
        if (currentToken == null)
            return Token.EOF;
    
        int ch = currentToken.getChannel();
        if (ch == Token.HIDDEN_CHANNEL)
        {
            return 141;
        }
        if (ch == 100)
        {
            return 140;
        }
        return currentToken.getType();
    }
    
    public String getText()
    {
        if (currentToken == null)
            return null;
        return currentToken.getText();
    }


    /**
     * Returns null when the input is exhausted, which is reported as EOF.
     */
    protected abstract CommonToken nextToken();
}
