/*
 * Stand-in for JSR-179 javax.microedition.location.LandmarkStore: the phone's landmark database,
 * kept in memory, one store per name (null names the default store, which always exists).
 */
package javax.microedition.location;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class LandmarkStore {

    private static final Hashtable<String, LandmarkStore> stores = new Hashtable<String, LandmarkStore>();

    static {
        stores.put("", new LandmarkStore());
    }

    private final Vector<Landmark> landmarks = new Vector<Landmark>();
    private final Hashtable<Landmark, String> categories = new Hashtable<Landmark, String>();

    private LandmarkStore() {
    }

    public static LandmarkStore getInstance(String storeName) {
        return stores.get(storeName == null ? "" : storeName);
    }

    public static synchronized void createLandmarkStore(String storeName) throws IOException, LandmarkException {
        if (storeName == null) throw new NullPointerException("storeName");
        if (stores.containsKey(storeName)) throw new IllegalArgumentException("store exists: " + storeName);
        stores.put(storeName, new LandmarkStore());
    }

    public synchronized void addLandmark(Landmark landmark, String category) throws IOException {
        if (landmark == null) throw new NullPointerException("landmark");
        if (!landmarks.contains(landmark)) landmarks.addElement(landmark);
        if (category != null) categories.put(landmark, category);
    }

    /** All landmarks, or null when the store holds none. */
    public synchronized Enumeration getLandmarks() throws IOException {
        return landmarks.isEmpty() ? null : ((Vector) landmarks.clone()).elements();
    }

    /** The landmarks of the category (null: any) inside the box, or null when none is. */
    public synchronized Enumeration getLandmarks(String category, double minLatitude, double maxLatitude,
            double minLongitude, double maxLongitude) throws IOException {
        Vector<Landmark> found = new Vector<Landmark>();
        for (Landmark lm : landmarks) {
            QualifiedCoordinates c = lm.getQualifiedCoordinates();
            if ((category == null || category.equals(categories.get(lm))) && c != null
                    && c.getLatitude() >= minLatitude && c.getLatitude() <= maxLatitude
                    && c.getLongitude() >= minLongitude && c.getLongitude() <= maxLongitude)
                found.addElement(lm);
        }
        return found.isEmpty() ? null : found.elements();
    }

    public synchronized void updateLandmark(Landmark landmark) throws IOException, LandmarkException {
        if (!landmarks.contains(landmark)) throw new LandmarkException("landmark not in this store");
    }

    public synchronized void deleteLandmark(Landmark landmark) throws IOException, LandmarkException {
        if (!landmarks.removeElement(landmark)) throw new LandmarkException("landmark not in this store");
        categories.remove(landmark);
    }
}
