/*
 * Tests the rules the jobs rest on by calling the classes directly: NMEA parsing into a DopRating,
 * the proximity range and its one-shot trigger, the five-minute ExpiringTimer, sun and moon times
 * and phases, rounding, the stored settings record, and the map data file. Tests that need a
 * running phone start one through Phone. The shared exit ends that phone after each test.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

import welviZo.UTMmidlet;

/** The rules the jobs rest on: NMEA, the alarms, sun and moon times, the record store, map data. */
public class RulesTest {

    @After
    public void exit() {
        Phone.exit();
    }

    @Test
    public void nmeaGgaOfAnyTalkerGivesSatellitesAndDop() {
        DopRating dop = new DopRating();
        // An RMC sentence returns 0 and a GGA returns 1; the GN talker prefix is accepted like GP.
        assertEquals(0, NmeaParser.parse("$GPRMC,120000.00,A,5128.6686,N,00000.0900,W,2.7,45.0,011226,,,A*74", dop));
        assertEquals(1, NmeaParser.parse("$GNGGA,120000.00,5128.6686,N,00000.0900,W,1,07,1.4,40.0,M,45.9,M,,*4A", dop));
        assertEquals("7", dop.satellites);
        assertEquals("1.4", dop.hdop);
        try {
            // A GGA without a fix has empty satellite and DOP fields; parsing it throws
            // NumberFormatException and leaves the previous values in dop.
            NmeaParser.parse("$GPGGA,120000.00,,,,,0,,,,M,,M,,*66", dop);
            fail("a GGA without a fix has no satellite count");
        } catch (NumberFormatException e) {
            assertEquals("7", dop.satellites);
        }
    }

    @Test
    public void proximityRangeGrowsWithSpeedAndTheAlarmTriggersOnce() throws Exception {
        Phone.start("46.2,7.3,1500,5,8,0.5,0");
        Phone.await(MainCanvas.class);
        LocationHandler handler = (LocationHandler) StartExitTest.field(Phone.midlet, "controller");
        // Stopping the listener keeps new fixes from changing the alarm while checkProximity is
        // called by hand.
        handler.stopListening();
        ProximityAlarm alarm = handler.proximityAlarm;
        assertTrue(alarm.shouldSoundAlarm());
        alarm.setTarget(46.2, 7.3, 1500f, "Hut");
        alarm.enableAlarm();
        // With NaN speed, 0.0009° of latitude, about 100 m, is inside the range.
        assertTrue(alarm.checkProximity(46.2009, 7.3, Float.NaN));   // 100 m
        assertFalse(alarm.checkProximity(46.2010, 7.3, 3.5f));       // 111 m at walking pace
        // 278 m lies beyond the range that rejected 111 m at walking pace, but 10 m/s over 30 s
        // covers 300 m, so the range has grown with speed.
        assertTrue(alarm.checkProximity(46.2025, 7.3, 10f));         // 278 m in 30 s at 10 m/s
        assertFalse(alarm.shouldSoundAlarm());
        // The trigger is taken once: the first call returns true and clears it.
        assertTrue(alarm.takeAlarmTrigger());
        assertFalse(alarm.takeAlarmTrigger());
        // Moving 0.01° (about 1.11 km) away at rest lets the timeout alarm sound again, and
        // enabling the alarm once more silences it.
        alarm.checkProximity(46.21, 7.3, 0f);
        assertTrue(alarm.shouldSoundAlarm());
        alarm.enableAlarm();
        assertFalse(alarm.shouldSoundAlarm());

        ExpiringTimer timer = new ExpiringTimer();
        // A timer that has not been started reports not expired.
        assertFalse(timer.isExpired());
        timer.start();
        assertFalse(timer.isExpired());
        java.lang.reflect.Field start = ExpiringTimer.class.getDeclaredField("startTime");
        start.setAccessible(true);
        // Backdating startTime by 5 minutes and 10 ms puts the timer just past its five-minute
        // limit.
        start.setLong(timer, System.currentTimeMillis() - 5 * 60 * 1000 - 10);
        assertTrue(timer.isExpired());
    }

    @Test
    public void sunTimesForLondonAtMidsummer() {
        Calendar june = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        june.set(2026, Calendar.JUNE, 21, 12, 0, 0);
        double jd = JulianDate.julianDay(june);
        GeoPoint2 london = new GeoPoint2(51.5074, -0.1278);
        TimeZone utc = TimeZone.getTimeZone("UTC");
        // Times are in UTC; passing true moves the sunrise an hour later, to 04:43.
        assertEquals("03:43", TimeFormat.sunrise(jd, london, utc, false).toString());
        assertEquals("20:21", TimeFormat.sunset(jd, london, utc, false).toString());
        assertEquals("04:43", TimeFormat.sunrise(jd, london, utc, true).toString());
        MoonSunCalc.moonRiseSet(0, JulianDate.modifiedJulianDay(june), 0, 51.5074, -0.1278);
        // The moon texts are read from MoonSunCalc's static state, which the moonRiseSet call just
        // before has set.
        assertEquals("03:43 20:21", MoonSunCalc.moonriseText() + " " + MoonSunCalc.moonsetText());
    }

