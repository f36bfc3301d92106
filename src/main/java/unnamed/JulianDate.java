/*
 * Converts a Calendar's date and time-of-day fields, read in the Calendar's own time zone, into a
 * Julian day with a day fraction, and into a modified Julian day by subtracting a fixed offset.
 */
package unnamed;

import java.util.Calendar;

// Julian date calculations, including the time of day

public final class JulianDate
{
    public static double julianDay(Calendar date)
    {
        int year = date.get(Calendar.YEAR);
        // Calendar months are zero-based, so January becomes 1.
        int month = date.get(Calendar.MONTH) + 1;
        int day = date.get(Calendar.DAY_OF_MONTH);
        int hour = date.get(Calendar.HOUR_OF_DAY);
        int minute = date.get(Calendar.MINUTE);
        int second = date.get(Calendar.SECOND);
        
        // Fraction of the day that has passed
        double fract;
                // Milliseconds are dropped; 18:00:00 gives 18 / 24 = 0.75.
                fract = hour+((minute+(second/(double)60))/(double)60);
                fract/=(double)24;
        
        // Compute the julian date          
        double jd = (367 * year) -
                    Math.floor( (7 * (year + Math.floor( (month + 9) / 12.0) ) ) / 4.0) +
                    Math.floor( (275 * month) / 9.0 ) +
                    day + fract + 1721013.5;
                    
        // Dividing the value by its own magnitude gives ±1, so this subtracts 0.5 from March 1900
        // on (100·year + month above 190002.5) and adds 0.5 before that.
        jd -= 0.5 * (100 * year + month -190002.5)/Math.abs(100 * year + month - 190002.5);
        jd += 0.5;
        return jd;
    }

    public static double modifiedJulianDay(Calendar date)
    {
        return julianDay(date) - 2400000.5;
    }
}
