package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

import welviZo.UTMmidlet;

/**
 * Shows message alerts
 * 
 */
public final class Alerts
{
	/**
	 * Shows the alert once the screen changes asked for before it have been made, over the screen
	 * they leave current, and returns there. MicroEmulator's menu makes its screen current again
	 * after running a command, which would otherwise replace an alert the command showed.
	 */
	public static void showAfterPending(final Alert alert)
	{
		UTMmidlet.getDisplay().callSerially(new Runnable()
		{
			public void run()
			{
				UTMmidlet.getDisplay().setCurrent(alert);
			}
		});
	}

	public static void showKmlError(String fileName)
	{
		Alert alertWindow = new Alert("Information", "Problem creating KML file " +
				fileName, null, AlertType.INFO);
		// Showing an Alert with setCurrent returns to the previous screen once the alert is
		// dismissed.
		UTMmidlet.getDisplay().setCurrent(alertWindow);
	}
	
	public static void showNoProvider()
	{
		Alert alertWindow = new Alert(null, "No suitable location provider found", null, 
                AlertType.ERROR);
		UTMmidlet.getDisplay().setCurrent(alertWindow);
	}
	
	public static void showPositionNotFound()
	{
		Alert alertWindow = new Alert(null, "Positioning not found, check positioning " +
    			"method settings", null, AlertType.ERROR);
		UTMmidlet.getDisplay().setCurrent(alertWindow);
	}
	
	public static void showSpeedWarning()
	{
		Alert alertWindow = new Alert(null, "Positioning does not support speed or heading course: " +
                "compass may be erratic", null, null);
		// A null alert type plays no type-specific sound. The alert closes itself after 3000
		// milliseconds.
		alertWindow.setTimeout(3000);
		UTMmidlet.getDisplay().setCurrent(alertWindow);
	}
	
	public static void showWaitMessage()
	{
		Alert alertWindow = new Alert(null, "Please wait and try again soon.", null, 
                AlertType.INFO);
        alertWindow.setTimeout(3000);
		UTMmidlet.getDisplay().setCurrent(alertWindow);
	}

	public static void showTimeoutWarning()
	{
		Alert alertWindow = new Alert("Timeout alarm", "Save battery life by exiting this application " +
                    "when not in use! You can disable this " +
                    "timeout alarm in the Settings.", null, AlertType.INFO);
        // FOREVER keeps the alert up until the user dismisses it.
        alertWindow.setTimeout(Alert.FOREVER);
        UTMmidlet.getDisplay().setCurrent(alertWindow);
	}
}
