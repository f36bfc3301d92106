/* Stand-in for the JSR-179 javax.microedition.location.LocationListener interface. */
package javax.microedition.location;

public interface LocationListener {

    void locationUpdated(LocationProvider provider, Location location);

    void providerStateChanged(LocationProvider provider, int newState);
}
