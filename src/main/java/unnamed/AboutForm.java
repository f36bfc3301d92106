/*
 * Shows a text screen with the program version, the supported coordinate systems, key and touch
 * shortcuts, the licence and credits, and offers Back and Update commands. The constructor records
 * the screen to return to and makes the form its own command listener. populate rebuilds the text
 * and makes the form current. commandAction either restores the earlier screen or asks the
 * platform to open a download descriptor.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import welviZo.UTMmidlet;

public final class AboutForm extends Form implements CommandListener {

    /**
     * Screen restored by Back; it is set only in the constructor, so it is whatever the caller
     * passed when the form was built.
     */
    private Displayable previous = null;
    private UTMmidlet midlet;

    /**
     * Static, so every instance shares these same Command objects, which lets commandAction match
     * them by reference with ==.
     */
    private static final Command updateCommand = new Command("Update", Command.ITEM, 1);
    private static final Command backCommand = new Command("Back", Command.BACK, 1);

    public AboutForm(Displayable prev, UTMmidlet theMidlet) {
        super("About...");

        previous = prev;
        midlet = theMidlet;

        addCommand(updateCommand);
        addCommand(backCommand);

        setCommandListener(this);
    }

    public final void populate(String ver)
    {
        // Clears earlier items first, so calling populate again, for example with another version
        // string, replaces the text instead of appending a second copy.
        deleteAll();

        append("UTM data " + ver + "\n");

        append("http://utmdata.example\n");

        append("\nDisplays GPS coordinates in degrees (wgs84), Universal Transverse Mercator (wgs84), MGRS (wgs84), OSGB (1936), Irish (1965), Swiss (CH1903).\n");

        append("\nKeypad shortcuts:\n");
        append(" 0 switches GPS on-off\n");
        append(" 8 changes view\n");
        append(" L/R changes view\n");

        append("\nTouchscreen:\n");
        append(" Lower sets screen size\n");
        append(" Upper L/R changes view\n");

        append("\nLicence\n\nYou are granted a free personal, non-exclusive, non-transferable, revocable and limited license to use the provided software on compatible equipment for non-commercial purposes.\n");

        append("\nBuilt by Jordan Smith using: GEOTRANS, a product of the National Geospatial Intelligence Agency and U.S. Army Engineering Research and Development Center; henson.midp.Float(c) by Pat Rivera; Jcoord(c) Jsuntimes(c) www.coords.example by K Walker; Irish grid class by Lee Morgan using Apache licence; NMEA GPL package from Robin Hart; sun and moon position ported from Casey Lane (c) compass code www.compass.example; public domain world map image from wikipedia.com.");

        // The form is made current only here, after all its text has been appended.
        UTMmidlet.getDisplay().setCurrent(this);
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        // Commands are matched by identity, so any other command reaching this listener falls
        // through both branches and does nothing.
        if(command == backCommand) {
            UTMmidlet.getDisplay().setCurrent(previous);
        } else if(command == updateCommand) {
            // Asks the device to open the download descriptor. If no handler exists, an error says
            // so.
            try { midlet.platformRequest("http://downloads.example/UTM_data.jad"); } catch(ConnectionNotFoundException e) {
                Alerts.showAfterPending(new Alert("Update", "This device cannot open the download link", null, AlertType.ERROR));
            }
        }
    }

}
