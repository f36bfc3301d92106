/*
 * Stand-in for JSR-179 javax.microedition.location.QualifiedCoordinates: coordinates with
 * horizontal and vertical accuracy in metres (NaN when unknown).
 */
package javax.microedition.location;

/**
 * Keeps the two accuracies; the constructor passes them through the setters, so a negative one
 * throws and NaN passes.
 */
public class QualifiedCoordinates extends Coordinates {

    private float horizontalAccuracy;
    private float verticalAccuracy;

    public QualifiedCoordinates(double latitude, double longitude, float altitude,
            float horizontalAccuracy, float verticalAccuracy) {
        super(latitude, longitude, altitude);
        setHorizontalAccuracy(horizontalAccuracy);
        setVerticalAccuracy(verticalAccuracy);
    }

    public float getHorizontalAccuracy() { return horizontalAccuracy; }

    public float getVerticalAccuracy() { return verticalAccuracy; }

    public void setHorizontalAccuracy(float accuracy) {
        if (accuracy < 0) throw new IllegalArgumentException("accuracy " + accuracy);
        horizontalAccuracy = accuracy;
    }

    public void setVerticalAccuracy(float accuracy) {
        if (accuracy < 0) throw new IllegalArgumentException("accuracy " + accuracy);
        verticalAccuracy = accuracy;
    }
}
