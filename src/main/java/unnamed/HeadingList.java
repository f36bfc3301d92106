/*
 * Lets the user tick heading and compass options, with labels from midlet.headingSettings and the
 * ticks kept in the shared boolean array midlet.compassSetSettings. show loads the array into the
 * list before displaying it, and Back writes the ticks back before returning to the previous
 * screen.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import welviZo.UTMmidlet;

public final class HeadingList extends List implements CommandListener {
    private UTMmidlet midlet;
    private Displayable previous = null;

    public HeadingList(Displayable prev, MainCanvas screens, UTMmidlet theMidlet) {
        super("Heading", List.MULTIPLE, theMidlet.headingSettings, null);

        previous = prev;
        midlet = theMidlet;

        setSelectedFlags(midlet.compassSetSettings);

        try {
            setCommandListener(this);
            addCommand(new Command("Back", Command.BACK, 2));
        } catch (Exception localException) {
            localException.printStackTrace();
        }
    }

    public final void show() {
        setSelectedFlags(midlet.compassSetSettings);
        UTMmidlet.getDisplay().setCurrent(this);
    }

    public final void commandAction(Command c, Displayable d)
    {
        if (c.getCommandType() == Command.BACK) {
            // getSelectedFlags overwrites the array in place, so the new choices reach every
            // holder of midlet.compassSetSettings without reassignment; choices are saved only on
            // Back.
            getSelectedFlags(midlet.compassSetSettings);
            UTMmidlet.getDisplay().setCurrent(previous);
        }
    }
}
