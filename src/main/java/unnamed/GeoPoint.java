/*
 * Holds a latitude/longitude pair in degrees and converts it to degree-minute-second text, OS,
 * Irish, Swiss and UTM grid coordinates and Maidenhead locators, and gives spherical distance,
 * bearing and rhumb-line destination. formatDms() both returns text and fills the public DMS
 * fields, which toDmsString() later reads, so it must run first. toWgs84() and toOsgb36()
 * overwrite latitude and longitude in place, leaving earlier derived fields stale, while moveTo()
 * writes its result to destLatitude and destLongitude.
 */
package unnamed;

public final class GeoPoint {

	/**
	 * Decimal degrees, north and east positive; every conversion reads these two fields.
	 */
	public double latitude;
	public double longitude;


	/**
	 * Filled by formatDms(): unsigned whole degrees, minutes and seconds of the magnitude, signed
	 * whole degrees truncated toward zero, and the hemisphere letter; the lon fields below follow
	 * the same scheme.
	 */
	public int latDeg;
	public int latSignedDeg;
	public int latMin;
	public double latSec;
	public double latMinFull;
	public char latHemisphere;
	public double destLatitude;

	
	public int lonDeg;
	public int lonSignedDeg;
	public int lonMin;
	public double lonSec;
	public double lonMinFull;
	public char lonHemisphere;
	public double destLongitude;


	public GeoPoint(final double lat, final double lon) {
		latitude = lat;
		longitude = lon;
	}

	public final String toString() {
		return "("+latitude+", "+longitude+")";
	}

	/**
	 * Splits each coordinate into degrees, minutes and seconds of its magnitude and stores them
	 * before formatting, e.g. latitude -51.5 gives latSignedDeg -51, hemisphere S, latDeg 51,
	 * latMinFull 30.0, latMin 30, latSec 0.
	 */
	public final String formatDms(final int decPlaces) {
		double lat = latitude;
		if(lat<0)
			latSignedDeg = (int)Math.ceil(lat); else latSignedDeg = (int)Math.floor(lat);
		latHemisphere = 'N';
		if(lat<0) {latHemisphere='S'; lat = -lat;}
		latDeg = (int)Math.floor(lat);
		latMinFull = 60*(lat-Math.floor(lat));
		latMin = (int)Math.floor(latMinFull);
		latSec = 60*(latMinFull - latMin);

		double lng = longitude;
		if(lng<0)
			lonSignedDeg = (int)Math.ceil(lng); else lonSignedDeg = (int)Math.floor(lng);
		lonHemisphere = 'E';
		if(lng<0) {lonHemisphere = 'W'; lng = -lng;}
		lonDeg = (int)Math.floor(lng);
		lonMinFull = 60*(lng-Math.floor(lng));
		lonMin = (int)Math.floor(lonMinFull);
		lonSec = 60*(lonMinFull - lonMin);


		// Seconds at or above this limit would print as 60 once rounded, so they are carried
		// instead: 59.5 with no decimals, 59.95 with one, 59.995 with two.
		double secLimit = 59.5;
		if(decPlaces == 1) secLimit = 59.95;
		if(decPlaces > 1) secLimit = 60 - 0.5/MathUtils.pow(10.0D, decPlaces);

		// Local copies shadow the fields so the carry below changes only the printed text, not the
		// stored values.
		int latDeg=this.latDeg, latMin=this.latMin;
		double latSec=this.latSec;
		int longDeg=lonDeg, longMin=lonMin;
		double longSec=lonSec;

		// if rounding will result in 60, carry over to the next minute or degree
		if(latSec>= secLimit) {latMin++; latSec=0;}
		// Example with decPlaces 0: latSec 59.7 passes 59.5, so latMin 59 becomes 60 and then
		// rolls into latDeg plus one with minutes 0.
		if(latMin>59) {latDeg++; latMin=0;}
		if(longSec>= secLimit) {longMin++; longSec=0;}
		if(longMin>59) {longDeg++; longMin=0;}
		String dms = "";

		String latDegP = NumberFormatter.padInteger(""+latDeg, 2);
		String latMinP = NumberFormatter.padInteger(""+latMin, 2);
		String latSecP = ""; latSecP += NumberFormatter.formatRoundedPadded(latSec, decPlaces, 2);
		String longDegP = NumberFormatter.padInteger(""+longDeg, 3);
		String longMinP = NumberFormatter.padInteger(""+longMin, 2);
		String longSecP = ""; longSecP += NumberFormatter.formatRoundedPadded(longSec, decPlaces, 2);
		dms += latHemisphere+latDegP+"\u00b0"+latMinP+"'"+latSecP+" "+lonHemisphere+longDegP+"\u00b0"+longMinP+"'"+longSecP+"";
		// The seconds decimal point becomes the seconds mark, so 12.34 seconds prints as 12"34;
		// with no decimals there is no point to replace, so the mark is appended after.
		dms = dms.replace('.','\"');
		if (decPlaces==0) dms += "\"";

		return dms;
	}

