/*
 * JUnit tests check online tracking, the heading spread, one-off position requests and the last
 * known position. Setup starts on a track of a fix, then LOST, whose NaN latitude LocationProvider
 * treats as no fix, then a second fix. It waits for the app to offer going offline, then takes it
 * offline, so each test starts with the handler not listening. LocationHandler.listening is read
 * directly after each switch.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Jobs 3 and 4: live tracking, and one-off fixes. */
public class TrackingTest {

    static final String LOST = "NaN,0,0,0,0,0,0";
    LocationHandler handler;
    MainCanvas canvas;

    @Before
    public void offline() throws Exception {
        Phone.start("46.2,7.3,1500,5,8,0.5,90", LOST, "46.3,7.4,1600,5,8,0.5,90");
        canvas = Phone.await(MainCanvas.class);
        handler = (LocationHandler) StartExitTest.field(Phone.midlet, "controller");
        Phone.awaitText("Go offline");
        Phone.command("Go offline");
        assertFalse(handler.listening);
        Phone.awaitText("offline");
    }

    @After
    public void exit() {
        Phone.exit();
    }

    @Test
    public void goingOnlineFollowsFixesAndLostFixesUntilGoingOffline() throws Exception {
        Phone.command("Go online");
        assertTrue(handler.listening);
        Phone.awaitText("N46°12'00 E007°18'00\"");
        Phone.awaitText("searching...");
        // During the lost fix, the stored latitude stays at 46.2 from the last good fix.
        assertEquals(46.2, Phone.midlet.getCoordStoreLat(), 1e-9);
        // 46.3 and 7.4 give 18'00 and 24'00.
        Phone.awaitText("N46°18'00 E007°24'00\"");
        Phone.command("Go offline");
        assertFalse(handler.listening);
        // Key 0 turns listening on and key 7 turns it off, just as the two commands do.
        Phone.key(Canvas.KEY_NUM0);
        assertTrue(handler.listening);
        Phone.key(Canvas.KEY_NUM7);
        assertFalse(handler.listening);
    }

    @Test
    public void headingSpreadIsThatOfTheNewestSamplesAlone() throws Exception {
        // 100 m north, then twice 100 m east
        Phone.start("46.2,7.3,1500,5,8,1.4,0", "46.200899,7.3,1500,5,8,1.4,0", "46.200899,7.3012975,1500,5,8,1.4,90",
                "46.200899,7.302595,1500,5,8,1.4,90", LOST, LOST, LOST, LOST, LOST, LOST, LOST, LOST, LOST, LOST);
        canvas = Phone.await(MainCanvas.class);
        // 7.302595 gives 0.302595 × 60 = 18.1557', and 0.1557 × 60 ≈ 9.3", so this waits for the
        // second move east.
        Phone.awaitText("E007°18'09\"");
        // Gives the canvas time to finish working out the spread after the last fix.
        Thread.sleep(500);
        // the oldest sample lies 26.6° off the east the other two give, averaged over three and halved
        assertEquals(4.43, (Double) StartExitTest.field(canvas, "headingSpread"), 0.1);
    }

    @Test
    public void currentPositionWaitsForAFixAndCancelDropsIt() throws Exception {
        Phone.command("Get current position");
        Phone.awaitText("Waiting for position fix");
        Phone.awaitText("N46°12'00 E007°18'00\"");
        assertEquals("updated", StartExitTest.field(canvas, "statusText"));
        Phone.key(Canvas.KEY_POUND);
        // A request that meets a lost fix ends in this question instead of a position.
        Phone.awaitText("No position fix, try again?");
        Phone.command("Yes");
        Phone.awaitText("Waiting for position fix");
        Phone.command("Cancel");
        assertSame(canvas, Phone.current());
        // 1.5 s outlasts the stub receiver's one-second search, so a fix from the cancelled
        // request would have shown by now.
        Thread.sleep(1500);
        assertTrue(Phone.text(canvas).contains("N46°12'00 E007°18'00\""));
    }

    @Test
    public void lastKnownPositionIsTheLastFixDelivered() throws Exception {
        Phone.key(Canvas.KEY_POUND);
        Phone.awaitText("N46°12'00 E007°18'00\"");
        Phone.key(Canvas.KEY_STAR);
        Phone.awaitText("last known");
        // The star key shows the last fix delivered, marked as last known.
        assertTrue(Phone.text(canvas).contains("N46°12'00 E007°18'00\""));
    }
}
