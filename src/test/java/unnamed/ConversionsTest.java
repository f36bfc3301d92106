/*
 * Checks each GeoPoint conversion (UTM, MGRS, OSGB with the WGS84 to OSGB36 datum shift, Irish
 * grid, Swiss grid and Maidenhead) against fixed reference values. It then converts the results
 * back and requires the round trip to land within a stated tolerance. The last test checks moveTo
 * along a meridian, along a parallel and past a pole.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The coordinate conversions against reference points computed by hand (Krüger series for
 * transverse Mercator, published datum parameters, swisstopo's and the Ordnance Survey's worked
 * examples).
 */
public class ConversionsTest {

    @Test
    public void utmBothWaysNorthAndSouth() {
        UtmCoordinate eiffel = new GeoPoint(48.858222, 2.2945).toUtm();
        // The text is rounded to the metre, so 448251.82 prints as 448252 and 5411935.12 as
        // 5411935.
        assertEquals("31U 448252 5411935", eiffel.toString());
        assertEquals(448251.82, eiffel.easting, 0.5);
        assertEquals(5411935.12, eiffel.northing, 0.5);
        UtmCoordinate sydney = new GeoPoint(-33.856784, 151.215297).toUtm();
        assertEquals("56H 334900 6252291", sydney.toString());
        // The inverse starts from a point a few tens of metres off the forward result, so it is
        // checked against its own latitude and longitude.
        GeoPoint back = new UtmCoordinate(334873, 6252266, 'H', 56).toLatLon();
        assertEquals(-33.8570008, back.latitude, 1e-5);
        assertEquals(151.2149978, back.longitude, 1e-5);
        // Norway's zone 32 reaches west to 3°E
        assertEquals(32, new GeoPoint(60.39, 5.32).toUtm().zoneNumber);
    }

    @Test
    public void mgrsLettersAndBackWithinAMetre() {
        // Zone 31 uses the first column set, so easting 448252 is column 4, letter D; northing
        // 5411935 is row 54, and 54 mod 20 = 14 gives Q; the remainders 48252 and 11935 follow.
        assertEquals("31U DQ 48252 11935", new Mgrs(new GeoPoint(48.858222, 2.2945).toUtm()).toString());
        // even zone: rows start five letters on
        assertEquals("30U YC 08281 07294", new Mgrs(new GeoPoint(51.4784, -0.0005).toUtm()).toString());
        Mgrs sydney = new Mgrs(new GeoPoint(-33.856784, 151.215297).toUtm());
        assertEquals("56H LH 34900 52291", sydney.toString());
        // L gives column 3, so the easting is 334900; row H in even zone 56 gives (7 - 5 + 40) mod
        // 20 = 2, so 252291, and the loop adds 2000 km three times to reach band H, giving
        // 6252291.
        UtmCoordinate utm = new Mgrs(56, 'H', 'L', 'H', 34900, 52291, 1, false).toUtm();
        assertEquals(334900, utm.easting, 1e-6);
        assertEquals(6252291, utm.northing, 1e-6);
        // Precision 10 scales 4825 and 1193 to 48250 and 11930 metres, a reference ten metres
        // coarser than 448252 and 5411935.
        utm = new Mgrs(31, 'U', 'D', 'Q', 4825, 1193, 10, false).toUtm();
        assertEquals(448250, utm.easting, 1e-6);
        assertEquals(5411930, utm.northing, 1e-6);
        for (double[] p : new double[][] {{48.858222, 2.2945}, {-33.856784, 151.215297}, {0.5, -78.4}, {-7.9, 112.7}, {71.9, 25.7}}) {
            Mgrs m = new Mgrs(new GeoPoint(p[0], p[1]).toUtm());
            // Mgrs keeps its band private, so the band comes from latitudeBand; for the last point
            // the zone is 35, the same as toUtm computes for 25.7°E.
            GeoPoint back = new Mgrs(p[1] > 25 && p[0] > 71 ? 35 : new GeoPoint(p[0], p[1]).toUtm().zoneNumber,
                    UtmCoordinate.latitudeBand(p[0]), m.eastLetter, m.northLetter, m.easting, m.northing, 1, false).toUtm().toLatLon();
            // distanceTo returns km, so 0.001 means within one metre.
            assertTrue(m + " " + back, new GeoPoint(p[0], p[1]).distanceTo(back) < 0.001);
        }
    }

