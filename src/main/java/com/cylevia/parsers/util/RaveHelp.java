/*
 * Maps the names of built-in Rave functions and traversers to help strings. The map is built
 * lazily on the first lookup and only read afterwards. getBuiltinHelp is the single entry point:
 * it synchronizes on the class, fills the map through initHelp if the field is still null, and
 * returns the stored text, or null for a name not in the map. Each text starts with a call
 * signature followed by %s and a newline, so callers receive a template rather than finished text.
 */
package com.cylevia.parsers.util;

import java.util.HashMap;

/**
 * Help texts for built-in Rave functions and traversers, keyed by name.
 */
public class RaveHelp {

  /**
   * Built on first use by getBuiltinHelp, under the class lock, and never rebuilt.
   */
  private static HashMap<String, String> help;
  
  /**
   * Private, so the class serves only as a holder of static lookups and cannot be instantiated
   * from outside.
   */
  private RaveHelp() {
  }

  /**
   * Lookup is an exact, case-sensitive match on the key, so "NMAX" or " nmax" returns null. A null
   * funcName also returns null, because HashMap accepts a null key and none is stored. The %s
   * placeholder in the result is returned unfilled.
   */
  public static synchronized String getBuiltinHelp(String funcName) {
    // Every call takes the class lock, even after the map exists. The null check and initHelp must
    // run under that lock so that two first callers cannot both build and assign a map.
    if (help == null) {
      initHelp();
    }
    // Returns null rather than throwing when the name has no entry, so callers must handle a
    // missing help text.
    return help.get(funcName);
  }
  
