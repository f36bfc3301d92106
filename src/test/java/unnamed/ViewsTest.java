/*
 * JUnit tests check the data, compass and map views and how keys and touches move between them.
 * Setup starts on one track line that carries GPRMC and GPGGA NMEA sentences besides the fix. It
 * sets a proximity target named Observatory, which the views report at 051° and 730 m, then waits
 * for the fix. midlet.getMainView() returns 1 for the compass view and 2 for the map view.
 */
package unnamed;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Jobs 5 to 8: the data, compass and map views and the ways between them. */
public class ViewsTest {

    /**
     * 51.4784 gives 28.704' and 28'42", and -0.0005 gives 00.030' and 00'02" west; a speed of 1.4
     * m/s is 5.04 km/h, shown as 5.0.
     */
    static final String FIX = "51.4784,-0.0005,45.4,5.7,8.6,1.4,45.0 $GPRMC,120112.00,A,5128.7040,N,00000.0300,W,2.7,45.0,011226,,,A*7F"
            + " $GPGGA,120112.00,5128.7040,N,00000.0300,W,1,09,0.9,45.4,M,45.9,M,,*42";
    MainCanvas canvas;
    LocationHandler handler;

    @Before
    public void online() throws Exception {
        Phone.start(FIX);
        canvas = Phone.await(MainCanvas.class);
        handler = (LocationHandler) StartExitTest.field(Phone.midlet, "controller");
        handler.proximityAlarm.setTarget(51.4826, 0.0077, 50f, "Observatory");
        Phone.awaitText("N51°28'42 W000°00'02\"");
    }

    @After
    public void exit() {
        Phone.exit();
    }

    @Test
    public void dataViewShowsEachChosenLine() throws Exception {
        Phone.command("Coordinate settings");
        CoordinatesList list = Phone.await(CoordinatesList.class);
        // Checking every entry makes each coordinate format appear in the data view.
        for (int i = 0; i < list.size(); i++) list.setSelectedIndex(i, true);
        Phone.command("Back");
        // The fix's altitude is 45.4 m, so an offset of 10 gives the "Altitude: 55 m set" line.
        Phone.midlet.setAltOffset(10f);
        // The satellite count 09 comes from the GPGGA sentence, so this waits until the NMEA has
        // been read.
        String text = Phone.awaitText("Satellites: 9");
        for (String line : new String[] {"Lat Lon: 51.4784 -0.0005", "N51°28'42 W000°00'02\"", "N51°28.704' W000°00.030'",
                "UTM:30U 708281 5707294", "MGRS:30U YC 08281 07294", "OSGB:TQ3895177389", "IG: not in grid",
                "CH1903: not in grid", "Maidenhead: IO91xl", "GPS DOP: excellent 1", "Altitude: 55 m set",
                "Alt.accuracy: 9 m", "Speed: 5.0 km/h", "Compass: 045.0° true", "051° 730m", "Observatory: ",
                "North pole: 4281km", "Equator: 5720km south", "South pole: 15721km", "Moon phase: "}) {
            assertTrue(line + " in " + text, text.contains(line));
        }
        // Twilight, sun and moon times depend on the day the test runs, so each line accepts two
        // hh:mm times or --:--.
        for (String line : new String[] {"Nautical twilight: \n", "Civil twilight: \n", "Sunrise-set: \n", "Moonrise-set: \n"}) {
            assertTrue(line + " in " + text, text.matches("(?s).*" + line + "(\\d\\d:\\d\\d|--:--) (\\d\\d:\\d\\d|--:--)\n.*"));
        }
        // New and full moon may come in either order, each followed by two dd/dd dates.
        assertTrue(text, text.matches("(?s).*(New Full|Full New): \n\\d\\d/\\d\\d \\d\\d/\\d\\d\n.*"));
    }

