/*
 * Builds a table definition from its parse-tree node. Condition columns, result variables, rows,
 * an external table reference, function arguments and lets are gathered in one pass over the
 * node's children. Each stored row holds one cell per condition column and one value per result
 * variable, and a matrix is expanded into one two-condition row per cell. After the pass,
 * arguments and lets are parsed onto the first variable and shared by the others. Binding later
 * resolves enum cells, and traverseTree and describe read the same rows. Each variable's column
 * type is set by the first typed value found for it.
 */
package com.cylevia.parsers.rave.parser;

import com.cylevia.parsers.parser.RaveException;
import com.cylevia.parsers.parser.RaveParserException;

import java.util.ArrayList;

import org.antlr.runtime.tree.Tree;

// A table definition
public class RaveTable extends RaveDefinition
{
    /**
     * Base for one cell test. The default bind succeeds at once, so only enum cells do any work
     * when the table is bound.
     */
    abstract class TableCond
    {
        /** Bind to rule - for enums */
        public boolean bind(RulesetInstance ctx) throws RaveException
        {
            return true;
        }
    }
    
    // An expression used in a table
    class ExprTableCond extends TableCond
    {
        RaveExpression expr;
        /**
         * -1 means a plain value with no comparison operator. toString then prints only the
         * expression, and any other value is printed as an operator prefix.
         */
        int op = -1;
        
        ExprTableCond(RaveExpression expr)
        {
            this.expr = expr;
        }
        
        ExprTableCond(RaveExpression expr, int op)
        {
            this.expr = expr;
            this.op = op;
        }
        
        @Override
        public String toString()
        {
            if (op >= 0)
            {
                return RaveExpression.opToString(op) + " " + expr.toString();
            }
            
            return expr.toString();
        }
    }
    
    // An enum used in a table
    class EnumTableCond extends TableCond
    {
        public EnumTableCond(RaveExpression enumRef)
        {
            this.enumRef = enumRef;
        }
        
        @Override
        public String toString()
        {
            return enumRef.toString();
        }
        
        RaveExpression enumRef;
        
        /** Bind to rule - for enums */
        @Override
        public boolean bind(RulesetInstance ctx) throws RaveException
        {
            // The reference is bound first and checked only when it bound and a ruleset is given.
            // A reference to something other than an enum value records an error but leaves the
            // returned result as it was.
            boolean b = enumRef.bind(ctx);
            
            if (b && ctx != null)
            {
                if(!(enumRef.getReferencedDefinition(ctx) instanceof RaveEnumValue))
                {
                    addError(new RaveParserException(getFileName(), enumRef, "Can only use enum references in tables"));
                }
            }
            
            return b;
        }
    }
    
    // Two nested expressions used in a compound testcase
    class ExprTableConds extends TableCond
    {
        /**
         * The two bounds of a range test, such as a lower and an upper limit, kept as one cell.
         */
        ExprTableCond c1;
        ExprTableCond c2;
        
        ExprTableConds(ExprTableCond c1, ExprTableCond c2)
        {
            this.c1 = c1;
            this.c2 = c2;
        }
        
        @Override
        public String toString()
        {
            return c1 + " and " + c2;
        }
    }
    
    // A table row
    class TableRow
    {
        TableRow(int nconds, int nvals)
        {
            // A row made with zero conditions keeps both arrays null, which is how empty rows from
            // a bare semicolon are marked. The binding, traversal and describe code all check for
            // that.
            if (nconds > 0)
            {
                conds = new TableCond[nconds];
                vals = new RaveExpression[nvals];
            }
        }
        
        TableCond[] conds = null;
        RaveExpression[] vals = null;
    }
    
    /** The variables defined in the table. Must match data type of values in vals[] in the rows */
    RaveVariable[] variables;
    
    /** The conditions on which the table depends */
    RaveExpression[] conditions;
    
    /** The return rows */
    ArrayList<TableRow> rows;
    
    /** The expression naming the table to import, if any */
    RaveExpression external; 
    
