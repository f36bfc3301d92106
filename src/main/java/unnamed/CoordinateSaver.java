/*
 * Lets the user name a position and save it as a landmark through LandmarkManager, and lists every
 * stored landmark ordered by distance from the midlet's stored coordinates. saveLandmark fills the
 * name form, and save adds the landmark, then refreshes the shared landmarks and sortOrder.
 * showList rebuilds the list from the store. Select makes the chosen landmark the proximity-alarm
 * target and asks whether to arm the alarm, and Delete removes the landmark and rebuilds the list.
 * One commandAction serves the form, the list and the Yes/No prompt, and tells commands apart by
 * identity, since several share a label and a type.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.location.Landmark;
import javax.microedition.location.QualifiedCoordinates;

import welviZo.UTMmidlet;

/**
 * Saves positions as landmarks in the device's landmark store, and lists them nearest first, to
 * choose one as the bearing target or to delete one.
 */
public final class CoordinateSaver extends Form implements CommandListener {
    /**
     * Screen that Back, a finished save and every store error return to.
     */
    private Displayable previous = null;
    private LocationHandler locationHandler;
    private UTMmidlet midlet;
    private MainCanvas mainCanvas;
    /**
     * One GeoPoint per stored landmark, and the indices of landmarks nearest first; the map view
     * draws both. Filled by showList and after each save, from the canvas or the converter.
     */
    public static Vector landmarks = new Vector();
    /**
     * sortOrder[i] is the store index of the i-th nearest landmark, and list row i shows that
     * landmark, so a selected row must be mapped through this array.
     */
    public static int[] sortOrder = new int[0];
    /**
     * Landmarks in store order, parallel to landmarks and distances; every read replaces it, so an
     * index into it holds only until the next readLandmarks.
     */
    private Vector stored = new Vector();
    /**
     * Distance in km for each store index, not for each list row.
     */
    private double[] distances = new double[0];
    private QualifiedCoordinates coordinates;
    private String description;
    private TextField nameField = new TextField("Name:", "", 40, TextField.ANY);
    private StringItem descriptionItem = new StringItem("Description", "");
    private List list = new List("Landmarks", List.IMPLICIT);
    private Command saveCommand = new Command("Save", Command.OK, 1);
    private Command backCommand = new Command("Back", Command.BACK, 2);
    private Command selectCommand = new Command("Select", Command.OK, 1);
    private Command deleteCommand = new Command("Delete", Command.ITEM, 2);
    private Command listBackCommand = new Command("Back", Command.BACK, 3);
    private Command yesCommand = new Command("Yes", Command.OK, 1);
    private Command noCommand = new Command("No", Command.BACK, 1);

