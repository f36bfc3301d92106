/*
 * Checks that map and heading settings changed in their lists survive exit and restart, and so
 * does heading averaging toggled on key 2. It also checks the altitude offset: set from a typed
 * altitude, kept on cancel, zeroed, removed, bounded, and refused when the altitude is NaN. Each
 * test begins once the canvas shows the fix's altitude of 1500 m.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Jobs 9 and 10: the settings lists, heading averaging on key 2, and the altitude offset. */
public class SettingsTest {

    MainCanvas canvas;

    @Before
    public void online() throws Exception {
        Phone.start("46.2,7.3,1500,5,8,0.5,90");
        canvas = Phone.await(MainCanvas.class);
        Phone.awaitText("Altitude: 1500 m");
    }

    @After
    public void exit() {
        Phone.exit();
    }

    @Test
    public void mapAndHeadingSettingsAndKeyTwoAreKeptAcrossARestart() throws Exception {
        Phone.key(Canvas.KEY_NUM9);
        Phone.command("Heading settings");
        Phone.await(HeadingList.class).setSelectedIndex(0, false); // Show sun & moon
        Phone.command("Back");
        Phone.key(Canvas.KEY_NUM9);
        Phone.command("Map settings");
        Phone.await(MapSettingsList.class).setSelectedIndex(3, false); // Show cross-hairs
        Phone.command("Back");
        assertTrue(Phone.midlet.getHDave());
        Phone.key(Canvas.KEY_NUM2);
        // Key 2 turns heading averaging off from its default of on.
        assertFalse(Phone.midlet.getHDave());
        Phone.command("Exit");

        Phone.restart();
        assertFalse(Phone.midlet.getCompassSunFlag());
        assertFalse(Phone.midlet.getMapCrossHairsFlag());
        // Map text was not touched and keeps its default, so only the changed entries differ after
        // the restart.
        assertTrue(Phone.midlet.getMapTextFlag());
        assertFalse(Phone.midlet.getHDave());
    }

    @Test
    public void altitudeOffsetIsSetZeroedRemovedOrKept() throws Exception {
        Phone.command("Set altitude");
        Phone.type("Set new Altitude (m):", "1512");
        Phone.command("Set");
        // The offset is the typed altitude minus the shown one: 1512 − 1500 = 12.
        assertEquals(12f, Phone.midlet.getAltOffset(), 0.001f);
        Phone.awaitText("Altitude: 1512 m set");
        Phone.command("Go offline");
        Phone.command("Save");
        Phone.command("Back");
        Phone.command("Convert");
        Phone.await(javax.microedition.lcdui.List.class);
        Phone.select(0);
        // The converter's first form is prefilled with the offset altitude, 1512.
        assertTrue(Phone.text(Phone.current()).contains("\nAltitude m: 1512\n"));
        Phone.command("Back");
        Phone.command("Back");
        Phone.awaitText("Altitude: 1512 m set");
        Phone.command("Set altitude");
        Phone.type("Set new Altitude (m):", "1400");
        Phone.command("Cancel");
        // Cancel discards the typed 1400 and keeps the offset at 12.
        assertEquals(12f, Phone.midlet.getAltOffset(), 0.001f);
        Phone.command("Set altitude");
        Phone.command("Set to zero");
        // Set to zero makes the offset minus the raw altitude, so the shown altitude becomes 0.
        assertEquals(-1500f, Phone.midlet.getAltOffset(), 0.001f);
        Phone.command("Set altitude");
        Phone.command("Remove offset");
        assertEquals(0f, Phone.midlet.getAltOffset(), 0.001f);
        Phone.command("Set altitude");
        Phone.type("Set new Altitude (m):", "60000");
        Phone.command("Set");
        // 60000 m is rejected with an alert, and the offset stays 0.
        assertEquals("Altitude is incorrect or missing.", ((Alert) Phone.current()).getString());
        assertEquals(0f, Phone.midlet.getAltOffset(), 0.001f);
        Phone.dismiss();
        Phone.command("Cancel");
        // A fix with NaN altitude, passed in on the event thread where keys and commands are
        // handled, leaves no number to offset.
        Phone.onEventThread(() -> canvas.updatePosition(new javax.microedition.location.QualifiedCoordinates(
                46.2, 7.3, Float.NaN, 5f, 8f), 0f, Float.NaN, System.currentTimeMillis(), true, null));
        Phone.command("Set altitude");
        Phone.awaitText("current Altitude value is not a number, so can not be offset");
    }
}
