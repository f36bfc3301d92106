package unnamed;

/**
Container for mapped location on Swiss Grid, CH1903.
*/
public final class SwissGridPoint {
	public double easting;
	public double northing;

/**
Create object from data.
@param x double easting
@param y double northing
*/
	public SwissGridPoint(double x, double y) {
		easting = x;
		northing = y;
	}

/**
Check Swiss grid co-ordinate ranges.
CH1903 grid is checked between 480 000 and 840 000 for easting, 70 000 to 300 000 for northing.
@return	String	Error Object or null
*/
	public final String checkBounds() {
		String result = null;
		// The bounds are shifted by 0.5 so values that round to the limits are accepted. Only the
		// first failing check is reported.
		if (easting < 479999.5)	// round up
			result = "CH1903 Easting below 480 000";
		else if (northing < 69999.5)
			result = "CH1903 Northing below 70 000";
		else if (easting >= 840000.5)
			result = "CH1903 Easting above 840 000";
		else if (northing >= 300000.5)
			result = "CH1903 Northing above 300 000";
		return result;
	}

/**
Print CH1903 grid co-ordinates on one line.
@return	String
*/
	public final String toString() {// implements Object
		// The (int) cast truncates toward zero and does not round.
		String result = "" + (int) easting + "e ";
		result +=  (int) northing + "n";
		return result;
	}

/**
Translation of Swiss Grid co-ordinates to world geographic co-ordinates.
@return	GeoPoint
*/
	public final GeoPoint toLatLon() {
		// y is easting and x is northing, both measured from 600 000 / 200 000 in units of 1000
		// km.
		double y = (easting - 600000.0) / 1e6, y2 = y*y, y3 = y2*y;
		double x = (northing - 200000.0) / 1e6, x2 = x*x, x3 = x2*x;
		double latitude = 16.9023892 + 3.238272*x - 0.270978*y2 - 0.002528*x2 - 0.0447*y2*x - 0.0140*x3;
		double longitude = 2.6779094 + 4.728982*y + 0.791484*y*x + 0.1306*y*x2 - 0.0436*y3;
// Convert units of 10000 arc seconds to decimal degrees and return
		return new GeoPoint(latitude*100/36,longitude*100/36);
	}
}
