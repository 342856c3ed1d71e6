/*
 * Parses Rave expressions with a model that has no ruleset loaded, binds them to nothing and
 * evaluates them, checking precedence, grouping, comparisons, constant types and syntax errors.
 * eval is the shared path: parse without binding, bind with a null instance, then evaluate in a
 * context built on no instance.
 */
package com.cylevia.parsers.rave.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.cylevia.parsers.parser.RaveException;
import com.cylevia.parsers.parser.RaveParserException;

import org.junit.Test;

public class ExpressionTest {

    private final RaveCodeModel model = new RaveCodeModel(new NullErrorHandler(), new FileResourceStreamProvider("."));

    /**
     * Suits only expressions that need no ruleset, since both bind and the context get null.
     */
    private Object eval(String text) throws RaveException {
        RaveExpression e = model.parseExpressionWithoutBinding(text);
        e.bind(null);
        return e.eval(new EvaluationContext(null));
    }

    @Test
    public void operatorsFollowPrecedenceAndChainsRotateLeft() throws RaveException {
        assertEquals(7L, ((Number) eval("1 + 2 * 3")).longValue());
        assertEquals(9L, ((Number) eval("(1 + 2) * 3")).longValue());
        // Operators of equal precedence group from the left.
        assertEquals("(10 - 2) - 3", model.parseExpressionWithoutBinding("10 - 2 - 3").toString());
        assertEquals(5L, ((Number) eval("10 - 2 - 3")).longValue());
        // Left grouping gives ((20 - 4) - 3) - 2 = 11, where right grouping would give 20 - (4 -
        // (3 - 2)) = 17.
        assertEquals(11L, ((Number) eval("20 - 4 - 3 - 2")).longValue());
        assertEquals(1L, ((Number) eval("100 / 10 / 5 / 2")).longValue());
        assertEquals(7L, ((Number) eval("10 - 2 + 3 - 4")).longValue());
        // mod and * share a level and group left, (7 mod 4) * 2 = 6; likewise (20 / 4) mod 3 = 2
        // below.
        assertEquals(6L, ((Number) eval("7 mod 4 * 2")).longValue());
        assertEquals(2L, ((Number) eval("20 / 4 mod 3")).longValue());
        assertEquals(-5L, ((Number) eval("-5")).longValue());
    }

    @Test
    public void comparisonsAndLogic() throws RaveException {
        assertEquals(true, eval("2 < 3"));
        assertEquals(false, eval("2 >= 3"));
        assertEquals(true, eval("not 1 = 2 and 3 <> 4"));
        assertEquals(true, eval("false or 1 <= 1"));
        assertEquals(true, eval("01JAN2020 < 02JAN2020 and 01JAN2020 10:00 <> 01JAN2020"));
        assertEquals("b", eval("if 2 < 1 then \"a\" else \"b\""));
    }

    @Test
    public void constantsOfEachKind() throws RaveException {
        assertEquals("abc", eval("\"abc\""));
        assertEquals("2:15", eval("1:30 + 0:45").toString());
        // An absolute time plus or minus a relative time keeps the date and shifts the clock.
        assertEquals("1Jan2020 11:30", eval("01JAN2020 10:00 + 1:30").toString());
        assertEquals("1Jan2020 08:30", eval("01JAN2020 10:00 - 1:30").toString());
        // Addition gives the same absolute time whichever operand comes first.
        assertEquals(eval("01JAN2020 11:30").hashCode(), eval("1:30 + 01JAN2020 10:00").hashCode());
        // A void constant evaluates to null.
        assertEquals(null, eval("void_int"));
    }

    @Test
    public void syntaxErrorIsAParserException() throws RaveException {
        try {
            model.parseExpressionWithoutBinding("1 +");
            fail("no exception");
        } catch (RaveParserException expected) {
            // Text parsed from a string is reported under the file name "<input>".
            assertEquals("<input>", expected.getFileName());
            assertEquals("Syntax error at '<EOF>'", expected.getMessage());
        }
        try {
            // Tokens left over after a complete expression are an error, not ignored.
            model.parseExpressionWithoutBinding("1 + 2 3");
            fail("trailing tokens ignored");
        } catch (RaveParserException expected) {
            assertEquals("Syntax error at '3'", expected.getMessage());
        }
    }
}