	/**
	 * Prints degrees and decimal minutes to three places from the fields formatDms() stored;
	 * minutes at or above 59.9995 would round to 60.000, so they carry into the next degree.
	 */
	public final String toDmsString() {
		// The hemisphere is still the default char until formatDms() runs, so this detects that it
		// has not been called.
		if (latHemisphere!='N'&&latHemisphere!='S') return "Error: toDMSString() has not been called";
		int fLatDeg=latDeg;
		double fLatMin = latMinFull;
		if(latMinFull>=59.9995) {fLatDeg++; fLatMin=0;}
		int fLonDeg=lonDeg;
		double fLonMin = lonMinFull;
		if(lonMinFull>=59.9995) {fLonDeg++; fLonMin=0;}

		String dms = "";

		String latDegP = NumberFormatter.padInteger(""+fLatDeg, 2);
		String latMinP = NumberFormatter.formatRoundedPadded(fLatMin, 3, 2);
		String longDegP = NumberFormatter.padInteger(""+fLonDeg, 3);
		String longMinP = NumberFormatter.formatRoundedPadded(fLonMin, 3, 2);
		dms += latHemisphere+latDegP+"\u00b0"+latMinP+"' "+lonHemisphere+longDegP+"\u00b0"+longMinP+"'";
		return dms;
	}

	// Transverse Mercator projection on the Airy 1830 ellipsoid
	public final OsGridReference toOsGrid() {
		// The series uses the Airy 1830 ellipsoid, so the point should already hold OSGB36
		// coordinates such as toOsgb36() leaves. Northing starts as the scaled meridional arc from
		// the origin latitude, then adds even powers of the longitude offset from the central
		// meridian; easting adds odd powers.
		Ellipsoid airy = Ellipsoid.SPHEROID_AIRY1830;
		double f0 = 0.9996012717;
		double N0 = -100000.0;
		double E0 = 400000.0;
		double φ0 = Math.toRadians(49.0);
		double λ0 = Math.toRadians(-2.0);

		double a = airy.semiMajorAxis;
		double b = airy.semiMinorAxis;
		double e2 = airy.eccentricitySquared;
		double φ = Math.toRadians(latitude);
		double λ = Math.toRadians(longitude);
		double E = 0.0;
		double N = 0.0;

		double n = (a-b)/(a+b);
		N = b * f0 * ((1+n+(5.0/4)*n*n+(5.0/4)*n*n*n)*(φ-φ0) - (3*n+3*n*n+(21.0/8)*n*n*n)*Math.sin(φ-φ0)*Math.cos(φ+φ0) + ((15.0/8)*n*n+(15.0/8)*n*n*n)*Math.sin(2*(φ-φ0))*Math.cos(2*(φ+φ0)) - (35.0/24)*n*n*n*Math.sin(3*(φ-φ0))*Math.cos(3*(φ+φ0)));
		N += N0;


		// nu and rho are the transverse and meridional radii of curvature scaled by f0; eta2
		// compares them and feeds the higher-order terms.
		double nu = a*f0*MathUtils.pow(1-e2*TrigUtil.sinSquared(φ), -0.5);        
		double rho = a*f0*(1-e2)*MathUtils.pow(1-e2*TrigUtil.sinSquared(φ), -1.5);
		double eta2 = nu/rho-1;

		double P2 = (nu/2)*Math.sin(φ)*Math.cos(φ);
		double P4 = (nu/24)*Math.sin(φ)*MathUtils.pow(Math.cos(φ), 3)*(5-TrigUtil.tanSquared(φ)+9*eta2);
		double P6 = (nu/720)*Math.sin(φ)*MathUtils.pow(Math.cos(φ), 5)*(61-58*TrigUtil.tanSquared(φ)+MathUtils.pow(Math.tan(φ), 4));
		N = N + P2*MathUtils.pow(λ-λ0, 2) + P4*MathUtils.pow(λ-λ0, 4) + P6*MathUtils.pow(λ-λ0, 6);

		double P1 = nu*Math.cos(φ);
		double P3 = (nu/6)*MathUtils.pow(Math.cos(φ), 3)*(nu/rho - TrigUtil.tanSquared(φ));
		double P5 = (nu/120)*MathUtils.pow(Math.cos(φ), 5)*(5-18*TrigUtil.tanSquared(φ)+MathUtils.pow(Math.tan(φ), 4)+14*eta2-58*TrigUtil.tanSquared(φ)*eta2);
		E += E0 + P1*(λ-λ0) + P3*MathUtils.pow(λ-λ0, 3) + P5*MathUtils.pow(λ-λ0, 5);

		return new OsGridReference(E, N);
	}

