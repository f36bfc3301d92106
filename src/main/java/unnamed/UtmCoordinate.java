/*
 * Holds a UTM position as easting, northing, zone number and latitude band letter. It converts the
 * position back to latitude and longitude on the WGS84 ellipsoid, picks the band letter for a
 * latitude, and prints itself as zone, easting and northing. The fields are public and mutable;
 * toLatLon reads them at call time, so changing them changes the next result.
 */
package unnamed;

public final class UtmCoordinate {

    public UtmCoordinate(double easting, double northing, char zoneLetter, int zoneNumber) {
        this.easting = easting;
        this.northing = northing;
        this.zoneLetter = zoneLetter;
        this.zoneNumber = zoneNumber;
    }

    public final GeoPoint toLatLon()
    {
        double a= Ellipsoid.SPHEROID_WGS84.semiMajorAxis;
        double eccSquared= Ellipsoid.SPHEROID_WGS84.eccentricitySquared;
        // e1 is derived from the eccentricity and feeds the footpoint latitude series below.
        double e1 =(1-Math.sqrt(1-eccSquared))/(1+Math.sqrt(1-eccSquared));
        double N1, T1, C1, R1, D, M;
        double LongOrigin;
        double mu, phi1, phi1Rad;
        double x, y;
        // k0 is the UTM scale factor on the central meridian.
        double k0=.9996d;
        int zoneNumber;
        char zoneLetter;

        x = easting - 500000.0; //remove 500,000 meter offset for longitude
        y = northing;

        zoneNumber = this.zoneNumber;
        zoneLetter = this.zoneLetter;

        // Central meridian of the zone: zone 30 gives 29*6 - 180 + 3 = -3 degrees, and zone 1
        // gives -177.
        LongOrigin = (zoneNumber - 1)*6 - 180 + 3;  //+3 puts origin in middle of zone

        // Band letters before 'N' (C to M) lie south of the equator, where northings carry a
        // 10,000,000 m false origin; removing it makes y negative, so the series yields a negative
        // latitude.
        if(zoneLetter < 'N') {
            y -= 10000000.0;
        }

        M = y / k0;
        double ePrime2 = eccSquared / (1 - eccSquared);
        // mu is the rectifying latitude for meridian distance M; phi1Rad below is the footpoint
        // latitude, the latitude on the central meridian at that distance.
        mu = M/(a*(1-eccSquared/4-3*eccSquared*eccSquared/64-5*MathUtils.pow(eccSquared,3)/256));

        phi1Rad = mu   +(3*e1/2-27*MathUtils.pow(e1,3)/32)*Math.sin(2*mu)
                +(21*e1*e1/16-55*MathUtils.pow(e1,4)/32)*Math.sin(4*mu)
                +(151*MathUtils.pow(e1,3)/96)*Math.sin(6*mu);

        N1 = a/Math.sqrt(1-eccSquared*Math.sin(phi1Rad)*Math.sin(phi1Rad));
        T1 = Math.tan(phi1Rad)*Math.tan(phi1Rad);
        C1 = ePrime2*Math.cos(phi1Rad)*Math.cos(phi1Rad);
        R1 = a*(1-eccSquared)/MathUtils.pow(1-eccSquared*Math.sin(phi1Rad)*Math.sin(phi1Rad), 1.5);
        // D is the scaled distance from the central meridian; at easting 500000 both x and D are
        // 0, so the longitude is exactly LongOrigin and the latitude equals phi1Rad.
        D = x/(N1*k0);

        //calculate latitude, in decimal degrees
        phi1 = phi1Rad - (N1*Math.tan(phi1Rad)/R1)*(D*D/2-(5+3*T1+10*C1-4*C1*C1-9*ePrime2)*MathUtils.pow(D,4)/24
                +(61+90*T1+298*C1+45*T1*T1-252*ePrime2-3*C1*C1)*MathUtils.pow(D,6)/720);
        double Lat = phi1*(180/Math.PI);

        //calculate longitude, in decimal degrees
        double Long = (D-(1+2*T1+C1)*MathUtils.pow(D,3)/6+(5-2*C1+28*T1-3*C1*C1+8*ePrime2+24*T1*T1)
                * MathUtils.pow(D,5)/120)/Math.cos(phi1Rad);
        Long = LongOrigin + Long*(180/Math.PI);

        return new GeoPoint(Lat, Long);
    }

    public static char latitudeBand(final double latitude)
    {
        /* Maps a latitude in degrees to its UTM latitude band letter,
         * each band spanning 8 degrees ('X' spans 12); 'Z' when outside
         * the UTM limits.
         */
        if (84>=latitude && latitude>=72) return 'X';
        else if (72>latitude && latitude>=64) return 'W';
        else if (64>latitude && latitude>=56) return 'V';
        else if (56>latitude && latitude>=48) return 'U';
        else if (48>latitude && latitude>=40) return 'T';
        else if (40>latitude && latitude>=32) return 'S';
        else if (32>latitude && latitude>=24) return 'R';
        else if (24>latitude && latitude>=16) return 'Q';
        else if (16>latitude && latitude>=8) return 'P';
        else if (8>latitude && latitude>=0) return 'N';
        else if (0>latitude && latitude>=-8) return 'M';
        else if (-8>latitude && latitude>=-16) return 'L';
        else if (-16>latitude && latitude>=-24) return 'K';
        else if (-24>latitude && latitude>=-32) return 'J';
        else if (-32>latitude && latitude>=-40) return 'H';
        else if (-40>latitude && latitude>=-48) return 'G';
        else if (-48>latitude && latitude>=-56) return 'F';
        else if (-56>latitude && latitude>=-64) return 'E';
        else if (-64>latitude && latitude>=-72) return 'D';
        else if (-72>latitude && latitude>=-80) return 'C';
        // Reached above 84 or below -80, e.g. 84.1 or -80.1, and also for NaN, because every
        // comparison with NaN is false.
        return 'Z';
    }

    public double easting;
    public double northing;
    public char zoneLetter;
    public int zoneNumber;

    // Override the toString() function so it prints the coordinate.
    public final String toString() {
        return zoneLabel() + " " + eastingText() + " " + northingText();
    }

    private String zoneLabel() {
        // The leading "" makes both + operators string joins; zoneNumber + zoneLetter alone would
        // add the char code to the int.
        return "" + zoneNumber + zoneLetter;
    }

    private String eastingText()
    {
        return NumberFormatter.formatRoundedPadded(easting, 0, 6);
    }

    private String northingText()
    {
        // Northing is given 7 where easting is given 6, since UTM northings reach seven digits
        // while eastings stay within six.
        return NumberFormatter.formatRoundedPadded(northing, 0, 7);
    }

}
