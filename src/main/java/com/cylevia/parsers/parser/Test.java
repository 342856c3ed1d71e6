/*
 * An interactive console for inspecting rule sets parsed by RaveCodeModel. main may take two base
 * directories, builds a CommandlineProcessor, preloads all non-Etable compilation units, then
 * reads lines from standard input until "exit" or end of input. The first word of each line picks
 * a public method named cmd_<word> by reflection, and the remaining space-separated words become
 * its String arguments. Commands share the selected RulesetInstance rs: with one selected, most
 * print results for that ruleset only; without one, some print comparisons across all rulesets
 * through MultiRulesetProperties and others ask for a selection.
 */
package com.cylevia.parsers.parser;

import com.cylevia.parsers.diff.MultiRulesetProperties;
import com.cylevia.parsers.diff.RulesetCollectionDifference;
import com.cylevia.parsers.rave.parser.FileResourceStreamProvider;
import com.cylevia.parsers.rave.parser.PrintErrorHandler;
import com.cylevia.parsers.rave.parser.RaveCodeModel;
import com.cylevia.parsers.rave.parser.RaveCodeModel.IKeywordStreamProvider;
import com.cylevia.parsers.rave.parser.RaveCodeModel.LookupType;
import com.cylevia.parsers.rave.parser.RaveCodeModel.RaveParserSourceInput;
import com.cylevia.parsers.rave.parser.RaveCompilationUnit;
import com.cylevia.parsers.rave.parser.RaveDefinition;
import com.cylevia.parsers.rave.parser.RaveExpression;
import com.cylevia.parsers.rave.parser.Ruleset;
import com.cylevia.parsers.rave.parser.RulesetInstance;
import com.cylevia.parsers.rave.parser.RulesetInstance.ModuleListType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

public class Test
{
    /**
     * Default base directories, replaced by the program's two arguments when both are given.
     */
    static String PATH = "C:\\crc\\";
    static String CARMSYS_PATH = "C:\\carmsys\\";
    
