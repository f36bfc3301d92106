/*
 * Holds a British National Grid position as metres east and north of the grid origin, and converts
 * it to and from two other forms: the two-letter 100 km square notation with offsets inside the
 * square, and latitude/longitude. The letter constructor turns a square name plus offsets into
 * full metres. gridSquare, eastingText and northingText go the other way, splitting the stored
 * metres into square letters and zero-padded digits. toLatLong runs an inverse transverse Mercator
 * projection on the Airy 1830 ellipsoid. validationError reports whether the stored values fall
 * inside the lettered grid; the constructors do not call it, so out-of-range values are kept as
 * given.
 */
package unnamed;

/*
 * An Ordnance Survey National Grid reference (OSGB36),
 * held as easting and northing in metres.
 */
public final class OsGridReference {

  /**
   * Metres east of the grid origin, kept as a double so that sub-metre values survive until
   * formatting rounds them.
   */
  private double easting;
  private double northing;

  public OsGridReference(
      double easting,
      double northing) {

    this.easting = easting;
    this.northing = northing;
  }

  /**
   * Returns null when the point lies in the lettered grid, otherwise a short message. Squares are
   * 100 km, so the point is checked by its square column (0-6) and row (0-12). For example, E
   * 650000, N 650000 gives column 6 and row 6, which falls in the excluded north-east block and
   * yields "North Sea".
   */
  public final String validationError() {


    if (easting < 0) {
      return "OSGB E is negative";
    }
    if (northing < 0) {
      return "OSGB N is negative";
    }
    int eSquare = (int) Math.floor(easting / 100000);
    int nSquare = (int) Math.floor(northing / 100000);
    if (eSquare >= 7) {
      return "OSGB E must be <700km";
    }
    if (nSquare >= 13) {
      return "OSGB N must be <1300km";
    }
    if (nSquare >= 6 && eSquare >= 6) {
      return "North Sea";
    }
    return null;
  }

  public OsGridReference(
      String s,
      double easting,
      double northing)
      throws IllegalArgumentException {

    char letterA = s.charAt(0);
    char letterB = s.charAt(1);

    long eOffset = (long) Math.floor(easting);
    long nOffset = (long) Math.floor(northing);
    // Rounds half up, but an offset already at 99999 is left alone so it cannot roll into the next
    // square.
    if (easting - eOffset >= 0.5 && eOffset < 99999) {
      eOffset++;
    }

    if (northing - nOffset >= 0.5 && nOffset < 99999) {
      nOffset++;
    }

    if (letterA == 'H') {
      nOffset += 1000000;
    } else if (letterA == 'N') {
      nOffset += 500000;
    } else if (letterA == 'O') {
      nOffset += 500000;
      eOffset += 500000;
    } else // SV
    {
      if (letterA == 'T') {
        eOffset += 500000;
      }
    }
    int ii = letterB;
    if (letterB > 'I') {
      ii--; // correct for skipped 'I'
    }
    this.easting = eOffset + ((ii - 65) % 5) * 100000;
    this.northing = nOffset + (4 - Math.floor((ii - 65) / 5.0)) * 100000;
  }

  public final String toString() {








    return "(" + easting + ", " + northing + ")";
  }

  /**
   * Returns latitude and longitude in degrees on the Airy 1830 ellipsoid, with no datum shift. The
   * projection is centred on 49N 2W, offset by false easting E0 and false northing N0, and scaled
   * by OSGB_F0.
   */
  public final GeoPoint toLatLong() {


    double OSGB_F0 = 0.9996012717;
    double N0 = -100000;
    double E0 = 400000;
    double phi0 = Math.toRadians(49);
    double lambda0 = Math.toRadians(-2);
    double a = Ellipsoid.SPHEROID_AIRY1830.semiMajorAxis;
    double b = Ellipsoid.SPHEROID_AIRY1830.semiMinorAxis;
    double eSquared = Ellipsoid.SPHEROID_AIRY1830.eccentricitySquared;
    double phi = 0;
    double lambda = 0;
    double E = easting;
    double N = northing;

    double n = (a - b) / (a + b);
    double M = 0;
    // Initial latitude guess from the northing alone, refined by the loop below.
    phi = (N - N0) / (a * OSGB_F0) + phi0;

    // Each pass computes the meridional arc M for the current latitude and adds the remaining
    // northing difference, stopping once that difference drops under a millimetre.
    do {
      M = b * OSGB_F0 * ((1 + n + (5.0 / 4) * n * n + (5.0 / 4) * n * n * n) *
          (phi - phi0)
          - (3 * n + 3 * n * n + (21.0 / 8) * n * n * n) *
          Math.sin(phi - phi0) * Math.cos(phi + phi0)
          + ((15.0 / 8) * n * n + (15.0 / 8) * n * n * n) *
          Math.sin(2 * (phi - phi0)) * Math.cos(2 *
          (phi + phi0))
          - (35.0 / 24) * n * n * n * Math.sin(3 * (phi - phi0)) *
          Math.cos(3 * (phi + phi0)));

      phi = phi + (N - N0 - M) / (a * OSGB_F0); // until < 1mm
    }
    while (N - N0 - M >= 0.001);
    // v and rho are the radii of curvature across and along the meridian at this latitude, both
    // scaled by OSGB_F0; their ratio gives eta2.
    double v = a * OSGB_F0 * MathUtils.pow(1 - eSquared * TrigUtil.sinSquared(phi), -0.5);
    double rho = a * OSGB_F0 * (1 - eSquared) * MathUtils.pow(1 - eSquared *
        TrigUtil.sinSquared(phi), -1.5);
    double eta2 = v / rho - 1;

    double VII = Math.tan(phi) / (2 * rho * v);
    double VIII = Math.tan(phi) / (24 * rho * MathUtils.pow(v, 3)) * (5 + 3 *
        TrigUtil.tanSquared(phi) + eta2 - 9 * TrigUtil.tanSquared(phi) * eta2);
    double IX = Math.tan(phi) / (720 * rho * MathUtils.pow(v, 5)) * (61 + 90 *
        TrigUtil.tanSquared(phi) + 45 * TrigUtil.tanSquared(phi) * TrigUtil.tanSquared(phi));
    double X = TrigUtil.secant(phi) / v;
    double XI = TrigUtil.secant(phi) / (6 * v * v * v) * (v / rho + 2 *
        TrigUtil.tanSquared(phi));
    double XII = TrigUtil.secant(phi) / (120 * MathUtils.pow(v, 5)) * (5 + 28 *
        TrigUtil.tanSquared(phi) + 24 * TrigUtil.tanSquared(phi) * TrigUtil.tanSquared(phi));
    double XIIA = TrigUtil.secant(phi) / (5040 * MathUtils.pow(v, 7)) *
        (61 + 662 * TrigUtil.tanSquared(phi) + 1320 * TrigUtil.tanSquared(phi) * TrigUtil.tanSquared(phi)
        + 720 * TrigUtil.tanSquared(phi) * TrigUtil.tanSquared(phi) * TrigUtil.tanSquared(phi));

    // Latitude and longitude are corrected by series in powers of the distance from the central
    // meridian, E - E0, so the terms grow as points lie farther east or west of it.
    phi = phi - VII * MathUtils.pow(E - E0, 2) + VIII * MathUtils.pow(E - E0, 4) -
        IX * MathUtils.pow(E - E0, 6);
    lambda = lambda0 + X * (E - E0) - XI *
        MathUtils.pow(E - E0, 3) + XII * MathUtils.pow(E - E0, 5) - XIIA * MathUtils.pow(E - E0, 7);

    return new GeoPoint(Math.toDegrees(phi) , Math.toDegrees(lambda) );
  }





