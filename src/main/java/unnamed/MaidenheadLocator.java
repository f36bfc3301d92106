package unnamed;

/**
Ham Radio Maidenhead Grid Square Locator.
*/
public final class MaidenheadLocator {
	public String locator;

/**
Create locator object from data.
@param loc String
*/
	public MaidenheadLocator(String loc) {
		super();
		locator = loc;
	}

/**
Validate Maidenhead Ham Radio Locator.
@return null if valid else text of first error
*/
	public final String validate() {
		// The check is case-sensitive: two capitals A..R, two digits, then two lowercase letters
		// a..x. A padded value fails the length test.
		if (locator.length() != 6)
			return "length [6]";
		if ((locator.charAt(0) < 'A') || (locator.charAt(0) > 'R'))
			return "1 [A..R]";
		if ((locator.charAt(1) < 'A') || (locator.charAt(1) > 'R'))
			return "2 [A..R]";
		if ((locator.charAt(2) < '0') || (locator.charAt(2) > '9'))
			return "3 [0..9]";
		if ((locator.charAt(3) < '0') || (locator.charAt(3) > '9'))
			return "4 [0..9]";
		if ((locator.charAt(4) < 'a') || (locator.charAt(4) > 'x'))
			return "5 [a..x]";
		if ((locator.charAt(5) < 'a') || (locator.charAt(5) > 'x'))
			return "6 [a..x]";
		return null;
	}

/**
Print locator value.
@return	String
*/
	public final String toString() {	// implements Object
		return locator;
	}

/**
Conversion of Maidenhead Locator to geographic co-ordinates (centre of the square).
<pre>
	 * Fields:  Longitude          Latitude
	 * <br />
	 *  1:	   20 deg	10 deg	Alphabetic
	 *  2:	 2 deg		 1 deg	Numeric
	 *  3:	   5 min	2.5 min	Alphabetic
</pre>
@return	GeoPoint
*/
	public final GeoPoint toLatLon() {
		// This converts without validating, so a string shorter than 6 characters throws
		// StringIndexOutOfBoundsException.
		String locator = this.locator.trim().toUpperCase();	// make upper case
		// The +0.5 picks the subsquare centre, 1/12 degree wide for longitude and 1/24 for
		// latitude. For example, "JN47ab" gives longitude 8.042 and latitude 47.0625.
		double longitude = 20*(locator.charAt(0) - 'A') + 2*(locator.charAt(2) - '0') + (locator.charAt(4) - 'A' + 0.5) / 12 - 180;
		double latitude = 10*(locator.charAt(1) - 'A') + (locator.charAt(3) - '0') + (locator.charAt(5) - 'A' + 0.5) / 24 - 90;
		return new GeoPoint(latitude, longitude);
	}
}
