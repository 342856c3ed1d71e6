/*
 * Writes a small parameters file, parses it with RaveParameterSet, and checks the entries it
 * yields in file order, each with its kind and whether it is commented out.
 */
package com.cylevia.parsers.parameter.parser;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RaveParameterSetTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void entriesInFileOrder() throws Exception {
        File f = new File(dir.getRoot(), "params");
        // A tag line, a parameter, a line of plain text, a commented-out parameter and a
        // commented-out tag.
        Files.write(f.toPath(), ("<Crew>\nfundamental.max_legs 4 #D> 4\njust text\n"
                + "# fundamental.min_rest 10:00 #D> 10:00\n#<Old>\n").getBytes());
        RaveParameterSet set = new RaveParameterSet(f);
        set.parse();
        List<String> entries = new ArrayList<String>();
        for (BaseRaveParameter p : set.getParameters()) {
            String kind = p instanceof RaveParameter ? ((RaveParameter) p).getDefinition() : "tag";
            entries.add(kind + (p.isComment() ? " #" : ""));
        }
        // The plain text line gives no entry, and a '#' before a parameter or a tag marks that
        // entry as a comment.
        assertEquals("[tag, fundamental.max_legs, fundamental.min_rest #, tag #]", entries.toString());
    }
}
