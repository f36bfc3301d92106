/*
 * Holds one position fix as public fields that the sole constructor sets all at once, so the NaN
 * initial values are replaced by whatever the caller passes.
 */
package unnamed;

/**
     * A GPS location fix, with data.
 */
public final class LocationFix {
    public double latitude = 0;
    public double longitude = 0;
    public float altitude = Float.NaN;
    public float horizontalAccuracy = Float.NaN;
    public float verticalAccuracy = Float.NaN;
      
    public LocationFix(double lat, double lon, float alt, float horAcc, float verAcc) 
    {
    	latitude = lat;
    	longitude = lon;
    	altitude = alt;
    	horizontalAccuracy = horAcc;
    	verticalAccuracy = verAcc;
    }
}
