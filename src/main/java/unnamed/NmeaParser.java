package unnamed;

/**
 * Reads the satellite count and the DOP from NMEA 0183 sentences.
 */
public final class NmeaParser {

    /**
     * A GGA sentence of any talker ($GPGGA, $GNGGA...) puts the satellites in use (field 7) in
     * dop.satellites and the horizontal DOP (field 8) in dop.hdop, and returns 1. Any other
     * sentence returns 0. A GGA with an empty or bad satellite count throws.
     */
    public static int parse(String sentence, DopRating dop) {
        CommaTokenizer fields = new CommaTokenizer(sentence);
        String type = fields.nextToken();
        if (type.length() != 6 || type.charAt(0) != '$' || !type.endsWith("GGA")) {
            return 0;
        }
        // skip time, latitude, N/S, longitude, E/W and fix quality
        for (int i = 1; i < 7; i++) {
            fields.nextToken();
        }
        dop.satellites = "" + Integer.parseInt(fields.nextToken());
        dop.hdop = fields.nextToken();
        return 1;
    }
}
