/*
 * Computes sunrise and sunset and the start and end of two deeper twilights for a date and place.
 * Each public method fixes a zenith angle and calls sunRise or sunSet with the longitude negated;
 * those estimate minutes of UTC from the equation of time and solar declination, then repeat the
 * estimate at the first result. The caller adds the zone's raw offset and a flat 60 minutes when
 * the DST flag is set, and toTime splits the minutes into hours, minutes and seconds.
 */
package unnamed;

import java.util.TimeZone;

public final class TimeFormat
{
  /**
   * 720 minutes is noon and each degree is 4 minutes. At longitude 0 with a 90° hour angle, delta
   * is -90, so 720 - 360 gives 360 minutes, minus eqTime.
   */
  private static double sunRise(double JD, double latitude, double longitude, double zenithAngle)
  {
    double JC1 = toJulianCentury(JD);
    double eqTime = equationOfTime(JC1);
    double solarDec = sunDeclinationAngle(JC1);
    double hourAngle = hourAngle(latitude, solarDec, zenithAngle);

    double delta = longitude - toDegrees(hourAngle);
    double timeDiff = 4 * delta;
    double timeUTC = 720 + timeDiff - eqTime;

    // second approximation
    double JC2 = toJulianCentury(fromJulianCentury(JC1) + timeUTC/1440.0);
    eqTime = equationOfTime(JC2);
    solarDec = sunDeclinationAngle(JC2);
    hourAngle = hourAngle(latitude, solarDec, zenithAngle);
    delta = longitude - toDegrees(hourAngle);
    timeDiff = 4 * (delta);
    timeUTC = 720 + timeDiff - eqTime; // in minutes
    return timeUTC;
  }

  public static ElapsedFormat sunrise(double JD, GeoPoint2 location, TimeZone time, boolean DST)
  {
    double zenith = 90.83333;

    double timeUTC2 = sunRise(JD, location.latitude, -location.longitude, zenith);

    // getRawOffset is in milliseconds, so dividing by 60,000 gives minutes; UTC+1 adds 60. DST
    // adds 60 minutes whatever the zone's own rules are.
    double timeLocal = timeUTC2 + time.getRawOffset() / (1000D*60D);
    if (DST) { timeLocal += 60D; }
    return toTime(timeLocal);
  }

  /**
   * Same steps as sunrise with a 96° zenith, so a larger hour angle gives an earlier time.
   */
  public static ElapsedFormat twilightStart(double JD, GeoPoint2 location, TimeZone time, boolean DST)
  {
    double zenith = 96.0D;

    double timeUTC2 = sunRise(JD, location.latitude, -location.longitude, zenith);

    double timeLocal = timeUTC2 + time.getRawOffset() / (1000D*60D);
    if (DST) { timeLocal += 60D; }
    return toTime(timeLocal);
  }

  /**
   * Same as twilightStart with a 102° zenith, for the deeper twilight.
   */
  public static ElapsedFormat deepTwilightStart(double JD, GeoPoint2 location, TimeZone time, boolean DST)
  {
    double zenith = 102.0D;

    double timeUTC2 = sunRise(JD, location.latitude, -location.longitude, zenith);

    double timeLocal = timeUTC2 + time.getRawOffset() / (1000D*60D);

    if (DST) { timeLocal += 60D; }
    return toTime(timeLocal);
  }

  /**
   * Same two passes as sunRise with the hour angle negated, so delta = longitude + H: H = 90° at
   * longitude 0 gives 720 + 360 = 1080 minutes before eqTime.
   */
  private static double sunSet(double JD, double latitude, double longitude, double zenithAngle)
  {
    double JC1 = toJulianCentury(JD);
    double eqTime = equationOfTime(JC1);
    double solarDec = sunDeclinationAngle(JC1);
    double hourAngle = negativeHourAngle(latitude, solarDec, zenithAngle);

    double delta = longitude - toDegrees(hourAngle);
    double timeDiff = 4 * (delta);
    double timeUTC = 720 + timeDiff - eqTime;

    // second approximation
    double JC2 = toJulianCentury(fromJulianCentury(JC1) + timeUTC/1440.0);
    eqTime = equationOfTime(JC2);
    solarDec = sunDeclinationAngle(JC2);
    hourAngle = negativeHourAngle(latitude, solarDec, zenithAngle);
    delta = longitude - toDegrees(hourAngle);
    timeDiff = 4 * (delta);
    timeUTC = 720 + timeDiff - eqTime; // in minutes
    return timeUTC;
  }