    /** True if this table is a matrix */
    boolean isMatrix;
    
    // Create a new table w/ a defining file and parent module
    RaveTable(RaveCompilationUnit definingModule, Tree t, String fileName) throws RaveParserException
    {
        super(definingModule, t, fileName);
        
        Tree c;
        Tree args = null;
        Tree alias = null;
        
        // A matrix node marks a matrix. A matrix has exactly two condition dimensions and one
        // variable, and its rows are stored expanded, one TableRow per cell.
        isMatrix = t.getType() == raveParser.MATRIX;
                
        TableCond[] matrixRow = null;
        
        // The inherited firstToken index is advanced before each read, so the loop starts at the
        // child after it and ends at the first missing child.
        while ((c = t.getChild(++firstToken)) != null)
        {
            // function bindings
            if (c.getType() == raveParser.ARGS)
            {
                args = c;
                continue;
            }
            
            // condition types
            if (c.getType() == raveParser.TABLE_CONDS)
            {
                conditions = new RaveExpression[c.getChildCount()];
                
                for (int i = 0; i < conditions.length; i++)
                {
                    // For a matrix, a third condition throws at once, and the check after the loop
                    // catches fewer than two.
                    if (isMatrix && i > 1)
                    {
                        throw new RaveParserException(fileName, c.getChild(i), "Matrices must have exactly two dimensions");
                    }
                    
                    // Each condition child is parsed as an expression owned by this table.
                    conditions[i] = RaveExpression.parseSafe(fileName, c.getChild(i), this);
                }

                if (isMatrix && conditions.length != 2)
                {
                    throw new RaveParserException(fileName, c, "Matrices must have exactly two dimensions");
                }
                
                continue;
            }
            
            // return type
            if (c.getType() == raveParser.TABLE_RESULT)
            {
                variables = new RaveVariable[c.getChildCount()];
                
                for (int i = 0; i < variables.length; i++)
                {
                    if (isMatrix && i > 0)
                    {
                        throw new RaveParserException(fileName, c.getChild(i), "Matrices must define exactly one variable");
                    }

                    // Each result column becomes a variable owned by this table. Its column type
                    // is filled in later from the row values.
                    variables[i] = new RaveVariable(definingModule, c.getChild(i), fileName, this);
                }
                
                if (isMatrix && variables.length != 1)
                {
                    throw new RaveParserException(fileName, c, "Matrices must define exactly one variable");
                }
                
                continue;
            }
            
            // adds an empty row
            if (c.getType() == raveParser.SEMI)
            {
                // The rows list is created only when the first row appears, so a table with no
                // rows keeps it null.
                if (rows == null)
                {
                    rows = new ArrayList<TableRow>();
                }
                
                rows.add(new TableRow(0, 0));

                continue;
            }
            
            // matrix row specifier (single non-standard testcase)
            if (c.getType() == raveParser.TESTCASE)
            {
                if (!isMatrix)
                {
                    throw new RaveParserException(fileName, c, "Expected row");
                }
                
                // The matrix header holds one testcase per column and is reused by every later
                // matrix row. It must therefore come before the rows, which read matrixRow.
                matrixRow = new TableCond[c.getChildCount()];
                for (int i = 0; i < matrixRow.length; i++)
                {
                    matrixRow[i] = parseTestcase(fileName, c.getChild(i));
                }
                
                continue;
            }
            
            // table rows
            if (c.getType() == raveParser.TABLE_ROW)
            {
                if (rows == null)
                {
                    rows = new ArrayList<TableRow>();
                }
                
                TableRow r = null;
                int i = 0;
                TableCond tcase = null;
                
                // parse condition cases
                if (!isMatrix)
                {
                    // A normal row needs conditions and variables to be set already, so
                    // TABLE_CONDS and TABLE_RESULT must come before any TABLE_ROW. The first
                    // conditions.length children are the row's cell tests.
                    r = new TableRow(conditions.length, variables.length);
                    rows.add(r);
                    
                    for (; i < conditions.length; i++)
                    {
                        r.conds[i] = parseTestcase(fileName, c.getChild(i));
                    }
                }
                else
                {
                    // single non-standard testcase, such as a matrix row
                    tcase = parseTestcase(fileName, c.getChild(i++));
                }
                
                // parse vals
                int j = 0;
                // A child counts as a value only as a table result. Anything else after the
                // conditions is a parse error.
                while (i < c.getChildCount())
                {
                    Tree tc = c.getChild(i);
                    
                    if (tc == null || tc.getType() != raveParser.TABLE_RESULT)
                    {
                        throw new RaveParserException(fileName, c, "Expected expression but got '" + (tc == null ? "nothing" : tc.getText()) + "'.");
                    }
                    
                    RaveExpression val = RaveExpression.parseSafe(fileName, tc.getChild(0), this);
                    
                    RaveVariable var;
                    
                    if (isMatrix)
                    {
                        // Each matrix value becomes its own row with the column header cell first
                        // and the row testcase second. For example, a header of three testcases
                        // and a row with testcase x and three values give the rows (h0, x → v0),
                        // (h1, x → v1) and (h2, x → v2).
                        r = new TableRow(2, 1);
                        rows.add(r);
                        r.conds[0] = matrixRow[j];
                        r.conds[1] = tcase;
                        r.vals[0] = val;
                        var = variables[0];
                    }
                    else
                    {
                        var = variables[j];
                        r.vals[j] = val;
                    }
                    
                    
                    
                    // The first value with a known type fixes the variable's column type. A later
                    // value of a different type records an error, and parsing goes on. For
                    // example, Int then String in one column gives one error at the String value.
                    DataType dt = val.getReturnType(null);
                    
                    if (dt != null && dt != DataType.Unknown)
                    {
                        if (var.definingColumnType != DataType.Unknown)
                        {
                            if(var.definingColumnType != dt)
                            {
                                if (isMatrix)
                                {
                                    addError(fileName, tc.getChild(0), "Data types differ between matrix elements");
                                }
                                else
                                {
                                    addError(fileName, tc.getChild(0), "Data types differ between table rows");
                                }
                            }
                        }
                        else
                        {
                            var.definingColumnType = dt;
                        }
                    }
                    
                    i++;
                    j++;
                }
                continue;
            }
            
            if (c.getType() == raveParser.EXTERNAL)
            {
                external = RaveExpression.parseSafe(fileName, c.getChild(0), this);

                continue;
            }
            
            // UNUSED_11 children are skipped without effect.
            if(c.getType() == raveParser.UNUSED_11)
            {
                continue;
            }
            
            if(c.getType() == raveParser.LET)
            {
                alias = c;
                continue;
            }
            
            // Any other child type stops construction of the table.
            throw new RaveParserException(fileName, c, "Token '" + c.getText() + "' not expected here.");
        }
        // This runs after the loop, so ARGS may appear before TABLE_RESULT. Parameters are parsed
        // once onto the first variable, and the others get the same array reference.
        if (args != null)
        {
            variables[0].parseFunctionParameters(args, fileName, this);
            // Let all variables in the same definition share the same function parameters
            for (int i = 1; i < variables.length; i++)
            {
                variables[i].parameters = variables[0].parameters;
            }
        }
        if (alias != null)
        {
            // Lets are parsed once, like the arguments. Both the expression and name collections
            // are shared by reference, so a change through one variable is seen by all of them.
            variables[0].parseLets(fileName, alias, this);
            // Let all variables in the same definition share the same lets
            for (int i = 1; i < variables.length; i++)
            {
                variables[i].letExprs = variables[0].letExprs;
                variables[i].letNames = variables[0].letNames;
            }
        }
    }
    
