/*
 * Writes modules into a temporary folder, loads them through a RaveCodeModel with a file provider
 * and a CollectingErrorHandler, and checks the parsed definitions and reported errors. The load
 * helper always writes a root module base next to the module under test so that "import base"
 * resolves. It then adds only the module under test and calls loadAll to read it and what it
 * imports.
 */
package com.cylevia.parsers.rave.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cylevia.parsers.parser.ProductType;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ModuleLoadTest {

    @Rule
    public TemporaryFolder crc = new TemporaryFolder();

    private RaveCompilationUnit load(String module, String text, CollectingErrorHandler errors) throws IOException {
        File modules = new File(crc.getRoot(), "modules");
        modules.mkdirs();
        Files.write(new File(modules, "base").toPath(), "root module base\nexport %b% = 1;\n".getBytes());
        Files.write(new File(modules, module).toPath(), text.getBytes());
        FileResourceStreamProvider files = new FileResourceStreamProvider(crc.getRoot().getPath());
        RaveCodeModel model = new RaveCodeModel(errors, files);
        // Only this module is added; base is reached through its import.
        RaveCompilationUnit unit = model.addCompilationUnit(RaveCodeModel.LookupType.Import,
                files.getModuleInput(model, module, RaveCodeModel.LookupType.Import));
        model.loadAll();
        return unit;
    }

    @Test
    public void moduleWithImportAndVariablesLoads() throws IOException {
        CollectingErrorHandler errors = new CollectingErrorHandler();
        RaveCompilationUnit unit = load("crew", "module crew\nimport base;\n\nexport %x% = 1;\n%y% = %x% + base.%b%;\n", errors);
        assertEquals("[]", errors.errors.toString());
        assertTrue(unit.isModule());
        // Only %x% and %y% count; the module header and the import are not definitions.
        assertEquals(2, unit.getDefinitionCount());
        assertEquals("%y%", unit.getDefinitions()[1].getName());
        assertEquals("base", unit.getModuleReferences()[0].getName());

        // A model without a file loader reads only the units it is given.
        RaveCodeModel given = new RaveCodeModel(errors);
        // With no provider, the unit's input is given directly as a file.
        RaveCompilationUnit crew = given.addCompilationUnit(RaveCodeModel.LookupType.Import,
                new FileRaveParserSourceInput(new File(crc.getRoot(), "modules/crew")));
        given.loadAll();
        assertEquals(2, crew.getDefinitionCount());
        // No provider means no ruleset can be found, so the lookup returns null.
        assertEquals(null, given.getRuleset("crew_rs", ProductType.STUDIO));
    }

    @Test
    public void badLineIsReportedWithFileAndLine() throws IOException {
        CollectingErrorHandler errors = new CollectingErrorHandler();
        RaveCompilationUnit unit = load("crew", "module crew\n%x% = 1;\n%y% = = 2;\n%z% = 3;\nexport %w% = 7 $;\n%v% = 4;\n", errors);
        assertEquals(4, unit.getDefinitionCount());
        assertEquals("%v%", unit.getDefinitions()[3].getName());
        assertTrue(errors.errors.toString(), errors.errors.contains("crew(3): Not a valid definition"));
        assertTrue(errors.errors.toString(), errors.errors.contains("crew(5): Syntax error at '$'"));

        errors = new CollectingErrorHandler();
        load("q", "modul q;\nexport %a% = 1;\n", errors);
        assertEquals("[q(1): Syntax error at 'modul', q(0): Previous syntax error prevents further parsing]", errors.errors.toString());
    }
}