  public static ElapsedFormat sunset(double JD, GeoPoint2 location, TimeZone time, boolean DST)
  {
    double zenith = 90.83333;  // sunset/sunrise 90.83333, civil dawn/dusk 96.0, nautical dawn/dusk 102.0

    double timeUTC2 = sunSet(JD, location.latitude, -location.longitude, zenith);

    double timeLocal = timeUTC2 + time.getRawOffset() / (1000D*60D);
    if (DST) { timeLocal += 60D; }
    return toTime(timeLocal);
  }
  public static ElapsedFormat twilightEnd(double JD, GeoPoint2 location, TimeZone time, boolean DST)
  {
    double zenith = 96.0D;

    double timeUTC2 = sunSet(JD, location.latitude, -location.longitude, zenith);

    double timeLocal = timeUTC2 + time.getRawOffset() / (1000D*60D);
    if (DST) { timeLocal += 60D; }
    return toTime(timeLocal);
  }
  public static ElapsedFormat deepTwilightEnd(double JD, GeoPoint2 location, TimeZone time, boolean DST)
  {
    double zenith = 102.0D;

    double timeUTC2 = sunSet(JD, location.latitude, -location.longitude, zenith);

    double timeLocal = timeUTC2 + time.getRawOffset() / (1000D*60D);
    if (DST) { timeLocal += 60D; }
    return toTime(timeLocal);
  }

  /**
   * Splits minutes into fields: 1085.5 gives hr 18, min 5 and sec 30. Hours wrap into 0-23, so -30
   * minutes gives hr -1 and min 30, then 23:30.
   */
  private static ElapsedFormat toTime(double hrs)
  {
    int hr = (int) Math.floor(hrs/60);
    int min = (int) Math.floor(hrs-(hr*60));
    double sec = ((hrs - min) - (hr*60)) * 60;

    if (hr > 23)
    {
      hr = hr % 24;
    }
    if (hr<0)
    {
      hr = hr + 24;
    }
    if (min<0)
    {
      min = min + 60;
    }
    if (sec<0)
    {
      sec = sec + 60;
    }
    return new ElapsedFormat(hr, min, sec);
  }

  /**
   * Centuries of 36525 days from 2451545.0; fromJulianCentury is its exact inverse.
   */
  private static double toJulianCentury(double JD)
  {
    return (JD - 2451545.0)/36525.0;
  }
  private static double fromJulianCentury(double JD)
  {
    return (JD * 36525.0) + 2451545.0;
  }
  /**
   * toDegrees of four times the radian sum gives minutes, at 4 minutes per degree. y is tan²(ε/2).
   */
  private static double equationOfTime(double c)
  {
    double epsilon = correctedObliquity(c);
    double lambda = sunMeanLongitude(c);
    double eccentricity = orbitEccentricity(c);
    double M = sunMeanAnomalyDegrees(c);

    double y = MathUtils.pow(tangent(toRadians(epsilon)/2.0),2.0);
    return toDegrees(4 * (y*sine(2 * toRadians(lambda)) -
        2 * eccentricity * sine(toRadians(M)) + 4* eccentricity * y *
        sine(toRadians(M)) * cosine(2 * toRadians(lambda)) -
        0.5 * y*y * sine(4 * toRadians(lambda)) -
        1.25 * eccentricity * eccentricity *
        sine(2 * toRadians(M))));
  }
  /**
   * Declination in degrees from asin(sin ε · sin λ).
   */
  private static double sunDeclinationAngle(double c)
  {
    double e = correctedObliquity(c);
    double lambda = sunApparentLongitude(c);

    double sinTheta = sine(toRadians(e)) * sine(toRadians(lambda));
    double theta = arcSine(sinTheta);
    return toDegrees(theta);
  }
  /**
   * cos H = cos z / (cos φ cos δ) - tan φ tan δ; H is returned in radians. φ = 0, δ = 0 and z =
   * 90° give cos H = 0, so H = π/2.
   */
  private static double hourAngle(double latitude, double theta, double zenith)
  {
    double angle = (cosine(toRadians(zenith))/
        (cosine(toRadians(latitude)) * cosine(toRadians(theta))))
        - tangent(toRadians(latitude)) * tangent(toRadians(theta));

    return arcCosine(angle);
  }
  private static double negativeHourAngle(double latitude, double theta, double zenith)
  {
    return -hourAngle(latitude, theta, zenith);
  }

