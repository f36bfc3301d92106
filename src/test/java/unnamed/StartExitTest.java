/*
 * JUnit tests start and exit the MIDlet through Phone on a single track line. They check what
 * survives a restart: settings, altitude offset, proximity target and last position. Two tests
 * break the environment first, one turning the emulator's record-store folder into a plain file
 * and one clearing the location API version property, and check that the MIDlet still ends.
 * Private fields are read through the field helper, which the other test classes also use.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.After;
import org.junit.Test;

import welviZo.UTMmidlet;

/** Jobs 1 and 2: start and exit, and what the record store keeps between them. */
public class StartExitTest {

    /**
     * One line in LocationProvider's track format: 46.2, 7.3 at 1500 m, accuracies 5 and 8 m, 0.5
     * m/s, course 90°.
     */
    static final String FIX = "46.2,7.3,1500,5,8,0.5,90";

    @After
    public void exit() {
        Phone.exit();
    }

    @Test
    public void firstStartMakesMapsFolderShowsDefaultPositionAndGoesOnline() throws Exception {
        Phone.start(FIX);
        MainCanvas canvas = Phone.await(MainCanvas.class);
        assertTrue(new File(Phone.PHOTOS, "Maps").isDirectory());
        assertTrue(Phone.text(canvas), Phone.text(canvas).contains("N51°28'40 E000°00'00\""));
        // 46.2 and 7.3 convert exactly to 12'00 and 18'00; the default position above stays on
        // screen until this fix arrives.
        Phone.awaitText("N46°12'00 E007°18'00\"");
    }

    @Test
    public void exitSavesSettingsPositionAndTargetForTheNextStart() throws Exception {
        UTMmidlet midlet = Phone.start(FIX);
        Phone.await(MainCanvas.class);
        Phone.awaitText("N46°12'00");
        Phone.command("Settings");
        SettingsList settings = Phone.await(SettingsList.class);
        settings.setSelectedIndex(0, false); // Go online at startup
        Phone.command("Back");
        Phone.command("Set altitude");
        Phone.type("Set new Altitude (m):", "1520");
        // The fix's altitude is 1500 m, so setting 1520 m stores an offset of 20, which is checked
        // after the restart.
        Phone.command("Set");
        ProximityAlarm alarm = ((LocationHandler) field(midlet, "controller")).proximityAlarm;
        alarm.setTarget(46.25, 7.35, 1600f, "Hut");
        alarm.enableAlarm();
        Phone.command("Exit");

        midlet = Phone.restart();
        MainCanvas canvas = Phone.await(MainCanvas.class);
        LocationHandler handler = (LocationHandler) field(midlet, "controller");
        assertFalse(midlet.useGPSOnStartupFlag());
        // Unchecking index 0 before exit must leave the MIDlet offline after the restart.
        assertFalse(handler.listening);
        assertEquals(20f, midlet.getAltOffset(), 0.01f);
        assertEquals("Hut", handler.proximityAlarm.name);
        assertEquals(46.25, handler.proximityAlarm.latitude, 1e-9);
        assertTrue(midlet.getProxAlarm());
        String text = Phone.text(canvas);
        // While offline after the restart, the position shown can only come from what exit stored.
        assertTrue(text, text.contains("N46°12'00 E007°18'00\""));
        assertTrue(text, text.contains("Altitude: 1520 m"));
    }

    @Test
    public void exitEndsTheMidletWhenTheRecordStoreCannotBeOpened() throws Exception {
        Phone.start(FIX);
        Phone.exit();
        File suite = new File(Phone.HOME, ".microemulator/suite-null");
        // The folder is emptied first because File.delete fails on a directory that still holds
        // files.
        for (File f : suite.listFiles()) f.delete();
        assertTrue(suite.delete() && suite.createNewFile()); // no folder can be made for the store
        Phone.restart();
        Phone.await(MainCanvas.class);
        Phone.command("Exit");
        // Exit must still end the MIDlet even though its record store cannot be opened.
        assertFalse(Phone.running());
    }

    @Test
    public void exitWithSaveTrailPromptWritesTheTrailAsKml() throws Exception {
        Phone.start(FIX);
        Phone.await(MainCanvas.class);
        Phone.awaitText("N46°12'00");
        // With this setting on, exit writes the trail to a KML file under PHOTOS before ending.
        Phone.midlet.setsettings[5] = true;
        Phone.command("Exit");
        File[] kml = Phone.PHOTOS.listFiles((dir, name) -> name.endsWith(".kml"));
        assertEquals(1, kml.length);
        assertTrue(new String(java.nio.file.Files.readAllBytes(kml[0].toPath()), "UTF-8")
                .contains("<coordinates>7.3000000,46.2000000,1500</coordinates>"));
    }

    @Test
    public void withoutLocationApiItSaysSoAndExitsAfterTenSeconds() throws Exception {
        Phone.start(FIX);
        Phone.exit();
        // Without this property the MIDlet treats the location API as absent; it is set back after
        // the join.
        System.clearProperty("microedition.location.version");
        long start = System.currentTimeMillis();
        // Restarting on a separate thread lets the test read the start form during the wait; join
        // then waits until restart returns.
        Thread phone = new Thread(Phone::restart);
        phone.start();
        Thread.sleep(1000);
        UTMmidlet midlet = (UTMmidlet) org.microemu.MIDletBridge.getCurrentMIDlet();
        String text = Phone.text(midlet.startForm);
        phone.join();
        // Restored before any assertion, so a failing check here does not leave later tests
        // without the location API.
        System.setProperty("microedition.location.version", "1.0");
        assertTrue(text, text.contains("support Java JSR 179 Location API... exiting in 10 secs"));
        assertTrue(System.currentTimeMillis() - start >= 10000);
        // A null context shows that the MIDlet has been destroyed.
        assertNull(org.microemu.MIDletBridge.getMIDletContext(midlet));
    }

    /**
     * Reads a field declared by the object's own class, whatever its access; getDeclaredField does
     * not search superclasses, so an inherited field throws NoSuchFieldException.
     */
    static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
