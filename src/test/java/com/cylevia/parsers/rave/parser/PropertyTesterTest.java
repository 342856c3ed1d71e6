/*
 * Builds a private extension registry from the expressions plug-in's and this plug-in's
 * plugin.xml, creates the property tester from its registry entry, and asks it about a ruleset, a
 * module and a parameter from the example crc folder. The tester answers whether a property of the
 * object equals the expected value passed last. A false property with a false expectation
 * therefore gives true.
 */
package com.cylevia.parsers.rave.parser;

import static org.junit.Assert.assertEquals;

import com.cylevia.parsers.parser.ProductType;

import java.net.URL;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.junit.Test;

/**
 * Does the host's part: the registry holds the expressions plug-in's and this plug-in's
 * plugin.xml, and the tester is created from its registry entry.
 */
public class PropertyTesterTest {

    @Test
    public void registeredTesterAnswersEachProperty() throws Exception {
        Object token = new Object();
        IExtensionRegistry registry = RegistryFactory.createRegistry(null, token, null);
        // The expressions plug-in's plugin.xml is read from inside its jar, located through the
        // code source of PropertyTester.
        URL expressions = new URL("jar:" + PropertyTester.class.getProtectionDomain().getCodeSource().getLocation() + "!/plugin.xml");
        registry.addContribution(expressions.openStream(), ContributorFactorySimple.createContributor("org.eclipse.core.expressions"),
                false, "plugin.xml", null, token);
        registry.addContribution(RavePropertyTester.class.getResourceAsStream("/plugin.xml"),
                ContributorFactorySimple.createContributor("com.cylevia.rave"), false, "plugin.xml", null, token);

        PropertyTester tester = null;
        // The tester is found by its id among all propertyTesters entries and created from the
        // entry's class attribute, as the host would.
        for (IConfigurationElement e : registry.getConfigurationElementsFor("org.eclipse.core.expressions.propertyTesters")) {
            if ("com.cylevia.rave.propertyTester".equals(e.getAttribute("id"))) {
                tester = (PropertyTester) e.createExecutableExtension("class");
            }
        }

        RaveCodeModel model = new RaveCodeModel(new NullErrorHandler(), new FileResourceStreamProvider("example/crc"));
        RulesetInstance ri = model.getRuleset("crew_rs", ProductType.STUDIO);
        // The ruleset's root is itself a compilation unit, which is why it passes both isRuleset
        // and isCompilationUnit.
        RaveCompilationUnit ruleset = ri.getRuleset().getRoot();
        RaveCompilationUnit module = ri.getCompilationUnit("base");
        RaveDefinition parameter = ri.lookup("base", "%max_duty%");

        assertEquals(true, tester.test(ruleset, "isRuleset", null, true));
        assertEquals(true, tester.test(ruleset, "isCompilationUnit", null, true));
        assertEquals(false, tester.test(ruleset, "isModule", null, true));
        assertEquals(true, tester.test(module, "isModule", null, true));
        // A module is not a definition, so expecting false yields true.
        assertEquals(true, tester.test(module, "isDefinition", null, false));
        assertEquals(true, tester.test(parameter, "isDefinition", null, true));
        assertEquals(true, tester.test(parameter, "isParameter", null, true));
        // The type name to compare with is passed as the expected value.
        assertEquals(true, tester.test(parameter, "definitionTypeEquals", null, "parameter"));
        assertEquals(false, tester.test(module, "definitionTypeEquals", null, "parameter"));
    }
}
