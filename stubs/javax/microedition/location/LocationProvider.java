/*
 * Stand-in for JSR-179 javax.microedition.location.LocationProvider: the phone's GPS receiver.
 * It replays a track file named by the system property "location.track", one fix a line:
 *   latitude,longitude,altitude,horizontalAccuracy,verticalAccuracy,speed,course [NMEA ...]
 * (speed in m/s, course in degrees; NMEA sentences follow, separated by spaces; a latitude of
 * NaN is a fix lost; lines starting with # are comments). All providers share one receiver,
 * which moves one line on with each fix it delivers and starts again after the last line, or when
 * the track changes.
 */
package javax.microedition.location;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocationProvider {

    public static final int AVAILABLE = 1;
    public static final int TEMPORARILY_UNAVAILABLE = 2;
    public static final int OUT_OF_SERVICE = 3;

    private static String trackPath;
    private static List<String> track;
    private static int next;
    private static Location lastKnown;

    private Thread listenerThread;
    private boolean resetRequested;

    protected LocationProvider() {
    }

    public static synchronized LocationProvider getInstance(Criteria criteria) throws LocationException {
        String path = System.getProperty("location.track");
        if (path == null) throw new LocationException("no GPS track set (location.track)");
        List<String> lines = new ArrayList<String>();
        try (BufferedReader in = new BufferedReader(new FileReader(path))) {
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.length() > 0 && !line.startsWith("#")) lines.add(line);
            }
        } catch (IOException e) {
            throw new LocationException("GPS track not readable: " + e.getMessage());
        }
        if (lines.isEmpty()) throw new LocationException("GPS track is empty");
        if (!path.equals(trackPath) || !lines.equals(track)) {
            trackPath = path;
            track = lines;
            next = 0;
        }
        return new LocationProvider();
    }

    public static synchronized Location getLastKnownLocation() {
        return lastKnown;
    }

    /** Takes the receiver's next fix from the track; its timestamp is now. */
    static synchronized Location nextFix() {
        String[] parts = track.get(next).split("\\s+");
        next = (next + 1) % track.size();
        String[] v = parts[0].split(",");
        StringBuffer nmea = new StringBuffer();
        for (int i = 1; i < parts.length; i++) nmea.append(i > 1 ? "\n" : "").append(parts[i]);
        QualifiedCoordinates c = null;
        double lat = Double.parseDouble(v[0]);
        if (!Double.isNaN(lat))
            c = new QualifiedCoordinates(lat, Double.parseDouble(v[1]), Float.parseFloat(v[2]),
                    Float.parseFloat(v[3]), Float.parseFloat(v[4]));
        Location fix = new Location(c, c == null ? Float.NaN : Float.parseFloat(v[5]),
                c == null ? Float.NaN : Float.parseFloat(v[6]), System.currentTimeMillis(),
                nmea.length() > 0 ? nmea.toString() : null);
        if (c != null) lastKnown = fix;
        return fix;
    }

    /** The next fix, after a second's search; a fix lost on that line is a LocationException. */
    public Location getLocation(int timeout) throws LocationException, InterruptedException {
        if (timeout == 0 || timeout < -1) throw new IllegalArgumentException("timeout " + timeout);
        synchronized (this) {
            resetRequested = false;
            wait(1000);
            if (resetRequested) throw new InterruptedException("reset");
        }
        Location fix = nextFix();
        if (!fix.isValid()) throw new LocationException("no fix");
        return fix;
    }

    public void setLocationListener(final LocationListener listener, int interval, int timeout, int maxAge) {
        if (interval < -1 || (interval != -1 && (timeout > interval || maxAge > interval
                || (timeout < 1 && timeout != -1) || (maxAge < 1 && maxAge != -1))))
            throw new IllegalArgumentException("interval " + interval + ", timeout " + timeout + ", maxAge " + maxAge);
        Thread old = listenerThread;
        listenerThread = null;
        if (old != null) old.interrupt();
        if (listener == null || interval == 0) return;
        final long period = (interval == -1 ? 1 : interval) * 1000L;
        final LocationProvider provider = this;
        listenerThread = new Thread("GPS stand-in") {
            public void run() {
                listener.providerStateChanged(provider, AVAILABLE);
                try {
                    while (listenerThread == this) {
                        Thread.sleep(period);
                        if (listenerThread == this) listener.locationUpdated(provider, nextFix());
                    }
                } catch (InterruptedException e) {
                    // stopped by a new listener or a null one
                }
            }
        };
        listenerThread.setDaemon(true);
        listenerThread.start();
    }

    /** Ends a pending getLocation with an InterruptedException. */
    public synchronized void reset() {
        resetRequested = true;
        notifyAll();
    }
}