    @Test
    public void roundingOutOfExponentNotationKeepsTheDigits() {
        // Java prints 0.00096 as 9.6E-4, and rounding it to three places must still give the plain
        // digits 0.001.
        assertEquals("0.001", NumberFormatter.formatRounded(0.00096, 3));
    }

    @Test
    public void nextNewMoonIsDarkAndNextFullMoonIsLit() throws Exception {
        MoonSunCalc.nextPhases();
        for (String phase : new String[] {"newMoonDate", "fullMoonDate"}) {
            java.lang.reflect.Field date = MoonSunCalc.class.getDeclaredField(phase);
            date.setAccessible(true);
            // The phase dates are epoch milliseconds; dividing by 86400000 gives days, and adding
            // 2440587.5, the Julian day of 1970-01-01 at 0h, turns them into a Julian day.
            double jd = date.getLong(null) / 86400000.0 + 2440587.5;
            MoonSunCalc.sunPosition(0, 0, 0, jd - 2451543.5); // the phase is the moon's angle from the sun, as the canvas has it
            MoonSunCalc.moonPosition(0, 0, jd);
            double lit = MoonSunCalc.moonFraction();
            // Near a new moon less than a tenth of the disc is lit, and near a full moon more than
            // nine tenths.
            assertTrue(phase + " " + lit, phase.startsWith("new") ? lit < 0.1 : lit > 0.9);
        }
    }

    @Test
    public void storedRecordIsReadFieldByFieldAndANanPositionKeepsTheDefaults() throws Exception {
        UTMmidlet midlet = Phone.start("46.2,7.3,1500,5,8,0.5,0");
        Phone.await(MainCanvas.class);
        Phone.exit();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The record holds an int, 59, then 48 booleans with only indexes 29 and 43 true, then a
        // NaN position.
        out.writeInt(30 + 8 + 4 + 6 + 11);
        for (int i = 0; i < 30 + 8 + 4 + 6; i++) out.writeBoolean(i == 29 || i == 30 + 8 + 4 + 1);
        out.writeDouble(Double.NaN);
        // The first start created the store, and record 1 is overwritten in place before the
        // restart reads it.
        RecordStore store = RecordStore.openRecordStore("UTMDatastore", false);
        store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();

        midlet = Phone.restart();
        Phone.await(MainCanvas.class);
        assertFalse(midlet.selected[0]);
        // The restart expects selected[29] and the timeout alarm flag to be true, and selected[0]
        // and GPS on startup to be false.
        assertTrue(midlet.selected[29]);
        assertFalse(midlet.useGPSOnStartupFlag());
        assertTrue(midlet.getTimeoutAlarmFlag());
        // The NaN position is skipped and the default latitude 51.47781 stays.
        assertEquals(51.47781, midlet.getCoordStoreLat(), 1e-9);
    }

    @Test
    public void mapDataStopsAtTheFirstBadRowAndKeepsTheRowsBefore() throws Exception {
        Phone.start("46.2,7.3,1500,5,8,0.5,0");
        MainCanvas canvas = Phone.await(MainCanvas.class);
        Phone.awaitText("N46°12'00");
        // The second row has three fields and is malformed; the first and third rows are complete.
        Files.write(new File(Phone.PHOTOS, "Maps/mapdata.csv").toPath(),
                "alps.png,7,46,8,47\nbroken.png,7,46\nlast.png,7,46,8,47".getBytes("UTF-8"));
        Phone.key(javax.microedition.lcdui.Canvas.KEY_NUM8);
        Phone.key(javax.microedition.lcdui.Canvas.KEY_NUM8);
        // The command is looked for on the screen that the two key 8 presses leave current.
        Phone.command("Load map file");
        // The error alert is titled Load map data and names the file it read.
        assertTrue(Phone.awaitText("possible incorrect format:file:///Photos/Maps/mapdata.csv").startsWith("Load map data"));
        Phone.dismiss();
        Phone.await(MainCanvas.MapListScreen.class);
        // Afterwards the map list screen is current, maps holds three entries, and alps.png from
        // the first row is the first entry.
        assertEquals(3, canvas.maps.size());
        assertEquals("alps.png", ((MainCanvas.MapTile) canvas.maps.elementAt(0)).fileName);
    }
}
