/*
 * Stand-in for JSR-179 javax.microedition.location.Orientation: the phone's compass. Its
 * azimuth is the course of the GPS stand-in's last fix, relative to true north.
 */
package javax.microedition.location;

public class Orientation {

    private final float azimuth;

    private Orientation(float azimuth) {
        this.azimuth = azimuth;
    }

    public static Orientation getOrientation() throws LocationException {
        Location last = LocationProvider.getLastKnownLocation();
        if (last == null || Float.isNaN(last.getCourse())) throw new LocationException("no heading yet");
        return new Orientation(last.getCourse());
    }

    public float getCompassAzimuth() { return azimuth; }

    public boolean isOrientationMagnetic() { return false; }
}
