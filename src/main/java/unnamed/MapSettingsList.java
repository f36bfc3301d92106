/*
 * Shows a multiple-choice list labelled by the midlet's mapSettings array, with its check marks
 * tied to the midlet's mapSetSettings flags. Flags are copied into the list when it is built and
 * when reloadMapSettings is called. They are copied back only when Back is pressed, after which
 * the screen given at construction is shown again.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import welviZo.UTMmidlet;

// Shows the list of map settings

public final class MapSettingsList extends List implements CommandListener
{
    private Displayable returnScreen = null;
    private UTMmidlet midlet;

    public MapSettingsList(Displayable returnDisplayable, MainCanvas map, UTMmidlet midlet)
    {
        super("Map settings", Choice.MULTIPLE, midlet.mapSettings, null);
        returnScreen = returnDisplayable;
        // Keep reference to GUI
        this.midlet = midlet;
        // set current settings to GUI
        setSelectedFlags(midlet.mapSetSettings);
        
        try {
            setCommandListener(this);
            addCommand(new Command("Back", Command.BACK, 2));
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public final void reloadMapSettings()
    {
        // refresh flags
        setSelectedFlags(midlet.mapSetSettings);
        // display me
        UTMmidlet.getDisplay().setCurrent(this);
    }
    
    public final void commandAction(Command c, Displayable d)
    {
        // Only a BACK command acts: it writes the check marks into midlet.mapSetSettings in place,
        // and getSelectedFlags needs that array to be at least as long as the list.
        if (c.getCommandType() == Command.BACK) {
            // update flags to match new selections
            getSelectedFlags(midlet.mapSetSettings);
            UTMmidlet.getDisplay().setCurrent(returnScreen);
        }
    }
}
