package unnamed;

// POJO class for storing coordinates and timestamps 

public final class PositionSample
{
    public double latitude;
    public double longitude;
    public long startTime;
    // bearing in degrees and distance in km from this sample to the newest fix
    public double bearing;
    public double distance;
    public long endTime;
    public float altitude;
    
    /**
     * The accuracy argument is not used; bearing and distance start at 0. endTime equals
     * startTime, so elapsedSeconds is 0 until endTime moves.
     */
    public PositionSample(MainCanvas map, double latitude, double longitude, long timestamp, float accuracy, float altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.startTime = timestamp;
        this.bearing = 0.0;
        this.distance = 0.0;
        this.endTime = timestamp;
        this.altitude = altitude;
    }
    
    // Total sample time in seconds
    public final double elapsedSeconds() {
        // Converts milliseconds to seconds: 2500 ms gives 2.5.
        return (this.endTime-this.startTime)/1000.0;
    }
}
