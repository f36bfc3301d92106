package unnamed;

/**
 * A time of day (sunrise, twilight, moonrise...) or a duration (the ETA to the target landmark),
 * shown in hours and minutes.
 */
public final class ElapsedFormat {

    private int hours;
    private int minutes;

    /**
     * A time of day. The seconds are below the shown precision and are not kept.
     */
    public ElapsedFormat(int hours, int minutes, double seconds) {
        this.hours = hours;
        this.minutes = minutes;
    }

    /**
     * A duration in milliseconds, cut to whole minutes.
     */
    public ElapsedFormat(long millis) {
        long totalMinutes = millis / 60000;
        hours = (int)(totalMinutes / 60);
        minutes = (int)(totalMinutes % 60);
    }

    /** Time of day as HH:MM, e.g. 06:05 */
    public final String toString() {
        return NumberFormatter.padInteger("" + hours, 2) + ":" + NumberFormatter.padInteger("" + minutes, 2);
    }

    /** Duration as hours and minutes, e.g. 1h05m */
    public final String format() {
        return hours + "h" + NumberFormatter.padInteger("" + minutes, 2) + "m";
    }
}
