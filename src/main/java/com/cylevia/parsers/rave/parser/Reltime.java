/*
 * Holds a signed duration as a whole number of minutes, parsed from and printed as h:mm; ordering,
 * equality and hashing all use that minute count.
 */
package com.cylevia.parsers.rave.parser;

/**
 * The Class Reltime represents a time duration normally written as
 * h:mm.
 * 
 * 
 */
public class Reltime implements Comparable<Reltime> {
	public long totalMinutes;

	public Reltime(String s) {
		int idx = s.indexOf(':');
		if (idx < 0) {
			totalMinutes = Long.parseLong(s);
		} else {
			// E.g. "-1:30": the minutes 30 become -30, then 60 * -1 is added, giving -90. Negating
			// the minutes also keeps the sign for "-0:30", whose hour part parses as 0.
			totalMinutes = Long.parseLong(s.substring(idx + 1));
			// A leading sign applies to the whole duration, minutes included
			if (s.startsWith("-"))
				totalMinutes = -totalMinutes;
			totalMinutes += 60 * Long.parseLong(s.substring(0, idx));
		}
	}

	public Reltime(long minutes) {
		totalMinutes = minutes;
	}

	@Override
	public String toString() {
		String mins = Long.toString(Math.abs(totalMinutes) % 60);
		if (mins.length() == 1)
			mins = "0" + mins;
		String sign = totalMinutes < 0 ? "-" : "";
		// Division truncates toward zero, so -90 prints as -1:30 and 5 prints as 0:05.
		return sign + Long.toString(Math.abs(totalMinutes/60)) + ":" + mins;
	}

	public int compareTo(Reltime o) {
		return Long.valueOf(totalMinutes).compareTo(o.totalMinutes);
	}

	@Override
	public boolean equals(Object obj) {
		if(obj instanceof Reltime) {
			if(((Reltime) obj).totalMinutes == totalMinutes) {
				return true;
			}
			return false;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(totalMinutes);
	}
	
	public long longValue() {
		return totalMinutes;
	}
}
