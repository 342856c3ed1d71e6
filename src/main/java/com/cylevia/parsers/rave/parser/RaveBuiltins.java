/*
 * Builds a name-to-definition table of the rule language's builtin functions, plus one builtin
 * keyword, for the parser to resolve names against. Each function pairs a name with an
 * implementation. Its bind checks argument count and types at parse time and may set the call's
 * return type from the arguments. Its eval computes a value from already-evaluated arguments, with
 * null standing for a void value. The constructor registers the ordinary builtins first, then the
 * pseudo-builtins, then the keyword, and lookup searches functions before keywords. Each call to
 * get builds a fresh table.
 */
package com.cylevia.parsers.rave.parser;

import com.cylevia.parsers.parser.ProductType;
import com.cylevia.parsers.parser.RaveEvaluationException;
import com.cylevia.parsers.parser.RaveException;
import com.cylevia.parsers.parser.RaveParserException;
import com.cylevia.parsers.rave.parser.RaveBuiltinFunction.RaveBuiltinFunctionImplementation;

import java.util.HashMap;

public class RaveBuiltins
{
    /**
     * Keyword definitions by name; filled once by the constructor and read only by lookup, which
     * consults it only after the function table misses.
     */
    HashMap<String, RaveKeyword> keywords = new HashMap<String, RaveKeyword>();
    /**
     * Function definitions by name, holding both ordinary and pseudo-builtins; since HashMap.put
     * replaces, registering a name twice keeps only the later definition.
     */
    HashMap<String, RaveBuiltinFunction> functions = new HashMap<String, RaveBuiltinFunction>();
    
    /**
     * Registers a function with no declared return type; nmin, nmax, abs and default rely on their
     * bind calling setReturnType from the argument types instead.
     */
    private void addBuiltinFunction ( String name, RaveBuiltinFunctionImplementation func )
    {        
        functions.put(name, new RaveBuiltinFunction(name, func ) );
    }

    /**
     * Registers a function whose return type is fixed at registration; a bind may still call
     * setReturnType, as round_up, round_down and void do.
     */
    private void addBuiltinFunction ( String name, DataType returnType, RaveBuiltinFunctionImplementation func )
    {        
        functions.put(name, new RaveBuiltinFunction(name, func, returnType ) );
    }

