package unnamed;

import welviZo.UTMmidlet;

/**
 * A proximity alarm function, triggered when within 30 seconds
 * from a named point.
 * 
 */
public final class ProximityAlarm {
    /** Latitude of point of interest */
    public double latitude = 0;
    /** Longitude of point of interest */
    public double longitude = 0;
    /** Altitude of point of interest in metres */
    public float altitude = 0;
    /** Name of point of inteest */
    public String name = "";
    /** True if the alarm should froce the alarm to sound */
    public boolean approaching = false;

    private boolean alarmTriggered = false;
    private GeoPoint landmark = null;
    public double distance = 1000;
    public double bearing = 0;
    private UTMmidlet midlet;
		
	/** Clear attributes to blank */
    public ProximityAlarm(UTMmidlet parent) 
    {
        // reset never touches midlet, so it can run before midlet is assigned.
        clearTarget();
        midlet = parent;
    }

    public final void clearTarget() 
    {
    	latitude = 0;
        longitude = 0;
        altitude = 0;
        name = "";
        approaching = false;
        alarmTriggered = false;
        landmark = null;
        distance = 1000;
        bearing = 0;
    }
        
	/**
	 * Sets the landmark for the alarm, name may be blank.
	 *	@param landmarkName	Name of the point.
	 *  @param landmarkAltitude	Altitude of the point, kept for the KML file.
	 */
    public final void setTarget(double lat, double lon, float landmarkAltitude, String landmarkName)
    {
        latitude = lat;
        longitude = lon;
        altitude = landmarkAltitude;
        // Concatenating with "" turns a null name into the text "null", so hasName then returns
        // true.
        name = "" + landmarkName;
        landmark = null;
        landmark = new GeoPoint(latitude,longitude);
    }

    /** True if a landmark was set */
    public final boolean hasName() 
    {
    	if (!name.equals("")) 
    	{
        	return(true);
    	} else 
    	{
    		return(false);
    	}
    }
    	
    /** Return distance to landmark from given point */
    public final double distanceFrom(double latitude, double longitude) 
    {
    	GeoPoint here = new GeoPoint(latitude,longitude);
    	// Needs setLandmark first, because after reset landmark is null. This also updates the
    	// public distance and bearing fields.
    	distance = here.distanceTo(landmark);
    	bearing = here.bearingTo(landmark);
    	return(distance);
    }
    	
    /** Set th alarm to sound when 30 seconds from destination */
    public final void enableAlarm() 
    {
    	// Clearing alarmTriggered lets takeAlarmTrigger report the next approach once more.
    	applyProxAlarm(true);
    	alarmTriggered = false;
    }
    
    /** Cancel silencing of proximity alarm when in area */
    public final void disableAlarm() 
    {
    	applyProxAlarm(false);
    }
    
    /** Returns true if alarm should sound */
    public final boolean checkProximity(double lat, double lon, float alarmSpeed) 
    {
        GeoPoint check = new GeoPoint(lat,lon);
        distance = check.distanceTo(landmark);
        bearing = check.bearingTo(landmark);
        // The range is in kilometres. Below 3.5 m/s or with unknown speed it stays 0.105; at 10
        // m/s it is 10*30/1000 = 0.3, the distance covered in 30 seconds.
        double alarmRange = 0.105;
        if (!Float.isNaN(alarmSpeed) && alarmSpeed > 3.5f) {
        	alarmRange = alarmSpeed * 30.0 / 1000.0;
        }
            // m/sec x 30 x 1/1000
        if (distance < alarmRange) 
        {
            approaching = true;
        } 
        else {
            approaching = false;
        }
        return(approaching);
    }
    
    /** An appropropriate message to accompany the sound alarm alert */
    public final String getAlarmPrompt() 
    {
        String message = "Sound alarm when near this landmark?"; 
        if (midlet.getTimeoutAlarmFlag() == true) 
        {
        	message = message + " Timeout alarm silenced until near.";
        }
        return(message);
    }
    
    /** Reports once that the alarm should be triggered */
    public final boolean takeAlarmTrigger() 
    {
    	boolean alarm = false;
    	// True only on the first call while nearby; later calls return false until arm or reset
    	// clears the flag.
    	if ((!alarmTriggered) && approaching)
    	{
    		alarm = true;
    		alarmTriggered = true;
    	}
   		return(alarm);
    }
    
    		
    /** True if alarm should be triggered */
    public final boolean shouldSoundAlarm() 
    {
        boolean sound = false;
        // With a named landmark and the alarm on, it sounds only once triggered and no longer
        // nearby; otherwise it always sounds.
        if (hasName() && isProxAlarmSet() == true) 
        {
            if (approaching == true) 
            {
            	sound = false; // already triggered
            }
            else if (alarmTriggered == true) 
            {
            	sound = true;
            }
        } 
        else 
        {
            sound = true; // no alarm so should sound
        }
        return(sound);
    }
    	
    /** True if the proximity alarm should sound when nearby */
    public final boolean isProxAlarmSet() 
    {
    	return(midlet.getProxAlarm());
    }
    
    private void applyProxAlarm(boolean state) 
    {
    	midlet.setProxAlarm(state);
    }

}
