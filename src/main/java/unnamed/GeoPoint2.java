/*
 * Holds a latitude and longitude pair in decimal degrees and prints it as degrees, minutes and
 * seconds with a hemisphere letter.
 */
package unnamed;

/**
Container for geographic location.
*/
public final class GeoPoint2 {
	public double latitude;
	public double longitude;

	public GeoPoint2(	double lat, double lon	) {
		latitude = lat;
		longitude = lon;
	}
/**
Return string representation of position.
@return	String
*/
	public final String toString() {
		String Latitude = null;
		int dd = (int) Math.floor( Math.abs(latitude) );
		int mm = (int) Math.floor( (Math.abs(latitude) - dd) * 60.0 );
		// Seconds keep their fraction: 46.5 gives dd 46, mm 30 and ss 0.0, printed as 46°30'0.0"N.
		double ss = ((Math.abs(latitude) - dd) * 60.0 - mm) * 60.0;
		Latitude = dd +"°"+ mm +"'"+ ss +"\"";
		// Math.abs dropped the sign, so the hemisphere letter carries it; zero counts as N, and
		// likewise E.
		Latitude = (latitude < 0) ? Latitude +"S" : Latitude +"N";

 		String Longitude = null;
		dd = (int) Math.floor( Math.abs(longitude) );
		mm = (int) Math.floor( (Math.abs(longitude) - dd) * 60.0 );
		ss = ((Math.abs(longitude) - dd) * 60.0 - mm) * 60.0;
		Longitude = dd +"°"+ mm +"'"+ ss +"\"";
		Longitude = (longitude < 0) ? Longitude +"W" : Longitude +"E";

		String result = Latitude +" "+ Longitude;
		return result;
	}
}