    /**
     * Registers every ordinary builtin; each registration is independent of the others, so their
     * order only matters if two share a name.
     */
    private void addBuiltinFunctions()
    {
        // Takes an optional Int argument and always evaluates to 0; isVoidy ignores the
        // per-argument void flags, and canSkipArguments returning true lets the caller bypass
        // argument evaluation.
        addBuiltinFunction("index", DataType.Int, new RaveBuiltinFunctionImplementation() {
            @Override
            Boolean isVoidy(Boolean[] voidArgs)
            {
                return false;
            }
            
            @Override
            public void bind(RaveBuiltinFunction def, RaveObject parent, RulesetInstance ctx, 
                    DataType[] paramTypes, RaveObject[] argObjs ) throws RaveException 
            {
                assertCount(def, 0, 1, paramTypes);
                // The argument is optional, so its type is checked only when one was supplied;
                // with no arguments paramTypes[0] would not exist.
                if (paramTypes.length > 0) 
                    assertType(def, DataType.Int, paramTypes[0], argObjs[0]);
            }
            
            @Override
            public Object eval(Object[] args)
            {                
                // Int results in this table are boxed Longs, as length and sqrt also show, so 0L
                // rather than 0 keeps the value consistent with other Int values.
                return 0L;
            }

            @Override
            public boolean canSkipArguments()
            {
                return true;
            }
        });
        
        // Takes no arguments and reports no void result regardless of the argument flags.
        addBuiltinFunction("time", DataType.AbsTime, new RaveBuiltinFunctionImplementation() {
            @Override
            Boolean isVoidy(Boolean[] voidArgs)
            {
                return false;
            }
            
            @Override
            public void bind(RaveBuiltinFunction def, RaveObject parent, RulesetInstance ctx, 
                    DataType[] paramTypes, RaveObject[] argObjs ) throws RaveException 
            {
                assertCount(def, 0, 0, paramTypes);
            }
            
            @Override
            public Object eval(Object[] args)
            {                
                return 0;
            }

            @Override
            public boolean canSkipArguments()
            {
                return true;
            }
        });

        // Takes no arguments and always evaluates to the string "0"; isVoidy returns true whatever
        // flags it receives.
        addBuiltinFunction("current_rule_id", DataType.String, new RaveBuiltinFunctionImplementation() {
            @Override
            Boolean isVoidy(Boolean[] voidArgs)
            {
                return true;
            }
            
            @Override
            public void bind(RaveBuiltinFunction def, RaveObject parent, RulesetInstance ctx, 
                    DataType[] paramTypes, RaveObject[] argObjs ) throws RaveException 
            {
                assertCount(def, 0, 0, paramTypes);
            }
            
        
            @Override
            public Object eval(Object[] args)
            {
                return "0";
            }

            @Override
            public boolean canSkipArguments()
            {
                return true;
            }
        });

        // Requires exactly one String argument and reports a possibly-void result. It does not
        // override canSkipArguments, and eval throws, so any call that reaches evaluation fails
        // with a RuntimeException.
        addBuiltinFunction("rule_on", DataType.Bool, new RaveBuiltinFunctionImplementation() {
            @Override
            Boolean isVoidy(Boolean[] voidArgs)
            {
                return true;
            }
            
            @Override
            public void bind(RaveBuiltinFunction def, RaveObject parent, RulesetInstance ctx, 
                    DataType[] paramTypes, RaveObject[] argObjs ) throws RaveException 
            {
                assertCount(def, 1, paramTypes);
                assertType(def, DataType.String, paramTypes[0], argObjs[0]);
            }
        
            @Override
            public Object eval(Object[] args)
            {
                throw new RuntimeException("Unable to evaluate");
            }
        });
        

        // Takes no arguments and always evaluates to 0 as a Long, with argument evaluation
        // skippable.
        addBuiltinFunction("total_rule_penalty", DataType.Int, new RaveBuiltinFunctionImplementation() {
            @Override
            Boolean isVoidy(Boolean[] voidArgs)
            {
                return false;
            }
            
            @Override
            public void bind(RaveBuiltinFunction def, RaveObject parent, RulesetInstance ctx, 
                    DataType[] paramTypes, RaveObject[] argObjs ) throws RaveException 
            {
                assertCount(def, 0, paramTypes);
            }
        
            @Override
            public Object eval(Object[] args)
            {
                return 0L;
            }

            @Override
            public boolean canSkipArguments()
            {
                return true;
            }
        });

        // Takes no arguments and always evaluates to false. getScopeDependency returns CHAIN for
        // either flag value, so the call is tied to the chain level however it is asked.
        addBuiltinFunction("rulefailure", DataType.Bool, new RaveBuiltinFunctionImplementation() {
            @Override
            Boolean isVoidy(Boolean[] voidArgs)
            {
                return false;
            }
            
            @Override
            public void bind(RaveBuiltinFunction def, RaveObject parent, RulesetInstance ctx, 
                    DataType[] paramTypes, RaveObject[] argObjs ) throws RaveException 
            {
                assertCount(def, 0, paramTypes);
            }
        
            @Override
            public Object eval(Object[] args)
            {
                return false;
            }

            @Override
            public boolean canSkipArguments()
            {
                return true;
            }

            @Override
            public RaveLevel getScopeDependency(boolean b)
            {
                return RaveLevel.CHAIN;
            }
        });

        // Like rulefailure but requires one String argument, does not override canSkipArguments,
        // and likewise reports a CHAIN scope dependency for either flag.
        addBuiltinFunction("rule_failure", DataType.Bool, new RaveBuiltinFunctionImplementation() {
            @Override
            Boolean isVoidy(Boolean[] voidArgs)
            {
                return false;
            }
            
            @Override
            public void bind(RaveBuiltinFunction def, RaveObject parent, RulesetInstance ctx, 
                    DataType[] paramTypes, RaveObject[] argObjs ) throws RaveException 
            {
                assertCount(def, 1, paramTypes);
                assertType(def, DataType.String, paramTypes[0], argObjs[0]);
            }
        
            @Override
            public Object eval(Object[] args)
            {                
                return false;
            }
            
            @Override
            public RaveLevel getScopeDependency(boolean b)
            {
                return RaveLevel.CHAIN;
            }
        });

        // Shared implementation of nmin and nmax; the min flag flips the sign of each comparison
        // so one loop serves both.
        class MaxMin extends RaveBuiltinFunctionImplementation {
            private boolean min;

            MaxMin(boolean min) { this.min = min; }
            
            /**
             * Needs at least one argument, since args[0] is read before the loop, and every
             * argument must be mutually Comparable.
             */
            public Object eval(Object[] args)
            {
                Comparable<Object> lst = (Comparable<Object>)args[0];
                for (int i=1;i<args.length;i++)
                {
                    // Only a strictly greater (or, for min, strictly smaller) value replaces the
                    // current pick, so ties keep the earlier argument. For nmax(3, 7, 5): 3 vs 7
                    // gives c<0, pick 7; 7 vs 5 gives c>0, keep 7. For nmin the same inputs give
                    // c=1 then c=1, keeping 3.
                    int c = lst.compareTo(args[i]);
                    if (min) c = -c;
                    if (c<0)
                        lst = (Comparable<Object>)args[i];
                }
                return lst;
            }

            public void bind(RaveBuiltinFunction def, RaveObject parent, RulesetInstance ctx, 
                    DataType[] paramTypes, RaveObject[] argObjs ) throws RaveException 
            {
                // rt is the first known argument type; every later known argument must have it, and
                // it is the return type. When there are no arguments, setReturnType is never called.
                DataType rt = DataType.Unknown;
                for (int i=0;i<paramTypes.length;i++)
                {
                    if (paramTypes[i] != DataType.Unknown)
                    {
                        if (rt == DataType.Unknown)                        
                            rt = paramTypes[i];
                        assertType(def, rt, paramTypes[i], argObjs[i]);                            
                    }
                    // This call sits inside the loop, so it runs once per argument with the type
                    // known so far; for argument types (Unknown, Int, Int) it is called with
                    // Unknown, then Int, then Int.
                    setReturnType(parent, ctx, rt);
                }
            }
        }
        
        // min=true makes nmin; min=false on the next line makes nmax.
        addBuiltinFunction("nmin", new MaxMin(true));
        addBuiltinFunction("nmax", new MaxMin(false));
        
        // Joins all arguments left to right, so concat("ab", "c", "d") gives "abcd". Bind checks
        // each argument is a String but sets no count, so eval depends on there being at least one
        // argument for args[0].
        addBuiltinFunction("concat", DataType.String, new RaveBuiltinFunctionImplementation() {
            public Object eval(Object[] args)
            {
                String s = (String)args[0];
                for (int i=1;i<args.length;i++)
                    s = s + (String)args[i];
                return s;
            }

            public void bind(RaveBuiltinFunction def, RaveObject parent, RulesetInstance ctx, 
                    DataType[] paramTypes, RaveObject[] argObjs ) throws RaveException 
            {
                for (int i=0;i<paramTypes.length;i++)
                    assertType( def, DataType.String, paramTypes[i], argObjs[i] );
            }            
        });
        
        // Requires exactly two arguments of any type, declares no return type, and evaluates to
        // null, which this table uses for void.
        addBuiltinFunction("transform", new RaveBuiltinFunctionImplementation() {
            public Object eval(Object[] args)
            {
                return null;
            }

            public void bind(RaveBuiltinFunction def, RaveObject parent, RulesetInstance ctx, 
                    DataType[] paramTypes, RaveObject[] argObjs ) throws RaveException 
            {
                assertCount(def, 2, paramTypes);
            }            
        });
        
        // Returns the string's character count as a Long, for example "abc" gives 3L.
        addBuiltinFunction("length", DataType.Int, new RaveBuiltinFunctionImplementation() {
            public Object eval(Object[] args)
            {
                String s = (String)args[0];
                return (long) s.length();
            }

            public void bind(RaveBuiltinFunction def, RaveObject parent, RulesetInstance ctx, 
                    DataType[] paramTypes, RaveObject[] argObjs ) throws RaveException 
            {
                assertCount(def, 1, paramTypes);
                assertType( def, DataType.String, paramTypes[0], argObjs[0] );
            }            
        });

        // Returns the zero-based position of the first argument inside the second, or -1 when it
        // does not occur; locate("b", "abc") gives 1L. Bind accepts two or three arguments, the
        // optional third being Int.
        addBuiltinFunction("locate", DataType.Int, new RaveBuiltinFunctionImplementation() {
            public Object eval(Object[] args)
            {
                String s1 = (String)args[0];
                String s2 = (String)args[1];
                return (long) s2.indexOf(s1);
            }

            public void bind(RaveBuiltinFunction def, RaveObject parent, RulesetInstance ctx, 
                    DataType[] paramTypes, RaveObject[] argObjs ) throws RaveException 
            {
                assertCount(def, 2, 3, paramTypes);
                assertType( def, DataType.String, paramTypes[0], argObjs[0] );
                assertType( def, DataType.String, paramTypes[1], argObjs[1] );
                if (paramTypes.length > 2)
                    assertType( def, DataType.Int, paramTypes[2], argObjs[2] );
            }            
        });
        
        // The result keeps the argument's kind: a Reltime gives a new Reltime of the absolute
        // minute count, anything else is treated as a Long. Bind copies the argument's type to the
        // return type, so abs of a RelTime is typed RelTime.
        addBuiltinFunction("abs", new RaveBuiltinFunctionImplementation() {
            public Object eval(Object[] args)
            {
                if (args[0] instanceof Reltime) 
                    return new Reltime(Math.abs(((Reltime)args[0]).totalMinutes));
                else 
                    return Math.abs(((Long)args[0]).longValue());
            }

            public void bind(RaveBuiltinFunction def, RaveObject parent, RulesetInstance ctx, 
                    DataType[] paramTypes, RaveObject[] argObjs ) throws RaveException 
            {
                assertCount(def, 1, paramTypes);
                assertTypes( def, DataType.Int, DataType.RelTime, paramTypes[0], argObjs[0] );                
                setReturnType(parent, ctx, paramTypes[0]);
            }            
        });

        // Truncates toward zero through a double, so sqrt(10) gives 3L. A negative input yields
        // NaN, and Java converts NaN to 0 when cast to long.
        addBuiltinFunction("sqrt", DataType.Int, new RaveBuiltinFunctionImplementation() {
            public Object eval(Object[] args)
            {
                return (long)Math.sqrt(((Long)args[0]).longValue());
            }

            public void bind(RaveBuiltinFunction def, RaveObject parent, RulesetInstance ctx, 
                    DataType[] paramTypes, RaveObject[] argObjs ) throws RaveException 
            {
                assertCount(def, 1, paramTypes);
                assertType( def, DataType.Int, paramTypes[0], argObjs[0] );                
            }            
        });
        
        // Takes a zero-based start and a length, not an end index: substr("abcdef", 1, 3) gives
        // "bcd". A start or length past the string's end throws StringIndexOutOfBoundsException
        // from String.substring.
        addBuiltinFunction("substr", DataType.String, new RaveBuiltinFunctionImplementation() {
            public Object eval(Object[] args)
            {
                String s = (String)args[0];
                Long i = (Long)args[1];
                Long l = (Long)args[2];
                
                return s.substring(i.intValue(), i.intValue() + l.intValue());
            }

            public void bind(RaveBuiltinFunction def, RaveObject parent, RulesetInstance ctx, 
                    DataType[] paramTypes, RaveObject[] argObjs ) throws RaveException 
            {
                assertCount(def, 3, paramTypes);
                assertType( def, DataType.String, paramTypes[0], argObjs[0] );                
                assertType( def, DataType.Int, paramTypes[1], argObjs[1] );                
                assertType( def, DataType.Int, paramTypes[2], argObjs[2] );                
            }            
        });
        
        // Shared implementation of round_up and round_down; the up flag is passed straight to
        // Abstime.round to choose the direction.
        class Round extends RaveBuiltinFunctionImplementation {
            private boolean up;

            Round(boolean up) { this.up = up; }

            public Object eval(Object[] args)
            {
                // An AbsTime first argument is rounded directly by Abstime.round, with the second
                // argument cast to Reltime, which bind requires in that case.
                if (args[0] instanceof Abstime)
                    return ((Abstime)args[0]).round((Reltime)args[1], up);
                // A RelTime is rounded in minutes and an Int in units, the same way.
                long v = args[0] instanceof Reltime ? ((Reltime)args[0]).totalMinutes : (Long)args[0];
                long to = args[1] instanceof Reltime ? ((Reltime)args[1]).totalMinutes : (Long)args[1];
                // The plain number is wrapped in an Abstime only to reuse its rounding on minute
                // counts; the rounded count is then read back out of the result.
                long r = new Abstime(v).round(new Reltime(to), up).totalMinutes;
                // Rewraps the result in the first argument's kind, so a RelTime stays a Reltime
                // and an Int comes back as a boxed Long, matching the return type bind sets.
                return args[0] instanceof Reltime ? (Object) new Reltime(r) : (Object) r;
            }

            public void bind(RaveBuiltinFunction def, RaveObject parent, RulesetInstance ctx, 
                    DataType[] paramTypes, RaveObject[] argObjs ) throws RaveException 
            {
                assertCount(def, 2, paramTypes);
                // The first argument may be AbsTime, RelTime or Int, and the result has its type.
                // The second must be Int when the first is Int, and RelTime when the first is
                // AbsTime or RelTime. When the first is Unknown the second is not checked.
                assertTypes( def, DataType.AbsTime, DataType.RelTime, DataType.Int, paramTypes[0], argObjs[0] );                
                setReturnType(parent, ctx, paramTypes[0]);
                if (paramTypes[0] == DataType.Int)
                {
                    assertType( def, DataType.Int, paramTypes[1], argObjs[1] );                    
                }
                else if (paramTypes[0] != DataType.Unknown)
                {
                    assertType( def, DataType.RelTime, paramTypes[1], argObjs[1] );                    
                }
            }            
        }
        
        // Although registered as AbsTime, bind calls setReturnType with the first argument's type,
        // so an Int or RelTime input yields that type.
        addBuiltinFunction("round_up", DataType.AbsTime, new Round(true));
        addBuiltinFunction("round_down", DataType.AbsTime, new Round(false));
        
        // Shared implementation of time_of_week and time_of_day; the isWeek flag selects which
        // Abstime accessor eval calls.
        class TimeOf extends RaveBuiltinFunctionImplementation {
            private boolean isWeek;

            TimeOf(boolean isWeek) { this.isWeek = isWeek; }

            public Object eval(Object[] args)
            {
                if (isWeek)
                    return ((Abstime)args[0]).getTimeOfWeek();
                else
                    return ((Abstime)args[0]).getTimeOfDay();
            }

            public void bind(RaveBuiltinFunction def, RaveObject parent, RulesetInstance ctx, 
                    DataType[] paramTypes, RaveObject[] argObjs ) throws RaveException 
            {
                assertCount(def, 1, paramTypes);
                assertType( def, DataType.AbsTime, paramTypes[0], argObjs[0] );                
            }            
        }
        
        addBuiltinFunction("time_of_week", DataType.RelTime, new TimeOf(true));
        addBuiltinFunction("time_of_day", DataType.RelTime, new TimeOf(false));
        
        
        
        // roundType selects the unit in eval: 0 is year, 1 is month, and any other value falls
        // through to week. The up flag picks the rounding direction.
        class RoundTime extends RaveBuiltinFunctionImplementation {
            private boolean up;
            private int roundType;

            RoundTime(boolean up, int roundType) { this.up = up; this.roundType = roundType; }

            public Object eval(Object[] args)
            {
                if (roundType == 0)
                    return ((Abstime)args[0]).roundYear(up);
                else if (roundType == 1)
                    return ((Abstime)args[0]).roundMonth(up);
                else 
                    return ((Abstime)args[0]).roundWeek(up);
            }

            public void bind(RaveBuiltinFunction def, RaveObject parent, RulesetInstance ctx, 
                    DataType[] paramTypes, RaveObject[] argObjs ) throws RaveException 
            {
                assertCount(def, 1, paramTypes);
                assertType( def, DataType.AbsTime, paramTypes[0], argObjs[0] );                
            }            
        }
        
        // The six registrations cover both directions for each of year (0), month (1) and week
        // (2).
        addBuiltinFunction("round_up_year", DataType.AbsTime, new RoundTime(true, 0));
        addBuiltinFunction("round_up_month", DataType.AbsTime, new RoundTime(true, 1));
        addBuiltinFunction("round_up_week", DataType.AbsTime, new RoundTime(true, 2));
        addBuiltinFunction("round_down_year", DataType.AbsTime, new RoundTime(false, 0));
        addBuiltinFunction("round_down_month", DataType.AbsTime, new RoundTime(false, 1));
        addBuiltinFunction("round_down_week", DataType.AbsTime, new RoundTime(false, 2));
     

        
        // type selects the unit: 0 adds years, 1 months, and any other value weeks.
        class AddTime extends RaveBuiltinFunctionImplementation {
            private int type;

            AddTime(int type) { this.type = type; }

            public Object eval(Object[] args)
            {
                // The Long count is narrowed with intValue, which keeps only its low 32 bits; a
                // count of 4294967297 becomes 1.
                int count = ((Long)args[1]).intValue();
                if (type == 0)
                    return ((Abstime)args[0]).addYears(count);
                else if (type == 1)
                    return ((Abstime)args[0]).addMonths(count);
                else 
                    return ((Abstime)args[0]).addWeeks(count);
            }

            public void bind(RaveBuiltinFunction def, RaveObject parent, RulesetInstance ctx, 
                    DataType[] paramTypes, RaveObject[] argObjs ) throws RaveException 
            {
                assertCount(def, 2, paramTypes);
                assertType( def, DataType.AbsTime, paramTypes[0], argObjs[0] );                
                assertType( def, DataType.Int, paramTypes[1], argObjs[1] );                
            }            
        }
        
        addBuiltinFunction("add_years", DataType.AbsTime, new AddTime(0));
        addBuiltinFunction("add_months", DataType.AbsTime, new AddTime(1));
        addBuiltinFunction("add_weeks", DataType.AbsTime, new AddTime(2));
        
        // Tests for void: eval is true exactly when the argument is null. isVoidy returning false
        // means the test itself never yields void. Bind accepts one argument of any type, since
        // its type is never checked.
        addBuiltinFunction("void", DataType.Bool, new RaveBuiltinFunctionImplementation() {
            public Object eval(Object[] args)
            {
                if (args[0] == null) 
                    return true;
                else 
                    return false;
            }

            @Override
            public Boolean isVoidy(Boolean[] voidArgs)
            {
                return false;
            }

            public void bind(RaveBuiltinFunction def, RaveObject parent, RulesetInstance ctx, 
                    DataType[] paramTypes, RaveObject[] argObjs ) throws RaveException 
            {
                assertCount(def, 1, paramTypes);
                setReturnType(parent, ctx, DataType.Bool);
            }            
        });
        
        
        // Returns its single Int argument unchanged.
        addBuiltinFunction("times_index", DataType.Int,  new RaveBuiltinFunctionImplementation() {
            public Object eval(Object[] args)
            {
                return args[0];
            }

            public void bind(RaveBuiltinFunction def, RaveObject parent, RulesetInstance ctx, 
                    DataType[] paramTypes, RaveObject[] argObjs ) throws RaveException 
            {
                assertCount(def, 1, paramTypes);
                assertType( def, DataType.Int, paramTypes[0], argObjs[0] );                
            }            
        });

        // Gives the length of the overlap of interval [args0, args1] with interval [args2, args3],
        // all as one kind of time.
        addBuiltinFunction("overlap", DataType.RelTime,  new RaveBuiltinFunctionImplementation() {
            public Object eval(Object[] args) throws RaveEvaluationException
            {
                if (args.length != 4)
                    throw new RaveEvaluationException("Incorrect number of arguments");
                // RelTime intervals are measured on the same minute scale.
                for (int i = 0; i < 4; i++)
                    if (args[i] instanceof Reltime)
                        args[i] = new Abstime(((Reltime)args[i]).totalMinutes);
                
                long a1 = ((Abstime)args[0]).totalMinutes;
                long a2 = ((Abstime)args[1]).totalMinutes;
                long a3 = ((Abstime)args[2]).totalMinutes;
                long a4 = ((Abstime)args[3]).totalMinutes;
                
                // An empty or inverted interval, or intervals that are disjoint or only touch,
                // give zero. For [10, 20] and [20, 30], a3 >= a2 gives 0; for [10, 20] and [15,
                // 30] the next line gives min(20, 30) - max(10, 15) = 5.
                if (a3 >= a2 || a1 >= a4 || a1 >= a2 || a3 >= a4)
                    return new Reltime(0L);
                
                return new Reltime( Math.min(a2, a4) - Math.max(a1, a3) );
            }

            public void bind(RaveBuiltinFunction def, RaveObject parent, RulesetInstance ctx, 
                    DataType[] paramTypes, RaveObject[] argObjs ) throws RaveException 
            {
                assertCount(def, 4, paramTypes);
                DataType dt = DataType.Unknown;
                // Once dt holds a type it stays, so this picks the first argument type that is not
                // Unknown.
                for (int i=0;i<4;i++)
                    if (dt == DataType.Unknown)
                        dt = paramTypes[i];
                
                // With all four types Unknown there is nothing to compare against, so no type is
                // checked.
                if (dt == DataType.Unknown)
                    return;
                
                // Checks that the chosen type itself is AbsTime or RelTime, with null as the
                // argument object; the loop then requires all four arguments to share it, so
                // intervals cannot mix AbsTime and RelTime.
                assertTypes( def, DataType.AbsTime, DataType.RelTime, dt, null );                
                
                for (int i=0;i<4;i++)
                    assertType(def, dt, paramTypes[i], argObjs[i]);
            }            
        });
                
        // Always fails at evaluation with RaveEvaluationException, while bind still checks
        // argument types.
        addBuiltinFunction("scale_time", DataType.RelTime,  new RaveBuiltinFunctionImplementation() {
            public Object eval(Object[] args) throws RaveEvaluationException
            {                
                throw new RaveEvaluationException("Have some spare time? Please implement 'scale_time'...");
                
            }

            public void bind(RaveBuiltinFunction def, RaveObject parent, RulesetInstance ctx, 
                    DataType[] paramTypes, RaveObject[] argObjs ) throws RaveException 
            {
                // Arguments come in triples. The first triple is AbsTime, AbsTime, Int and every
                // later triple is RelTime, RelTime, Int; six arguments mean one triple of each
                // kind. Count errors are thrown as IllegalArgumentException rather than through
                // the assert helpers. Four arguments pass the at-least-3 test but fail the
                // multiple-of-3 test, while two arguments, or a null array, give the at-least-3
                // message.
                if (paramTypes != null && paramTypes.length >= 3)
                {
                    if (paramTypes.length % 3 != 0)
                        throw new IllegalArgumentException("'scale_time' requires a multiple of 3 arguments.");

                    assertType( def, DataType.AbsTime, paramTypes[0], argObjs[0] );
                    assertType( def, DataType.AbsTime, paramTypes[1], argObjs[1] );
                    assertType( def, DataType.Int,     paramTypes[2], argObjs[2] );

                    for (int i = 3; i < paramTypes.length; i += 3)
                    {
                        assertType( def, DataType.RelTime, paramTypes[i],    argObjs[i] );
                        assertType( def, DataType.RelTime, paramTypes[i +1], argObjs[i +1] );
                        assertType( def, DataType.Int,     paramTypes[i +2], argObjs[i +2] );
                    }
                }
                else
                    throw new IllegalArgumentException("'scale_time' requires at least 3 arguments.");
            }            
        });
        
        // Evaluates to the same constant string for every call, whatever its arguments. Bind
        // accepts an AbsTime or RelTime, a String, and an optional second String.
        addBuiltinFunction("format_time", DataType.String,  new RaveBuiltinFunctionImplementation() {
            public Object eval(Object[] args) throws RaveEvaluationException
            {
                return "<format_time>";
            }

            public void bind(RaveBuiltinFunction def, RaveObject parent, RulesetInstance ctx, 
                    DataType[] paramTypes, RaveObject[] argObjs ) throws RaveException 
            {
                assertCount(def, 2, 3, paramTypes);
                assertTypes( def, DataType.AbsTime, DataType.RelTime, paramTypes[0], argObjs[0] );                
                assertType( def, DataType.String, paramTypes[1], argObjs[1] );  
                if (paramTypes.length > 2)
                    assertType( def, DataType.String, paramTypes[2], argObjs[2] );                      
            }            
        });
        // Returns the first argument's text via toString, so 42L gives "42". Bind requires an Int
        // then a String.
        addBuiltinFunction("format_int", DataType.String,  new RaveBuiltinFunctionImplementation() {
            public Object eval(Object[] args) throws RaveEvaluationException
            {
                return args[0].toString();
            }

            public void bind(RaveBuiltinFunction def, RaveObject parent, RulesetInstance ctx, 
                    DataType[] paramTypes, RaveObject[] argObjs ) throws RaveException 
            {
                assertCount(def, 2, paramTypes);
                assertType( def, DataType.Int, paramTypes[0], argObjs[0] );                
                assertType( def, DataType.String, paramTypes[1], argObjs[1] );                      
            }            
        });

        // Evaluates to the first argument unless it is null (void), in which case it evaluates to
        // the second. isVoidy returns the second argument's void flag, so the result can be void
        // only when the fallback is.
        addBuiltinFunction("default", new RaveBuiltinFunctionImplementation() {
            public Object eval(Object[] args)
            {
                if (args[0] == null)
                    return args[1];
                return args[0];
            }

            @Override
            public Boolean isVoidy(Boolean[] voidArgs)
            {
                return voidArgs[1];
            }

            public void bind(RaveBuiltinFunction def, RaveObject parent, RulesetInstance ctx, 
                    DataType[] paramTypes, RaveObject[] argObjs ) throws RaveException 
            {
                assertCount(def, 2, paramTypes);                
                
                // The return type is the first known argument type. (Int, Unknown) gives Int,
                // (Unknown, String) gives String, and both Unknown leaves Unknown.
                DataType rt = paramTypes[0];
                if (rt == DataType.Unknown)
                    rt = paramTypes[1];
                
                // Two known but different types, such as Int and String, are rejected with a
                // parser error carrying the parent's file name.
                if (paramTypes[0] != paramTypes[1] && paramTypes[0] != DataType.Unknown 
                        && paramTypes[1] != DataType.Unknown)
                    throw new RaveParserException(parent.getFileName(), parent, "Arguments must be of the same type");
                
                setReturnType(parent, ctx, rt);                
            }            
        });
    }
    