    public CoordinateSaver(Displayable previous, LocationHandler locationHandler, UTMmidlet midlet, MainCanvas mainCanvas) {
        super("Save landmark");
        this.previous = previous;
        this.locationHandler = locationHandler;
        this.midlet = midlet;
        this.mainCanvas = mainCanvas;
        try {
            append(nameField);
            append(descriptionItem);
            addCommand(saveCommand);
            addCommand(backCommand);
            setCommandListener(this);
            // As the list's select command, choosing a row fires selectCommand through
            // commandAction like the menu commands do.
            list.setSelectCommand(selectCommand);
            list.addCommand(deleteCommand);
            list.addCommand(listBackCommand);
            list.setCommandListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for a name and saves a copy of the coordinates with the description. The kind (1 from
     * every caller) is not needed here.
     */
    public final void saveLandmark(QualifiedCoordinates c, int kind, String description) {
        coordinates = new QualifiedCoordinates(c.getLatitude(), c.getLongitude(), c.getAltitude(),
                c.getHorizontalAccuracy(), c.getVerticalAccuracy());
        this.description = description;
        nameField.setString("");
        descriptionItem.setText(description);
        UTMmidlet.getDisplay().setCurrent(this);
    }

    public final void showList() {
        readLandmarks();
        list.deleteAll();
        // The placeholder row has no landmark behind it; commandAction checks stored.isEmpty()
        // before indexing, so choosing the row does nothing.
        if (stored.isEmpty()) {
            list.append("No landmarks saved", null);
        }
        for (int i = 0; i < sortOrder.length; i++) {
            Landmark lm = (Landmark) stored.elementAt(sortOrder[i]);
            list.append(lm.getName() + " " + NumberFormatter.formatDistance(distances[sortOrder[i]]), null);
        }
        UTMmidlet.getDisplay().setCurrent(list);
    }

    // Reads the store and orders the landmarks by distance (km) from the stored position.
    private void readLandmarks() {
        stored = new Vector();
        landmarks = new Vector();
        // The loop test treats a null enumeration as an empty store.
        Enumeration all = LandmarkManager.getInstance().getAllLandmarks();
        GeoPoint here = new GeoPoint(midlet.getCoordStoreLat(), midlet.getCoordStoreLng());
        while ((all != null) && all.hasMoreElements()) {
            Landmark lm = (Landmark) all.nextElement();
            stored.addElement(lm);
            landmarks.addElement(new GeoPoint(lm.getQualifiedCoordinates().getLatitude(),
                    lm.getQualifiedCoordinates().getLongitude()));
        }
        int n = landmarks.size();
        double[] d = new double[n];
        int[] order = new int[n];
        // Each new index is inserted into the already sorted prefix, and the strict > keeps equal
        // distances in store order; distances 5, 2, 8 give the order [1, 0, 2].
        for (int i = 0; i < n; i++) {
            d[i] = here.distanceTo((GeoPoint) landmarks.elementAt(i));
            // insertion sort of the indices by distance
            int j = i;
            while ((j > 0) && (d[order[j - 1]] > d[i])) {
                order[j] = order[j - 1];
                j--;
            }
            order[j] = i;
        }
        // New arrays are assigned rather than filled in place, so an earlier reference keeps its
        // old contents.
        distances = d;
        sortOrder = order;
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == backCommand || c == listBackCommand) {
            UTMmidlet.getDisplay().setCurrent(previous);
        } else if (c == saveCommand) {
            save();
        } else if ((c == selectCommand || c == deleteCommand) && !stored.isEmpty()) {
            // List rows follow sortOrder, so the row index is mapped back to a store index.
            Landmark lm = (Landmark) stored.elementAt(sortOrder[list.getSelectedIndex()]);
            if (c == deleteCommand) {
                try {
                    LandmarkManager.getInstance().deleteLandmark(lm);
                } catch (Exception e) {
                    showError("Landmark not deleted: " + e.getMessage());
                    return;
                }
                // Re-reading the store makes the rows, sortOrder and distances match again after
                // the removal.
                showList();
            } else {
                // The chosen landmark becomes the bearing target, as the converter's Show bearing does.
                QualifiedCoordinates q = lm.getQualifiedCoordinates();
                locationHandler.proximityAlarm.setTarget(q.getLatitude(), q.getLongitude(), q.getAltitude(), lm.getName());
                midlet.setBearingFlag(true);
                // The alarm is switched off before the prompt, so it stays off unless Yes is
                // chosen.
                locationHandler.proximityAlarm.disableAlarm();
                Alert warn = new Alert("Proximity alarm", locationHandler.proximityAlarm.getAlarmPrompt(), null, AlertType.INFO);
                warn.addCommand(yesCommand);
                warn.addCommand(noCommand);
                warn.setCommandListener(this);
                UTMmidlet.getDisplay().setCurrent(warn);
            }
        } else if (c == yesCommand) {
            // Both answers leave the prompt for the main canvas, not for previous.
            locationHandler.proximityAlarm.enableAlarm();
            UTMmidlet.getDisplay().setCurrent(mainCanvas);
        } else if (c == noCommand) {
            locationHandler.proximityAlarm.disableAlarm();
            UTMmidlet.getDisplay().setCurrent(mainCanvas);
        }
    }

    private void save() {
        String name = nameField.getString().trim();
        // A name of only spaces trims to empty and is rejected; the alert then returns to this
        // form with the typed text still there.
        if (name.length() == 0) {
            Alert alert = new Alert("Error", "Name is incorrect or missing.", null, AlertType.ERROR);
            alert.setTimeout(2000);
            UTMmidlet.getDisplay().setCurrent(alert, this);
            return;
        }
        try {
            LandmarkManager.getInstance().addLandmark(new Landmark(name, description, coordinates, null));
        } catch (Exception e) {
            showError("Landmark not saved: " + e.getMessage());
            return;
        }
        // Re-reading after the add refreshes the static landmarks and sortOrder, so the new
        // landmark is included without showList being opened.
        readLandmarks();
        Alert a = new Alert(null, "Landmark " + name + " saved", null, AlertType.CONFIRMATION);
        a.setTimeout(2000);
        // previous is made current first and the alert shown over it, so the name form is hidden
        // and its text field lets the keys go.
        UTMmidlet.getDisplay().setCurrent(previous);
        Alerts.showAfterPending(a);
    }

    // A store failure; the next use tries the store again.
    private void showError(String text) {
        midlet.setLandmarksOff();
        UTMmidlet.getDisplay().setCurrent(previous);
        Alerts.showAfterPending(new Alert("Landmarks", text, null, AlertType.ERROR));
    }
}
