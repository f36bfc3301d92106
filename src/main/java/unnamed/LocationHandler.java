package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.location.Coordinates;
import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationException;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.ProximityListener;
import javax.microedition.location.QualifiedCoordinates;

import welviZo.UTMmidlet;

/**
 * Feeds JSR-179 fixes to the map canvas and to the coordinates stored in the midlet. It has two
 * modes: continuous listening through provider, and one-off fetches through singleShotProvider.
 * The listening and fetching flags keep requestFix and startListening from overlapping.
 */
public final class LocationHandler implements LocationListener, ProximityListener
{
    // GUI vars
    private MainCanvas map = null;
    private UTMmidlet midlet;
    
    // JSR-179
    private boolean firstFixSeen = false;
    /**
     * Reset on the first fix and whenever listening starts or stops. It is started on updates
     * while the midlet's timeout alarm flag is on.
     */
    private ExpiringTimer timeoutAlarm = new ExpiringTimer();
    public ProximityAlarm proximityAlarm;
    /**
     * Provider for the continuous mode. It is detached and reset before it is replaced or dropped.
     */
    private LocationProvider provider = null;
    /**
     * Cleared when the provider was found only through a criteria that does not require speed and
     * course. Nothing here sets it back to true.
     */
    public boolean speedCourseSupported = true;
    public boolean listening = false;
    private Location lastLocation = null;
    private LocationProvider singleShotProvider = null;
    
    /**
     * True while a requestFix thread runs. That thread sets it, not the caller.
     */
    public boolean fetching = false;
    /**
     * Set by requestFix and cleared when its fetch ends. The fetch only touches the map while this
     * is true.
     */
    public boolean updateRequested = false;
    
    // JSR-179 settings as seconds
    public int interval = 2;  // fastest period to report location [s]
    /**
     * All three are passed unchanged to setLocationListener. Keep timeout and maxAge no larger
     * than interval: JSR-179 rejects other values with IllegalArgumentException, and
     * startListening reports that as position not found.
     */
    public int timeout = 1;  // timeout to acquire new location [s]
    public int maxAge = 2;   // maximum cached age allowed [s]
    
    public LocationHandler (UTMmidlet myMidlet)
    {
        this.midlet = myMidlet;
        
        // init alarm objects
        proximityAlarm = new ProximityAlarm(this.midlet);
        
        // Built after midlet is set, since the canvas is handed both this handler and the midlet.
        map = new MainCanvas(this, this.midlet);
    }
    
    // Shows the stored position on the map
    public final void showLastPosition(boolean goOnline)
    {
        // Only coordinates and time are stored, so speed and heading are passed as NaN. With
        // goOnline, listening also starts; startListening does nothing if already listening or
        // fetching.
        QualifiedCoordinates cord = new QualifiedCoordinates(midlet.getCoordStoreLat(), midlet.getCoordStoreLng(),
        midlet.getCoordStoreAlt(), midlet.getCoordStoreHorAcc(), midlet.getCoordStoreVerAcc());
        
        map.updatePosition(cord, Float.NaN, Float.NaN, 
        midlet.getTimeStore(), false, null);
        
        UTMmidlet.getDisplay().setCurrent(map);
        
                    if (goOnline){
        
            map.repaint();
            
            // Start if not running
            startListening();
        }
    }
    
