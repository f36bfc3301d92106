/*
 * Wraps one Location API landmark store behind a lazily created single instance. The private
 * constructor opens or creates the store, and the public methods look up, search, add, update and
 * delete landmarks through it. Reads swallow IOException and return null, while add, update and
 * delete pass store errors on to the caller. Store name and category are both null throughout.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.location.Coordinates;
import javax.microedition.location.Landmark;
import javax.microedition.location.LandmarkException;
import javax.microedition.location.LandmarkStore;

public final class LandmarkManager {

    private LandmarkStore store=null;
    private static final String storeName=null;
    private static final String category=null;
    /**
     * Created on the first getInstance call with no locking, so callers are expected to use it
     * from one thread.
     */
    private static LandmarkManager instance=null;

    private LandmarkManager() {

        String storeNameUsed = null;
        // Under the Location API a null store name selects the device's default landmark store.
        try { store = LandmarkStore.getInstance(storeName); } catch(NullPointerException e) {}

        if(store == null) {
            try { LandmarkStore.createLandmarkStore(storeName); storeNameUsed = storeName;  }
            catch(IllegalArgumentException e) {} catch(IOException e) {}
            catch(LandmarkException e) {}
            // storeNameUsed is set only after creation succeeds; if creation fails it stays null
            // and this opens the store by the null name again.
            store = LandmarkStore.getInstance(storeNameUsed);
        }
    }

    public static LandmarkManager getInstance()
    {
        if(instance == null) {
            instance = new LandmarkManager();
        }
        return instance;
    }

    static public Landmark getLandmark(int index)
    {
        // Walks the enumeration counting from zero and stops at index; a negative index or one
        // past the end lets the loop run out, returning the last landmark, e.g. index 5 with three
        // stored gives the third, and an empty store gives null.
        Enumeration landmarks = getInstance().getAllLandmarks();
        Landmark result = null;
        int i = 0;
        // The store gives null, not an empty enumeration, when it holds none or cannot be read.
        while(landmarks != null && landmarks.hasMoreElements()) {
            result = (Landmark)landmarks.nextElement();
            if(i == index) break;
            i++;
        }
        return result;
    }

    public final Landmark findNearest(Coordinates c)
    {
        // The search box is 0.1 degree either side of c on both axes, so a point at latitude 51.5
        // covers 51.4 to 51.6; landmarks outside the box are not considered, and with none inside
        // the result is null.
        double rangeLat = 0.1, rangeLong = 0.1;
        Landmark result = null;
        try {
            Enumeration elements = store.getLandmarks(null, c.getLatitude() - rangeLat, c.getLatitude() + rangeLat, c.getLongitude() - rangeLong, c.getLongitude() + rangeLong);

            float minDistance = java.lang.Float.MAX_VALUE;
            double distance = 0.0;
            // null when no landmark lies inside the box
            while(elements != null && elements.hasMoreElements()) {
                Landmark lm = (Landmark)elements.nextElement();
                // Coordinates.distance gives metres; the strict less-than keeps the first of
                // landmarks at equal distance.
                distance = lm.getQualifiedCoordinates().distance(c);
                if(distance < minDistance) {
                    minDistance = (float)distance;
                    result = lm;
                }
            }
        } catch (IOException e) {
            return null;
        }
        return result;
    }

    public final Enumeration getAllLandmarks()
    {
        Enumeration landmarks = null;
        try{ landmarks = store.getLandmarks(); } catch(IOException e) {}
        return landmarks;
    }

    public final void addLandmark(Landmark lm) throws IOException
    {
        // A null category adds the landmark without assigning it to any category.
        store.addLandmark(lm, category);
    }

    public final void updateLandmark(Landmark lm) throws IOException, LandmarkException
    {
        store.updateLandmark(lm);
    }

    public final void deleteLandmark(Landmark lm) throws IOException, LandmarkException
    {
        store.deleteLandmark(lm);
    }
}
