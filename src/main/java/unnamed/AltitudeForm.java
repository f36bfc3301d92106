package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import welviZo.UTMmidlet;

/**
Form for setting the altitude offset.
*/
public final class AltitudeForm extends Form implements CommandListener {
	private Displayable previous = null;
	private UTMmidlet midlet;
	private MainCanvas source;
	private StringItem offsetItem = new StringItem("Current offset", "");	// (m)
	/**
	 * Whole numbers of up to 7 characters.
	 */
	private TextField altitudeField = new TextField("Set new Altitude (m):", "", 7, TextField.NUMERIC);
	private Command setCommand = new Command("Set", Command.OK, 1);
	private Command zeroCommand = new Command("Set to zero", Command.OK, 2);
	private Command removeCommand = new Command("Remove offset", Command.OK, 3);
	private Command cancelCommand = new Command("Cancel", Command.OK, 4);
	public float altitude = 0;
	/**
	 * After show() this holds offset plus raw altitude, the value the field was filled with, and
	 * not the offset alone.
	 */
	public float currentOffset = 0;

/**
Create altitude form with references back to the source.
@param previousForm Displayable
@param locationSource MainCanvas
@param midlet UTMmidlet
*/
	public AltitudeForm(Displayable previousForm, MainCanvas locationSource, UTMmidlet midlet) {
		super("Set Altitude");
		this.previous = previousForm;
		this.source = locationSource;
		this.midlet = midlet;
	try {

		this.setCommandListener(this);
		this.addCommand(setCommand);
		this.addCommand(zeroCommand);
		this.addCommand(removeCommand);
		this.addCommand(cancelCommand);
		this.addCommand(new Command("Back",Command.BACK, 2));

		} catch (Exception e) {
			e.printStackTrace();
	return;
	}
	}

/**
Show form.
*/
	public final void show() {
		currentOffset = midlet.getAltOffset();
		offsetItem.setText(""+ NumberFormatter.formatRounded(currentOffset, 0));
		// The offset label shows the offset alone. The field is filled with offset plus raw
		// altitude, and commitAltitude compares against this sum.
		currentOffset += source.getAltitude();
		String currentAltitude = "" + NumberFormatter.formatRounded(currentOffset, 0);
		altitudeField.setString(currentAltitude);
		// The form is cleared before items are appended so that a repeated show() does not add
		// them twice.
		this.deleteAll();
		this.append(offsetItem);
		this.append(altitudeField);
		UTMmidlet.getDisplay().setCurrent(this);
	}

/**
Handle the form commands.
	@param command Command
	@param commandAfterForm Displayable
*/
	public final void commandAction (	Command command, Displayable commandAfterForm	) {
		// back
		if (command.getCommandType() == Command.BACK
		|| command == setCommand) {
			// Back and Set both commit. On invalid input the error alert is shown and the form
			// stays current.
			if (commitAltitude())
				UTMmidlet.getDisplay().setCurrent(previous);
			return;
		}
		if (command == zeroCommand) {
// calculate currentAltitude
			float currentAltitude = source.getAltitude();
			// A negated raw altitude as the offset makes the displayed altitude 0.
			midlet.setAltOffset(-currentAltitude);
			UTMmidlet.getDisplay().setCurrent(previous);
			return;
		}
		if (command == removeCommand) {
			midlet.setAltOffset(0);
			UTMmidlet.getDisplay().setCurrent(previous);
			return;
		}

		// cancel, do nothing
		if (command == cancelCommand) {
			UTMmidlet.getDisplay().setCurrent(previous);
			return;
		}
	}

/**
Set the altitude offset (if changed) from <code>altitudeField</code> data.
@return boolean false if an error occurred and the altitude is invalid
*/
	private boolean commitAltitude()	{
		Alert alert ;
		String errorType = validateAltitude();
		if (errorType != null) {
			alert = new Alert("Error", "" + errorType + " is incorrect or missing.", null, AlertType.ERROR);
			// After 2000 ms the display returns to this form for correction.
			alert.setTimeout(2000);
			UTMmidlet.getDisplay().setCurrent(alert, this);
			return false;
		}
// only change the offset if the altitude differs by more than 1 m
		if ((altitude - currentOffset) < -1.0 || (altitude - currentOffset) > 1.0)
			midlet.setAltOffset(altitude - source.getAltitude());
		return true;
	}

/**
Check the altitude field is set to a valid value and return updated altitude.
@return	String error message if invalid or null if valid
*/
	private String validateAltitude() {
		String result = null;
		try {
			// This also stores the parsed value into the altitude field that commitAltitude uses.
			altitude = Float.valueOf(altitudeField.getString()).floatValue();
		} catch (NumberFormatException e) {
			return "Altitude";
		}
		// The range is exclusive at both ends, and the negated test also rejects NaN.
		if (!(altitude > -50000 && altitude < 50000))
			result = "Altitude";
		return result;
	}

}