    // ------------ JSR-179 ------------
    public final void locationUpdated(
        LocationProvider provider,
        final Location loc)
    {
        long chk = System.currentTimeMillis();
        
        // Only the first fix of this handler resets the timeout alarm. Later fixes leave it to the
        // checks further down.
        if (!firstFixSeen) {
            firstFixSeen = true;
            timeoutAlarm.reset();
        }
        
        if (map != null) {
        
            // Handle the new location on a separate thread
            new Thread() {
                // Work runs off the provider's callback thread so the callback returns at once.
                // Several updates can therefore be handled at the same time and finish out of
                // order.
                public final void run()
                {
                    // A null or invalid location counts as a lost fix and goes to the else branch.
                    if (loc != null && loc.isValid()) {
                    
                        QualifiedCoordinates c = loc.getQualifiedCoordinates();
                        float speed = loc.getSpeed();
                        float heading = loc.getCourse();
                        long t = loc.getTimestamp();

                        // A fix moves the user from the data form to the map. Other screens are
                        // left as they are.
                        if (UTMmidlet.getDisplay().getCurrent() == midlet.startForm) {
                            // If we get a fix, switch to the map...
                            UTMmidlet.getDisplay().setCurrent(map);
                        }

                        if (c != null) {

                            // set position
                            map.updatePosition(c, speed, heading, t, true, 
                                    loc.getExtraInfo("application/X-jsr179-location-nmea"));
                            map.hasFix = true;
                            map.setStatusText("", true);
                            map.soundEnabled = false;

                            map.repaint();
                             
                            // Stored so that showLastPosition can show this fix later.
                            midlet.setCoordStore(c.getLatitude(),
                                    c.getLongitude(),
                                    c.getAltitude(),
                                    c.getHorizontalAccuracy(),
                                    c.getVerticalAccuracy()
                                    );
                        
                            midlet.setTimeStore (t);        
                        }

                        // Check proximity alarm
                        if (proximityAlarm.isProxAlarmSet() && proximityAlarm.hasName()){
                            if (proximityAlarm.checkProximity(        
                            c.getLatitude(), c.getLongitude(), speed)) {
                                
                                // takeAlarmTrigger is evaluated first, on every proximity hit,
                                // whatever the timeout flag says.
                                if (proximityAlarm.takeAlarmTrigger() && midlet.getTimeoutAlarmFlag())
                                    timeoutAlarm.start();
                            
                                // Bring the current screen back if it is not shown
                                if (!UTMmidlet.getDisplay().getCurrent().isShown()) {
                                    // Setting the current screen again asks the device to bring
                                    // the application to the foreground.
                                    UTMmidlet.getDisplay().setCurrent(UTMmidlet.
                                        getDisplay().getCurrent());
                                }

                                //  Alert sounds
                                AlertType.INFO.playSound(UTMmidlet.getDisplay());
                            }
                        }                                                
                    
                    } else { 
                    
                        if (listening) {
                            map.setStatusText("searching...", false);
                        } else {
                            map.setStatusText("paused", false);
                        }            
                    
                        map.hasFix = false;
                        map.repaint();
                    }
                    
                    // Remember the location method for the canvas
                    if (loc != null) {
                        // 0 means no location was delivered.
                        map.positionMethod = loc.getLocationMethod();
                    } else {
                        map.positionMethod = 0;
                    }
                    
                    // While the timeout flag is on, the alarm is started on each update that
                    // arrives while the screen is visible. Once it has expired, the alert shows
                    // only while the timer is still running, and then the timer is stopped, so the
                    // alert appears once. The warning sound still plays on every expired update
                    // that proximityAlarm allows.
                    if (midlet.getTimeoutAlarmFlag()) {
                        
                        if (UTMmidlet.getDisplay().getCurrent().isShown())
                            timeoutAlarm.start();
                        
                        if (timeoutAlarm.isExpired())
                        {
                            // Check if we should really alarm, may be disabled if
                            // we have a proximity alarm going on.  If the timer is
                            // still running, stop it so we don't constantly send
                            // the same alert.
                            if (proximityAlarm.shouldSoundAlarm()) {
                                
                                if (timeoutAlarm.running) {
                                    UTMmidlet.getDisplay().setCurrent(UTMmidlet.getDisplay().getCurrent());

                                    try {
                                        // Show the alert
                                        Alerts.showTimeoutWarning();
                                    } catch (Exception e) { }
                                
                                    // stop the timeout alarm so we don't
                                    // continuously alarm and show alerts.
                                    timeoutAlarm.stop();
                                }
                                
                                //  Alert sounds
                                AlertType.WARNING.playSound(UTMmidlet.getDisplay());
                            } 
                        }
                    }
                }
            }.start();
        }
    }
    
    // JSR-179 state listener
    public final void providerStateChanged(
        LocationProvider provider,
        final int newState)
    {
        if (map != null) {
            // Uses the same thread hand-off as locationUpdated. Any state other than the three
            // JSR-179 constants shows "not known".
            new Thread() {
                public final void run()
                {
                    switch (newState) {

                        case LocationProvider.AVAILABLE:
                            map.setStatusText("available", false);
                            break;

                        case LocationProvider.TEMPORARILY_UNAVAILABLE:
                            map.setStatusText("temporarily unavailable", false);
                            break;

                        case LocationProvider.OUT_OF_SERVICE:
                            map.setStatusText("out of service", false);
                            break;
        
                        default:
                            map.setStatusText("not known", false);
                            break;
                    }
                    
                    map.repaint();
                }
            }.start();
        }
    }
    
    /**
     * No-op: proximity is checked through ProximityAlarm in locationUpdated instead.
     */
    public final void proximityEvent(Coordinates coordinates, Location location)
    {
        return;
    }
    
    /**
     * No-op.
     */
    public final void monitoringStateChanged(boolean isMonitoringActive)
    {
        return;
    }
    
