package unnamed;

// POJO class for storing coordinates and timestamps 

public final class PositionSample
{
    public double latitude;
    public double longitude;
    public long startTime;
    public double speed;
    public double course;
    public long endTime;
    public float accuracy;
    
    /**
     * The speed argument is not used; speed and course start at 0. endTime equals startTime, so
     * elapsedSeconds is 0 until endTime moves.
     */
    public PositionSample(MainCanvas map, double latitude, double longitude, long timestamp, float speed, float accuracy) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.startTime = timestamp;
        this.speed = 0.0;
        this.course = 0.0;
        this.endTime = timestamp;
        this.accuracy = accuracy;
    }
    
    // Total sample time in seconds
    public final double elapsedSeconds() {
        // Converts milliseconds to seconds: 2500 ms gives 2.5.
        return (this.endTime-this.startTime)/1000.0;
    }
}