    /**
     * Turns one TESTCASE node into a cell test, chosen by the type of its first child. A '-' gives
     * null. Any exception is rethrown as a parser error located at the node being examined,
     * keeping only its message. Cases that break out of the switch have already recorded an error
     * and then throw "Expected test case".
     */
    private TableCond parseTestcase(String fileName, Tree tc) throws RaveParserException
    {
        if (tc == null || tc.getType() != raveParser.TESTCASE)
        {
            throw new RaveParserException(fileName, tc, "Expected testcase but got '" + (tc == null ? "nothing" : tc.getText()) + "'.");
        }

        Tree tcc = tc.getChild(0);
        int tt = tcc.getType();
        
        try
        {
            switch (tt)
            {
                case raveParser.REF:
                    // Enum references are checked only when the table is bound, not here.
                    return new EnumTableCond(RaveExpression.parseSafe(fileName, tcc, this));
                case raveParser.LPAREN:
                case raveParser.RPAREN:
                    // A bracketed range has the opening bracket at child 0, the bounds at children
                    // 1 and 3, and the closing bracket at child 4. The bracket tokens on each side
                    // decide which operator codes the two bounds get.
                    tcc = tc.getChild(4);
                    if (tcc != null && (tcc.getType() == raveParser.LPAREN || tcc.getType() == raveParser.RPAREN))
                    {
                        // The opening bracket picks the lower operator and the closing bracket
                        // picks the upper one. For example, brackets '(' ... '(' around 1 and 5
                        // give >= 1 and < 5, while ')' ... ')' give > 1 and <= 5.
                        ExprTableCond c1 = new ExprTableCond(RaveExpression.parseConstSafe(fileName, tc.getChild(1), this, false), tt == raveParser.LPAREN ? raveParser.GE : raveParser.GT);
                        ExprTableCond c2 = new ExprTableCond(RaveExpression.parseConstSafe(fileName, tc.getChild(3), this, false), tcc.getType() == raveParser.LPAREN ? raveParser.LT : raveParser.LE);
                        
                        return new ExprTableConds(c1, c2);
                    }
                    else
                    {
                        addError(fileName, tc, "Expected '(' or ')'");
                    }
                    break;
                case raveParser.NE:
                case raveParser.LT:
                case raveParser.LE:
                case raveParser.GT:
                case raveParser.GE:
                    // A single comparison has its operator as child 0 and a constant operand as
                    // child 1, and the operator token is stored as op.
                    return new ExprTableCond(RaveExpression.parseConstSafe(fileName, tc.getChild(1), this, false), tt);
                case raveParser.AND:
                case raveParser.OR:
                    {
                        // The connective node must hold operator, operand, operator and operand as
                        // four children. Fewer than that, for example from an error in the rule
                        // file, records an error. Both 'and' and 'or' become the same two-bound
                        // cell.
                        if (tcc.getChildCount() < 4)
                        {
                            System.out.println(": " + tcc.toStringTree());
                            // We can get here if there is an error in the rule file
                            addError(fileName, tcc, "'and' requires two conditions " + tcc.getChildCount());
                            break;
                        }
                        
                        int t1 = tcc.getChild(0).getType();
                        int t2 = tcc.getChild(2).getType();
                        
                        boolean valid = false;
                        
                        // Valid only when one operator comes from the < and <= group and the other
                        // from the > and >= group. Two operators from the same group are rejected.
                        switch (t1)
                        {
                            case raveParser.LT:
                            case raveParser.LE:
                                valid = t2 == raveParser.GE || t2 == raveParser.GT;
                                break;
                            case raveParser.GE:
                            case raveParser.GT:
                                valid = t2 == raveParser.LT || t2 == raveParser.LE;
                                break;
                        }
                        
                        if (!valid)
                        {
                            addError(fileName, tc, "Incompatible operands for condition");
                            break;
                        }
                        
                        // For example, "> 3 and <= 10" gives a GT cell on 3 followed by an LE cell
                        // on 10, with the operators kept in the order written.
                        ExprTableCond c1 = new ExprTableCond(RaveExpression.parseConstSafe(fileName, tcc.getChild(1), this, false), t1);
                        ExprTableCond c2 = new ExprTableCond(RaveExpression.parseConstSafe(fileName, tcc.getChild(3), this, false), t2);
                        
                        return new ExprTableConds(c1, c2);
                    }
                case raveParser.MINUS:
                    // A '-' cell is a null cell, which describe shows as "-" and binding and
                    // traversal skip.
                    return null;
                
                default:
                    // Any other first child is a plain constant with no operator, matched as a
                    // value.
                    return new ExprTableCond(RaveExpression.parseConstSafe(fileName, tcc, this, true));
            }
        }
        catch (Exception ex)
        {
            // tcc may by now point at the closing bracket, so the error location can differ from
            // the testcase node itself.
            throw new RaveParserException(fileName, tcc, ex.getMessage());
        }
        
	    throw new RaveParserException(fileName, tcc, "Expected test case");
    }

