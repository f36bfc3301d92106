/* Stand-in for JSR-179 javax.microedition.location.LandmarkException. */
package javax.microedition.location;

/**
 * Has only the message constructor, unlike JSR-179, which also declares a no-argument one.
 */
public class LandmarkException extends Exception {

    public LandmarkException(String message) {
        super(message);
    }
}
