/*
 * Holds an absolute moment as whole minutes from a fixed origin, and does all calendar work in a
 * UTC Calendar so that no daylight-saving shifts occur. Values come from text such as "15Mar2021
 * 08:30", from calendar fields, from a Date or from raw minutes, and getCalendar turns the count
 * back into fields. Rounding snaps to Reltime multiples or to week, month and year starts, and the
 * add helpers step by calendar units.
 */
package com.cylevia.parsers.rave.parser;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class Abstime implements Comparable<Abstime> {
    /**
     * Minutes since the origin, in UTC; moments before the origin are negative.
     */
    public long totalMinutes;

    /** Date origin in ms since 1970. 01Jan1986 - Wednesday 1st January 1986. */
    private static final long DATEORIGIN = 504921600000L;
    /**
     * Index 0 to 11 matches Calendar.MONTH, so this one table serves both case-insensitive parsing
     * and printing.
     */
    private static final String[] MONTHS = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };
    private static final TimeZone utc = TimeZone.getTimeZone("UTC");

    public Abstime(String s) {
        this(s, null, "", 0);
    }

    /**
     * Accepts day-first text such as "15Mar2021" or "15 mar 21 08:30" and month-first text such as
     * "Mar 15 2021", each with an optional trailing "hh:mm". Any rejected shape raises
     * IllegalArgumentException.
     */
    public Abstime(String s, Ruleset rst, String fileName, int line) {
        int idx1, idx2, idx3;
        for (idx2 = 0; idx2 < s.length() && Character.isWhitespace(s.charAt(idx2)); idx2++);
        for (idx1 = idx2; idx1 < s.length() && Character.isDigit(s.charAt(idx1)); idx1++);
        if (idx1 == s.length())
            throw new IllegalArgumentException("Invalid date format '" + s + "'");
    
        int day = -1;
        long timeOfDay = 0;
        if (idx1 > idx2)
        {
            day = Integer.parseInt(s.substring(idx2, idx1));
        }
        for (; idx1 < s.length() && Character.isWhitespace(s.charAt(idx1)); idx1++);
        for (idx2 = idx1; idx2 < s.length() && Character.isLetter(s.charAt(idx2)); idx2++);
        // A month name is required and must be followed by more text, because a year still has to
        // come.
        if (idx2 == idx1 || idx2 == s.length())
            throw new IllegalArgumentException("Invalid date format '" + s + "'");
        String mon = s.substring(idx1, idx2);
        for (; idx2 < s.length() && Character.isWhitespace(s.charAt(idx2)); idx2++);
        for (idx3 = idx2; idx3 < s.length() && Character.isDigit(s.charAt(idx3)); idx3++);
        // No leading day was read, so the first number after the month is the day and the next one
        // is the year.
        if (day < 0) {
            if (idx3 == idx2) {
                throw new IllegalArgumentException("Invalid date format '" + s + "'");
            }
            day = Integer.parseInt(s.substring(idx2, idx3));
            for (idx2 = idx3; idx2 < s.length() && Character.isWhitespace(s.charAt(idx2)); idx2++);
            for (idx3 = idx2; idx3 < s.length() && Character.isDigit(s.charAt(idx3)); idx3++);
        }
        int yr = Integer.parseInt(s.substring(idx2, idx3));
        // Two-digit years pivot at 86: 85 becomes 2085 and 86 becomes 1986.
        if (yr < 100) {
            if (yr < 86)
                yr += 2000;
            else
                yr += 1900;
        }
        for (; idx3 < s.length() && Character.isWhitespace(s.charAt(idx3)); idx3++);
        if (idx3 < s.length()) {
            // The hour runs from here to the colon, so a colon at this very position means an
            // empty hour and is rejected.
            idx1 = s.indexOf(':', idx3);
            if (idx1 <= idx3) {
                throw new IllegalArgumentException("Invalid time format in date '" + s + "'");
            }
            for (idx2 = idx1; idx2 < s.length() && !Character.isWhitespace(s.charAt(idx2)); idx2++);
            // Minutes run from after the colon to the next whitespace. For example, "08:30" gives
            // 60 * 8 + 30 = 510, which is added to midnight of the date.
            timeOfDay = (60 * Long.parseLong(s.substring(idx3, idx1))) + Long.parseLong(s.substring(idx1 + 1, idx2));
        }
        if (day < 1 || day > 31) {
            throw new IllegalArgumentException("Invalid date format '" + s + "'");
        }
        int m = 0;
        for (int i = 0; i < 12; i++) {
            if (MONTHS[i].equalsIgnoreCase(mon)) {
                m = i + 1;
                break;
            }
        }
        if (m == 0) {
            throw new IllegalArgumentException("Invalid date format '" + s + "'");
        }
        try {
            // getMinutes uses a non-lenient Calendar, so a date such as 31Feb throws and is
            // reported here as an invalid date.
            totalMinutes = Abstime.getMinutes(yr, m, day, 0, 0) + timeOfDay;
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid date '" + s + "'");
        }
    }

    public Abstime(long totalMinutes)
    {
        this.totalMinutes = totalMinutes;
    }
    
    public Abstime(int year, int month, int day, int hour, int minute)
    {
        totalMinutes = Abstime.getMinutes(year, month, day, hour, minute);
    }
    public Abstime(int year, int month, int day)
    {
        totalMinutes = Abstime.getMinutes(year, month, day, 0, 0);
    }
    
    /**
     * Without isUTC the instant is kept as is. With isUTC the JVM's local offset is added, so the
     * count reads as local wall-clock time: in a zone at UTC+2, getTimezoneOffset returns -120 and
     * 120 minutes are added. The division drops seconds and milliseconds.
     */
    public Abstime(Date date, boolean isUTC) {
        if (!isUTC) {
            totalMinutes = (date.getTime() - DATEORIGIN) / 60000;
        } else {
            totalMinutes = -date.getTimezoneOffset() + (date.getTime() - DATEORIGIN) / 60000;
        }
    }
    
    protected Abstime(Calendar cal)
    {
        totalMinutes = (cal.getTimeInMillis() - DATEORIGIN) / 60000;
    }


    /**
     * Takes a 1-based month. clear() zeroes seconds and milliseconds, and non-lenient mode makes
     * out-of-range fields throw when the time is computed.
     */
    static long getMinutes(int y, int m, int d, int h, int min) {
        Calendar c = Calendar.getInstance(utc);
        c.setLenient(false);
        c.clear();
        c.set(y,m - 1,d,h,min,0);
        return (c.getTimeInMillis() - DATEORIGIN) / 60000;
    }
    
    /**
     * Prints "1Jan1986 00:00" for zero minutes; the day is unpadded and the year has four digits.
     */
    @Override
    public String toString() {
        Calendar c = getCalendar();
        return String.format("%d%s%04d %02d:%02d",c.get(Calendar.DAY_OF_MONTH),MONTHS[c.get(Calendar.MONTH)],c.get(Calendar.YEAR),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }
    
    public Calendar getCalendar() {
        Calendar c = Calendar.getInstance(utc);
        c.setTimeInMillis(totalMinutes * 60000 + DATEORIGIN);
        return c;
    }

    public int compareTo(Abstime o) {
        return Long.valueOf(totalMinutes).compareTo(o.totalMinutes);
    }
    
    /**
     * Uses integer division. For example, with a 1440-minute span, 1500 rounds down to 1440 and up
     * to (1500 + 1439) / 1440 * 1440 = 2880, while exact multiples stay as they are.
     */
    public Abstime round(Reltime to, boolean up) {
        if (up) {
            return new Abstime(((totalMinutes + to.totalMinutes - 1) / to.totalMinutes) * to.totalMinutes);
        } else {
            return new Abstime(totalMinutes / to.totalMinutes * to.totalMinutes);
        }
    }
    /**
     * Returns a Monday at midnight. DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so wd is 0
     * on Monday and 6 on Sunday. Rounding up from anything but Monday 00:00 moves ahead 7 - wd
     * days: a Wednesday has wd 2 and moves 5 days on. Rebuilding from year, month and day drops
     * the time of day.
     */
    public Abstime roundWeek(boolean up)
    {
        Calendar c = getCalendar();
        System.out.println(c.getTime().toString());
        
        // Weeks are counted from Monday to Monday
        int wd = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        if (up && (wd > 0 || c.get(Calendar.HOUR_OF_DAY) >= 1 || c.get(Calendar.MINUTE) >= 1))
            c.add(Calendar.DAY_OF_MONTH,7 - wd);
        else
            c.add(Calendar.DAY_OF_MONTH, -wd);
        int y = c.get(Calendar.YEAR);
        int m = c.get(Calendar.MONTH) + 1;
        int d = c.get(Calendar.DAY_OF_MONTH);
        return new Abstime(y,m,d);
    }
    /**
     * Always returns the 1st at midnight. Rounding up moves to the next month even when the value
     * is already on the 1st at midnight, and December rolls over to January of the next year.
     */
    public Abstime roundMonth(boolean isup) {
        Calendar c = getCalendar();
        int y = c.get(Calendar.YEAR);
        int m = c.get(Calendar.MONTH) + 1;
        if (isup)
            m++;
        
        if (m > 12) {
            m = 1;
            y++;
        }
        return new Abstime(y,m,1);
    }
    
    /**
     * Rounds up only when the value is strictly after 1 January 00:00, so exact year starts are
     * kept.
     */
    public Abstime roundYear(boolean isup) {
        Calendar c = getCalendar();
        int y = c.get(Calendar.YEAR);
        Abstime rv = new Abstime(y,1,1);
        if (isup && rv.totalMinutes < totalMinutes)
            return new Abstime(y + 1,1,1);
        return rv;
    }
    
    /**
     * Calendar.add clamps the day to the target month's length: 29Feb2024 plus one year gives
     * 28Feb2025, and month steps clamp the same way.
     */
    public Abstime addYears(int years) {
        Calendar c = getCalendar();
        c.add(Calendar.YEAR, years);
        return new Abstime(c);
    }
    
    public Abstime addMonths(int months) {
        Calendar c = getCalendar();
        c.add(Calendar.MONTH, months);
        return new Abstime(c);
    }

    public Abstime addWeeks(int weeks) {
        Calendar c = getCalendar();
        c.add(Calendar.WEEK_OF_YEAR, weeks);
        return new Abstime(c);
    }
    
    /**
     * Every UTC day is 1440 minutes long, so plain arithmetic matches the calendar here.
     */
    public Abstime addDays(int days) {
        return new Abstime(totalMinutes + days * 60 * 24);
    }

    public Reltime getTimeOfWeek() {
        return new Reltime(totalMinutes - roundWeek(false).totalMinutes);
    }
    /**
     * Minutes since midnight, found by rounding down to a 1440-minute span.
     */
    public Reltime getTimeOfDay() {
        return new Reltime(totalMinutes - round(new Reltime(1440),false).totalMinutes);
    }
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Abstime)
        {
            if (((Abstime)obj).totalMinutes == totalMinutes)
                return true;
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