    public static void main(String[] args)
    {
        // Only exactly two arguments replace the defaults; any other count, such as a single
        // argument, leaves both unchanged.
        if (args.length == 2)
        {
            PATH = args[0];
            CARMSYS_PATH = args[1];
        }
        // The keyword provider built in the constructor reads the static CARMSYS_PATH each time it
        // is called, so it sees the value assigned above.
        CommandlineProcessor proc = new CommandlineProcessor(PATH, CARMSYS_PATH);
        try
        {
            // Preloading runs before the first prompt, so every command works on units that are
            // already loaded.
            proc.cmd_preload();
            // readCommand does all the work; it returns false on "exit" or end of input, which
            // ends the loop.
            while (proc.readCommand())
                ;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    
    private static class CommandlineProcessor
    {
        /**
         * Holds every parsed compilation unit; all lookups and the diff object go through it.
         */
        RaveCodeModel codeModel;
        MultiRulesetProperties diff;
        
        BufferedReader stdin = null;
        
        /**
         * The selected ruleset; null means none is selected, which sends several commands to their
         * cross-ruleset branch.
         */
        RulesetInstance rs = null;
        /**
         * Every ruleset loaded by "rs <name>" uses this product type; no command here changes it.
         */
        ProductType prod = ProductType.STUDIO;
        FileResourceStreamProvider prov;
        
        
        CommandlineProcessor(String path, String carmsys)
        {
            IKeywordStreamProvider kwp = new IKeywordStreamProvider()
            {
                @Override
                public InputStream getKeywords(ProductType product) throws IOException
                {
                    // For a compiler name abc the file is data/crc/ABC/config.xml under
                    // CARMSYS_PATH; Locale.ENGLISH keeps the upper-casing the same whatever the
                    // default locale is.
                    File f = new File(CARMSYS_PATH, "data/crc/" + product.getCompilerName().toUpperCase(Locale.ENGLISH) + "/config.xml");
                    return new FileInputStream(f);
                }
            };
            
            // The provider gets two roots: the given path and the carmusr_default/crc folder under
            // the carmsys directory.
            prov = new FileResourceStreamProvider(path, new File(carmsys, "carmusr_default/crc").getPath());
            codeModel = new RaveCodeModel(new PrintErrorHandler(System.out), prov, kwp);
            diff = new MultiRulesetProperties(codeModel);
        }
        
        public boolean readCommand() throws IOException
        {
            // The reader is created once and reused, so input it has already buffered is not lost
            // between calls.
            if (stdin == null)
                stdin = new BufferedReader(new InputStreamReader(System.in));
            System.out.print(">");
            String s = stdin.readLine();
            // Comparing "exit" ignores case; an empty line is not an exit and still goes on to
            // doCommandLine.
            if (s == null || s.equalsIgnoreCase("exit")) return false;
            doCommandLine(s);
            return true;
        }
        
        public void doCommandLine(String cmdline)
        {
            cmdline = cmdline.trim();
            // The line splits at its first space. For example "rs  foo" gives command "rs" and
            // arguments ["foo"], while "e a  b" gives ["a", "", "b"] because split keeps the empty
            // word between two spaces.
            int idx = cmdline.indexOf(' ');
            if (idx < 0)
                doCommand(cmdline);
            else
                doCommand(cmdline.substring(0, idx), cmdline.substring(idx + 1).trim().split(" "));
        }
            
            
        public void doCommand(String cmd, String... arguments)
        {
            try
            {
                String func = "cmd_" + cmd.toLowerCase();
                // The overload is chosen by argument count, with every parameter a String; "rs"
                // calls cmd_rs() and "rs x" calls cmd_rs(String).
                Class<?>[] args = new Class<?>[arguments.length];
                for (int i = 0; i < args.length; i++)
                    args[i] = String.class;
                Method m;
                try
                {
                    // getMethod finds only public methods, so private helpers such as
                    // rulesetSelected cannot be run as commands.
                    m = getClass().getMethod(func, args);
                }
                catch (NoSuchMethodException e)
                {
                    // An argument with spaces, such as an expression, was split into words; the
                    // one-argument form then takes them joined again.
                    if (arguments.length < 2)
                        throw e;
                    // For example "t a + b" gives ["a", "+", "b"]; there is no three-argument
                    // cmd_t, so cmd_t("a + b") is called.
                    m = getClass().getMethod(func, String.class);
                    arguments = new String[] { String.join(" ", arguments) };
                }
                try
                {
                    // The cast passes the array as the argument list rather than as one single
                    // argument.
                    m.invoke(this, (Object[])arguments);
                }
                catch (InvocationTargetException e)
                {
                    // Unwrapping lets a RaveException thrown inside a command reach the handler
                    // below, instead of being reported as a reflection error.
                    throw e.getTargetException();
                }
            }
            catch (RaveException e)
            {
                System.err.println("Error: " + e.getMessage());
            }
            catch (NoSuchMethodException e)
            {
                // Printed both for an unknown command name and for a known one given the wrong
                // number of arguments.
                System.err.println("Invalid command " + cmd.toLowerCase());
            }
            catch (Throwable e)
            {
                // Any other failure prints a stack trace, and the prompt loop still goes on.
                e.printStackTrace();
            }
        }
        
        

        
        
        
        public void cmd_help()
        {
            // Prints one line per public cmd_ overload with one "<arg>" per parameter; the order
            // comes from getMethods and is not sorted.
            for (Method m : getClass().getMethods())
            {
                if (m.getName().startsWith("cmd_"))
                {
                    System.out.print(m.getName().substring(4));
                    for (Class<?> cls : m.getParameterTypes())
                        System.out.print(" <arg>");
                    System.out.println();
                }
            }
        }
        
        public void cmd_rs()
        {
            if (rs == null)
                System.out.println("No ruleset selected");
            else
            {
                System.out.println("Current ruleset is:");
                System.out.println(rs.getName());
                System.out.println("Product type is:");
                System.out.println(rs.getProductType());
            }
            // All rulesets with their product types are listed whether or not one is selected.
            Ruleset[] rss = codeModel.getRulesets();
            System.out.println();
            for (Ruleset rs : rss)
            {
                System.out.println(rs.getName());
                for (ProductType pt : rs.getProducts())
                {
                    System.out.println("   " + pt);
                }
            }
            System.out.println(rss.length + " rulesets");
        }
        
        public void cmd_rs(String name)
        {
            // "-" clears the selection and loads nothing.
            if (name.equals("-"))
            {
                rs = null;
                System.out.println("Ruleset unset");
            }
            else
            {
                RulesetInstance previous = rs;
                // The time measured covers only the getRuleset call.
                long ts = System.currentTimeMillis();
                rs = codeModel.getRuleset(name, prod);
                ts = System.currentTimeMillis() - ts;
                if (rs == null)
                {
                    System.out.println("Ruleset not found");
                    // On a failed lookup the earlier selection is kept, so a mistyped name does
                    // not clear it.
                    rs = previous;
                }
                else
                    System.out.println("Ruleset '" + rs.getName() + "' loaded in " + ts + " ms");
            }
        }

        public void cmd_preload()
        {
            // Every lookup type except Etable has all its inputs added, and loadAll runs once
            // after the adding is done.
            for (LookupType lt : LookupType.values())
                if (lt != LookupType.Etable)
                    for (RaveParserSourceInput file: prov.getAllInputs(codeModel, lt, false))
                    {
                        codeModel.addCompilationUnit(lt, file);
                    }
            codeModel.loadAll();
        }
        
        public void cmd_units()
        {
            // Lists units from the whole code model, ignoring any selected ruleset.
            RaveCompilationUnit[] cus = codeModel.getCompilationUnits();
            for (RaveCompilationUnit m : cus)
                System.out.println("  " + m.getName());
            System.out.println(cus.length + " modules");
        }
        
        /**
         * Tells how to select a rule set when none is selected.
         */
        private boolean rulesetSelected()
        {
            // Prints a hint when nothing is selected and returns true only when a ruleset is
            // selected.
            if (rs == null)
                System.out.println("No ruleset loaded, load with 'rs <name>'");
            return rs != null;
        }
        
        public void cmd_files()
        {
            if (!rulesetSelected())
                return;
            RaveCompilationUnit[] cus = rs.getCompilationUnits();
            for (RaveCompilationUnit m : cus)
                System.out.println("  " + m.getName());
            System.out.println(cus.length + " compilation units");
        }
        
        public void cmd_modules()
        {
            // With no argument only root modules are listed.
            this.cmd_modules("true");
        }
        
        public void cmd_modules(String root)
        {
            // parseBoolean gives true only for "true", ignoring case, so any other text such as
            // "yes" lists all modules.
            ModuleListType type = Boolean.parseBoolean(root) ? ModuleListType.Root : ModuleListType.All;
            if (rs == null)
            {
                // With no ruleset selected, the module names are compared across every ruleset in
                // the model.
                RulesetCollectionDifference<String> names = diff.getModuleNames(type);
                System.out.println("  ");
                System.out.println(names.toString("  \n"));
                return;
            }
            else
            {
                RaveCompilationUnit[] cus = rs.getModules(type);
                for (RaveCompilationUnit m : cus)
                    System.out.println("  " + m.getName());
                System.out.println(cus.length + " modules");
            }
        }
        
        public void cmd_list()
        {
            if (!rulesetSelected())
                return;
            RaveDefinition[] defs = rs.getDefinitions(false);
            for (RaveDefinition def : defs)
              System.out.println(def.getName() + " : " + def.getTypeName() + " (" + def.getCompilationUnit() + ")" + " -- (" + def.getStartOffset()  + "-" + def.getEndOffset() + ")" )  ;
            System.out.println(defs.length + " definitions");
        }
        
        public void cmd_list(String compilationUnit)
        {
            if (!rulesetSelected())
                return;
            // The unit is looked up by name within the selected ruleset only.
            RaveCompilationUnit cu = rs.getCompilationUnit(compilationUnit);
            if (cu != null)
            {
              for (RaveDefinition def : cu.getDefinitions())
                System.out.println("" + def.getName());
            }
            else
            {
                System.out.println("No such module");
            }
        }

        
        public void cmd_globals()
        {
            if (rs != null)
            {
                RaveDefinition[] defs = rs.getGlobals();
                for (RaveDefinition def : defs)
                    System.out.println(def.getName() + " : " + def.getTypeName() + " (" + def.getCompilationUnit() + ")" + " -- (" + def.getStartOffset()  + "-" + def.getEndOffset() + ")" )  ;
                System.out.println(defs.length + " global definitions");
            }
            else
                System.out.println(diff.getGlobals());
        }

        public void cmd_defs()
        {
            System.out.println("Usage: defs <module>");
        }

        
        public void cmd_defs(String module)
        {
            if (rs != null)
            {
                RaveCompilationUnit cu = rs.getCompilationUnit(module);
                if (cu != null)
                {
                    // Definitions are printed only for a unit that has no super module; otherwise
                    // the module it inherits is named.
                    if (rs.getSuperModule(cu) == null)
                    {
                        RaveDefinition[] defs = rs.getDefinitions(cu, false);
                        for (RaveDefinition def : defs)
                            System.out.println("" + def.getName());
                        System.out.println(defs.length + " definitions in " + cu.getName());
                    }
                    else
                        System.out.println("Not a super module, inherits " + rs.getSuperModule(cu).getName());
                }
                else
                    System.out.println("No such module");
            }
            else
            {
                // Without a selection the unit is looked up as an Import in the whole model, and
                // its definitions are compared across rulesets; the count printed is the number of
                // distinct keys.
                RaveCompilationUnit cu = codeModel.getCompilationUnit(LookupType.Import, module);
                if (cu != null)
                {
                    RulesetCollectionDifference<RaveDefinition> ds = diff.getDefinitions(cu, false);
                    System.out.println(ds);
                    System.out.println(ds.keys().size() + " definitions in " + cu.getName());
                }
                else
                    System.out.println("No such module");
            }
        }
        

        public void cmd_t(String expr)
        {
            try {
                // The expression is parsed without binding, so no ruleset has to be selected; a
                // parse error prints only its message.
                RaveExpression obj = codeModel.parseExpressionWithoutBinding(expr);
                System.out.println(diff.getReturnTypes(obj));
            } catch (RaveException e) {
                System.out.println(e.getMessage());
            }
        }
        
        public void cmd_e(String expr)
        {
            try
            {
                // Prints the rulesets in which the expression exists, joined by ", "; unlike
                // cmd_t, a RaveException here prints a full stack trace.
                System.out.println("Exists in: " + diff.exists(codeModel.parseExpressionWithoutBinding(expr)).toStringMatching(true, ", "));
            }
            catch (RaveException e)
            {
                e.printStackTrace();
            }
        }
    }
}
