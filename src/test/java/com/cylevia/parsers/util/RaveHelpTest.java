/*
 * Unit test checking RaveHelp's builtin help lookup by function name.
 */
package com.cylevia.parsers.util;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaveHelpTest {

    @Test
    public void knownAndUnknownNames() {
        assertTrue(RaveHelp.getBuiltinHelp("nmax").startsWith("nmax("));
        // An unrecognised name must yield null rather than throw or return text.
        assertNull(RaveHelp.getBuiltinHelp("no_such_function"));
    }
}