    // The parameters for this table
    @Override
    public RaveParameterDeclaration[] getParameters()
    {
        // All variables share one parameter list, so the table's parameters are the first
        // variable's. A table with no variables has none.
        if (variables == null || variables.length == 0)
        {
            return null;
        }
        
        return variables[0].getParameters();
    }
    
    /**
     * Lets are shared in the same way, so a lookup goes through the first variable and gives null
     * when there are no variables.
     */
    @Override
    public RaveExpression lookupLet(String name)
    {
        if (variables == null || variables.length == 0)
        {
            return null;
        }
        
        return variables[0].lookupLet(name);
    }
    
    // The return type if this table
    @Override
    public DataType getReturnType(RulesetInstance ctx)
    {
        // The table itself has no value type. Types live on each result variable.
        return DataType.Unknown;
    }
    
    // The sub-definitions (variables) of this table
    @Override
    public RaveDefinition[] getSubDefinitions()
    {
        // With no result columns, the shared empty array is returned instead of null.
        if (variables == null)
        {
            return EMPTY_ARRAY;
        }
        
        return variables;
    }
    
    // A table's object type
    @Override
    public int getType()
    {
        return TYPE_TABLE;
    }
    
    // Traverse the subnodes of the table
    @Override
    public void traverseTree(RulesetInstance ctx, int level, TreeAction ta)
    {
        // The visit order is conditions, variables, the external reference, then each row's enum
        // cells and values. Cells that hold plain expressions or ranges are not visited. A stop at
        // any point ends the whole traversal, not just the current group.
        if (conditions != null)
        {
            for (RaveExpression e : conditions)
            {
                ta.invoke(level, this, e);
                
                if (ta.stop(level, this, e))
                {
                    return;
                }
                else
                {
                    e.traverseTree(ctx, level + 1, ta);
                }
            }
        }
    
        if (variables != null)
        {
            for (RaveVariable v : variables)
            {
                ta.invoke(level, this, v);
                
                if (ta.stop(level, this, v))
                {
                    return;
                }
                else
                {
                    v.traverseTree(ctx, level + 1, ta);
                }
            }
        }
        
        if (external != null)
        {
            ta.invoke(level, this, external);
            
            if (ta.stop(level, this, external))
            {
                return;
            }
            else
            {
                external.traverseTree(ctx, level + 1, ta);
            }
        }

        if (rows != null)
        {
            for (TableRow r : rows)
            {
                 if (r != null && r.conds != null)
                 {
                     for (TableCond c : r.conds)
                     {
                         if (c instanceof EnumTableCond)
                         {
                             RaveExpression expr = ((EnumTableCond)c).enumRef;
                              
                             ta.invoke(level, this, expr);
                             
                                 if (ta.stop(level, this, expr))
                                 {
                                     return;
                                 }
                                 
                             expr.traverseTree(ctx, level + 1, ta);
                         }
                     }
                 }

                 // Empty rows have null vals and are skipped, and every stored value is visited at
                 // the same level as the conditions.
                 if (r != null && r.vals != null)
                 {
                     for (RaveExpression expr : r.vals)
                     {
                         ta.invoke(level, this, expr);
                         
                         if (ta.stop(level, this, expr))
                         {
                             return;
                         }
                         
                         expr.traverseTree(ctx, level + 1, ta);
                     }
                 }
            }
        }
    }

