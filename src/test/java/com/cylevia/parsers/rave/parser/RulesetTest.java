/*
 * Loads a crc folder of Rave rulesets and modules into a RaveCodeModel and checks loading,
 * binding, lookup, evaluation, built-ins, ruleset comparison, reload and error reports. preload is
 * the shared loading path: it adds every input of each lookup type except etables and then calls
 * loadAll once. Most tests use the model built before each test from src/test/resources/crc.
 * Others write their own files into a temporary folder with the private load helper, which also
 * goes through preload. Errors are gathered in a CollectingErrorHandler so they can be compared as
 * "file(line): message" strings.
 */
package com.cylevia.parsers.rave.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cylevia.parsers.diff.MultiRulesetProperties;
import com.cylevia.parsers.diff.RulesetCollectionDifference;
import com.cylevia.parsers.diff.RulesetCollectionDifference.ProductCollectionDifference;
import com.cylevia.parsers.diff.RulesetDifference.ProductDifference;
import com.cylevia.parsers.parser.ProductType;
import com.cylevia.parsers.parser.RaveEvaluationException;
import com.cylevia.parsers.parser.RaveException;
import com.cylevia.parsers.rave.parser.RulesetInstance.ModuleListType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Loads src/test/resources/crc, which holds each definition kind once, as Test.cmd_preload does. */
public class RulesetTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private CollectingErrorHandler errors;
    private RaveCodeModel model;

    /**
     * With null keywords the model uses its default keyword set, as
     * keywordsComeFromConfigOrDefaults shows.
     */
    static RaveCodeModel preload(String path, RaveCodeModel.IErrorHandler errors, RaveCodeModel.IKeywordStreamProvider keywords) {
        FileResourceStreamProvider files = new FileResourceStreamProvider(path);
        RaveCodeModel model = new RaveCodeModel(errors, files, keywords);
        for (RaveCodeModel.LookupType type : RaveCodeModel.LookupType.values()) {
            // Etables are not added as units here.
            if (type == RaveCodeModel.LookupType.Etable) {
                continue;
            }
            for (RaveCodeModel.RaveParserSourceInput in : files.getAllInputs(model, type, false)) {
                model.addCompilationUnit(type, in);
            }
        }
        // loadAll runs once, after every unit is added.
        model.loadAll();
        return model;
    }

    /**
     * A TreeSet sorts and removes duplicates, so the result does not depend on the order or the
     * count in which objects come back.
     */
    private static String names(Object[] objects) {
        TreeSet<String> names = new TreeSet<String>();
        for (Object o : objects) {
            names.add(o instanceof RaveObject ? ((RaveObject) o).getName() : String.valueOf(o));
        }
        return names.toString();
    }

    @Before
    public void load() {
        errors = new CollectingErrorHandler();
        // A fresh model for each test keeps one test's reloads and errors from reaching another.
        model = preload("src/test/resources/crc", errors, null);
    }

    @Test
    public void everyDefinitionKindLoads() {
        assertEquals("[]", errors.errors.toString());
        List<String> kinds = new ArrayList<String>();
        for (String unit : new String[] { "fundamental", "rules" }) {
            for (RaveDefinition d : model.getCompilationUnit(RaveCodeModel.LookupType.Import, unit).getDefinitions()) {
                kinds.add(d.getTypeName());
            }
        }
        // Definitions come in file order, those of fundamental first, then those of rules.
        assertEquals("[Variable, Variable, Variable, Function, Function, Variable, Variable, Variable, Set, Set, Set, "
                + "Enum, Level, Level, Table, Table, Iterator, Rule, Rule, Constraint, Group, Accumulator]", kinds.toString());
        List<String> rulesets = new ArrayList<String>();
        for (Ruleset rs : model.getRulesets()) {
            rulesets.add(rs.getName() + Arrays.toString(rs.getProducts()));
        }
        // Sorted, so the check does not rely on the order getRulesets returns.
        assertEquals("[basic_rs[APC, STUDIO], studio_rs[STUDIO]]", new TreeSet<String>(rulesets).toString());
    }

    @Test
    public void boundRulesetAnswersQueries() throws RaveException {
        RulesetInstance ri = model.getRuleset("studio_rs", ProductType.STUDIO);
        assertEquals("[]", errors.errors.toString());
        RaveCompilationUnit base = ri.getCompilationUnit("fundamental");
        RaveCompilationUnit ccr = ri.getCompilationUnit("fundamental_ccr");

        // Asked under fundamental and in upper case, the lookup still finds the definition in
        // fundamental_ccr, the sub-module of fundamental in this ruleset.
        RaveDefinition one = ri.lookup("fundamental", "%ONE%");
        assertSame(ccr, one.getCompilationUnit());
        // A null module name looks among names that need no module, here the built-in nmax.
        assertEquals("nmax", ri.lookup(null, "nmax").getName());
        assertNull(ri.lookup("no_module", "%one%"));
        // The flags choose which kinds of names may complete; each call below sets a different mix
        // and gets exactly one match.
        assertEquals("[%max_legs%]", names(ri.getCompletions(null, "%max", true, true, false, false, false, true)));
        assertEquals("[hidden]", names(ri.getCompletions(null, "hid", false, false, true, true, false, true)));
        assertEquals("[nmax]", names(ri.getCompletions(null, "nma", false, false, true, false, true, true)));
        assertEquals("[%max_legs%, duty, trip]", names(ri.getGlobals()));
        // 28 definitions across the ruleset's modules.
        assertEquals(28, ri.getDefinitions(false).length);
        // The two calls, one per flag value, show the link between %one% and %two% from each end.
        assertEquals("[%two%]", names(ri.getReferencesDependencies(one, false)));
        assertEquals("[%one%]", names(ri.getReferencesDependencies(ri.lookup("fundamental", "%two%"), true)));

        // fundamental_ccr is the sub-module of fundamental, so it is also the leaf and fundamental
        // the root.
        assertSame(base, ri.getSuperModule(ccr));
        assertSame(ccr, ri.getSubModule(base));
        assertSame(base, ri.getRootModule(ccr));
        assertSame(ccr, ri.getLeafModule(base));
        assertTrue(ri.inherits(ccr, base));
        assertEquals("[fundamental]", names(ri.getModules(ModuleListType.Root)));
        assertEquals("[fundamental, fundamental_ccr, rules]", names(ri.getModules(ModuleListType.All)));

        // A child instance answers from its parent's binding.
        RulesetInstance child = new RulesetInstance(ri);
        assertNull(child.lookup(null, "nmax"));
        assertEquals(3L, ri.parse("fundamental.%two%").eval(new EvaluationContext(child)));
    }

    @Test
    public void definitionPartsAreFoundAndTablesBind() throws RaveException {
        RulesetInstance ri = model.getRuleset("studio_rs", ProductType.STUDIO);
        // Binding the table definition against the instance returns true.
        assertTrue(ri.lookup("rules", "legs_by_type").bind(ri));
        assertNotNull(((RaveRule) ri.lookup("rules", "max_legs_rule")).getSubdefinition("failtext"));
        assertNotNull(((RaveConstraint) ri.lookup("rules", "legs_constraint")).getSubdefinition("cost"));
        assertEquals("Max legs", ri.lookup(null, "%max_legs%").getRemarkString());
        ArrayList<String> files = new ArrayList<String>();
        // Files named by the basic_rs ruleset are added to the list, which must include common.
        model.getCompilationUnit(RaveCodeModel.LookupType.Ruleset, "basic_rs").getReferencedFiles(files);
        assertTrue(files.toString(), files.contains("common"));
    }

    @Test
    public void evaluatesDefinitionsAndBuiltins() throws RaveException {
        RulesetInstance ri = model.getRuleset("studio_rs", ProductType.STUDIO);
        // %two% evaluates to 3 and %double% applied to it to 6.
        assertEquals(3L, ((Number) ri.eval("fundamental.%two%")).longValue());
        assertEquals(6L, ((Number) ri.eval("fundamental.%double%(fundamental.%two%)")).longValue());
        assertEquals(5L, ((Number) ri.eval("%max_legs% + 1")).longValue());
        assertEquals("xy", ri.eval("fundamental.%label%"));
        // nmax takes any number of arguments and gives the largest, 9 here.
        assertEquals(9L, ((Number) ri.eval("nmax(2, 9, 4)")).longValue());
        assertEquals("ab", ri.eval("concat(\"a\", \"b\")"));
        assertEquals(true, ri.eval("fundamental.%in_range%(7)"));
        // in and not in test membership in set definitions of the module.
        assertEquals(true, ri.eval("\"CPH\" in fundamental.bases and 4 not in fundamental.limits"));
    }

    @Test
    public void builtinsGiveTypedValues() throws RaveException {
        RulesetInstance ri = model.getRuleset("studio_rs", ProductType.STUDIO);
        // Each case pairs an expression with the text String.valueOf gives for its result. Worked:
        // substr counts from 0, so ("abcdef", 1, 3) is "bcd"; locate("c", "abc") gives 2, plus 1
        // is 3; sqrt(10) plus 1 is the integer 4; add_months from 31 January lands on 28 February;
        // round_up(7, 5) is 10, plus 1 is 11.
        String[][] cases = {
            { "index() + 1", "1" }, { "concat(current_rule_id(), \"\") = \"0\"", "true" }, { "total_rule_penalty() + 1", "1" }, { "rulefailure() or true", "true" },
            { "rule_failure(\"r\") or true", "true" }, { "nmin(3, 2) + 1", "3" }, { "concat(\"a\", \"b\") = \"ab\"", "true" },
            { "length(\"hello\") + 1", "6" }, { "locate(\"c\", \"abc\") + 1", "3" }, { "abs(0:00 - 1:30) + 0:30", "2:00" },
            { "abs(-4) + 1", "5" }, { "sqrt(10) + 1", "4" }, { "substr(\"abcdef\", 1, 3) = \"bcd\"", "true" },
            { "round_up(01JAN2027 13:45, 1:00) + 0:15", "1Jan2027 14:15" },
            { "time_of_day(01JAN2027 13:45) > 12:00", "true" }, { "time_of_week(04JAN2027 13:45) < 14:00", "true" },
            { "round_up_month(15JAN2027 10:00) + 0:00", "1Feb2027 00:00" }, { "round_down_week(06JAN2027 10:00) + 0:00", "4Jan2027 00:00" },
            { "add_months(31JAN2027, 1) + 0:00", "28Feb2027 00:00" }, { "add_years(01JAN2027, 1) + 0:00", "1Jan2028 00:00" },
            { "add_weeks(01JAN2027, 1) + 0:00", "8Jan2027 00:00" }, { "void(void_int) and true", "true" }, { "times_index(2) + 1", "3" },
            { "overlap(01JAN2027 10:00, 01JAN2027 12:00, 01JAN2027 11:00, 01JAN2027 13:00) + 0:30", "1:30" },
            { "format_int(5, \"%d\") = \"5\"", "true" }, { "default(void_int, 4) + 1", "5" },
            { "station_localtime(\"ARN\", 01JAN2027 10:00) + 1:00", "1Jan2027 11:00" },
            { "station_country(\"ARN\") = \"ARN\"", "true" }, { "void(station_country(void_string))", "true" },
            { "round_down(1:50, 0:30) + 0:00", "1:30" }, { "round_up(7, 5) + 1", "11" },
            { "overlap(1:00, 3:00, 2:00, 4:00) + 0:00", "1:00" },
        };
        for (String[] c : cases) {
            // The expression is the message, so a failure names its case.
            assertEquals(c[0], c[1], String.valueOf(ri.eval(c[0])));
        }
    }

    @Test
    public void rulesetsAreCompared() throws RaveException {
        // Compares the same expression across every ruleset and product of the model.
        MultiRulesetProperties diff = new MultiRulesetProperties(model);
        // basic_rs has the definition only for APC, so that product is named; studio_rs, whose one
        // product has it, is listed bare.
        assertEquals("basic_rs APC, studio_rs",
                diff.exists(model.parseExpressionWithoutBinding("rules.%legs_limit%")).toStringMatching(true, ", "));
        assertEquals("String", diff.getReturnTypes(model.parseExpressionWithoutBinding("rules.%legs_name%")).toString());
        // Each module name is followed by the rulesets, and where needed the products, that
        // contain it.
        assertEquals("fundamental (basic_rs, studio_rs) rules (basic_rs APC, studio_rs) fundamental_ccr (studio_rs)",
                diff.getModuleNames(ModuleListType.All).toString(" "));
        // The same reference resolves to a different definition in each ruleset, one in
        // fundamental and one in fundamental_ccr.
        String resolved = diff.resolveReference(model.parseExpressionWithoutBinding("fundamental.%one%")).toString();
        assertTrue(resolved, resolved.contains("Variable<fundamental.%one%> (basic_rs)")
                && resolved.contains("Variable<fundamental_ccr.%one%> (studio_rs)"));
        assertTrue(diff.getGlobals().toString().contains("%max_legs% (default)"));
        String defs = diff.getDefinitions(model.getCompilationUnit(RaveCodeModel.LookupType.Import, "fundamental"), false).toString();
        assertTrue(defs, defs.contains("%one% (basic_rs)") && defs.contains("%one% (studio_rs)"));
    }

    @Test
    public void oneRulesetIsComparedWithItself() throws Exception {
        // One ruleset and one module holding an exported variable and a global.
        RaveCodeModel m = load(new CollectingErrorHandler(), "source/one_rs", "use m;\n", "modules/m",
                "module m;\nexport %e% = 3;\nglobal %g% = 1;\n");
        MultiRulesetProperties diff = new MultiRulesetProperties(m);
        assertEquals("Int", diff.getReturnTypes(m.parseExpressionWithoutBinding("m.%e%")).toString());
        // Here every result carries the label default, and a definition that does not exist gives
        // an empty string.
        assertEquals("default", diff.exists(m.parseExpressionWithoutBinding("m.%e%")).toStringMatching(true, ", "));
        assertEquals("", diff.exists(m.parseExpressionWithoutBinding("m.%nosuch%")).toStringMatching(true, ", "));
        assertEquals("%g% (default)", diff.getGlobals().toString());
        assertEquals("m (default)", diff.getModuleNames(ModuleListType.All).toString());
        assertEquals("%e% (default)\n%g% (default)",
                diff.getDefinitions(m.getCompilationUnit(RaveCodeModel.LookupType.Import, "m"), false).toString());
    }

    @Test
    public void differencesKeepEachValueApart() throws Exception {
        // The ruleset names the apc and matador products in conditionals and uses the single
        // module m.
        RaveCodeModel m = load(new CollectingErrorHandler(), "source/rs", "#if product(apc) #endif\n#if product(matador) #endif\nuse m;\n",
                "modules/m", "module m;\n");
        Ruleset rs = m.getRulesets()[0];
        // Only m, the module the ruleset uses, appears among the keys; n, which no instance has,
        // does not.
        assertEquals("[m]", new RulesetCollectionDifference<String>(Arrays.asList("m", "n"),
                k -> inst -> inst.getCompilationUnit(k) != null, m, true).keys().toString());
        assertEquals("[m]", new ProductCollectionDifference<String>(Arrays.asList("m", "n"),
                k -> inst -> inst.getCompilationUnit(k) != null, rs, true).keys().toString());

        // The three products are asked in turn: the first gives null, the next two differ.
        Iterator<String> skipped = Arrays.asList(null, "x", "y").iterator();
        assertEquals(1, new ProductDifference<String>(inst -> skipped.next(), rs, true).get("x").length);
        Iterator<String> kept = Arrays.asList(null, "x", "y").iterator();
        assertEquals(1, new ProductDifference<String>(inst -> kept.next(), rs, false).get("x").length);
        // Three product answers: a is in the first list only and c in the last two, which is why a
        // is found once and c twice.
        Iterator<List<String>> lists = Arrays.asList(Arrays.asList("a", "b"), Arrays.asList("b", "c"), Arrays.asList("b", "c")).iterator();
        ProductCollectionDifference<String> shared = new ProductCollectionDifference<String>(inst -> lists.next(), rs, true);
        assertEquals(1, shared.get("a").length);
        assertEquals(2, shared.get("c").length);
    }

    @Test
    public void reloadedFileReachesBoundInstances() throws Exception {
        CollectingErrorHandler handler = new CollectingErrorHandler();
        // base is a root module; leg imports it and adds an hour to its %max_duty%, so leg.%limit%
        // is 10:00 + 1:00 = 11:00.
        RaveCodeModel m = load(handler, "source/rs", "use base;\nuse leg;\n",
                "modules/base", "root module base\nexport %max_duty% = 10:00;\nexport %old% = 1;\n",
                "modules/leg", "module leg\nimport base;\nexport %limit% = base.%max_duty% + 1:00;\n");
        RulesetInstance ri = m.getRuleset("rs", ProductType.STUDIO);
        assertEquals("11:00", ri.eval("leg.%limit%").toString());

        File base = new File(dir.getRoot(), "modules/base");
        Files.write(base.toPath(), "root module base\nexport %max_duty% = 9:00;\nexport %rest% = 12:00;\n%bad% = = 1;\n".getBytes());
        // Reloading a file that is not part of the model leaves every value as it was.
        m.reloadFile(new FileRaveParserSourceInput(new File(dir.getRoot(), "modules/nothing")));
        assertEquals("11:00", ri.eval("leg.%limit%").toString());
        // Reloading base keeps the same bound instance but gives it the new text: %max_duty%
        // becomes 9:00, leg.%limit% follows at 10:00, %rest% appears, %old% is gone, and the bad
        // fourth line is reported.
        m.reloadFile(new FileRaveParserSourceInput(base));
        assertSame(ri, m.getRuleset("rs", ProductType.STUDIO));
        assertEquals("9:00", ri.eval("base.%max_duty%").toString());
        assertEquals("10:00", ri.eval("leg.%limit%").toString());
        assertEquals("%rest%", ri.lookup("base", "%rest%").getName());
        assertNull(ri.lookup("base", "%old%"));
        assertTrue(handler.errors.toString(), handler.errors.contains("base(4): Not a valid definition"));
    }

    @Test
    public void keywordsComeFromConfigOrDefaults() {
        // The keyword provider gets a product type and returns this config text for every one: one
        // keyword, one transform and one context.
        RaveCodeModel configured = preload("src/test/resources/crc", errors, pt -> new ByteArrayInputStream(
                ("<ConfigDefinitions><Keyword name=\"crew_rank\" type=\"string\"><Remark text=\"Rank\"/></Keyword>"
                        + "<Transform name=\"by_crew\" explosion=\"1\"/><Context name=\"all_crew\"/></ConfigDefinitions>").getBytes()));
        RulesetInstance ri = configured.getRuleset("studio_rs", ProductType.STUDIO);
        assertEquals(DataType.String, ri.lookup(null, "crew_rank").getReturnType(ri));
        // With a config, only the declared keyword and transform are built-ins.
        assertEquals("[by_crew, crew_rank]", names(ri.getBuiltins()));
        assertEquals(18, ri.lookup(null, "all_crew").getType());
        // The default keyword hidden is absent once a config is given.
        assertNull(ri.lookup(null, "hidden"));

        RulesetInstance defaults = model.getRuleset("studio_rs", ProductType.STUDIO);
        assertEquals(DataType.Bool, defaults.lookup(null, "hidden").getReturnType(defaults));
        // Without a config, the default set has 26 built-ins and includes hidden.
        assertEquals(26, defaults.getBuiltins().length);
    }

    /** Writes the files, given as path and text pairs, into the temporary crc folder and loads it. */
    private RaveCodeModel load(CollectingErrorHandler handler, String... files) throws IOException {
        // source and modules must exist before files are written into them.
        new File(dir.getRoot(), "source").mkdir();
        new File(dir.getRoot(), "modules").mkdir();
        // Paths and texts alternate, so an odd count runs past the end of the array.
        for (int i = 0; i < files.length; i += 2) {
            Files.write(new File(dir.getRoot(), files[i]).toPath(), files[i + 1].getBytes());
        }
        return preload(dir.getRoot().getPath(), handler, null);
    }

    private List<String> loadErrors(String ruleset, String module) throws IOException {
        CollectingErrorHandler handler = new CollectingErrorHandler();
        // Asking for the rs ruleset adds any errors from building it to those from loading.
        load(handler, "source/rs", ruleset, "modules/crew", module).getRuleset("rs", ProductType.STUDIO);
        return handler.errors;
    }

    @Test
    public void loaderReportsBadStructure() throws IOException {
        // The module is named crue in a file called crew.
        assertEquals(Arrays.asList("crew(1): Module name (crue) different from file name (crew)"),
                loadErrors("use crue;\n", "module crue\n%a% = 1;\n"));
        // An import after a definition is rejected on its own line.
        assertEquals(Arrays.asList("crew(3): Imports are not valid in this context"),
                loadErrors("use crew;\n", "module crew\n%a% = 1;\nimport crew;\n"));
        assertEquals(Arrays.asList("crew(2): 'use' is only valid in rulesets"),
                loadErrors("use crew;\n", "module crew\nuse crew;\n"));
        // Each conditional line gets its own error: vendor is not a known conditional and cad is
        // not a known product.
        assertEquals(Arrays.asList("rs(1): Unknown conditional 'vendor'", "rs(2): Invalid product type"),
                loadErrors("#if vendor(x) #endif\n#if product(cad) use crew; #endif\n", "module crew\n"));
        // The unresolved name is reported on the line where it appears, not where the constraint
        // starts.
        assertEquals(Arrays.asList("crew(3): Reference to 'hiddn' was not resolved."),
                loadErrors("use crew;\n", "module crew\nexport constraint c =\n    hidden and not hiddn;\nend\n"));
        // A module-qualified name is not taken for an argument of the same name.
        assertEquals(Arrays.asList(), loadErrors("use crew;\n",
                "module crew\nexport enum kind = red, blue;\nexport %pick%(int red) = if crew.red = crew.blue then 0 else red;\n"));
    }

    @Test
    public void forwardReferencesGetTypesAndCyclesAreReported() throws Exception {
        CollectingErrorHandler handler = new CollectingErrorHandler();
        // %a% uses names defined later in the file: e = 3, c = 4, b = 5, a = 10; %x% and %y% refer
        // to each other.
        RaveCodeModel m = load(handler, "source/one_rs", "use m;\n", "source/two_rs", "use m;\n", "modules/m",
                "module m;\nexport %a% = %b% * 2;\nexport %b% = %c% + 1;\nexport %c% = %e% + 1;\nexport %e% = 3;\n"
                        + "export %x% = %y%;\nexport %y% = %x%;\n");
        RulesetInstance one = m.getRuleset("one_rs", ProductType.STUDIO);
        assertEquals(10L, one.eval("m.%a%"));
        // Int is found for %a% even though its chain runs forward through the file.
        assertEquals("Int", new MultiRulesetProperties(m).getReturnTypes(m.parseExpressionWithoutBinding("m.%a%")).toString());

        assertTrue(handler.errors.toString(), handler.errors.contains("m(7): Reference to '%x%' causes cyclic dependency chain."));
        // A definition in the cycle gets type Unknown, and evaluating it throws.
        assertEquals(DataType.Unknown, one.parse("m.%x%").getReturnType(one));
        try {
            one.eval("m.%x%");
            fail("no evaluation error");
        } catch (RaveEvaluationException expected) {
        }
    }
}
