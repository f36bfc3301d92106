/* Stand-in for JSR-179 javax.microedition.location.AddressInfo, named by Landmark's constructor. */
package javax.microedition.location;

public class AddressInfo {
}