    // Return a string describing this table
    @Override
    public String describe()
    {
        // Builds one multi-line text. For example, a two-condition table giving x with one row
        // gives "(table) a, b -> x :: ", then a line "    1, - -> 5;".
        String pfx;
        
        if (isMatrix)
        {
            pfx = "(matrix table) ";
        }
        else
        {
            pfx = "(table) ";
        }

        if (conditions != null)
        {
            for (int i = 0; i < conditions.length; i++)
            {
                if (i > 0)
                {
                    pfx += ", ";
                }
                
                pfx += conditions[i].toString();
            }
        }
        
        if (variables != null)
        {
            pfx += " -> ";
            
            for (int i = 0; i < variables.length; i++)
            {
                if (i > 0)
                {
                    pfx += ", ";
                }
                
                pfx += variables[i].getName();
            }
        }
        
        if (rows != null)
        {
            pfx += " :: \n";

            for (TableRow r : rows)
            {
                pfx += "    ";
                if (r.conds != null)
                {
                    for (int i = 0; i < r.conds.length; i++)
                    {
                        if (i > 0)
                        {
                            pfx += ", ";
                        }
                        
                        // Null cells, which come from '-', print as "-".
                        if (r.conds[i] == null)
                        {
                            pfx += "-";
                        }
                        else
                        {
                            pfx += r.conds[i].toString();
                        }
                    }
                }

                if (r.vals != null)
                {
                    pfx += " -> ";
    
                    for (int i = 0; i < r.vals.length; i++)
                    {
                        if (i > 0)
                        {
                            pfx += ", ";
                        }
                        
                        if (r.vals[i] == null)
                        {
                            pfx += "-";
                        }
                        else
                        {
                            pfx += r.vals[i].toString();
                        }
                    }
                }
                
                pfx += ";\n";
            }
            
        }
        
        return pfx;
    }