	public final SwissGridPoint toSwissGrid() {
		double e = 0.0; // easting
		double n = 0.0; // northing

		double phiDeg = latitude;
		double lamDeg = longitude;

		double phi = 3600*phiDeg; // in arc seconds
		double lam = 3600*lamDeg; // in arc seconds

		// calculate auxiliary values (lam and phi are relative)
		double phi_aux = (phi-169028.66)/10000;
		double phi_aux2 = phi_aux*phi_aux;
		double phi_aux3 = phi_aux2*phi_aux;
		double lam_aux = (lam-26782.5)/10000;
		double lam_aux2 = lam_aux*lam_aux;
		double lam_aux3 = lam_aux2*lam_aux;

		// calculate easting and northing for projection
		e = 600072.37 + 211455.93*lam_aux - 10938.51*lam_aux*phi_aux -
		    0.36*lam_aux*phi_aux2 - 44.54*lam_aux3;
		n = 200147.07 + 308807.95*phi_aux + 3745.25*lam_aux2 +
		    76.63*phi_aux2 - 194.56*lam_aux2*phi_aux +
		    119.79*phi_aux3;

		return new SwissGridPoint(e,n);
	}

	public final GridReference toIrishGrid() {
		return GridReference.fromLatLng(this);
	}

	public final MaidenheadLocator toMaidenhead() {
		String locator = "";

		double lat = latitude + 90;
		double lon = longitude + 180;

		int fieldLon = (int)(lon/20);
		lon -= fieldLon*20;
		locator += (char)('A'+fieldLon);

		int fieldLat = (int)(lat/10);
		lat -= fieldLat*10;
		locator += (char)('A'+fieldLat);

		// Appending an int adds its decimal digit: each 20 by 10 degree field splits into squares
		// of 2 by 1 degrees.
		locator += (int)(lon/2);
		locator += (int)lat;

		lon -= ((int)(lon/2))*2;

		lat -= (int)lat;

		// subsquare letters are lower case
		locator += (char)('A'+lon*12+32);
		locator += (char)('A'+lat*24+32);

		return new MaidenheadLocator(locator);
	}




	public final UtmCoordinate toUtm() {
		double a = Ellipsoid.SPHEROID_WGS84.semiMajorAxis;
		double e2 = Ellipsoid.SPHEROID_WGS84.eccentricitySquared;

		double λ = longitude;
		double φ = latitude;
		double lat=0.0, lon=0.0;
		double k0 = 0.9996;
		double E0 = 500e3;

		lat = φ * (Math.PI / 180);
		lon = λ * (Math.PI / 180);

		// Zones are 6 degrees wide from 180 W, e.g. longitude -0.1 gives floor(179.9/6)+1 = 30,
		// whose central meridian below is (30-1)*6-180+3 = -3 degrees.
		int λ0 = (int)Math.floor((λ+180.0)/6)+1;


		// Norway and Svalbard zone exceptions
		if (φ>=56.0 && φ<64.0 && λ>=3.0 && λ<12.0) λ0 = 32;

		// λ0 holds a zone number here, not an angle; the special regions override it before the
		// central meridian is derived from it.
		if (φ>=72.0 && φ<84.0) if (λ>=0.0 && λ<9.0) λ0 = 31; else if (λ>=9.0 && λ<21.0) λ0 = 33; else if (λ>=21.0 && λ<33.0) λ0 = 35; else if (λ>=33.0 && λ<42.0) λ0 = 37;
		double λ0r = (λ0-1)*6-180+3;        // central meridian of the zone
		λ0r = λ0r * (Math.PI/180);


		char latBand = UtmCoordinate.latitudeBand(φ);
		double ee = e2 / (1-e2);
		double n = a / Math.sqrt(1 - e2*Math.sin(lat)*Math.sin(lat));
		double t = Math.tan(lat)*Math.tan(lat);
		double c = ee*Math.cos(lat)*Math.cos(lat);
		double A = Math.cos(lat)*(lon-λ0r);

		double M = a*((1 - e2/4 - 3*e2*e2/64 - 5*e2*e2*e2/256)*lat
				- (3*e2/8 + 3*e2*e2/32 + 45*e2*e2*e2/1024)*Math.sin(2*lat)
				+ (15*e2*e2/256 + 45*e2*e2*e2/1024)*Math.sin(4*lat)
				- (35*e2*e2*e2/3072)*Math.sin(6*lat));
		double UTMEasting = k0*n*(A + (1-t+c)*MathUtils.pow(A, 3)/6 +
				(5-18*t+t*t+72*c-58*ee)*MathUtils.pow(A, 5)/120)+E0;
		double UTMNorthing = k0*(M + n*Math.tan(lat)*(A*A/2 +
				(5-t+9*c+4*c*c)*MathUtils.pow(A, 4)/24 + (61-58*t+t*t+600*c-330*ee)*MathUtils.pow(A, 6)/720));
		// Southern latitudes add 10,000,000 m so northings stay positive.
		if (φ<0) UTMNorthing += 1e7;
		return new UtmCoordinate(UTMEasting, UTMNorthing, latBand, λ0);
	}

