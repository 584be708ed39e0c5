/*
 * Returns one fixed exam moment as epoch milliseconds, built from a calendar in the default time
 * zone.
 */
package me.lannono.cetscore.utils;

import java.util.Calendar;

public class CetTime {

    public static long getTime() { 
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, 2014);
        // Calendar months count from zero, so 1 here means the second month of the year.
        calendar.set(Calendar.MONTH, 1);
        calendar.set(Calendar.DAY_OF_MONTH, 21);
        calendar.set(Calendar.HOUR_OF_DAY, 9);
        calendar.set(Calendar.MINUTE, 0);
        // The millisecond field is never cleared, so it keeps the current instant's value and
        // results differ by up to 999 ms between calls.
        calendar.set(Calendar.SECOND, 0);
        return calendar.getTimeInMillis();
    }
}
