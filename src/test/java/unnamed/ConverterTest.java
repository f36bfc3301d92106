/*
 * Drives the coordinate converter on a phone that was started with one fix and then taken offline,
 * so the converter forms are prefilled from that fix. The setup opens the converter list, each
 * test picks a format through convert, and Phone reads back the viewer screen or error alert that
 * results. The first test follows one converted point into the bearing target, the proximity alarm
 * and the stored position. The second converts each prefilled format back to the fix, and the
 * third walks through the field checks, which report one error at a time.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Job 11: the converter, its field checks, and what the viewer offers. */
public class ConverterTest {

    MainCanvas canvas;
    LocationHandler handler;

    @Before
    public void offline() throws Exception {
        Phone.start("48.8530,2.3499,35,5,8,0,0");
        canvas = Phone.await(MainCanvas.class);
        handler = (LocationHandler) StartExitTest.field(Phone.midlet, "controller");
        // Waiting for the fix's latitude (48.8530° shows as N48°51'11) makes sure the position
        // reached the canvas before going offline.
        Phone.awaitText("N48°51'11");
        Phone.command("Go offline");
        Phone.command("Convert");
    }

    @After
    public void exit() {
        Phone.exit();
    }

    /** Chooses a format in the converter list, fills its fields and converts. */
    static void convert(int format, String... labelsAndValues) throws Exception {
        Phone.await(javax.microedition.lcdui.List.class);
        Phone.select(format);
        // Arguments come in label/value pairs; with none, the form is converted with the values it
        // already holds.
        for (int i = 0; i < labelsAndValues.length; i += 2) Phone.type(labelsAndValues[i], labelsAndValues[i + 1]);
        Phone.command("Convert");
    }

    static final String[] EIFFEL = {"UTM Zone (2):", "31", "UTM Latitude letter (1):", "U", "MGRS 100km square id (2):", "dq",
            "MGRS Easting (1-5):", "48251", "MGRS Northing (1-5):", "11932"};

    @Test
    public void mgrsReferenceIsShownInEveryFormatAndBecomesTargetOrPosition() throws Exception {
        convert(5, EIFFEL);
        String text = Phone.awaitText("Converted from MGRS");
        // Distance and bearing are measured from the fix at 48.8530, 2.3499 to the converted point
        // 48.85819, 2.29449.
        for (String line : new String[] {"48.85819° 2.29449°", "N48°51'29\"5 E002°17'40\"2", "N48°51.492' E002°17.669'",
                " UTM: \n 31U 448251 5411932", " MGRS: \n 31U DQ 48251 11932", " OSGB: \n not in grid", " Maidenhead: \n JN18du",
                "From current location:  Distance: 4.09km\n Bearing:  278°"}) {
            assertTrue(line + " in " + text, text.contains(line));
        }
        Phone.command("Show bearing");
        assertEquals("Sound alarm when near this landmark? Timeout alarm silenced until near.", ((Alert) Phone.current()).getString());
        Phone.command("Yes");
        assertEquals("Converted", handler.proximityAlarm.name);
        assertEquals(48.85819, handler.proximityAlarm.latitude, 1e-5);
        assertTrue(Phone.midlet.getProxAlarm());
        assertTrue(Phone.midlet.getBearingFlag());
        Phone.command("Convert");
        // Converting the MGRS form again without typing gives back a viewer that offers Clear
        // bearing.
        convert(5);
        Phone.awaitText("Converted from MGRS");
        Phone.command("Clear bearing");
        assertFalse(handler.proximityAlarm.hasName());
        assertFalse(Phone.midlet.getBearingFlag());
        Phone.command("Convert");
        convert(5, EIFFEL);
        Phone.awaitText("Converted from MGRS");
        Phone.command("Set current location");
        assertEquals(48.85819, Phone.midlet.getCoordStoreLat(), 1e-5);
        Phone.awaitText("N48°51'29 E002°17'40\"");
    }

    @Test
    public void eachGridFormFilledWithThePositionConvertsBackToIt() throws Exception {
        for (int format = 0; format <= 5; format++) {
            convert(format);
            // Entry 4 of Phone.text is the third form item after the title and command lines;
            // splitting "48.85819° 2.29449°" on "° ?" gives "48.85819" and "2.29449".
            String[] latLon = Phone.awaitText("Coord viewer").split("\n")[4].split("° ?");
            // Each format must give back the fix within 5e-5 degrees, and the format number names
            // the failing case.
            assertEquals(format + "", 48.8530, Double.parseDouble(latLon[0]), 5e-5);
            assertEquals(format + "", 2.3499, Double.parseDouble(latLon[1]), 5e-5);
            Phone.command("Back");
            Phone.command("Back");
            // Three Backs return from the viewer through the form and the list to the canvas.
            Phone.command("Back");
            Phone.await(MainCanvas.class);
            Phone.command("Convert");
        }
    }

    @Test
    public void badFieldsAreNamedInAnError() throws Exception {
        convert(5, "UTM Zone (2):", "31", "UTM Latitude letter (1):", "U", "MGRS 100km square id (2):", "JQ",
                "MGRS Easting (1-5):", "48251", "MGRS Northing (1-5):", "1193");
        // A four-digit northing against a five-digit easting is reported first; the square id and
        // the zone are judged only after it is corrected.
        assertEquals("Value for MGRS easting and northing (must have same length) is incorrect or missing.",
                Phone.dismiss());
        Phone.type("MGRS Northing (1-5):", "11932");
        Phone.command("Convert");
        assertEquals("Value for East ID letter for this zone is incorrect or missing.", Phone.dismiss());
        Phone.type("UTM Zone (2):", "61");
        Phone.command("Convert");
        // The zone error puts the typed value straight after its range text.
        assertEquals("Value for UTM zone (1-60)61 is incorrect or missing.", Phone.dismiss());
        Phone.command("Back");
        // Back from the MGRS form returns to the list, so convert can pick format 0 with its
        // latitude field.
        convert(0, "Latitude degs (-90\u00B0..90\u00B0):", "91");
        assertTrue(((Alert) Phone.current()).getString().startsWith("Value for Latitude"));
    }
}
