package unnamed;

/**
 * Military Grid Reference System position on WGS84: UTM zone and band, the 100 km square's
 * column and row letters, and the easting and northing in metres inside that square.
 */
public final class Mgrs {

    // Column letters, eight per zone set (A-H, J-R, S-Z), and the twenty row letters, without I and O
    private static final String COLUMNS = "ABCDEFGHJKLMNPQRSTUVWXYZ";
    private static final String ROWS = "ABCDEFGHJKLMNPQRSTUV";
    private static final String BANDS = "CDEFGHJKLMNPQRSTUVWX";

    private int zone;
    private char band;
    public char eastLetter;
    public char northLetter;
    public int easting;
    public int northing;
    private boolean besselLettering;

    public Mgrs(UtmCoordinate utm) {
        zone = utm.zoneNumber;
        band = utm.zoneLetter;
        // to the metre, as the UTM line shows it
        int utmEasting = (int)Math.floor(utm.easting + 0.5);
        int utmNorthing = (int)Math.floor(utm.northing + 0.5);
        int column = utmEasting / 100000;
        int row = utmNorthing / 100000;
        eastLetter = COLUMNS.charAt(((zone - 1) % 3) * 8 + column - 1);
        northLetter = ROWS.charAt((row + rowShift()) % 20);
        easting = utmEasting - column * 100000;
        northing = utmNorthing - row * 100000;
    }

    /**
     * From a reference as typed. precision is the metres of one unit of easting and northing;
     * besselLettering selects the row lettering of the older (Bessel, Clarke) datums.
     */
    public Mgrs(int zone, char band, char eastLetter, char northLetter, int easting, int northing,
            int precision, boolean besselLettering) {
        this.zone = zone;
        this.band = band;
        this.eastLetter = eastLetter;
        this.northLetter = northLetter;
        this.easting = easting * precision;
        this.northing = northing * precision;
        this.besselLettering = besselLettering;
    }

    // Even zones start their rows five letters on, and the older lettering ten more.
    private int rowShift() {
        return (zone % 2 == 0 ? 5 : 0) + (besselLettering ? 10 : 0);
    }

    /**
     * The full UTM coordinate. The row letter gives the northing within a 2000 km cycle; the
     * cycle is the first that reaches the band's southern latitude.
     */
    public final UtmCoordinate toUtm() {
        double utmEasting = (COLUMNS.indexOf(eastLetter) % 8 + 1) * 100000 + easting;
        double utmNorthing = ((ROWS.indexOf(northLetter) - rowShift() + 40) % 20) * 100000 + northing;
        // Southern edge of the band on a central meridian; off it the edge lies at most a few
        // km lower, hence the margin.
        double bandSouth = new GeoPoint(-80 + 8 * BANDS.indexOf(band), -177).toUtm().northing - 10000;
        while (utmNorthing < bandSouth) {
            utmNorthing += 2000000;
        }
        return new UtmCoordinate(utmEasting, utmNorthing, band, zone);
    }

    /** e.g. 31U DQ 48251 11932 */
    public final String toString() {
        return "" + zone + band + " " + eastLetter + northLetter + " "
                + NumberFormatter.padInteger("" + easting, 5) + " " + NumberFormatter.padInteger("" + northing, 5);
    }
}
