/*
 * Drains token iterators over Rave and etab text and checks the token types they return, including
 * those for whitespace and comments.
 */
package com.cylevia.parsers.parser;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TokenIteratorTest {

    /**
     * Collects types up to and including -1, which marks the end of input.
     */
    private static List<Integer> types(TokenIteratorBase it) {
        List<Integer> types = new ArrayList<Integer>();
        int t;
        do {
            t = it.getNextToken();
            types.add(t);
        } while (t != -1);
        return types;
    }

    @Test
    public void raveTokensWithCommentsAndWhitespace() {
        // Whitespace and the trailing line comment come back as tokens of their own instead of
        // being skipped.
        assertEquals("[59, 140, 43, 140, 39, 71, 140, 141, -1]",
                types(new RaveTokenIterator("%x% = 1; // one")).toString());
        assertEquals("[72, 140, 141, 140, 117, -1]", types(new RaveTokenIterator("AND /* kw */ int")).toString());
    }

    @Test
    public void etableTokensWithCommentsAndWhitespace() {
        TokenIteratorBase it = new EtableTokenIterator("/* c */ \"a\",");
        assertEquals(141, it.getNextToken());
        assertEquals(140, it.getNextToken());
        assertEquals(14, it.getNextToken());
        // getText gives the current token's text with its quotes kept.
        assertEquals("\"a\"", it.getText());
    }
}
