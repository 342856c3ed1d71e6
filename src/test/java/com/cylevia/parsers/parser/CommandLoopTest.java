/*
 * Feeds a script of commands to the command loop's main method through standard input, captures
 * standard output and standard error, and checks the answers. The run helper swaps all three
 * standard streams and restores them in a finally block, so later tests get the real ones back
 * even if main throws. Output is checked by assertInOrder, which only requires the expected
 * fragments to appear in sequence, so prompts and timings between them are ignored.
 */
package com.cylevia.parsers.parser;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.Test;

/** Runs the command loop on the README's example folders with a script on standard input. */
public class CommandLoopTest {

    private static String run(String script, ByteArrayOutputStream err) {
        InputStream in = System.in;
        PrintStream out = System.out;
        PrintStream errOut = System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            System.setIn(new ByteArrayInputStream(script.getBytes()));
            // Autoflush makes each print reach the buffer without an explicit flush.
            System.setOut(new PrintStream(buffer, true));
            System.setErr(new PrintStream(err, true));
            // Both example folders are passed to the loop as its arguments.
            com.cylevia.parsers.parser.Test.main(new String[] { "example/crc", "example/carmsys" });
        } finally {
            System.setIn(in);
            System.setOut(out);
            System.setErr(errOut);
        }
        return buffer.toString();
    }

    private static void assertInOrder(String text, String... parts) {
        // Each search starts after the end of the previous match, so a fragment found only before
        // an earlier one fails the check.
        int at = 0;
        for (String part : parts) {
            int found = text.indexOf(part, at);
            assertTrue("missing '" + part + "' after offset " + at + " in:\n" + text, found >= 0);
            at = found + part.length();
        }
    }

    @Test
    public void everyCommandAnswers() {
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // The script asks questions with no ruleset, loads crew_rs, unsets it with "rs -", repeats
        // several commands, and ends with an unknown command and commands around exit.
        String out = run("help\nrs\nrs crew_rs\nrs\nunits\nfiles\nmodules\nmodules false\nlist\nlist base\nglobals\n"
                + "defs base\ndefs base_ccr\nlist nothing\nt base.%max_duty% + 1:00\ne legality.%duty_ok%\nrs -\nlist\nmodules\nmodules false\ndefs\nglobals\ndefs base\n"
                + "t base.%now%\ne legality.%duty_ok%\nrs nothing\ndefs nothing\nbogus\npreload\nunits\nexit\nunits\n", err);
        assertInOrder(out,
                "rs <arg>", "No ruleset selected", "pairing_rs\n   APC\n   STUDIO", "2 rulesets",
                "Ruleset 'crew_rs' loaded in ",
                "Current ruleset is:\ncrew_rs\nProduct type is:\nSTUDIO",
                "  pairing_rs", "5 modules",
                "4 compilation units",
                ">  base\n1 modules",
                "3 modules",
                "max_duty_rule : Rule (Rave<legality>)", "7 definitions",
                "%rank_limit%",
                "%planning_start% : Variable (Rave<base>)", "1 global definitions",
                "4 definitions in base",
                "Not a super module, inherits base",
                "No such module",
                ">RelTime",
                "Exists in: crew_rs, pairing_rs APC",
                "Ruleset unset",
                "No ruleset loaded, load with 'rs <name>'",
                "base (crew_rs, pairing_rs)",
                "base_ccr (crew_rs)",
                "Usage: defs <module>",
                "%planning_start% (crew_rs, pairing_rs)",
                "%max_duty% (crew_rs)", "5 definitions in base",
                ">AbsTime",
                "Exists in: crew_rs, pairing_rs APC",
                "Ruleset not found",
                "No such module",
                "5 modules\n>");
        // The last thing written is a prompt.
        assertTrue(out, out.endsWith(">"));
        // An unknown command is reported on standard error, not standard output.
        assertTrue(err.toString(), err.toString().contains("Invalid command bogus"));
    }
}
