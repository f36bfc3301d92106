/*
 * Shows a multiple-choice list whose labels come from the midlet's settings array and whose check
 * marks mirror its setsettings flags. Those flags are loaded into the list at construction and on
 * reloadSettings, which also brings the list on screen. Pressing Back stores the current check
 * marks and returns to the screen passed in.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import welviZo.UTMmidlet;

// Shows the list of settings

public final class SettingsList extends List implements CommandListener
{
    private Displayable returnScreen = null;
    private UTMmidlet midlet;

    public SettingsList(Displayable returnDisplayable, MainCanvas map, UTMmidlet midlet)
    {
        super("Settings", Choice.MULTIPLE, midlet.settings, null);
        returnScreen = returnDisplayable;
        // Keep reference to GUI
        this.midlet = midlet;
        // set current settings to GUI
        setSelectedFlags(midlet.setsettings);
        
        try {
            setCommandListener(this);
            addCommand(new Command("Back", Command.BACK, 2));
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public final void reloadSettings()
    {
        // refresh flags
        setSelectedFlags(midlet.setsettings);
        // display me
        UTMmidlet.getDisplay().setCurrent(this);
    }
    
    public final void commandAction(Command c, Displayable d)
    {
        // Other commands are ignored; on BACK, getSelectedFlags fills midlet.setsettings in place
        // and needs it at least as long as the list.
        if (c.getCommandType() == Command.BACK) {
            // update flags to match new selections
            getSelectedFlags(midlet.setsettings);
            UTMmidlet.getDisplay().setCurrent(returnScreen);
        }
    }
}
