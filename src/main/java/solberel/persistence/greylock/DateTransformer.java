package solberel.persistence.greylock;

import java.util.Date;

/**
 * <p>Title: DateTransformer.java</p>
 * <p>Description: This class provides a common set of methods for translating
 * a date into a double and vice versa. This class was provided because
 * different persistence engines have different ways they handle dates.
 * </p>
 *
 */
public class DateTransformer
{
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000, which fits in an int.
     */
    public static final int MILLS_IN_DAY = 24 * 60 * 60 * 1000; // need millis
    /**
     * Default Constructor
     */
    public DateTransformer()
    {

    }

    /**
     * Converts a date into the number of days since the epoch, with the
     * part of the current day as the fraction.
     * @param date the date to be translated to a double.
     * @return double which represents the date and time.
     */
    public static double getDateDouble(Date date)
    {
        long totalmills = date.getTime();
        long days = totalmills / MILLS_IN_DAY;
        double millis = totalmills % MILLS_IN_DAY;
        // Example: 129,600,000 ms gives 1 day plus 43,200,000 / 86,400,000, which is 1.5. For
        // negative times the quotient and remainder are both negative, so the sum still equals
        // millis divided by the day length.
        double result = days + (totalmills % (double)MILLS_IN_DAY) / (double)MILLS_IN_DAY;
        return result;
    }

    /**
     * This fuction reverses the actions of getDateDouble and returns
     * the milliseconds since the epoch.
     * @param date double that represents the date stored as days.partialday.
     * @return the date in milliseconds.
     */
    public static long getDateLong(double date)
    {

        // Example: 1.5 * 86,400,000 = 129,600,000. The product is rounded to the nearest
        // millisecond, so a slightly low double does not lose a millisecond.
        long result = Math.round(date * MILLS_IN_DAY);
        return result;
    }

    /**
     * This function is the same as getDateLong except that it
     * returns a data object.
     * @param date the double to be translated into a date object in memory.
     * @return Date that is transformed from a double.
     */
    public static Date getDate(double date)
    {
        return new Date(getDateLong(date));
    }

    /**
     * Prints a round trip next to the original milliseconds for comparison.
     */
    public static void main(String[] args)
    {
        Date dt = new Date();
        double d = getDateDouble(dt);
        System.out.println("ROBINS GUESSS:   - " + (long)(d * MILLS_IN_DAY));
        System.out.println("DATE HAS:        - " + dt.getTime());
        System.out.println("CASEYS GUESSS:   - " + getDateLong(d));
    }
}
