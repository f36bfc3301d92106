/*
 * Stand-in for JSR-179 javax.microedition.location.Criteria: the requirements a caller sets.
 * The GPS stand-in meets every one of them, so only the speed-and-course flag is kept and read back.
 */
package javax.microedition.location;

public class Criteria {

    public static final int NO_REQUIREMENT = 0;

    private boolean speedAndCourseRequired;

    public void setCostAllowed(boolean costAllowed) { }

    public void setHorizontalAccuracy(int accuracy) { }

    public void setVerticalAccuracy(int accuracy) { }

    public void setPreferredResponseTime(int time) { }

    public void setPreferredPowerConsumption(int level) { }

    public void setSpeedAndCourseRequired(boolean required) { speedAndCourseRequired = required; }

    public boolean isSpeedAndCourseRequired() { return speedAndCourseRequired; }

    public void setAltitudeRequired(boolean required) { }

    public void setAddressInfoRequired(boolean required) { }
}
