package unnamed;

/**
     * A GPS location fix, with data.
 */
public final class LocationFix {
    public double latitude = 0;
    public double longitude = 0;
    public float speed = Float.NaN;
    public float heading = Float.NaN;
    public float accuracy = Float.NaN;
      
    /**
     * The only constructor sets every field, so the initial defaults are never seen.
     */
    public LocationFix(double lat, double lon, float spd, float hdg, float acc) 
    {
    	latitude = lat;
    	longitude = lon;
    	speed = spd;
    	heading = hdg;
    	accuracy = acc;
    }
}