    @Test
    public void compassViewShowsHeadingAndTarget() throws Exception {
        Phone.key(Canvas.KEY_NUM8);
        assertEquals(1, Phone.midlet.getMainView());
        // the dial's letters need a heading, which the second fix gives, unless the sun or moon is up
        String text = Phone.text(canvas);
        // Polls the canvas text for up to 50 × 100 ms until the dial's N appears.
        for (int i = 0; i < 50 && !Arrays.asList(text.split("\n")).contains("N"); i++, Thread.sleep(100)) text = Phone.text(canvas);
        for (String line : new String[] {"N", "E", "S", "W", "5.0kph", "051°", "730m", "Observatory"}) {
            assertTrue(line + " in " + text, Arrays.asList(text.split("\n")).contains(line));
        }
    }

    @Test
    public void mapViewLoadsTheMapsAroundThePositionFromMapdata() throws Exception {
        File maps = new File(Phone.PHOTOS, "Maps");
        // The fix at 51.4784, -0.0005 lies within the first row's -0.01..0.01 and 51.47..51.49 but
        // outside the Paris row, so only greenwich.png is offered and paris.png need not exist.
        Files.write(new File(maps, "mapdata.csv").toPath(),
                "greenwich.png,-0.01,51.47,0.01,51.49\nparis.png,2.2,48.8,2.5,48.9\n".getBytes("UTF-8"));
        // A blank 200 × 200 PNG is enough for the map to load.
        ImageIO.write(new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB), "png", new File(maps, "greenwich.png"));
        Phone.key(canvas.getKeyCode(Canvas.LEFT));
        assertEquals(2, Phone.midlet.getMainView());
        Phone.command("Load map file");
        assertEquals("Maps matching this current location\n[Back]\ngreenwich.png\nBreadcrumb trail view\nWorld map (default)\n",
                Phone.text(Phone.current()).replace("[Select]", ""));
        Phone.select(0);
        assertSame(canvas, Phone.current());
        assertEquals("file:///Photos/Maps/greenwich.png", canvas.loadedMapName);
        assertTrue(Phone.text(canvas).contains("730m"));
        // Stops listening so that no track fix replaces the injected Paris position.
        handler.stopListening();
        // The position 48.85, 2.35 lies outside every range of greenwich.png's row.
        Phone.onEventThread(() -> canvas.updatePosition(new javax.microedition.location.QualifiedCoordinates(
                48.85, 2.35, 35f, 5f, 8f), 0f, Float.NaN, System.currentTimeMillis(), true, null));
        assertTrue(Phone.text(canvas).contains("Location outside greenwich.png"));
        Phone.command("Clear map file");
        // Clearing the map file returns to the world map bundled as a resource.
        assertEquals("/res/world_map.png", canvas.loadedMapName);
    }

    @Test
    public void mapViewBeforeTheWorldMapHasLoadedSaysTheLocationIsOutside() throws Exception {
        // Recreates the state before the world map has loaded: no map chosen and mapReady false.
        canvas.currentMap = -1;
        java.lang.reflect.Field ready = MainCanvas.class.getDeclaredField("mapReady");
        ready.setAccessible(true);
        ready.setBoolean(canvas, false);
        Phone.key(canvas.getKeyCode(Canvas.LEFT));
        assertTrue(Phone.text(canvas).contains("Location outside "));
    }

    @Test
    public void touchStepsViewsAndTheBottomThirdTogglesFullScreen() throws Exception {
        int w = canvas.getWidth(), h = canvas.getHeight();
        Phone.onEventThread(() -> {
            // A tap in the top-right corner moves from the first view to view 1.
            Phone.display().pointerPressed(w - 2, 2);
            Phone.display().pointerReleased(w - 2, 2);
        });
        assertEquals(1, Phone.midlet.getMainView());
        Phone.onEventThread(() -> {
            // Taps in the top-left corner then move on to view 2.
            Phone.display().pointerPressed(2, 2);
            Phone.display().pointerReleased(2, 2);
            Phone.display().pointerPressed(2, 2);
        });
        assertEquals(2, Phone.midlet.getMainView());
        Phone.key(Canvas.KEY_NUM9);
        assertEquals(0, Phone.midlet.getMainView());
        boolean full = Phone.midlet.getFullScreenViews();
        // h - 2 lies in the bottom third, and a release there flips full screen from whatever it
        // was.
        Phone.onEventThread(() -> Phone.display().pointerReleased(w / 2, h - 2));
        assertEquals(!full, Phone.midlet.getFullScreenViews());
    }
}
