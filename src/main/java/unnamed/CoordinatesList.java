/*
 * Lets the user tick which coordinate formats to show, with labels from midlet.coords and the
 * ticks kept in the shared boolean array midlet.selected. show copies the array into the list
 * before displaying it, and Back copies the ticks back into the array before returning to the
 * previous screen.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import welviZo.UTMmidlet;

public final class CoordinatesList extends List implements CommandListener {
    private UTMmidlet midlet;
    private Displayable previous = null;

    public CoordinatesList(Displayable prev, MainCanvas screens, UTMmidlet theMidlet) {
        super("Coordinates", List.MULTIPLE, theMidlet.coords, null);

        previous = prev;
        midlet = theMidlet;

        setSelectedFlags(midlet.selected);

        try {
            setCommandListener(this);
            addCommand(new Command("Back", Command.BACK, 2));
        } catch (Exception localException) {
            localException.printStackTrace();
        }
    }

    public final void show() {
        // Re-reads the array on each show, so ticks changed elsewhere since construction appear;
        // under MIDP the array must be at least as long as the list.
        setSelectedFlags(midlet.selected);
        UTMmidlet.getDisplay().setCurrent(this);
    }

    public final void commandAction(Command c, Displayable d)
    {
        if (c.getCommandType() == Command.BACK) {
            getSelectedFlags(midlet.selected);
            UTMmidlet.getDisplay().setCurrent(previous);
        }
    }
}
