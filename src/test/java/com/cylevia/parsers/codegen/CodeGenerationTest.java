/*
 * Builds a private Eclipse extension registry holding this plug-in's plugin.xml and a second
 * contributor's codegen extension, installs it as the default registry, and checks how
 * CodeGeneration finds generators in it. The @BeforeClass setup must run before any lookup,
 * because the test reads generators only through the static CodeGeneration methods. Both
 * contributed entries use the same RulesetGenerator class, so the test tells them apart only by
 * target, name and file extension.
 */
package com.cylevia.parsers.codegen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cylevia.parsers.parser.ProductType;
import com.cylevia.parsers.rave.parser.NullErrorHandler;
import com.cylevia.parsers.rave.parser.FileResourceStreamProvider;
import com.cylevia.parsers.rave.parser.RaveCodeModel;
import com.cylevia.parsers.rave.parser.Ruleset;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;

import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.RegistryFactory;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Does the host's part: the extension registry holds this plug-in's plugin.xml and another
 * plug-in's contribution of a generator.
 */
public class CodeGenerationTest {

    /** The generator the other plug-in contributes: it generates for rule sets only. */
    public static class RulesetGenerator implements ICodeGenerator {
        @Override
        public boolean canGenerate(Object src) {
            // Only Ruleset sources qualify, which is why a ruleset's root compilation unit gets no
            // generators below.
            return src instanceof Ruleset;
        }

        /**
         * Left empty: the test only looks generators up and never generates.
         */
        @Override
        public void generate(OutputStream out, Object src, IProgressMonitor progress) {
        }
    }

    @BeforeClass
    public static void contribute() throws Exception {
        Object token = new Object();
        // The same token object is passed to every addContribution below, matching the one this
        // registry is created with.
        IExtensionRegistry registry = RegistryFactory.createRegistry(null, token, null);
        registry.addContribution(CodeGeneration.class.getResourceAsStream("/plugin.xml"),
                ContributorFactorySimple.createContributor("com.cylevia.rave"), false, "plugin.xml", null, token);
        // The first entry gives only a target, while the second also gives a name and a file
        // extension, so the test can see what applies when those are left out.
        String generators = "<plugin><extension point=\"com.cylevia.rave.codegen\">"
                + "<generator target=\"XML\" class=\"" + RulesetGenerator.class.getName() + "\"/>"
                + "<generator target=\"txt\" name=\"Text\" fileExtension=\"text\" class=\"" + RulesetGenerator.class.getName() + "\"/>"
                + "</extension></plugin>";
        registry.addContribution(new ByteArrayInputStream(generators.getBytes()),
                ContributorFactorySimple.createContributor("com.example.generators"), false, "plugin.xml", null, token);
        // From here on the default registry provider hands out this registry, which is where
        // CodeGeneration looks.
        RegistryFactory.setDefaultRegistryProvider(() -> registry);
    }

    @Test
    public void contributedGeneratorsAreFound() {
        RaveCodeModel model = new RaveCodeModel(new NullErrorHandler(), new FileResourceStreamProvider("example/crc"));
        Ruleset ruleset = model.getRuleset("crew_rs", ProductType.STUDIO).getRuleset();

        CodeGeneration.CodeGenerator[] all = CodeGeneration.getCodeGenerators(ruleset);
        assertEquals(2, all.length);
        assertEquals(0, CodeGeneration.getCodeGenerators(ruleset.getRoot()).length);

        // Lowercase "xml" still finds the entry declared with target "XML", and its name and file
        // extension both come out as the target because the entry gives neither.
        CodeGeneration.CodeGenerator xml = CodeGeneration.getCodeGenerator("xml");
        assertEquals("XML", xml.getName());
        assertEquals("XML", xml.getFileExtension());
        assertEquals(RulesetGenerator.class, xml.getImplementation().getClass());
        // The uppercase target, asked with a source, finds the "txt" entry and returns its
        // declared extension rather than the target.
        assertEquals("text", CodeGeneration.getCodeGenerator("TXT", ruleset).getFileExtension());
        assertNull(CodeGeneration.getCodeGenerator("pdf"));
    }
}
