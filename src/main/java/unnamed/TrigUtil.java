/*
 * Static trigonometric helpers built on Math, taking angles in radians.
 */
package unnamed;

// Common trigonometric functions

public final class TrigUtil
{
    public static double sinSquared(double theta)
    {
        return Math.sin(theta) * Math.sin(theta);
    }

    public static double tanSquared(double theta)
    {
        return Math.tan(theta) * Math.tan(theta);
    }

    public static double secant(double theta)
    {
        // Grows without bound as cosine nears zero.
        return 1 / Math.cos(theta);
    }
}
