/*
 * Writes etab text to a temporary crew.etab file, loads it into an EtabTable that reports to a
 * CollectingErrorHandler, and checks the columns, rows, error messages and formatted output. Each
 * test goes through load, which writes the file, attaches the handler and loads, in that order.
 * The file name shows up in every error as "crew.etab(line)".
 */
package com.cylevia.parsers.etab.parser;

import static org.junit.Assert.assertEquals;

import com.cylevia.parsers.parser.RaveFormattingOptions;
import com.cylevia.parsers.rave.parser.CollectingErrorHandler;
import com.cylevia.parsers.rave.parser.DataType;
import com.cylevia.parsers.rave.parser.FileRaveParserSourceInput;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EtabTableTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private EtabTable load(String text, CollectingErrorHandler errors) throws Exception {
        File f = new File(dir.getRoot(), "crew.etab");
        Files.write(f.toPath(), text.getBytes());
        EtabTable table = new EtabTable(new FileRaveParserSourceInput(f));
        // The handler has to be set before load, or the errors found while loading would not reach
        // this list.
        table.setErrorHandler(errors);
        table.load();
        return table;
    }

    @Test
    public void loadsColumnsRowsAndFormatsThemBack() throws Exception {
        CollectingErrorHandler errors = new CollectingErrorHandler();
        // The leading letter of each column gives its type and is followed by the name and an
        // optional quoted title; the first line is a comment and the second the column count.
        EtabTable table = load("/* crew */\n7\nAvalid_from, Bactive, Screw_id \"Crew id\", Cnote, Erank, Imax_legs \"Max legs\", Rmax_duty,\n"
                + "01JAN2020 10:00, \"y\", \"10001\", \"n\", \"fo\", 4, 10:00,\n"
                + "15MAR2021, \"n\", \"10002\", \"n\", \"cp\", -5, 9:30,\n", errors);
        assertEquals("[]", errors.errors.toString());
        EtabColumn[] columns = table.getColumns();
        assertEquals(Arrays.asList(DataType.AbsTime, DataType.Bool, DataType.String, DataType.String, DataType.Enum,
                DataType.Int, DataType.RelTime), Arrays.asList(columns[0].getColumnType(), columns[1].getColumnType(),
                columns[2].getColumnType(), columns[3].getColumnType(), columns[4].getColumnType(),
                columns[5].getColumnType(), columns[6].getColumnType()));
        assertEquals("crew_id", columns[2].getName());
        assertEquals("Crew id", columns[2].getTitle());
        assertEquals(2, table.rowCount());
        EtabConst[] row = table.getRow(1).getValues();
        // A date given without a time gets 00:00 and the day loses its leading zero, as in
        // "15Mar2021 00:00".
        assertEquals("15Mar2021 00:00", row[0].stringValue());
        assertEquals("10002", row[2].stringValue());
        assertEquals("-5", row[5].stringValue());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        table.format(out, new RaveFormattingOptions());
        // Lines are joined with "|" here: the comment line is gone, each column sits on its own
        // line, and values are written back in their normalised form, e.g. "01JAN2020 10:00"
        // becomes "1Jan2020 10:00".
        assertEquals("7|Avalid_from,|Bactive,|Screw_id \"Crew id\",|Cnote,|Erank,|Imax_legs \"Max legs\",|Rmax_duty,|"
                + "1Jan2020 10:00, \"y\", \"10001\", \"n\", \"fo\", 4, 10:00,|15Mar2021 00:00, \"n\", \"10002\", \"n\", \"cp\", -5, 9:30,|",
                out.toString().replaceAll("\r?\n", "|"));
    }

    @Test
    public void badRowIsReportedAndSkipped() throws Exception {
        CollectingErrorHandler errors = new CollectingErrorHandler();
        EtabTable table = load("2\nSa, Ib,\n\"x\", 1,\n;\n\"y\", 2,\n", errors);
        assertEquals("[crew.etab(4): Bad row near ';']", errors.errors.toString());
        assertEquals(2, table.rowCount());

        String header = "3\nSname,\nIcount,\nRspan,\n";
        // Each case pairs etab text with the exact errors expected: a row with four items against
        // three columns, a header broken on a row line, a missing count line, an unclosed quote,
        // and a row given before any column.
        String[][] cases = {
            { header + "\"x\", ?, 1, 10:00,\n", "[crew.etab(5): Number of items (1) does not match number of columns (N * 3), "
                    + "crew.etab(5): Bad row near '?', crew.etab(5): Bad row near ',', "
                    + "crew.etab(5): Number of items (2) does not match number of columns (N * 3)]" },
            { header + "01JAN2020 10,\n", "[crew.etab(5): Syntax error in Etab header near '10']" },
            { "Sname,\n", "[crew.etab(1): Syntax error in Etab header near 'Sname']" },
            { header + "\"x, 1,\n\"y\", 2, 3:00,\n", "[crew.etab(5): Bad row near '\"x, 1,']" },
            { "0\n\"x\", 1,\n", "[crew.etab(2): Row not expected before the columns]" },
        };
        for (String[] c : cases) {
            errors.errors.clear();
            load(c[0], errors);
            // The case text is the assertion message, so a failure names its case.
            assertEquals(c[0], c[1], errors.errors.toString());
        }
        // With no input there is nothing to read and load returns false.
        assertEquals(false, new EtabTable(null).load());
    }

    @Test
    public void reloadReadsTheChangedFile() throws Exception {
        CollectingErrorHandler errors = new CollectingErrorHandler();
        EtabTable table = load("2\nSa, Ib,\n\"x\", 1,\n", errors);
        // A second load of the same table returns false; only reload reads the file again.
        assertEquals(false, table.load());
        Files.write(new File(dir.getRoot(), "crew.etab").toPath(), "2\nSa, Ib,\n\"y\", 2,\n\"z\", 3,\n".getBytes());
        table.reload();
        assertEquals("[]", errors.errors.toString());
        assertEquals(2, table.getColumns().length);
        assertEquals(2, table.rowCount());
        // The second row of the rewritten file is read, so reload replaced the old rows rather
        // than adding to them.
        assertEquals("z", table.getRow(1).getValues()[0].stringValue());
    }
}
