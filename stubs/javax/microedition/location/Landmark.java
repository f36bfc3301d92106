/* Stand-in for JSR-179 javax.microedition.location.Landmark: a named, described point. */
package javax.microedition.location;

public class Landmark {

    private final String name;
    private final String description;
    private final QualifiedCoordinates coordinates;

    /**
     * addressInfo is dropped here, unlike JSR-179, which keeps it for getAddressInfo.
     */
    public Landmark(String name, String description, QualifiedCoordinates coordinates, AddressInfo addressInfo) {
        if (name == null) throw new NullPointerException("name");
        this.name = name;
        this.description = description;
        this.coordinates = coordinates;
    }

    public String getName() { return name; }

    public String getDescription() { return description; }

    public QualifiedCoordinates getQualifiedCoordinates() { return coordinates; }
}