	// Helmert transform from OSGB36 (Airy 1830) to WGS84, in place
	public final void toWgs84() {
		// Converts to earth-centred cartesian coordinates at zero height, applies a
		// seven-parameter Helmert shift, small-angle rotation and scale, then converts back on
		// WGS84. toOsgb36() repeats these steps with every parameter negated, so it approximately
		// undoes this; calling either twice applies the shift twice.
		double a = Ellipsoid.SPHEROID_AIRY1830.semiMajorAxis;
		double e2 = Ellipsoid.SPHEROID_AIRY1830.eccentricitySquared;
		double φ = Math.toRadians(latitude);
		double λ = Math.toRadians(longitude);

		// geodetic to cartesian, height 0
		double nu = a/Math.sqrt(1-e2*TrigUtil.sinSquared(φ));
		double x1 = (nu+0.0)*Math.cos(φ)*Math.cos(λ);
		double y1 = (nu+0.0)*Math.cos(φ)*Math.sin(λ);
		double z1 = ((1-e2)*nu+0.0)*Math.sin(φ);

		double tx = 446.448;
		double ty = -125.157;
		double tz = 542.06;
		double s = -2.04894e-05;
		double rx = Math.toRadians(4.172222e-05);
		double ry = Math.toRadians(6.861111e-05);
		double rz = Math.toRadians(0.00023391666);
		double x2 = tx + x1*(1+s) + -rz*y1 + ry*z1;
		double y2 = ty + rz*x1 + y1*(1+s) + -rx*z1;
		double z2 = tz + -ry*x1 + rx*y1 + z1*(1+s);

		// cartesian to geodetic on the target ellipsoid
		double a2 = Ellipsoid.SPHEROID_WGS84.semiMajorAxis;
		double e22 = Ellipsoid.SPHEROID_WGS84.eccentricitySquared;
		double newLon = Math.toDegrees(MathUtils.atan(y2/x2));
		double p = Math.sqrt(x2*x2 + y2*y2);
		double φ2 = MathUtils.atan(z2/(p*(1-e22)));
		// Latitude has no closed form from cartesian coordinates, so it is refined by nine
		// fixed-point steps, starting from the estimate that ignores the curvature term.
		for (int i = 1; i < 10; i++) {
			φ2 = MathUtils.atan((z2 + e22*(a2/Math.sqrt(1-e22*TrigUtil.sinSquared(φ2)))*Math.sin(φ2))/p);
		}
		latitude = Math.toDegrees(φ2);
		longitude = newLon;
	}

	// Helmert transform from WGS84 to OSGB36 (Airy 1830), in place
	public final void toOsgb36() {
		Ellipsoid wgs84 = Ellipsoid.SPHEROID_WGS84;
		double a = wgs84.semiMajorAxis;
		double e2 = wgs84.eccentricitySquared;
		double φ = Math.toRadians(latitude);
		double λ = Math.toRadians(longitude);

		// geodetic to cartesian, height 0
		double nu = a/Math.sqrt(1-e2*TrigUtil.sinSquared(φ));
		double x1 = (nu+0.0)*Math.cos(φ)*Math.cos(λ);
		double y1 = (nu+0.0)*Math.cos(φ)*Math.sin(λ);
		double z1 = ((1-e2)*nu+0.0)*Math.sin(φ);

		double tx = -446.448;
		double ty = 125.157;
		double tz = -542.06;
		double s = 2.04894e-05;
		double rx = Math.toRadians(-4.172222e-05);
		double ry = Math.toRadians(-6.861111e-05);
		double rz = Math.toRadians(-0.00023391666);
		double x2 = tx + x1*(1+s) + -rz*y1 + ry*z1;
		double y2 = ty + rz*x1 + y1*(1+s) + -rx*z1;
		double z2 = tz + -ry*x1 + rx*y1 + z1*(1+s);

		// cartesian to geodetic on the target ellipsoid
		Ellipsoid airy = Ellipsoid.SPHEROID_AIRY1830;
		double a2 = airy.semiMajorAxis;
		double e22 = airy.eccentricitySquared;
		double newLon = Math.toDegrees(MathUtils.atan(y2/x2));
		double p = Math.sqrt(x2*x2 + y2*y2);
		double φ2 = MathUtils.atan(z2/(p*(1-e22)));
		for (int i = 1; i < 10; i++) {
			φ2 = MathUtils.atan((z2 + e22*(a2/Math.sqrt(1-e22*TrigUtil.sinSquared(φ2)))*Math.sin(φ2))/p);
		}
		latitude = Math.toDegrees(φ2);
		longitude = newLon;
	}