    /**
     * Registers functions that take and return the right types but evaluate by passing an argument
     * through, and report a possibly-void result. They share the function map with the ordinary
     * builtins.
     */
    private void addPseudoBuiltins()
    {
        // Pseudo-builtins

        class KeyedTime extends RaveBuiltinFunctionImplementation {
            /**
             * The station's own time needs the host's station data, so the time is returned as given.
             */
            public Object eval(Object[] args)
            {
                // Requires a String station then an AbsTime, and evaluates to that AbsTime
                // unchanged.
                return args[1];
            }

            @Override
            public void bind(RaveBuiltinFunction def, RaveObject parent,
                    RulesetInstance ctx, DataType[] paramTypes, RaveObject[] argObjs)
                            throws RaveException
            {
                assertCount(def, 2, paramTypes);
                assertType(def, DataType.String, paramTypes[0], argObjs[0]);
                assertType(def, DataType.AbsTime, paramTypes[1], argObjs[1]);
            }
            
            @Override
            public Boolean isVoidy(Boolean[] voidArgs)
            {
                return true;
            }
        }
        
        
        // Both names use separate instances of the same implementation, so local and UTC variants
        // currently evaluate identically.
        addBuiltinFunction("station_localtime", DataType.AbsTime, new KeyedTime() );
        addBuiltinFunction("station_utctime", DataType.AbsTime, new KeyedTime() );
        
        class KeyedString extends RaveBuiltinFunctionImplementation {
            /**
             * The station's country needs the host's station data, so the station is returned as
             * given, and a void station gives a void result.
             */
            public Object eval(Object[] args)
            {
                return args[0];
            }

            @Override
            public void bind(RaveBuiltinFunction def, RaveObject parent,
                    RulesetInstance ctx, DataType[] paramTypes, RaveObject[] argObjs)
                            throws RaveException
            {
                // Requires exactly one String argument.
                assertCount(def, 1, paramTypes);
                assertType(def, DataType.String, paramTypes[0], argObjs[0]);
            }
            
            @Override
            public Boolean isVoidy(Boolean[] voidArgs)
            {
                return true;
            }
        }
        
        addBuiltinFunction("station_country", DataType.String, new KeyedString() );
    }
    
