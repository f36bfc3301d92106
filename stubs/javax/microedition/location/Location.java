/*
 * Stand-in for JSR-179 javax.microedition.location.Location: one fix of the GPS receiver
 * stand-in (see LocationProvider), with its NMEA sentences as extra info.
 */
package javax.microedition.location;

public class Location {

    public static final int MTE_SATELLITE = 0x00000001;
    public static final int MTY_TERMINALBASED = 0x00020000;
    public static final int MTA_UNASSISTED = 0x00080000;

    private final QualifiedCoordinates coordinates;
    private final float speed;
    private final float course;
    private final long timestamp;
    private final String nmea;

    Location(QualifiedCoordinates coordinates, float speed, float course, long timestamp, String nmea) {
        this.coordinates = coordinates;
        this.speed = speed;
        this.course = course;
        this.timestamp = timestamp;
        this.nmea = nmea;
    }

    /** A fix without coordinates is the receiver's "no fix". */
    public boolean isValid() { return coordinates != null; }

    public QualifiedCoordinates getQualifiedCoordinates() { return coordinates; }

    public float getSpeed() { return speed; }

    public float getCourse() { return course; }

    public long getTimestamp() { return timestamp; }

    public int getLocationMethod() { return MTE_SATELLITE | MTY_TERMINALBASED | MTA_UNASSISTED; }

    public String getExtraInfo(String mimetype) {
        if ("application/X-jsr179-location-nmea".equals(mimetype)) return nmea;
        return null;
    }
}