	// great-circle distance in km
	public final double distanceTo(final GeoPoint other) {
		// Spherical law of cosines: the central angle in radians times the radius constant gives
		// the arc length in km.
		double R = 6366.707;
		double lat1 = Math.toRadians(latitude);
		double lat2 = Math.toRadians(other.latitude);
		double lon1 = Math.toRadians(longitude);
		double lon2 = Math.toRadians(other.longitude);
		return MathUtils.acos(Math.sin(lat1)*Math.sin(lat2) + Math.cos(lat1)*Math.cos(lat2)*Math.cos(lon2-lon1)) * R;
	}

	// initial bearing in degrees, 0..360
	public final double bearingTo(final GeoPoint other) {
		double lat1 = Math.toRadians(latitude);
		double lat2 = Math.toRadians(other.latitude);
		double lon1 = Math.toRadians(longitude);
		double dLon = Math.toRadians(other.longitude) - lon1;
		double brng = MathUtils.atan2(Math.sin(dLon)*Math.cos(lat2),
				Math.cos(lat1)*Math.sin(lat2) - Math.sin(lat1)*Math.cos(lat2)*Math.cos(dLon));
		// atan2 gives -180..180 degrees; adding 360 then taking the remainder maps into 0..360,
		// e.g. -90 becomes 270.
		return (brng*(180.0/Math.PI) + 360.0) % 360.0;
	}

	// rhumb-line destination from distance (km) and bearing (degrees); result in destLatitude/destLongitude
	public final boolean moveTo(final double distance, final double bearing) {
		// Leaves latitude and longitude unchanged. Distance divided by the radius is the angular
		// distance in radians, and latitude moves by its cosine component.
		double lat1 = latRadians();
		double lon1 = lonRadians();
		double brng = bearing*2.0*Math.PI/360.0;
		double dist = distance/6366.707;
		destLatitude = lat1 + dist*Math.cos(brng);
		double dLat = destLatitude - lat1;
		// dPhi is the difference in Mercator stretched latitude; a ratio that is zero, negative or
		// NaN gets negative infinity instead of an invalid log.
		double ratio = Math.tan(destLatitude/2 + Math.PI/4)/Math.tan(lat1/2 + Math.PI/4);
		double dPhi;
		if (!(ratio > 0.0)) dPhi = Double.NEGATIVE_INFINITY; else dPhi = MathUtils.ln(ratio);
		double q;
		// On an east-west course dLat is near zero and dLat/dPhi would be 0/0, so the limit
		// cos(lat1) is used; e.g. bearing 90 leaves cos(brng) about 6e-17.
		if (Math.abs(dLat) > 1e-10) q = dLat/dPhi; else q = Math.cos(lat1);
		double dLon = dist*Math.sin(brng)/q;
		// past a pole
		if (Math.abs(destLatitude) > Math.PI/2) {
			// Crossing a pole reflects the latitude back, e.g. an overshoot to 100 degrees becomes
			// 80.
			destLatitude = destLatitude > 0.0 ? Math.PI - destLatitude : -Math.PI - destLatitude;
		}
		// Adding π before wrapping and subtracting it after keeps the longitude centred on zero.
		destLongitude = MathUtils.normalizeAngle(lon1 + dLon + Math.PI) - Math.PI;
		destLatitude *= 180.0/Math.PI;
		destLongitude *= 180.0/Math.PI;
		// True only when both results are finite; otherwise the dest fields hold NaN or infinity.
		if (!Double.isNaN(destLatitude) && !Double.isNaN(destLongitude) && !Double.isInfinite(destLatitude) && !Double.isInfinite(destLongitude)) return true;
		return false;
	}

	public final double latRadians() {
		return Math.toRadians(latitude);
	}

	public final double lonRadians() {
		return Math.toRadians(longitude);
	}
}