    // Bind this table. This will look up the enum values used in the row conditions
    @Override
    protected boolean bindDefinition(RulesetInstance ctx) throws RaveException
    {
        // bind runs on every non-null cell so each enum error is recorded, and any failure fails
        // the table.
        boolean b = true;
        
        if (rows != null)
        {
            for (TableRow r : rows)
            {
                if (r != null && r.conds != null)
                {
                    for (TableCond c : r.conds)
                    {
                        if (c != null)
                        {
                            // Null '-' cells are skipped, and empty rows have no cond array to
                            // walk.
                            b &= (c.bind(ctx));
                        }                
                    }
                }
            }
        }

        return b;
    }

    // If this table imports it's implementation from an external source
    public boolean isExternal()
    {
        if (external != null)
        {
            return true;
        }
        
        return false;
    }

    // The expression or string naming the table we copy
    public RaveExpression getExternalTableReference()
    {
        return external;
    }
    
    // The name of the external table, or null if it cannot be evaluated
    public String getExternalTableName(RulesetInstance ri)
    {
        // The external reference must be set, so this is meant for tables where isExternal is
        // true. Appending "" turns the evaluated value into text, and a null result becomes
        // "null". An evaluation error gives null.
        try
        {
            return external.eval(new EvaluationContext(ri)) + "";
        }
        catch (RaveException e)
        {
            return null;
        }
    }
    
    @Override
    void getReferencesDependencies(RulesetInstance ctx, RaveDefinition def, ArrayList<RaveObject> ad, boolean getDependencies)
    {
        // The table's own references come first, then each variable's. variables must be set,
        // because the loop reads it directly.
        super.getReferencesDependencies(ctx, def, ad, getDependencies);
        
        for (RaveVariable v : variables)
        {
            v.getReferencesDependencies(ctx, def, ad, getDependencies);
        }
    }
}
