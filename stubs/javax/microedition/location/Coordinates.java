/*
 * Stand-in for JSR-179 javax.microedition.location.Coordinates, which no registry serves:
 * a point on WGS84 with only the members this MIDlet calls.
 */
package javax.microedition.location;

public class Coordinates {

    private static final double EARTH_RADIUS = 6371008.8; // mean radius in metres

    private double latitude;
    private double longitude;
    private float altitude;

    public Coordinates(double latitude, double longitude, float altitude) {
        setLatitude(latitude);
        setLongitude(longitude);
        this.altitude = altitude;
    }

    public double getLatitude() { return latitude; }

    public double getLongitude() { return longitude; }

    public float getAltitude() { return altitude; }

    public void setLatitude(double latitude) {
        if (Double.isNaN(latitude) || latitude < -90.0 || latitude > 90.0)
            throw new IllegalArgumentException("latitude " + latitude);
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        if (Double.isNaN(longitude) || longitude < -180.0 || longitude >= 180.0)
            throw new IllegalArgumentException("longitude " + longitude);
        this.longitude = longitude;
    }

    public void setAltitude(float altitude) { this.altitude = altitude; }

    /** Great-circle distance in metres (haversine). */
    public float distance(Coordinates to) {
        // Uses the spherical haversine with a mean Earth radius, unlike JSR-179, whose distance
        // follows the WGS84 ellipsoid, so results differ slightly from a phone's.
        double lat1 = Math.toRadians(latitude), lat2 = Math.toRadians(to.latitude);
        double dLat = lat2 - lat1, dLon = Math.toRadians(to.longitude - longitude);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return (float) (2 * EARTH_RADIUS * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h)));
    }
}