    private void addBuiltinKeywords()
    {
        // Registers origsuffix as a String keyword at ATOM level; lookup returns it only when no
        // function of that name exists.
        keywords.put("origsuffix", 
                new RaveKeyword("", "origsuffix", DataType.String, RaveLevel.ATOM, false, true));
    }

    /**
     * Private, so tables are built only through get. Ordinary builtins go in before
     * pseudo-builtins, so a pseudo-builtin with the same name would replace the ordinary one in
     * the shared map.
     */
    private RaveBuiltins( ProductType product ) {
        addBuiltinFunctions();
        // Pseudo-builtins
        addPseudoBuiltins();
        addBuiltinKeywords();
    }
    
    /**
     * Returns the function definition when the name is registered as one, otherwise the keyword
     * definition, otherwise null; lookup("origsuffix") misses the function map and returns the
     * keyword.
     */
    public RaveDefinition lookup( String name )
    {
        RaveDefinition def = functions.get(name);
        if (def != null)
            return def;
        def = keywords.get(name);
        return def;
    }

    /**
     * Creates a new table of builtins for the given product.
     */
    public static RaveBuiltins get( ProductType product )
    {
        // Every call repeats all registrations and returns an independent instance, so changes to
        // one table's package-visible maps do not affect another's.
        return new RaveBuiltins( product );
    }
}