    @Test
    public void osgbBothWaysWithTheDatumShift() {
        // Ordnance Survey's worked example, on OSGB36
        OsGridReference grid = new GeoPoint(52 + 39 / 60.0 + 27.2531 / 3600, 1 + 43 / 60.0 + 4.5177 / 3600).toOsGrid();
        assertEquals("TG", grid.gridSquare());
        // The square letters are followed by the five-digit easting and northing, 51410 and 13177.
        assertEquals("TG5141013177", grid.gridSquare() + grid.eastingText() + grid.northingText());
        // the reference is rounded to the metre, which moves it by 0.3 m
        GeoPoint back = new OsGridReference("TG", 51409.903, 13177.270).toLatLong();
        assertEquals(52.6575703, back.latitude, 5e-6);
        assertEquals(1.7179215, back.longitude, 5e-6);
        // Greenwich: WGS84 to OSGB36 with the published Helmert parameters
        GeoPoint greenwich = new GeoPoint(51.477811, -0.001475);
        // toOsgb36 and toWgs84 change the point in place, and running both must return to the
        // start within 2e-6 degrees.
        greenwich.toOsgb36();
        assertEquals(51.4772952, greenwich.latitude, 2e-6);
        assertEquals(0.0001446, greenwich.longitude, 2e-6);
        greenwich.toWgs84();
        assertEquals(51.477811, greenwich.latitude, 2e-6);
        assertEquals(-0.001475, greenwich.longitude, 2e-6);
        // Edinburgh, far enough west for the rotation about z to move the reference
        GeoPoint edinburgh = new GeoPoint(55.944, -3.1618);
        // toOsGrid projects on Airy 1830, so the WGS84 point is moved to OSGB36 first.
        edinburgh.toOsgb36();
        grid = edinburgh.toOsGrid();
        assertEquals("NT2753472938", grid.gridSquare() + grid.eastingText() + grid.northingText());
        edinburgh = new GeoPoint(55.9440564, -3.1603722);
        edinburgh.toWgs84();
        assertEquals(55.944, edinburgh.latitude, 2e-6);
        assertEquals(-3.1618, edinburgh.longitude, 2e-6);
        assertEquals("North Sea", new OsGridReference(650000, 650000).validationError());
    }

    @Test
    public void irishGridBothWays() {
        GridReference dublin = GridReference.fromLatLng(new GeoPoint(53.349805, -6.260310));
        assertEquals(315899.9, dublin.easting, 1.0);
        assertEquals(234671.9, dublin.northing, 1.0);
        // The reference drops the 100 km digit and rounds, so 315899.9 becomes 15900 and 234671.9
        // becomes 34672.
        assertEquals("O 15900 34672", dublin.formatReference());
        GeoPoint back = new GridReference('O', 15900, 34672).toLatLng();
        assertEquals(53.349805, back.latitude, 2e-5);
        assertEquals(-6.260310, back.longitude, 2e-5);
    }

    @Test
    public void swissGridBothWays() {
        // swisstopo's example for its approximate formulas
        SwissGridPoint ch = new GeoPoint(46 + 2 / 60.0 + 38.87 / 3600, 8 + 43 / 60.0 + 49.79 / 3600).toSwissGrid();
        assertEquals(700000, ch.easting, 1.0);
        assertEquals(100000, ch.northing, 1.0);
        // checkBounds returns null inside the grid's area and a message outside it, as for London
        // in the last assertion.
        assertNull(ch.checkBounds());
        GeoPoint back = new SwissGridPoint(700000, 100000).toLatLon();
        assertEquals(46.0441306, back.latitude, 1e-5);
        assertEquals(8.7304972, back.longitude, 1e-5);
        assertNotNull(new GeoPoint(51.5, 0).toSwissGrid().checkBounds());
    }

    @Test
    public void maidenheadBothWays() {
        // Longitude -72.72726 + 180 gives field 5, F, and latitude 131.714775 gives field 13, N;
        // the digits are 3 and 1, and the remainders 1.27274 * 12 and 0.714775 * 24 give letters
        // 15 and 17, p and r.
        assertEquals("FN31pr", new GeoPoint(41.714775, -72.727260).toMaidenhead().locator);
        assertEquals("IO91xl", new GeoPoint(51.4784, -0.0005).toMaidenhead().locator);
        // The inverse gives the subsquare's centre: 41 + 17.5/24 = 41.729167 and -74 + 15.5/12 =
        // -72.708333.
        GeoPoint centre = new MaidenheadLocator("FN31pr").toLatLon();
        assertEquals(41.729167, centre.latitude, 1e-6);
        assertEquals(-72.708333, centre.longitude, 1e-6);
        // Subsquare letters run from a to x, 24 per square, so z is invalid.
        assertNotNull(new MaidenheadLocator("FN31zz").validate());
    }

    @Test
    public void rhumbProjectionAlongMeridianAndParallelAndNotPastAPole() {
        GeoPoint north = new GeoPoint(50, 0);
        // R·π/180 km is exactly one degree of arc on the sphere moveTo uses, so due north adds 1°
        // of latitude.
        assertTrue(north.moveTo(6366.707 * Math.PI / 180, 0));
        assertEquals(51, north.destLatitude, 1e-9);
        assertEquals(0, north.destLongitude, 1e-9);
        GeoPoint east = new GeoPoint(60, 10);
        // Due east dLat is 0, so q falls back to cos 60° = 0.5 and the longitude moves by twice
        // the arc.
        assertTrue(east.moveTo(100, 90));
        assertEquals(60, east.destLatitude, 1e-9);
        assertEquals(10 + Math.toDegrees(100 / (6366.707 * Math.cos(Math.toRadians(60)))), east.destLongitude, 1e-6);
        // 500 km is about 4.5°, which carries 89.9° past 90°; there the tangent turns negative,
        // the ratio falls to zero or below, and the longitude becomes NaN.
        assertFalse(new GeoPoint(89.9, 0).moveTo(500, 0));
    }
}