    // Request a fresh or the last known location from JSR-179
    public final void requestFix(final boolean requestFresh)
    {
        // One-off fix. A fresh request waits up to 45 s; otherwise the last known location is
        // used. Nothing starts while listening or already fetching, but a fresh request still sets
        // updateRequested, so a fetch already running will update the map.
        if (requestFresh) {
            updateRequested = true;
        }
        
        if (listening || fetching) {
            return;
        }
        
        // Always set for this fetch, so the map update below runs unless the flag is cleared in
        // the meantime.
        updateRequested = true;
        // Set before the thread starts, so a second request at once finds this fetch running.
        fetching = true;
        
        new Thread() {
            public final void run()
            {
                try {
                    // get criteria
                    Criteria crit = new Criteria();
                    crit.setSpeedAndCourseRequired(false);
                    crit.setCostAllowed(true);
                    
                    // Drop the previous provider before getting a new one
                    singleShotProvider = null;
                    // The old provider is cleared first so that if getInstance throws, the catch
                    // blocks see null and pick the right alert instead of resetting a stale
                    // provider.
                    singleShotProvider = LocationProvider.getInstance(crit);
                    
                    if (singleShotProvider == null)
                        throw new RuntimeException("No location provider found "
                                                 + "with this criteria");
                
                    // Request updated position
                    if (requestFresh) {
                        // getLocation blocks for up to 45 s. A timeout arrives as
                        // LocationException and ends in the no-fix alert below.
                        lastLocation = singleShotProvider.getLocation(45 /* secs */);
                    } else {
                        lastLocation = LocationProvider.getLastKnownLocation();
                        // A device that has no last known location gives null: no fix.
                        if (lastLocation == null)
                            throw new LocationException("No last known location");
                    }
                    
                    // Reset before the map update, so the provider is released even if that update
                    // throws.
                    singleShotProvider.reset();
                    
                    // Only update the map if an update was requested
                    if (updateRequested) {
                        QualifiedCoordinates c = lastLocation.getQualifiedCoordinates();
                        
                        if (lastLocation.isValid()
                        && c != null) {
                            // set new position to canvas
                            map.updatePosition(c,
                                                Float.NaN,
                                                Float.NaN,
                                                lastLocation.getTimestamp(),
                                                true, 
                                                lastLocation.getExtraInfo("application/X-jsr179-location-nmea"));
                    
                            map.hasFix = true;
                            map.soundEnabled = false;
                            map.positionMethod = lastLocation.getLocationMethod();
                            midlet.setCoordStore(c.getLatitude(),
                                    c.getLongitude(),
                                    c.getAltitude(),
                                    c.getHorizontalAccuracy(),
                                    c.getVerticalAccuracy()
                                    );
                        
                            midlet.setTimeStore(lastLocation.getTimestamp());
                            
                            // A fresh fix is announced with the warning sound; a last known one is
                            // not.
                            if (requestFresh){
                                map.setStatusText("updated", true);
                                //  Alert sounds
                                AlertType.WARNING.playSound(UTMmidlet.getDisplay());
                            } else {
                                map.setStatusText("last known", true);
                            }
                            
                            map.repaint();
                        }
                        
                        // return to the canvas after fetching
                        UTMmidlet.getDisplay().setCurrent(map);
                    }
                    
                } catch (SecurityException s) {
                    // This catch must stay before the RuntimeException one, because
                    // SecurityException is a RuntimeException. A permission refusal only returns
                    // to the map, with no alert.
                    if (singleShotProvider != null) {
                        UTMmidlet.getDisplay().setCurrent(map);
                        singleShotProvider.reset();
                    }
                    
                } catch (RuntimeException r) {
                    // Any runtime failure here, including the no-provider exception thrown above,
                    // shows "No suitable location provider found".
                    if (singleShotProvider != null) {
                        singleShotProvider.reset();
                    }
                    
                    Alert a = new Alert(null, "No suitable location provider found",
                                        null, AlertType.ERROR);
                    UTMmidlet.getDisplay().setCurrent(a, map);
                
                } catch (Exception e) {
                    // Catches checked exceptions such as LocationException or
                    // InterruptedException. A null provider means getInstance itself failed.
                    // The alerts return to the map themselves; a setCurrent(map) just before
                    // would replace them in MicroEmulator, which defers it.
                    if (singleShotProvider == null) {
                        Alert a = new Alert(null, "Positioning not found, check positioning method settings",
                                            null, AlertType.ERROR);
                        UTMmidlet.getDisplay().setCurrent(a, map);
                        
                    } else {
                        singleShotProvider.reset();
                        // Show the no fix alert if an update was requested
                        if (updateRequested) {
                            map.showNoFixAlert();
                        }
                    }
                    
                }
                
                // Runs after every handled outcome, so a later requestFix can start again.
                singleShotProvider = null;
                updateRequested = false;
                fetching = false;
            }
        }.start();
    }
    
