/* Stand-in for JSR-179 javax.microedition.location.LocationException. */
package javax.microedition.location;

/**
 * Has only the message constructor, unlike JSR-179, which also declares a no-argument one.
 */
public class LocationException extends Exception {

    public LocationException(String message) {
        super(message);
    }
}
