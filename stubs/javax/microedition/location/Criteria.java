/*
 * Stand-in for JSR-179 javax.microedition.location.Criteria: the requirements a caller sets.
 * The GPS stand-in meets every one of them, so only the speed-and-course flag is read back.
 */
package javax.microedition.location;

public class Criteria {

    public static final int NO_REQUIREMENT = 0;

    private boolean costAllowed = true;
    private int horizontalAccuracy = NO_REQUIREMENT;
    private int verticalAccuracy = NO_REQUIREMENT;
    private int responseTime = NO_REQUIREMENT;
    private int powerConsumption = NO_REQUIREMENT;
    private boolean speedAndCourseRequired;
    private boolean altitudeRequired;
    private boolean addressInfoRequired;

    public void setCostAllowed(boolean costAllowed) { this.costAllowed = costAllowed; }

    public void setHorizontalAccuracy(int accuracy) { horizontalAccuracy = accuracy; }

    public void setVerticalAccuracy(int accuracy) { verticalAccuracy = accuracy; }

    public void setPreferredResponseTime(int time) { responseTime = time; }

    public void setPreferredPowerConsumption(int level) { powerConsumption = level; }

    public void setSpeedAndCourseRequired(boolean required) { speedAndCourseRequired = required; }

    public boolean isSpeedAndCourseRequired() { return speedAndCourseRequired; }

    public void setAltitudeRequired(boolean required) { altitudeRequired = required; }

    public void setAddressInfoRequired(boolean required) { addressInfoRequired = required; }
}