  public final String gridSquare() {
    int eSquare = (int) Math.floor(easting / 100000);
    int nSquare = (int) Math.floor(northing / 100000);

    String rs;

    // The first letter picks a 500 km block: S or T below 500 km north, N or O below 1000 km, and
    // H above that whatever the easting.
    if (nSquare < 5) {
      if (eSquare < 5) {
        rs = "S";
      } else {
        rs = "T";
      }
    } else if (nSquare < 10) {
      if (eSquare < 5) {
        rs = "N";
      } else {
        rs = "O";
      }
    } else {
      rs = "H";
    }


    int n1 = 65 + (4 - (nSquare % 5)) * 5 + (eSquare % 5);
    if (n1 >= 73) {
      n1++; // skip 'I'
    }

    rs += (char) n1;

    return rs;
  }

  public final String eastingText() {
    return formatEasting(1);
  }

  /**
   * Returns the easting within its 100 km square at the given precision in metres, padded to the
   * digit count that precision leaves. For 325678.6 at 1 m, 25678.6 rounds to 25679, five digits;
   * at 100 m it becomes 256.786 and rounds to 257, three digits. Any precision other than the five
   * listed throws IllegalArgumentException.
   */
  private String formatEasting(int flag) {
    int eSquare = (int) Math.floor(easting / 100000);

    double temp = easting - 100000 * eSquare;


    if (!(flag == 1 || flag == 10 || flag == 100 ||
        flag == 1000 || flag == 10000)) {
      throw new IllegalArgumentException("Precision (" + flag +
          ") must be 1m, 10m, 100m, 1000m or 10000m");
    }

    temp = temp / flag;
    // Rounds half up, but skips the rounding at the top of the square so that 99999.5 m cannot
    // become 100000.
    if (temp - Math.floor(temp) >= 0.5 && temp < 99999.0 / flag) {
      temp = temp + 1;
    }
    temp = Math.floor(temp);
    int temp2 = (int) temp;

    if (flag == 10) {
      flag = 4;
    } else if (flag == 100) {
      flag = 3;
    } else if (flag == 1000) {
      flag = 2;
    } else if (flag == 10000) {
      flag = 1;
    } else {
      flag = 5;
    }

    String r = Integer.toString(temp2);
    r = NumberFormatter.padInteger(r, flag);
    return r;
  }


  public final String northingText() {
    return formatNorthing(1);
  }

  /**
   * Applies the same rounding and padding as formatEasting to the northing; here the precision is
   * not checked, and northingText passes 1.
   */
  private String formatNorthing(int flag) {
    int nSquare = (int) Math.floor(northing / 100000);

    double temp = northing - 100000 * nSquare;






    temp = temp / flag;
    if (temp - Math.floor(temp) >= 0.5 && temp < 99999.0 / flag) {
      temp = temp + 1;
    }
    temp = Math.floor(temp);
    int temp2 = (int) temp;

    if (flag == 10) {
      flag = 4;
    } else if (flag == 100) {
      flag = 3;
    } else if (flag == 1000) {
      flag = 2;
    } else if (flag == 10000) {
      flag = 1;
    } else {
      flag = 5;
    }

    String r = Integer.toString(temp2);
    r = NumberFormatter.padInteger(r, flag);
    return r;
  }
}
