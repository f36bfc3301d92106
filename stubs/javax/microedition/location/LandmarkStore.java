/*
 * Stand-in for JSR-179 javax.microedition.location.LandmarkStore: the phone's landmark database,
 * one store per name (null names the default store, which always exists). As a phone's database
 * does, a store keeps its landmarks across starts: in <user.home>/.microemulator/landmarks.txt
 * (a named store: landmarks-<name>.txt), read on first use and written on each add and delete,
 * a landmark a line: name,description,category,latitude,longitude,altitude,accuracies.
 */
package javax.microedition.location;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class LandmarkStore {

    private static final Hashtable<String, LandmarkStore> stores = new Hashtable<String, LandmarkStore>();

    private final File file;
    private final Vector<Landmark> landmarks = new Vector<Landmark>();
    private final Hashtable<Landmark, String> categories = new Hashtable<Landmark, String>();

    private LandmarkStore(String storeName) throws IOException {
        file = new File(System.getProperty("user.home"),
                ".microemulator/landmarks" + (storeName.length() == 0 ? "" : "-" + storeName) + ".txt");
        if (!file.exists()) return;
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            for (String line; (line = in.readLine()) != null; ) {
                String[] v = line.split(",", -1);
                Landmark lm = new Landmark(decode(v[0]), decode(v[1]), new QualifiedCoordinates(
                        Double.parseDouble(v[3]), Double.parseDouble(v[4]), Float.parseFloat(v[5]),
                        Float.parseFloat(v[6]), Float.parseFloat(v[7])), null);
                landmarks.addElement(lm);
                if (v[2].length() > 0) categories.put(lm, decode(v[2]));
            }
        }
    }

    public static synchronized LandmarkStore getInstance(String storeName) {
        if (stores.isEmpty()) {
            try {
                stores.put("", new LandmarkStore(""));
            } catch (IOException e) {
                throw new IllegalStateException("landmark file not readable: " + e.getMessage());
            }
        }
        return stores.get(storeName == null ? "" : storeName);
    }

    public static synchronized void createLandmarkStore(String storeName) throws IOException, LandmarkException {
        if (storeName == null) throw new NullPointerException("storeName");
        if (getInstance(storeName) != null) throw new IllegalArgumentException("store exists: " + storeName);
        stores.put(storeName, new LandmarkStore(storeName));
    }

    public synchronized void addLandmark(Landmark landmark, String category) throws IOException {
        if (landmark == null) throw new NullPointerException("landmark");
        if (!landmarks.contains(landmark)) landmarks.addElement(landmark);
        // Any category string is recorded here, unlike JSR-179, which throws
        // IllegalArgumentException for a category not defined in the store.
        if (category != null) categories.put(landmark, category);
        write();
    }

    /** All landmarks, or null when the store holds none. */
    public synchronized Enumeration getLandmarks() throws IOException {
        return landmarks.isEmpty() ? null : ((Vector) landmarks.clone()).elements();
    }

    /** The landmarks of the category (null: any) inside the box, or null when none is. */
    public synchronized Enumeration getLandmarks(String category, double minLatitude, double maxLatitude,
            double minLongitude, double maxLongitude) throws IOException {
        // A box with minLongitude above maxLongitude matches nothing here, whereas JSR-179 reads
        // it as crossing the 180° meridian.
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
        // Only checks membership and writes nothing to the file, unlike JSR-179, which stores the
        // updated landmark.
        if (!landmarks.contains(landmark)) throw new LandmarkException("landmark not in this store");
    }

    public synchronized void deleteLandmark(Landmark landmark) throws IOException, LandmarkException {
        if (!landmarks.removeElement(landmark)) throw new LandmarkException("landmark not in this store");
        categories.remove(landmark);
        write();
    }

    private void write() throws IOException {
        file.getParentFile().mkdirs();
        try (Writer out = new FileWriter(file)) {
            for (Landmark lm : landmarks) {
                QualifiedCoordinates c = lm.getQualifiedCoordinates();
                out.write(encode(lm.getName()) + "," + encode(lm.getDescription()) + "," + encode(categories.get(lm))
                        + "," + c.getLatitude() + "," + c.getLongitude() + "," + c.getAltitude() + ","
                        + c.getHorizontalAccuracy() + "," + c.getVerticalAccuracy() + "\n");
            }
        }
    }

    private static String encode(String text) throws IOException {
        return text == null ? "" : URLEncoder.encode(text, "UTF-8");
    }

    private static String decode(String text) throws IOException {
        return URLDecoder.decode(text, "UTF-8");
    }
}
