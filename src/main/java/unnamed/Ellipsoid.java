/*
 * Holds an ellipsoid's two semi-axes and derives its squared eccentricity from them in the
 * constructor, with two shared preset instances built from fixed axis lengths.
 */
package unnamed;

// Reference ellipsoid for the Earth 

public final class Ellipsoid
{
    public static final Ellipsoid SPHEROID_AIRY1830 = new Ellipsoid(6377563.396, 6356256.909);
    public static final Ellipsoid SPHEROID_WGS84 = new Ellipsoid(6378137.0, 6356752.3141);
    
    public double semiMajorAxis;  // a
    public double semiMinorAxis;  // b
    public double eccentricitySquared;  // Eccentricity squared

    public Ellipsoid(double semiMajorAxis, double semiMinorAxis)
    {
        this.semiMajorAxis = semiMajorAxis;
        this.semiMinorAxis = semiMinorAxis;
        // Computed as (a² − b²) / a² only here, so assigning an axis field later does not update
        // it.
        this.eccentricitySquared =
            ((semiMajorAxis * semiMajorAxis) - (semiMinorAxis * semiMinorAxis)) /
            (semiMajorAxis * semiMajorAxis);
    }
}
