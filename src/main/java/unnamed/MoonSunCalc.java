/*
 * Computes where the sun and moon stand in the sky, how much of the moon is lit and its phase
 * name, moon or sun rise and set times, and the next new and full moon dates, all held in static
 * fields. Public entry points write their results into shared fields that getters and text methods
 * read later, so each result reflects the most recent call. moonFraction and isWaning combine
 * trueAnomaly, set by sunPosition, with moonL, set by the moon routines, so both must have run
 * first. moonRiseSet samples altitudes through those same routines and overwrites the stored
 * coordinates, Latitude and Observerlongitude. nextPhases moves two lunation counters forward past
 * the current time, and newMoonText, fullMoonText and isWaxing read the dates it leaves.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

public final class MoonSunCalc
{

  /**
   * Radians per degree; multiply an angle in degrees by it to get radians.
   */
  private static final double degRad = 0.017453292519943295D;

  /**
   * Working state shared between the computing methods; every call to sundata, computeMoonPosition
   * or eclipticToEquatorial overwrites part of it.
   */
  private static double theta = 0.0D;
  private static double sunRightAscension = 0.0D;
  private static double sunDeclination = 0.0D;
  private static double moonRightAscension = 0.0D;
  private static double moonDeclination = 0.0D;
  private static double xequatorialL = 0.0D;
  private static double yequatorialL = 0.0D;
  private static double zequatorialL = 0.0D;
  private static double Latitude = 0.0D;
  private static double Observerlongitude = 0.0D;
  private static double utcOffset = 0.0D;
  private static double moonLatitude = 0.0D;
  private static double moonL = 0.0D;
  private static double lambdaL = 0.0D;
  /**
   * Moon horizon coordinates in degrees, written only by computeMoonAzimuthAltitude.
   */
  public static double moonAzimuth = 0.0D;
  public static double moonAltitude = 0.0D;
  private static double trueAnomaly = 0.0D;
  /**
   * Sun horizon coordinates in degrees, written by sunPosition; the altitude includes the
   * refraction step applied below 30 degrees.
   */
  public static double sunAzimuth = 0.0D;
  public static double sunAltitude = 0.0D;
  /**
   * Sines of the threshold altitudes for moonRiseSet, indexed by its sunOrMoon argument.
   * Index 1 goes with the moon branch of altitudeAt; every other index uses the sun branch.
   */
  private static final double sinang[] = {
    Math.sin(-0.01454441043328608D) /*-50'*/, Math.sin(0.0023271056693257726D) /*8'*/, Math.sin(-0.10471975511965978D) /*-6*/, Math.sin(-0.20943951023931956D) /*-12*/,
    Math.sin(-0.3141592653589793D) /*-18*/
  };
  /**
   * Hours after the local midnight of the day given to moonRiseSet; didRise and didSet tell
   * whether each crossing was found, and the text methods print "--:--" when not.
   */
  private static double riseTime = 0.0D;
  private static double setTime = 0.0D;
  private static boolean didRise = false;
  private static boolean didSet = false;
  /**
   * Lunation indices k for the formulas in nextPhases and the epoch-millisecond dates they last
   * produced; after nextPhases each index is one past the k that gave the stored date.
   */
  private static int previousNewMoon = 0;
  private static int previousFullMoon = 0;
  private static long newMoonDate = 0L;
  private static long fullMoonDate = 0L;

  /**
   * Shared and mutated by newMoonText and fullMoonText. It converts using the JVM default
   * zone in addition to the explicit timeZone shift.
   */
  public static Calendar calendar = Calendar.getInstance();

  /**
   * Each loop computes the date for the current k, then increments k, until that date passes now.
   * Counters persist, so later calls resume from the last k and only move forward.
   */
  public static void nextPhases()
  {
    long date = System.currentTimeMillis();
    while (date > newMoonDate)
    {
      double k = previousNewMoon;
      // Quadratic in k giving days, multiplied by 86,400,000 ms per day so it compares with
      // System.currentTimeMillis; successive k are about 29.53 days apart.
      double b = (-0.000000000132974D * k * k + 29.53058886D * k + 5.596922D + 10957.00D) * 86400000L;
      newMoonDate = (long) (b);
      previousNewMoon++;
    }
    while (date > fullMoonDate)
    {
      double k = previousFullMoon;
      double s = (0.00000000010219D * k * k + 29.53058885D * k + 20.362954D + 10957.00D) * 86400000L;
      fullMoonDate = (long) (s);
      previousFullMoon++;
    }
  }
  /**
   * Returns "dd/MM" for the stored instant shifted by timeZone hours. Returns "--/--" until
   * nextPhases has run.
   */
  public static String newMoonText(double timeZone)
  {
    if (previousNewMoon == 0)
    {
      return "--/--";
    }
    else
    {
      // timeZone is in hours and 3,600,000 ms make an hour, so 2.5 adds 9,000,000 ms. The
      // calendar's own default zone is applied on top.
      calendar.setTime(new Date(newMoonDate + (long) (3600000 * timeZone)));
      int month = calendar.get(Calendar.MONTH) + 1;
      int day = calendar.get(Calendar.DAY_OF_MONTH);
      // Zero-pads both parts to two digits, so day 5 of March gives "05/03".
      return ((day < 10) ? "0" : "") + day + "/" + ((month < 10) ? "0" : "") + month;
    }
  }
  /**
   * Mirrors newMoonText for the stored full-moon instant and returns "--/--" until nextPhases has
   * run.
   */
  public static String fullMoonText(double timeZone)
  {
    if (previousFullMoon == 0)
    {
      return "--/--";
    }
    else
    {
      calendar.setTime(new Date(fullMoonDate + (long) (3600000 * timeZone)));
      int month = calendar.get(Calendar.MONTH) + 1;
      int day = calendar.get(Calendar.DAY_OF_MONTH);
      return ((day < 10) ? "0" : "") + day + "/" + ((month < 10) ? "0" : "") + month;
    }
  }
  /**
   * Compares the two upcoming dates set by nextPhases. Both are 0 before that, which gives
   * false.
   */
  public static boolean isWaxing()
  {
    if (fullMoonDate < newMoonDate)
    {
      return true;
    }
    else
    {
      return false;
    }
  }
  /**
   * True if the next full moon, as kept by nextPhases, comes before the next new moon, as it
   * does while the moon waxes.
   */
  public static boolean isFullNext()
  {
    return isWaxing();
  }

  /**
   * Builds an integer day count from long divisions that truncate toward zero, subtracts a fixed
   * base and adds UTime/24 as the fraction. For 2000-01-01 at 0h: 30 - 3500 + 1 + 734000 = 730531,
   * less 730530 gives 1.0, and UTime 18 would add 0.75. This is the day count sunPosition takes as
   * jday.
   */
  public static double julianDayAt(int Year, int Month, int Day, double UTime)
  {
    long Y;
    long M;
    Y = Year;
    M = Month;
    double T = (long) (275 * M / 9 + -7 * (Y + (M + 9) / 12) / 4 + Day + 367 * Y) - 730530.0D + (UTime / 24.0D);
    return T;
  }

  /**
   * Reduces an angle in radians to [0, 2π) by removing whole turns. Truncation toward zero leaves
   * a negative remainder for negative input, which gets one added turn: -1 rad becomes 2π - 1,
   * about 5.283.
   */
  private static double int0revs(double Revs)
  {
    long RevsInt;
    double RevsFrac;
    double y;
    RevsInt = (long) (Revs / 6.283185307179586D);
    RevsFrac = (Revs / 6.283185307179586D - RevsInt) * 6.283185307179586D;
    if (RevsFrac < 0.0D)
    {
      y = RevsFrac + 6.283185307179586D;
    }
    else
    {
      y = RevsFrac;
    }
    return y;
  }

  /**
   * Stores the sun's state as side effects. sunRightAscension ends in degrees, while
   * sunDeclination stays in radians. Returns trueAnomaly, which moonFraction and isWaning also
   * read.
   */
  private static double sundata(double T)
  {
    double raddeg = 57.29577951308232D;
    double epsR = 0.4090929593627069D - 6.218608124855796E-9D * T;
    double N = 282.9404D + 4.70935E-5D * T;
    double M = 356.047D + 0.9856002585D * T;
    double w = N * degRad;
    double Mrad = M * degRad;
    lambdaL = int0revs(w + Mrad);
    theta = int0revs(Mrad);
    double e = 0.016709D - 0.000000001151D * T;
    // Applies one correction step of e·sin·(1 + e·cos) to M in degrees, then wraps the result into
    // one turn via int0revs.
    double Edeg = M + e * raddeg * Math.sin(theta) * (1.0D + e * Math.cos(theta));
    Edeg = raddeg * int0revs(degRad * Edeg);
    xequatorialL = Math.cos(Edeg * degRad) - e;
    yequatorialL = Math.sin(Edeg * degRad) * Math.sqrt(1.0D - e * e);
    double r = Math.sqrt(xequatorialL * xequatorialL + yequatorialL * yequatorialL);
    double v = MathUtils.atan2(yequatorialL, xequatorialL);
    double longitudeDegrees = v * raddeg + N;
    // Subtracts one turn only; a negative sum is left as is, which the cos and sin below accept.
    if (longitudeDegrees > 360.0D)
    {
      longitudeDegrees = longitudeDegrees - 360.0D;
    }
    // Rotates the orbit-plane vector by the longitude. The next lines tilt it by epsR to get
    // equatorial x, y and z.
    xequatorialL = r * Math.cos(longitudeDegrees * degRad);
    yequatorialL = r * Math.sin(longitudeDegrees * degRad);
    double xequator = xequatorialL;
    double yequator = yequatorialL * Math.cos(epsR);
    double zequator = yequatorialL * Math.sin(epsR);
    sunRightAscension = MathUtils.atan2(yequator, xequator);
    sunDeclination = MathUtils.atan2(zequator, Math.sqrt(xequator * xequator + yequator * yequator));
    // Only the right ascension is turned into degrees; sunPosition subtracts it from a
    // degree-valued hour angle.
    sunRightAscension *= raddeg;
    // trueAnomaly is lambdaL plus two small sine terms in theta, wrapped into [0, 2π).
    trueAnomaly = int0revs(lambdaL + 0.03342305517569141D * Math.sin(theta) + 0.00034906585039886593D * Math.sin(2 * theta));
    return trueAnomaly;
  }

  /**
   * lat and lon are in degrees and JD is the date form computeMoonPosition expects. The order is
   * fixed because each step reads the fields the step before it wrote.
   */
  public static void moonPosition(double lat, double lon, double JD)
  {
    computeMoonPosition(JD);
    eclipticToEquatorial();
    computeMoonAzimuthAltitude(lat, lon, JD);
  }

  private static void computeMoonPosition(double JD)
  {
    // T counts centuries of 36525 days from 2451545.0. Each argument below keeps the fraction of a
    // linear function of T, that is its position within one revolution, and all but Lp are then
    // scaled to radians.
    double T = (JD - 2451545.0) / 36525.0;

    double Lp = 0.606433 + 1336.855225 * T;
    Lp = (Lp - (int) Lp);

    double D = 0.374897D + 1325.55241D * T;
    D = 6.283185307179586D * (D - (int) D);

    double Mrad = 0.993133D + 99.997361D * T;
    Mrad = 6.283185307179586D * (Mrad - (int) Mrad);

    double F = 0.827361D + 1236.853086D * T;
    F = 6.283185307179586D * (F - (int) F);

    double N = 0.259086D + 1342.227825D * T;
    N = 6.283185307179586D * (N - (int) N);

    // Sum of periodic perturbations in arcseconds. It is divided by 1,296,000 arcseconds per turn
    // to add to Lp, which is still in revolutions.
    double L = 22640.0D * Math.sin(D) - 4586.0D * Math.sin(D - 2.0D * F) + 2370.0D * Math.sin(2.0D * F) + 769.0D * Math.sin(2.0D * D) - 668.0D * Math.sin(Mrad)
        - 412.0D * Math.sin(2.0D * N) - 212.0D * Math.sin(2.0D * D - 2.0D * F) - 206.0D * Math.sin(D + Mrad - 2.0D * F) + 192.0D * Math.sin(D + 2.0D * F) - 165.0D * Math.sin(Mrad - 2.0D * F)
        - 125.0D * Math.sin(F) - 110.0D * Math.sin(D + Mrad) + 148.0D * Math.sin(D - Mrad) - 55.0D * Math.sin(2.0D * N - 2.0D * F);

    // 206264.8062 arcseconds per radian turn the arcsecond terms into radians added to the angle
    // N.
    double argLatitude = N + (L + 412.0D * Math.sin(2.0D * N) + 541.0D * Math.sin(Mrad)) / 206264.8062D;

    double l = N - 2.0D * F;
    double S = -526.0D * Math.sin(l)
        + 44.0D * Math.sin(D + l) - 31.0D * Math.sin(-D + l) - 23.0D * Math.sin(Mrad + l)
        + 11.0D * Math.sin(-Mrad + l) - 25.0D * Math.sin(-2.0D * D + N) + 21.0D * Math.sin(-D + N);

    Lp += L / 1296000.0D;

    // Wraps the corrected longitude back to one revolution and converts it to radians for moonL.
    moonL = (Lp - (int) Lp) * 6.283185307179586D;

    moonLatitude = (18520.0D * Math.sin(argLatitude) + S) / 206264.8062D;
  }

  /**
   * Leaves the moon's right ascension in moonRightAscension, in [0, 2π), and its declination in
   * moonDeclination, both in radians.
   */
  private static void eclipticToEquatorial()
  {
    double xequator = Math.cos(moonLatitude) * Math.cos(moonL);
    double yequator = Math.cos(moonLatitude) * Math.sin(moonL);
    double zequator = Math.sin(moonLatitude);

    // rotate by the obliquity of the ecliptic (cos and sin given directly)
    double yc = yequator * 0.917482062D - zequator * 0.3977771559D;
    zequator = yequator * 0.3977771559D + zequator * 0.917482062D;
    yequator = yc;

    moonRightAscension = MathUtils.atan2(yequator, xequator);
    // Adds a turn when the result is negative so that moonRightAscension stays in [0, 2π).
    if (moonRightAscension < 0.0D)
    {
      moonRightAscension += 6.283185307179586D;
    }
    moonDeclination = MathUtils.atan2(zequator, Math.sqrt(xequator * xequator + yequator * yequator));
  }

  private static void computeMoonAzimuthAltitude(double phi, double lambda, double dayNumber)
  {
    // Subtracts the same constant that altitudeAt adds, giving the day number
    // greenwichSiderealTime takes.
    dayNumber -= 2.4000005E+006;
    double raddeg = 57.29577951308232D;
    double sidtim0 = greenwichSiderealTime(dayNumber);
    phi *= degRad;
    // Hour angle: sidereal angle plus east longitude minus right ascension. The next rotation by
    // latitude phi gives horizon coordinates.
    double tau = sidtim0 + lambda * degRad - moonRightAscension;
    double xhor = Math.cos(tau) * Math.cos(moonDeclination);
    double yhor = Math.sin(tau) * Math.cos(moonDeclination);
    double zhor = Math.sin(moonDeclination);
    double xtopo = xhor * Math.sin(phi) - zhor * Math.cos(phi);
    double ytopo = yhor;
    double ztopo = xhor * Math.cos(phi) + zhor * Math.sin(phi);
    double azim = MathUtils.atan2(ytopo, xtopo);
    // Shifts the azimuth by half a turn, down when it is above π and up otherwise; an atan2 result
    // of 0 becomes π, or 180°.
    if (azim > 3.141592653589793D)
    {
      azim -= 3.141592653589793D;
    }
    else
    {
      azim += 3.141592653589793D;
    }
    double alti = MathUtils.atan2(ztopo, Math.sqrt(xtopo * xtopo + ytopo * ytopo));
    moonAzimuth = azim * raddeg;
    moonAltitude = alti * raddeg;
  }
  /**
   * d is split into whole days dch and ut, seconds into the day. The polynomial gives sidereal
   * seconds modulo 86400, and scaling by sidtim0 returns the angle that callers add to longitudes
   * in radians.
   */
  private static double greenwichSiderealTime(double d)
  {
    double sidtim0 = 7.27220521664304E-5;
    double siderealTimeRate = 1.0027379093;

    double dch = Math.floor(d);
    double ut = 86400.0*(d - dch);
    double tch = (dch - 51544.5) / 36525.0;
    double t = (d - 51544.5) / 36525.0;
    double gmst = (24110.54841 + 8640184.812866*tch + siderealTimeRate*ut + (0.093104-6.2e-6*t)*t*t)%86400.0; //standard GMST calculation
    return (sidtim0 * gmst);
  }

  /**
   * Stores the observer in static fields that altitudeAt reads again. jday is a julianDayAt-style
   * day count, tzone is in hours, and lat and lon are in degrees.
   */
  public static void sunPosition(double lat, double lon, double tzone, double jday)
  {
    Latitude = lat;
    Observerlongitude = lon;
    utcOffset = tzone;
    sundata(jday);
    double raddeg = 57.295779513082320876D;
    double twopi = 6.2831853071795864769D;

    // Works in degrees: lambdaL in hours plus 12, the UTC offset and lon/15, times 15, minus the
    // right ascension. With everything else zero, 12 hours gives 180° minus the right ascension,
    // which is then wrapped into [0, 2π).
    double tau = 15.0D * (lambdaL*raddeg/15 + 12 + utcOffset + Observerlongitude / 15) - sunRightAscension;
    tau = int0revs(tau * (degRad));

    xequatorialL = Math.cos(tau) * Math.cos(sunDeclination);
    yequatorialL = Math.sin(tau) * Math.cos(sunDeclination);
    zequatorialL = Math.sin(sunDeclination);

    double xhorizon2 = xequatorialL*Math.sin(Latitude * degRad)-zequatorialL*Math.cos(Latitude * degRad);
    double yhorizon = yequatorialL;
    double zhorizon = xequatorialL*Math.cos(Latitude * degRad)+zequatorialL*Math.sin(Latitude * degRad);

    // Adds half a turn, wraps into one turn and converts to degrees.
    sunAzimuth = MathUtils.atan2(yhorizon,xhorizon2)+twopi/2.0;
    sunAzimuth = int0revs(sunAzimuth)*raddeg; //Add pi azimuth fix

    sunAltitude = MathUtils.asin(zhorizon) * raddeg;

    if (sunAltitude < 30.0) { sunAltitude = sunAltitude + 34/60.0; } // refraction correction
  }

  /**
   * Gives (1 + cos(π - Δ))/2 with Δ = trueAnomaly - moonL, so Δ = 0 gives 0 and Δ = π gives 1. It
   * is only meaningful after both sunPosition and a moon computation have run.
   */
  public static double moonFraction()
  {
    return (1+Math.cos(Math.PI-(trueAnomaly-moonL)))/2;
  }
  public static boolean isWaning()
  {
    // A positive sine of the same difference counts as waning; exactly 0 counts as waxing.
    double i = Math.sin(trueAnomaly-moonL);
    if (i > 0)
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Picks a band from the lit fraction. For 0.75 while waning the result is "75% wane gibbous". A
   * fraction of 0.99 or more falls through to "full", while 0.49 to 0.51 gives a quarter and 0.01
   * or less gives "new".
   */
  public static String moonPhaseName()
  {
    double Ill = moonFraction();
    String Intensity = NumberFormatter.formatRounded(Ill * 100, 0) + "% ";
    String Wax;
    String HalfCh;
    Wax = "wax ";
    HalfCh = "first ";
    if (isWaning())
    {
      Wax = "wane ";
      HalfCh = "last ";
    }
    if (Ill < .99 && Ill > .51)
    {
      return Intensity + Wax + "gibbous";
    }
    else if (Ill <= .51 && Ill >= .49)
    {
      return Intensity + HalfCh + "quarter";
    }
    else if (Ill < .49 && Ill > .01)
    {
      return Intensity + Wax + "crescent";
    }
    else if (Ill <= .01 && Ill >= 0)
    {
      return Intensity + "new";
    }
    else
    {
      return Intensity + "full";
    }
  }

  /**
   * sunOrMoon indexes sinang, and 1 selects the moon. Finds when the altitude crosses that
   * threshold during one local day, fitting parabolas through three samples one hour apart.
   */
  public static void moonRiseSet(int sunOrMoon, double day, double timeZone, double phi, double lambda)
  {
    Latitude = phi;
    Observerlongitude = lambda;
    phi *= degRad;
    lambda *= degRad;
    double cosphi = Math.cos(phi);
    double sinphi = Math.sin(phi);
    int hour = 1;
    double z2 = 0;
    double z1 = 0;
    // Moves day to the local midnight as a UT day number: for day 100.3 and timeZone 2,
    // floor(100.3833) = 100, minus 0.0833 gives 99.9167.
    day = Math.floor(day + (timeZone)/24.0) - (timeZone)/24.0;
    // ym is the sample at hour 0. Each pass reuses the previous yp as ym, so windows centred on
    // hours 1, 3, …, 23 cover the whole day.
    double ym = altitudeAt(sunOrMoon, day, 0, lambda, cosphi, sinphi) - sinang[sunOrMoon];
    didRise = false;
    didSet = false;
    // step through the day two hours at a time, fitting a parabola through three altitude samples
    do
    {
      double y0 = altitudeAt(sunOrMoon, day, hour, lambda, cosphi, sinphi) - sinang[sunOrMoon];
      double yp = altitudeAt(sunOrMoon, day, hour + 1, lambda, cosphi, sinphi) - sinang[sunOrMoon];
      int nroots = 0;
      // Fits a parabola through (-1, ym), (0, y0) and (1, yp). xe and ye are its vertex, and only
      // roots with |x| < 1 lie inside the window.
      double a = .5*(yp+ym) - y0;
      double b = .5*(yp-ym);
      double c = y0;
      double xe = -b/(2.0D*a);
      double ye = (a*xe + b)*xe + c;
      double disc = b*b-4.0D*a*c;
      if (!(disc < 0.0D))
      {
        double dx = .5*Math.sqrt(disc)/Math.abs(a);
        z1 = xe - dx;
        z2 = xe + dx;
        if (Math.abs(z1) < 1.0D) { nroots++; }
        if (Math.abs(z2) < 1.0D) { nroots++; }
        // When z1 lies left of the window only z2 can be the single root, so it moves into z1.
        if (z1 < -1.0D) { z1 = z2; }
      }
      if (nroots == 1) {
        // A negative value at the start of the window means the object was below the threshold, so
        // the single crossing is a rise.
        if (ym < 0.0D)
        {
          z1 += hour;
          riseTime = z1;
          didRise = true;
        }
        else
        {
          z1 += hour;
          setTime = z1;
          didSet = true;
        }
      }
      if (nroots == 2) {
        // With two crossings, a vertex below the threshold means it sets first and rises later, so
        // z2 is the rise.
        if (ye < 0.0D)
        {
          riseTime = z2 + hour;
          setTime = z1 + hour;
        }
        else
        {
          riseTime = z1 + hour;
          setTime = z2 + hour;
        }
        didRise = true;
        didSet = true;
      }
      ym = yp;
      hour += 2;
    }
    while ((hour != 25) && ((!didRise || !didSet)));
  }

  /**
   * Returns the sine of the altitude at day + hr/24. As a side effect it overwrites the stored
   * moon or sun coordinates.
   */
  private static double altitudeAt(int objno, double day, int hr, double lambda, double cosphi, double sinphi)
  {
    double UT = day + hr/24.0;
    double JD = UT + 2.4000005E+006;
    if (objno == 1)
    {
      computeMoonPosition(JD);
      eclipticToEquatorial();
      double sidtim0 = greenwichSiderealTime(UT);
      double utc = sidtim0 + lambda - getMoonRightAscension();
      double sinalt = sinphi*Math.sin(getMoonDeclination())+cosphi*Math.cos(getMoonDeclination())*Math.cos(utc);
      return sinalt;
    }
    else
    {
      // Passing 0 for tzone overwrites utcOffset on each sample. The sun takes the day number
      // that julianDayAt gives, which is the modified day number less 51543.
      sunPosition(Latitude,Observerlongitude,0,UT - 51543.0);
      double sidtim0 = greenwichSiderealTime(UT);
      // The sun's right ascension is kept in degrees, the other angles here are radians.
      double utc = sidtim0 + lambda - getSunRightAscensionValue() * degRad;
      double sinalt = sinphi*Math.sin(getSunDeclinationValue())+cosphi*Math.cos(getSunDeclinationValue())*Math.cos(utc);
      return sinalt;
    }
  }

  /**
   * Rounds to the nearest minute; the 1e-5 keeps the truncations below from losing a minute. For
   * 6.2583 h: 375.5 + 0.5 = 376 minutes, giving 6 h 16 m. The absolute value turns a negative time
   * positive.
   */
  private static ElapsedFormat toTime(double hours)
  {
    hours = Math.abs(Math.floor(hours*60+.5)/60+1.0E-005);
    int h = (int) hours;
    hours = (hours - h)*60;
    int m = (int) hours;
    return new ElapsedFormat(h, m, 0.0);
  }
  /**
   * Reports the last moonRiseSet run; "--:--" when no rise was found.
   */
  public static String moonriseText()
  {
    if (didRise) { return toTime(riseTime).toString(); }
    else
    {
      return "--:--";
    }
  }
  public static String moonsetText()
  {
    if (didSet) { return toTime(setTime).toString(); }
    else
    {
      return "--:--";
    }
  }
  private static double getSunRightAscensionValue()
  {
    return sunRightAscension;
  }
  private static double getSunDeclinationValue()
  {
    return sunDeclination;
  }
  private static double getMoonRightAscension()
  {
    return moonRightAscension;
  }
  private static double getMoonDeclination()
  {
    return moonDeclination;
  }
}