  /**
   * Called only from getBuiltinHelp while the class lock is held. Calling it a second time would
   * replace the map with a fresh one holding the same entries.
   */
  private static void initHelp() {
    // The map is assigned to the field before any entries are added; getBuiltinHelp holds the
    // class lock, so no other thread reads it meanwhile.
    help = new HashMap<String, String>();
     // Names that come in pairs, such as nmax and nmin or the round_up and round_down families,
     // are stored as separate keys with the same description, so each name resolves without any
     // aliasing logic. Each key occurs once, and a repeated put would silently overwrite the
     // earlier text.
     help.put("nmax", "nmax(expr1,expr2,...)%s\nReturns the largest/smallest of its arguments (at least two). All data types are supported and all arguments must have the same type.");
      help.put("round_up_month", "round_up_month(abstime)%s\nReturns the given absolute time rounded down/up to the nearest beginning of a month.");
      help.put("format_time", "format_time(time,string[,locale])%s\nAllows a time or a date to be presented as a character string in a flexible way, with provisions made for multiple locales (languages). The function returns a formatted string.");
      help.put("round_up_year", "round_up_year(abstime)%s\nReturns the given absolute time rounded down/up to the nearest beginning of a year.");
      help.put("add_weeks", "add_weeks(abstime,weeks)%s\nReturns the given absolute time plus a number of weeks/months/years. The second argument must be an integer.");
      help.put("add_months", "add_months(abstime,months)%s\nReturns the given absolute time plus a number of weeks/months/years. The second argument must be an integer.");
      help.put("time_of_week", "time_of_week(abstime)%s\nGiven an absolute time returns the relative time since the beginning of the week (the range is 0:00 to 167:59).");
      help.put("overlap", "overlap(start1,end1,start2,end2)%s\nThe arguments must either all be abstime, or all be reltime. The result is reltime. Overlap returns the amount of time that the two intervals [start1,end1] and [start2,end2] overlap.");
      help.put("round_down_month", "round_down_month(abstime)%s\nReturns the given absolute time rounded down/up to the nearest beginning of a month.");
      help.put("default", "default (expr1,expr2)%s\nReturns expr1 if it is not void. If expr1 is void, the function returns expr2.");
      help.put("round_down_week", "round_down_week(abstime)%s\nReturns the given absolute time rounded down/up to the nearest beginning of a week.");
      help.put("sqrt", "sqrt(expr)%s\nsqrt returns the integer square root of a given positive integer. A negative integer will result in a run-time error.");
      help.put("index", "index[(N)]%s\nUsed together with Rave Publisher. Returns the index number of a loop construction in the report language.");
      // Following the order this text gives, with plain integers value 10, limit 4 and offset 1:
      // 10 minus 1 is 9, rounded down to a multiple of 4 is 8, plus 1 is 9.
      help.put("round_down_offset", "round_down_offset(value,limit,offset) %s\nThese functions are similar to round_down and round_up, but take an additional offset into account. They first subtract the offset from the value, round it to the given limit and finally add the offset. This is useful for rounding to a certain time in another time zone. ");
      help.put("abs", "abs(expr)%s\nexpr may be integer or reltime, the result has the same type. Abs returns the absolute value of its argument.");
      help.put("format_int", "format_int(int, format string)%s\nThis function allows an integer to be formatted as a string in a flexible way. The first argument is the integer that is to be formatted into a string. The second argument is the format string that specifies how the integer should be formatted.");
      help.put("round_up_offset", "round_up_offset(value,limit,offset)%s\nThese functions are similar to round_down and round_up, but take an additional offset into account. They first subtract the offset from the value, round it to the given limit and finally add the offset. This is useful for rounding to a certain time in another time zone. ");
      help.put("add_years", "add_years(abstime,years)%s\nReturns the given absolute time plus a number of weeks/months/years. The second argument must be an integer.");
      help.put("locate", "locate(pattern,text[,start])%s\nThe function returns the first position in text where pattern occurs. If pattern does not occur in text, it returns 0, else current position.");
      help.put("round_up", "round_up(value,step)%s\nReturns the given value (integer, reltime or abstime) rounded up/down the nearest multiple of the given step (integer or reltime).");
      help.put("void", "void(data_type)%s\nReturns a void value of the given type.");
      help.put("times_index", "times_index(N)%s\nUsed together with the special built-in times iterator, to get the current count. The argument has the same meaning as for index, but refers to used times iterators instead of report loops.");
      help.put("rule_on", "rule_on(rule_name)%s\nReturns the status of the rule on/off switch. true if the rule is turned on.");
      help.put("scale_time", "scale_time(start,end,scale,start1,end1,scale1,...)%s\nThis function can put different weighting of time during a day, for example to model extra compensation for unsocial working hours during night.");
      help.put("concat", "concat(s1, s2, ..., sn)%s\nReturns a merged string of two or more smaller strings.");
      help.put("substr", "substr(s, start, length)%s\nReturns a part of the string s. start is the start position and length is the number of characters.");
      help.put("round_down", "round_down(value,step)%s\nReturns the given value (integer, reltime or abstime) rounded up/down the nearest multiple of the given step (integer or reltime).");
      help.put("time_of_day", "time_of_day(abstime)%s\nGiven an absolute time returns the relative time since midnight (the range is 0:00 to 23:59). ");
      help.put("length", "length(s)%s\nReturns the number of characters in a string.");
      help.put("nmin", "nmin(expr1,expr2,...)%s\nReturns the largest/smallest of its arguments (at least two). All data types are supported and all arguments must have the same type.");
      help.put("round_up_week", "round_up_week(abstime)%s\nReturns the given absolute time rounded down/up to the nearest beginning of a week.");
      help.put("rule_failure", "rule_failure(name)%s\nReturns true if the specified rule fails for the current object, for example the current duty if it is a duty rule.");
      help.put("round_down_year", "round_down_year(abstime)%s\nReturns the given absolute time rounded down/up to the nearest beginning of a year.");
      // From here on the keys are traverser names. Their texts give only the name before %s, with
      // no argument list, unlike the function entries above.
      help.put("count", "count%s\nUnlike most other traversers, count takes only one argument, namely the level. count returns the number of iterations. count(level(plevel)) is identical to sum(level(plevel),1).");
      help.put("all", "all%s\nThe expression must be boolean and the result is boolean. all returns true if all values are true and any returns true if any value is true.");
      // earliest and latest have no text of their own and only point to first and last, which have
      // separate entries of their own.
      help.put("earliest", "earliest%s\nSynonyms for first and last.");
      help.put("last", "last%s\nThe expression may be of any type. It is evaluated in the context of the first or the last level object within the parent level.");
      help.put("to", "to%s\nThe to transform-traverser requires a one-to-one mapping transform. It goes from a data object in one context to a data object in another context, and does a calculation in that context.");
      help.put("min", "min%s\nThe expression can be of any type and the traverser result is of the same type. max returns the largest and min the smallest value.");
      help.put("max", "max%s\nThe expression can be of any type and the traverser result is of the same type. max returns the largest and min the smallest value.");
      help.put("sum", "sum%s\nThe data type of the expression in trav_expr can be integer or reltime and the traverser result is integer or reltime respectively.");
      help.put("cat", "cat%s\nThe expression must be string and the result is a concatenation of those strings. The concatenated string is built from the first to the last matching object, no matter if the traversal is done forwards or backwards.");
      help.put("next", "next%s\nThe expression may be of any type. It is evaluated for the next level object within the parent level. If no such object exists the result is void.");
      help.put("is_first", "is_first%s\nLike count these only have a level argument. They return true if the current level is the first or last within the parent level.");
      help.put("is_last", "is_last%s\nLike count these only have a level argument. They return true if the current level is the first or last within the parent level.");
      help.put("latest", "latest%s\nSynonyms for first and last.");
      help.put("prev", "prev%s\nThe expression may be of any type. It is evaluated for the next level object within the parent level. If no such object exists the result is void.");
      help.put("avg", "avg%s\nThe data type of the expression in trav_expr can be integer or reltime and the traverser result is integer or reltime respectively.");
      help.put("any", "any%s\nThe expression must be boolean and the result is boolean. all returns true if all values are true and any returns true if any value is true.");
      // The order of these puts has no effect on lookups, since HashMap does not keep insertion
      // order.
      help.put("first", "first%s\nThe expression may be of any type. It is evaluated in the context of the first or the last level object within the parent level.");
  }

}