    public final void resetSingleShot() {
        if (singleShotProvider != null) {
            singleShotProvider.reset();
        }
    }
    
    /**
     * Starts continuous updates. It tries four criteria from strictest to any provider and takes
     * the first one that yields a provider. Does nothing while listening or fetching.
     */
    public final void startListening()
    {
        if (listening || fetching)
            return;
        
        // If previous provider was being used, release it
        if (provider != null) {
            // Any old provider is released first so two listeners are never attached at once.
            try {
                provider.setLocationListener(null, interval, timeout, maxAge);
                provider.reset();
                provider = null;
            } catch (Exception e) {
                // Fail silently.  We'll try to start a new provider anyway.
                provider = null;
            }
        }
        
        try {
            // Get Location service... 
            Criteria[] crit = new Criteria[4];
            int i = 0;

            // Accurate provider with speed, course and altitude
            Criteria criteria = new Criteria();
            criteria.setCostAllowed(true);
            // The first criteria asks for 100 m; the fallbacks ask for 500 m.
            criteria.setHorizontalAccuracy(100);
            criteria.setVerticalAccuracy(Criteria.NO_REQUIREMENT);
            // 0 equals Criteria.NO_REQUIREMENT, so response time is left open.
            criteria.setPreferredResponseTime(0);
            criteria.setPreferredPowerConsumption(Criteria.NO_REQUIREMENT);
            criteria.setSpeedAndCourseRequired(true);
            criteria.setAltitudeRequired(true);
            criteria.setAddressInfoRequired(false);
            crit[i++] = criteria;

            // Fallback...
            criteria = new Criteria();
            criteria.setCostAllowed(true);
            criteria.setHorizontalAccuracy(500);
            criteria.setVerticalAccuracy(Criteria.NO_REQUIREMENT);
            criteria.setPreferredResponseTime(0);
            criteria.setPreferredPowerConsumption(Criteria.NO_REQUIREMENT);
            criteria.setSpeedAndCourseRequired(true);
            criteria.setAltitudeRequired(true);
            criteria.setAddressInfoRequired(false);
            crit[i++] = criteria;

            // ... and again fallback if speed and altitude not supported
            criteria = new Criteria();
            criteria.setCostAllowed(true);
            criteria.setHorizontalAccuracy(500);
            criteria.setVerticalAccuracy(Criteria.NO_REQUIREMENT);
            criteria.setPreferredResponseTime(0);
            criteria.setPreferredPowerConsumption(Criteria.NO_REQUIREMENT);
            criteria.setSpeedAndCourseRequired(false);
            criteria.setAltitudeRequired(false);
            criteria.setAddressInfoRequired(false);
            crit[i++] = criteria;

            // ... and last time just try to get any provider
            crit[i++] = null; // if == null then local device chooses any provider

            // ... and when success check speedCourseSupported, if not then show warning to user
            for (i = 0; i < crit.length; ++i) {
                criteria = crit[i];
                // Null means no provider matches this criteria. A LocationException, raised when
                // all providers are out of service, goes to the generic catch below.
                provider = LocationProvider.getInstance(criteria);

                if (provider != null) {
                    // Speed and course are not guaranteed by this criteria
                    if (criteria == null || !criteria.isSpeedAndCourseRequired()) {
                        // The third and fourth entries do not demand speed and course, so a match
                        // on them warns the user.
                        Alerts.showSpeedWarning();
                        
                        speedCourseSupported = false;
                        
                        if (!midlet.getHDave()) {
                            midlet.setHDave(true);
                        }
                    }

                    // Ends the loop after the ++i; provider keeps the match.
                    i = crit.length; // stop loop
                }
            }
            
            if (provider == null) {

                Alerts.showNoProvider();
                return;

            } else {

                // Start LocationListener events
                provider.setLocationListener(this, interval, timeout, maxAge);
                listening = true;
                timeoutAlarm.reset();
            }

        } catch (SecurityException s) {
            // Permission refused: stay offline, with no alert.
            listening = false;
            return;
        
        } catch (Exception e) {
            listening = false;
            Alerts.showPositionNotFound();
            return;
        }
        
    }
    
    /**
     * Acts only while listening. It detaches the listener, resets the provider and shows
     * "offline".
     */
    public final void stopListening()
    {
        if (!listening) {
            return;
        }
        
        if (provider != null) {
            try {
                provider.setLocationListener(null, interval, timeout, maxAge);
                provider.reset();
                provider = null;
                
                listening = false;
                timeoutAlarm.reset();
                
                map.setStatusText("offline", false);
                map.repaint();
                
            } catch (Exception e) {
                // Fail silently, at least we tried...
                provider = null;
                listening = false;
            }
        }
    }
    
    public final void saveKml()
    {
        map.saveKml();
        
    }
    
}
