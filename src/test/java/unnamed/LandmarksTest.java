/*
 * Checks landmarks saved from the canvas and from the converter, their listing by distance, their
 * use as a bearing target, deletion that lasts across a restart, and the proximity alarm. The
 * track holds two fixes, the second 0.01° of latitude north of the first. The canvas moves on to
 * the second fix after going offline, and the distances below rely on that.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Jobs 12 and 15: landmarks as bearing targets, and the proximity alarm. */
public class LandmarksTest {

    MainCanvas canvas;
    LocationHandler handler;

    @Before
    public void online() throws Exception {
        Phone.start("46.2000,7.3000,1500,5,8,0.5,90", "46.2100,7.3000,1510,5,8,0.5,0");
        canvas = Phone.await(MainCanvas.class);
        handler = (LocationHandler) StartExitTest.field(Phone.midlet, "controller");
    }

    @After
    public void exit() {
        Phone.exit();
    }

    @Test
    public void savedLandmarksAreListedNearestFirstChosenAsTargetAndDeleted() throws Exception {
        Phone.awaitText("N46°12'00 E007°18'00\"");
        Phone.command("Go offline");
        Phone.command("Save");
        Phone.command("Save");
        // The name form rejects an empty name before anything is stored.
        assertEquals("Name is incorrect or missing.", Phone.dismiss());
        Phone.type("Name:", "Far");
        Phone.command("Save");
        assertEquals("Landmark Far saved", Phone.dismiss());
        Phone.key(Canvas.KEY_POUND); // the name form's text field has let the keys go
        // The canvas now shows the second fix, 46.2100, so Far, saved at 46.2000, lies 0.01°
        // (about 1.11 km) due south.
        Phone.awaitText("N46°12'36 E007°18'00\"");
        Phone.command("Convert");
        // 46.2110 is 0.001° north of the current fix, which puts Near about 110 m away.
        ConverterTest.convert(0, "Latitude degs (-90\u00B0..90\u00B0):", "46.2110", "Longitude degs (-180\u00B0..360\u00B0):", "7.3000");
        Phone.command("Save");
        Phone.type("Name:", "Near");
        Phone.command("Save");
        Phone.dismiss();
        assertEquals(2, ((CoordinateSaver) StartExitTest.field(canvas, "landmarks")).landmarks.size()); // what the map draws
        Phone.command("Back");
        Phone.command("Back");
        Phone.command("View landmarks");
        // Entries are sorted nearest first, so index 1 below is Far.
        assertEquals("Landmarks\n[Delete][Back]\nNear 110m\nFar 1.11km\n", Phone.text(Phone.current()).replace("[Select]", ""));
        Phone.select(1);
        Phone.command("Yes");
        assertEquals("Far", handler.proximityAlarm.name);
        assertTrue(Phone.midlet.getProxAlarm());
        String text = Phone.text(canvas);
        // Far is due south of the current fix, hence 180°.
        assertTrue(text, text.contains("180° 1.11km"));
        Phone.key(Canvas.KEY_NUM9);
        Phone.key(Canvas.KEY_NUM9);
        assertTrue(Phone.text(canvas).contains("1.11km"));
        Phone.command("View landmarks");
        Phone.await(javax.microedition.lcdui.List.class).setSelectedIndex(0, true);
        Phone.command("Delete");
        // Deleting index 0 removes Near and leaves Far.
        assertEquals("Landmarks\n[Delete][Back]\nFar 1.11km\n", Phone.text(Phone.current()).replace("[Select]", ""));
        Phone.command("Back");
        Phone.command("Exit");
        Phone.restart();
        Phone.command("View landmarks");
        // Far is still listed after exit and restart, so both the save and the delete reached the
        // store.
        Phone.awaitText("\nFar ");
    }

    @Test
    public void anEmptyStoreGivesNoLandmarkAndNoneNearby() {
        // The setup's fresh phone starts with an empty landmark store.
        assertNull(LandmarkManager.getLandmark(0));
        assertNull(LandmarkManager.getInstance().findNearest(new javax.microedition.location.Coordinates(46.2, 7.3, 1500f)));
    }

    @Test
    public void proximityAlarmSoundsNearTheTargetUntilDisabled() throws Exception {
        // The target is 0.0001° (about 11 m) from the second fix, well inside range.
        handler.proximityAlarm.setTarget(46.2101, 7.3000, 1510f, "Hut");
        handler.proximityAlarm.enableAlarm();
        Phone.awaitText("Disable proximity alarm");
        assertTrue(handler.proximityAlarm.approaching);
        Phone.command("Disable proximity alarm");
        assertFalse(Phone.midlet.getProxAlarm());
        // With the proximity alarm off, key 5 turns it on again and says so in an alert.
        Phone.key(Canvas.KEY_NUM5);
        assertEquals("Timeout alarm silenced until near", Phone.dismiss());
        assertTrue(Phone.midlet.getProxAlarm());
    }
}
