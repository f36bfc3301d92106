/*
 * JUnit tests drive the MIDlet through Phone on three fixes that step 0.001° north, then go
 * offline, so every test works from the newest fix. After setup, standard output is swapped for an
 * in-memory UTF-8 stream. It is put back before the phone exits, so the tests can search what the
 * app prints: the SMS text, the KML file URL and the download URL. Each test issues commands by
 * their labels and checks the screen text, the files under Phone.PHOTOS, or the canvas's private
 * trail read through StartExitTest.field.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Jobs 13, 14, 16 and 17: SMS, the KML trail, clearing the trail, About. */
public class ShareTest {

    MainCanvas canvas;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream console = System.out;

    @Before
    public void online() throws Exception {
        Phone.start("46.2000,7.3000,1500,5,8,0.5,0", "46.2010,7.3000,1501,6,8,0.5,0", "46.2020,7.3000,1502,7,8,0.5,0");
        canvas = Phone.await(MainCanvas.class);
        // 46.2020 gives 0.2020 × 60 = 12.12', or 12'07", a value only the third fix reaches, so
        // this waits until all three fixes have arrived.
        Phone.awaitText("N46°12'07");
        Phone.command("Go offline");
        // Swapped only now, so the captured stream holds just what the test itself causes to be
        // printed.
        System.setOut(new PrintStream(out, true, "UTF-8"));
    }

    @After
    public void exit() {
        System.setOut(console);
        Phone.exit();
    }

    @Test
    public void positionIsSentBySmsAndANumberIsNeeded() throws Exception {
        Phone.command("Send");
        String form = Phone.text(Phone.current());
        assertTrue(form, form.contains("| N46 12'07 E007 18'00\" | UTM:32T 368846 5117896 |"));
        Phone.command("Send");
        // With no number entered, sending fails and the alert's third line must read Not sent.
        assertEquals("Not sent", Phone.awaitText("Not sent").split("\n")[2]);
        Phone.dismiss();
        Phone.type("Phone number", "+41791234567");
        Phone.command("Send");
        Phone.awaitText("Message sent");
        // The expected SMS body is the form's text after its 11-character label "Text (160) ",
        // trimmed, so the text shown must be exactly the text sent.
        assertTrue(out.toString("UTF-8"), out.toString("UTF-8").contains("SMS to +41791234567: " + form.substring(form.indexOf("Text (160) ") + 11).trim()));
    }

    @Test
    public void trailIsSavedAsKmlAndOfferedForOpening() throws Exception {
        Phone.command("Save trail to file");
        assertTrue(Phone.awaitText("Do you want to try opening new KML file created in file:///Photos/ ?").startsWith("File saved"));
        Phone.command("Yes");
        // Exactly one file must match the UTMdt name with two six-digit groups.
        File[] kml = Phone.PHOTOS.listFiles((dir, name) -> name.matches("UTMdt\\d{6}-\\d{6}\\.kml"));
        assertEquals(1, kml.length);
        String text = new String(Files.readAllBytes(kml[0].toPath()), "UTF-8");
        assertTrue(text, text.contains("<coordinates>7.3000000,46.2020000,1502</coordinates>"));
        // The trail is written newest first, 1502 m down to 1500 m, with six decimals, while the
        // single point above uses seven.
        assertTrue(text, text.contains("<coordinates>7.300000,46.202000,1502\n7.300000,46.201000,1501\n7.300000,46.200000,1500\n</coordinates>"));
        assertTrue(out.toString("UTF-8"), out.toString("UTF-8").contains("file:///Photos/" + kml[0].getName()));
    }

    @Test
    public void clearingTheTrailEmptiesAllOrTheNewestSlots() throws Exception {
        Vector<?> trail = (Vector<?>) StartExitTest.field(canvas, "trail");
        assertEquals(3, trail.stream().filter(s -> s != null).count());
        Phone.key(javax.microedition.lcdui.Canvas.KEY_NUM9);
        Phone.command("Clear visible trail");
        assertEquals(0, trail.stream().filter(s -> s != null).count());
        // Clearing empties the slots but keeps all 120 of them, so the vector's size does not
        // change.
        assertEquals(120, trail.size());
        Phone.command("Go online");
        // Polls for at most 50 × 100 ms, five seconds, until the first fix after going online
        // fills a slot.
        for (int i = 0; i < 50 && trail.stream().allMatch(s -> s == null); i++) Thread.sleep(100);
        assertEquals(1, trail.stream().filter(s -> s != null).count());
        Phone.key(javax.microedition.lcdui.Canvas.KEY_NUM9);
        Phone.command("Clear entire trail");
        assertEquals(120, trail.size());
        assertEquals(0, trail.stream().filter(s -> s != null).count());
    }

    @Test
    public void aboutShowsTheVersionAndUpdateAsksForTheDownload() throws Exception {
        Phone.command("About");
        assertTrue(Phone.text(Phone.current()).startsWith("About...\n[Update][Back]\nUTM data  v1.0\n"));
        Phone.command("Update");
        Thread.sleep(500);
        assertTrue(out.toString("UTF-8"), out.toString("UTF-8").contains("http://downloads.example/UTM_data.jad"));
        Phone.command("Back");
        assertSame(canvas, Phone.current());
    }
}