  /**
   * Adds a 0.00256° cosine term in the node angle ω to the mean obliquity.
   */
  private static double correctedObliquity(double c)
  {
    double e0 = meanObliquity(c);
    double omega = 125.04 - 1934.136 * c;
    return e0 + 0.00256 * cosine(toRadians(omega));
  }
  private static double meanObliquity(double c)
  {
    double seconds = 21.448 -
        c * (46.8150 + c * (0.00059 - c * (0.001813)));

    // 23° 26′ plus a seconds polynomial in c, expressed in degrees.
    return 23.0 + (26.0 + seconds/60.0)/60.0;
  }
  private static double sunMeanLongitude(double c)
  {
    double longitude = 280.46646 + c * (36000.76983 + 0.0003032 * c);

    // Wraps into [0, 360] by whole turns; both ends are allowed.
    while ( !(longitude >= 0.0D && longitude <= 360.0D) ) {
      if (longitude > 360.0D) { longitude = longitude - 360.0D; }
      if (longitude < 0.0D) { longitude = longitude + 360.0D; }
    }
    return longitude;
  }
  private static double orbitEccentricity(double c)
  {
    double eccentricity = 0.016708634 - c * (0.000042037 + 0.0000001267 * c);
    return eccentricity;
  }
  private static double sunMeanAnomalyDegrees(double c)
  {
    double M = 357.52911 + c * (35999.05029 - 0.0001537 * c);
    return M;
  }

  /**
   * True longitude minus a constant and a sine term in the same node angle used by
   * correctedObliquity.
   */
  private static double sunApparentLongitude(double c)
  {
    double omega = 125.04 - 1934.136 * c;
    double lambda = sunTrueLongitude(c) - 0.00569 - 0.00478 * sine(toRadians(omega));
    return lambda;
  }

  private static double sunTrueLongitude(double c)
  {
    return sunMeanLongitude(c) + equationOfCenter(c);
  }
  /**
   * Three sine terms in M whose coefficients shrink with c; sunTrueLongitude adds the result to
   * the mean longitude.
   */
  private static double equationOfCenter(double c)
  {
    double M = sunMeanAnomalyDegrees(c);
    double C = sine(toRadians(M)) * (1.914602 - c * (0.004817 + 0.000014 * c)) +
        sine(2 * toRadians(M)) * (0.019993 - 0.000101 * c) +
        sine(3 * toRadians(M)) * 0.000289;
    return C;
  }

  /**
   * These helpers use Math for conversions and trigonometry and MathUtils for the inverse
   * functions, and all take or return radians.
   */
  private static double toRadians(double deg)
  {
    return Math.toRadians(deg);
  }
  private static double toDegrees(double rad)
  {
    return Math.toDegrees(rad);
  }
  private static double sine(double rad)
  {
    return Math.sin(rad);
  }
  private static double cosine(double rad)
  {
    return Math.cos(rad);
  }
  private static double tangent(double rad)
  {
    return Math.tan(rad);
  }
  private static double arcSine(double x)
  {
    return MathUtils.asin(x);
  }
  private static double arcCosine(double x)
  {
    return MathUtils.acos(x);
  }
}
