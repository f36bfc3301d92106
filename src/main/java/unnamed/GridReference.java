package unnamed;

/**
 * Grid reference on a transverse Mercator grid over the Airy spheroid. Both coordinates run from 0
 * to 500000 metres, with a false easting of 200000 and a false northing of 250000 at the origin.
 */
public final class GridReference {
   /** Prime vertical radius of curvature n Airy spheroid */
	private static double calc_v(double phi1) {
	    double v = a/(Math.sqrt(1-e2*Math.sin(phi1)*Math.sin(phi1)));
	    if (debug) System.out.println("calc_v input " + phi1 + " returning " + v);
	    return(v);
	}
	
   /** Meridional radius of curvature n Airy spheroid */
	private static double calc_rho(double phi1) {
	    double rho = (a * (1-e2))
   				/MathUtils.pow((1-e2*Math.sin(phi1)*Math.sin(phi1)),1.5);
		if (debug) System.out.println("calc_rho input " + phi1 + " returning " + rho);
		return(rho);
	}
   /** n2 intermediate calculation */
	private static double calc_n2(double phi1) {
	    // This is eta squared, the ratio of the two radii less one, and it stays small for this
	    // ellipsoid.
	    double result = calc_v(phi1) / calc_rho(phi1) - 1;
	    if (debug) System.out.println("calc_n2 input " + phi1 + " returning result " + result);
	    return(result);
	}

    /** Difference beteen longitude and Origin Logitude used in some calculations */
	private static double calc_P(double lg) {
	    double P = 0;
	    P = lg - ORIGIN_LONGITUDE;
	    if (debug) System.out.println("calc_P input " + lg + " returning " + P);
	    return(P);
	}

    /** Calculate Meridional Arc depending on latitute */
	private static double calc_M(double phi1) {
	    double phi0 = ORIGIN_LATITUDE;
	    // n comes from the semi-axes. With a=6377340.189 and b=6356034.447 it is about 0.00167.
	    double n = (a-b)/(a+b);
	    // Every term vanishes when phi1 equals ORIGIN_LATITUDE, so M is zero on the origin
	    // parallel and negative south of it.
	    double i = (1+n+(5.0/4)*MathUtils.pow(n,2)+(5.0/4)*MathUtils.pow(n,3))
	       *(phi1-phi0);
	    double ii = (3*n+3*MathUtils.pow(n,2)+(21.0/8)*MathUtils.pow(n,3))
	       *Math.sin(phi1-phi0)*Math.cos(phi1+phi0);
	    double iii = ((15.0/8)*MathUtils.pow(n,2)+(15.0/8)*MathUtils.pow(n,3))
	       *Math.sin(2*(phi1-phi0))*Math.cos(2*(phi1+phi0));
	    double iv = (35.0/24)*MathUtils.pow(n,3)*Math.sin(3*(phi1-phi0))
	       *Math.cos(3*(phi1+phi0));
	    // The final answer in metres is A
	    double A = b*(i-ii+iii-iv);
	    // Metres
	    double M = A * AIRY_KF;
		if (debug) System.out.println("calc_M input " + phi1 + "\n\tIntermediates\n" +
         	"\ti=  " + i + "\n" +
         	"\tii= " + ii + "\n" +
         	"\tiii=" + iii + "\n" +
         	"\tiv= " + iv + "\n" +
         	"\tA=  " + A + "\n" +
         	"\t returning M=" + M);
	    return(M);
	} // calculate Meridional Arc

   /** Calculate Northing from a GeoPoint */
	private static double getNorthing(GeoPoint latlng) {
		 // Conversion to radians
		 double phi = latlng.latRadians();
		 // Conversion to radians E of Greenwich
		 double lg  = -latlng.lonRadians();
		 double v = calc_v(phi);
		 // The longitude is negated, so west is positive. A point 8 degrees west gives lg equal to
		 // ORIGIN_LONGITUDE and P = 0.
		 double P = calc_P(lg);
		 double sinPhi = Math.sin(phi);
		 double cosPhi = Math.cos(phi);
		 double tanPhi = Math.tan(phi);

		 // Adding the false northing maps the origin parallel on the central meridian to northing
		 // 250000.
		 double i = calc_M(phi) + 250000;
		 double ii = (v/2)*sinPhi*cosPhi*AIRY_KF;
		 double iii = (v/24)*sinPhi * MathUtils.pow(cosPhi,3)
		    *(5-tanPhi*tanPhi
		       +9*calc_n2(phi))*AIRY_KF;
		 double iv = (v/720)*sinPhi * MathUtils.pow(cosPhi,5)
		    *(61-58*MathUtils.pow(tanPhi,2)
		       +MathUtils.pow(tanPhi,4));
		 // The series is in even powers of P, so on the central meridian only the meridional arc
		 // term remains.
		 double N = i + MathUtils.pow(P,2) *ii
		    +MathUtils.pow(P,4) *iii
		    +MathUtils.pow(P,6) *iv
		    ;
		 double correctedN = N +0;
		 if (debug) System.out.println("getNorthing input=" + latlng + "\n" +
		 	"\tIntermediates...\n" +
		 	"\tI = " + i + "\n" +
		 	"\t II=" + ii + "\n" +
		 	"\t III=" + iii + "\n" +
		 	"\t IV = " + iv + "\n" +
		 	"\t Ngps = " + N + "\n" +
		 	"\t N = " + correctedN + " \n");
		return(correctedN);
	}
	private static double getEasting(GeoPoint latlng) {
       double phi = latlng.latRadians();      // Conversion to radians
       double lg  = -latlng.lonRadians();		// Conversion to radians E of Greenwich
       double P = calc_P(lg);
       // This v already includes cos(phi) and the scale factor; it is the first-order easting per
       // radian of P.
       double v = calc_v(phi) * Math.cos(phi) * AIRY_KF;
       double rho = calc_rho(phi);
       double n2 = calc_n2(phi);
       double cosPhi = Math.cos(phi);
       double tanPhi = Math.tan(phi);
       // Easting
       double vi = (calc_v(phi)/6) *MathUtils.pow(cosPhi,3)*
          ((calc_v(phi)/rho) - MathUtils.pow(tanPhi,2)) *AIRY_KF;
       double vii = (calc_v(phi)/120) * MathUtils.pow(cosPhi,5) *
          (5-18 * MathUtils.pow(tanPhi,2) +MathUtils.pow(tanPhi,4)+14*n2-
          58*MathUtils.pow(tanPhi,2)*n2);
       // The terms are subtracted from 200000 because P grows westward. P = 0 gives E = 200000.
       double E = 200000 - (v*P +MathUtils.pow(P,3)*vi
          +  MathUtils.pow(P,5)*vii);
       double correctedE = E +0;
		if (debug) System.out.println(" getEasting LatLng " + latlng + "\n\t" +
								"V = " + v + "\n\t" +
								"VI = " + vi + "\n\t" +
								"VII = " + vii + "\n\t" +
								"Egps = " + E + "\n\t" +
								"E = " + correctedE + "" +
								"");
		return(correctedE);
	}


	/**
	 * Latitude of Grid Origin in radians
	 */
	public static final double ORIGIN_LATITUDE = Math.toRadians(53.5);  // "North" for application only
	/**
	 * Longitude of Grid Origin in radians
	 */
	public static final double ORIGIN_LONGITUDE = Math.toRadians(8.0);  // "East" for application only

	/**
	 *  Grid Letters for each of the 25 100km squares 
	 */
	private final static char[] GRID_LETTERS = 
	{
		 'V','W','X','Y','Z',
		 'Q','R','S','T','U',
		 'L','M','N','O','P',
		 'F','G','H','J','K',
		 'A','B','C','D','E'
	  };
	  
	/** Easting in metres */
	public double easting;
	/** Northing in metres */
	public double northing;
	
	/**
	 * Set to true to print every intermediate value to standard output.
	 */
	private static boolean debug = false;

   /** Iteratively calculate the footpoint latitude from a northing */
	private static double calc_phiPrime(double N) {
	    int iteratestophiPrime = 1;
	     // The first guess treats the arc as circular with radius a times AIRY_KF. A northing of
	     // 250000 starts exactly at ORIGIN_LATITUDE.
	     double phiPrime = (N-250000)/(AIRY_KF*a) + ORIGIN_LATITUDE;
	     double phiPrimeStepValue = 0;
	     double difference = 0;
	    // The loop always runs at least once, so phiPrimeStepValue is set. It stops when the arc
	    // misses the target by under 1 mm.
	    while (iteratestophiPrime != 0) {
	        double Mi = calc_M(phiPrime);
	         phiPrimeStepValue = (N-250000-Mi)/(a*AIRY_KF)+phiPrime;
	         difference = N-250000-Mi;
	        if (Math.abs(difference) < 0.001) {
	            iteratestophiPrime = 0;
	        }
	        else {
	          phiPrime = phiPrimeStepValue;
	        } // else
	        if (debug) System.out.println("calc_phiPrime input northing = " + N + "\n\t" +
                 	"M=" + Mi + "\n\t" +
                 	"phiPrime= " + phiPrime + "\n\t" +
                 	"newPhiPrime= " + phiPrimeStepValue + "\n\t" +
                 	"difference=" + difference);
	    } //while
	    // Returns the step value, which adds the last sub-millimetre correction on top of
	    // phiPrime.
	    return(phiPrimeStepValue);
	}
	  
	public final GeoPoint toLatLng() {
	  return(gridToLatLng(this));
	}

	private static GeoPoint gridToLatLng(GridReference igref) {
	  // Order matters: the grid is inverted on Airy first, then moved to GRS80. The result is a
	  // GRS80 latitude and longitude in degrees.
	  GeoPoint llAiry = gridToAiry(igref);
	  GeoPoint llGRS80 = airyToGrs80(llAiry);
	  if (debug) System.out.println("latlngFromGrid igref=" + igref + " llAiry=" +
	  		llAiry + "llGRS80=" + llGRS80);
	  return(llGRS80);
	}

   /**
    * Projects lat and lng in AiryToGRS80
    * Conversion is intended for use in the target applications
    * and expores only the minimum difference between datums
    */
	private static GeoPoint airyToGrs80(GeoPoint llAiry) {

		double phi2 = llAiry.latRadians();   	// Converison to Radians
		double gamma2 = llAiry.lonRadians(); 	// Converison to Radians

		// Brain dead conversion from Airy to Grs80

		double v2 = a/Math.sqrt(1 - e2 * MathUtils.pow(Math.sin(phi2),2));
		// Height is taken as zero, so the datum shift ignores elevation.
		double H = 0;  // Not helped
		// Converts geodetic coordinates to Earth-centred Cartesian coordinates on the Airy
		// spheroid.
		double X2 = (v2+H) * Math.cos(phi2) * Math.cos(gamma2);
		double Y2 = (v2+H) * Math.cos(phi2) * Math.sin(gamma2);
		double Z2 = ((1-e2)*v2+H) * Math.sin(phi2);
		if (debug) System.out.println("AiryToGRS80 Step2 v=" + v2 + " X1=" + X2 + " Y1=" + Y2 + " Z1=" + Z2);
		//  affine transformation: scale and small rotations in radians
		double S = 1.00000815;
		double rx = 5.0518e-06;
		double ry = 1.0375e-06;
		double rz = 3.0592e-06;
		// A small-angle rotation plus scale, followed by the AIRY shift. grs80ToAiry applies the
		// reverse signs with scale 0.99999185.
		double X15 = S*X2 + rz*Y2 - ry*Z2;
		double Y15 = -rz*X2 + S*Y2 + rx*Z2;
		double Z15 = ry*X2 - rx*Y2 + S*Z2;
		// shift of origin
		double XB = X15 + AIRY.TX;
		double YB = Y15 + AIRY.TY;
		double ZB = Z15 + AIRY.TZ;
		if (debug) {
			System.out.println("AiryToGRS80 Step 3 X15=" + X15 + " Y15=" + Y15 + " Z15=" + Z15 + "\n" +
						" X2=" + XB + " Y2=" + YB + " Z2=" + ZB);
		}
		double gamma1 = MathUtils.atan(YB/XB);
		double phi1 = phi2;
		// Step 4
		double v1 = 0;
		double accuracy = 0.00000000020;
		double destinationAccuracy = 0.00000000001;
		// Starting at twice the accuracy forces at least one pass. The loop ends when latitude
		// moves less than 1e-11 radians.
		double stepError = accuracy * 2;
		while (stepError> destinationAccuracy) {
			double oldPhi = phi1;
			// Uses GRS80 a1 and eG, because the Cartesian point is converted back on the target
			// spheroid.
			v1 = a1/Math.sqrt(1-eG * MathUtils.pow(Math.sin(phi1),2));
			phi1 = MathUtils.atan((ZB +eG*v1*Math.sin(phi1))
							/Math.sqrt(MathUtils.pow(XB,2) + MathUtils.pow(YB,2)) );
			stepError = Math.abs(phi1-oldPhi);
			if (debug) {
				System.out.println("AiryToGRS80 Step 4 Iterating v2="
							+ v1 + " phi2=" + phi1 + " error=" + stepError);
			}
		} //while

		// GeoPoint takes degrees, latitude first.
		GeoPoint llGRS80 = new GeoPoint(Math.toDegrees(phi1),Math.toDegrees(gamma1));

		if (debug) System.out.println("AiryToGRS80 returning llGRS80=" + llGRS80);

		return(llGRS80);
	}

	/** Connvert an easting and northing to an Airy lat/lon */
	private static GeoPoint gridToAiry(GridReference igref) {

		double tmpNorthing = igref.northing-0;  // False Northing
		double tmpEasting = igref.easting-0;		// False Easting
		// temporary variables
		double phiPrime = calc_phiPrime(tmpNorthing);
		double tanPhiPrime = Math.tan(phiPrime);
		double rhoPrime = calc_rho(phiPrime);
		double vPrime = calc_v(phiPrime);
		double n2Prime = calc_n2(phiPrime);
		double secPhiPrime = 1 / Math.cos(phiPrime);
		// This is the offset from the false easting. The odd-power longitude terms change sign
		// with it; the even-power latitude terms do not.
		double EN200 = tmpEasting - 200000;
		double viii = (tanPhiPrime/(2*rhoPrime*vPrime));
		double ix =  (tanPhiPrime/(24*rhoPrime* MathUtils.pow(vPrime,3))) *
		       (5+3*MathUtils.pow(tanPhiPrime,2) +n2Prime -9*MathUtils.pow(tanPhiPrime,2)*n2Prime);
		double x  = (tanPhiPrime/(720*rhoPrime* MathUtils.pow(vPrime,5))) *
		       (61+90* MathUtils.pow(tanPhiPrime,2)+45* MathUtils.pow(tanPhiPrime,4));
		double xi = (secPhiPrime/(vPrime)) /AIRY_KF;
		double xii = (secPhiPrime/(6* MathUtils.pow(vPrime,3))) *
		       ((vPrime/rhoPrime)+2* MathUtils.pow(tanPhiPrime,2))/AIRY_KF;
		double xiii= (secPhiPrime/(120* MathUtils.pow(vPrime,5))) *(5+28* MathUtils.pow(tanPhiPrime,2)
		          +24* MathUtils.pow(tanPhiPrime,4));
		double xiv = (secPhiPrime/(5040* MathUtils.pow(vPrime,7))) *
		         (61+662* MathUtils.pow(tanPhiPrime,2)+1320* MathUtils.pow(tanPhiPrime,4)+720* MathUtils.pow(tanPhiPrime,6));
		// A zero easting offset leaves phi equal to phiPrime.
		double phi = phiPrime - viii* MathUtils.pow(EN200,2) + ix* MathUtils.pow(EN200,4) - x* MathUtils.pow(EN200,6);
		double gamma = ORIGIN_LONGITUDE - xi*EN200 + xii* MathUtils.pow(EN200,3) - xiii* MathUtils.pow(EN200,5)
		        + xiv* MathUtils.pow(EN200,7);

		// Longitude is negated back, undoing the west-positive convention of the forward series.
		GeoPoint llAiry = new GeoPoint(Math.toDegrees(phi), -Math.toDegrees(gamma));

		if (debug) System.out.println("latlngFromGrid northing = " + tmpNorthing + " easting = " + tmpEasting + " \n\t" +
                	" VIII = " + viii + "\n\t" +
					" IX = " + ix + "\n\t" +
					" X  = " + x + "\n\t" +
					" XI = " + xi + "\n\t" +
					" XII = " + xii + "\n\t" +
					" XIII = " + xiii + "\n\t" +
					" XIV = " + xiv + "\n\t" +
					" phi = " + phi + "\n\t" +
					" gamma = " + gamma + "\n\t" +
					" llAiry = " + llAiry
					);

		return (llAiry);
	}

	/** True if easting and northing both lie from 0 up to, not including, 500000 metres */
	public final boolean isOnGrid() {
	    // 0 counts as on the grid and 500000 does not: it would be a sixth square in the row.
	    if (easting < 0 || easting >= 500000 ||
	      northing < 0 || northing >= 500000) {
	         return(false);
	    }
	    else {
	      return(true);
	    }
	}

   /**
    * Returns a single character grid square designator, 
    * given a grid reference
    */
	public final char getGridSquare() {
	  return(gridSquareOf(this));
	}



	/**
	 * Constructor. The grid square letter and the easting and northing within it
	 * must give a point on the grid, or an exception will be thrown.
	 * 
	 * @param gridSquare	Specifies the 100km grid square.  Grid squares are identified
	 * by letters according to the following layout:
	 * 
	 * <pre>
	 * 		-----------
	 * 		|A|B|C|D|E|
	 * 		-----------
	 * 		|F|G|H|J|K|
	 * 		-----------
	 * 		|L|M|N|O|P|
	 * 		-----------
	 * 		|Q|R|S|T|U|
	 * 		-----------
	 * 		|V|W|X|Y|Z|
	 * 		-----------
	 * </pre>
	 *
	 *	@param easting		Is relative to the 100km grid square.
	 *	@param northing	Is relative to the 100km grid square.
	 *  @throws RuntimeException if the coordinates are outside the grid 
	 * 	or grid square letter is an invalid value.
	 *	@see #ORIGIN_LATITUDE
	 *	@see #ORIGIN_LONGITUDE
	 */
	public GridReference(char gridSquare, double easting, double northing) {
		 // first get the coordinates of the square
		 double tmpEasting;
		 double tmpNorthing;
		 int square = -1;
		 // Scans all 25 letters, which are distinct, so at most one matches. Lowercase letters and
		 // 'I' never match.
		 for (int i = 0; i < 25; i++) {
		   if (GRID_LETTERS[i] == gridSquare) {
		   		square = i;
		   }
		}
		if (square == -1) {
			throw new RuntimeException("IGRef: Invalid grid square");
		}
		// tmpEasting and tmpNorthing are the base coordinates
		// for the easting and northing parameters
		tmpEasting = (square % 5) * 100000;
		// square/5 is integer (floor division)
		tmpNorthing = (square / 5) * 100000;
		// For example, 'H' is index 17, giving a base easting of 200000 and a base northing of
		// 300000. Offsets are added unchecked, and are rejected only if they leave the grid.
		tmpEasting = tmpEasting + easting;
		tmpNorthing = tmpNorthing + northing;
		if (debug) System.out.println("IGRef  gridSquare " + gridSquare + 
						" in easting " + easting + 
						" in northing " + northing +
						" square = " + square + " tmpEasting " + tmpEasting + " tmpNorthing " + tmpNorthing
						);
		this.easting = tmpEasting;
		this.northing = tmpNorthing;
		// The fields are assigned before the check, but a throwing constructor never yields the
		// object.
		if (!isOnGrid()) {
			throw new RuntimeException("IGRef: point not on grid");
		}
	}
	  
	/**
	 * Convert geographic easting and northing coordinates to an IGRef object.
	 *
	 *	@param easting	The easting in metres
	 *	@param northing	The northing in metres
  	 *  @throws RuntimeException if either of the coordinates is negative
     * or 500000 or greater.
	 */
	public GridReference(double easting, double northing) {
		this.easting = easting;
		this.northing = northing;
		if (!isOnGrid()) {
			throw new RuntimeException("IGRef: point not on grid");
		}
	}
	
	/**
	 * Get the lettered grid square designator that applies to the specified
	 * grid reference, in accordance with the layout pattern;
	 * 
	 * <pre>
	 * 		-----------
	 * 		|A|B|C|D|E|
	 * 		-----------
	 * 		|F|G|H|J|K|
	 * 		-----------
	 * 		|L|M|N|O|P|
	 * 		-----------
	 * 		|Q|R|S|T|U|
	 * 		-----------
	 * 		|V|W|X|Y|Z|
	 * 		-----------
	 * </pre>
	 * 
	 * @throws RuntimeException if the point is not on the grid
	 */
	private static char gridSquareOf(GridReference igref) {
		if (!igref.isOnGrid()) {
			throw new RuntimeException("Invalid grid reference, no valid grid square");
		}
		// work out the 100k square letter from the northing and easting
		int eastVal = (int) (igref.easting / 100000.0);
		int northVal = (int) (igref.northing / 100000.0);
		int square = eastVal + (northVal * 5);
		return(GRID_LETTERS[square]);
	}
	
	/**
	 * Format the grid reference as a String.
	 * 
	 * @see #toString()
	 */
	public final String formatReference() {
		// This is the offset within the 100 km square; easting 234567 gives 34567.
		double offsetEasting = easting - (100000.0 * (int) (easting / 100000));
		double offsetNorthing = northing - (100000.0 * (int) (northing / 100000));
		String gridLetter = "" + getGridSquare();
		String leading1 = NumberFormatter.formatRoundedPadded(offsetEasting,0,5);
		String leading2 = NumberFormatter.formatRoundedPadded(offsetNorthing,0,5);
		// The output is the letter, the easting offset and the northing offset, separated by
		// single spaces.
		return gridLetter + " " +leading1+ " " + leading2;
	}

	/**
	 * Convert to a human readable string. Override the
	 * parent to give a nice grid ref.
	 * @see #formatReference()
	 */
	public final String toString() {
		return(formatReference());
	}
	  
	/**
	 * Projects lat and lng in GRS80toAirty.
	 * Conversion is intended for use in the target applications
	 * and exores only the minimum difference between datums
	 */ 
	private static GeoPoint grs80ToAiry(GeoPoint llGRS80) {

		double phi2 = llGRS80.latRadians();   // Converison to Radians
		double gamma2 = llGRS80.lonRadians(); // Converison to Radians
		// Brain dead conversion from GRS80 to Airy

		double v2 = a1/Math.sqrt(1 - eG * MathUtils.pow(Math.sin(phi2),2));
		double H = 0;  // Not helped
		double X2 = (v2+H) * Math.cos(phi2) * Math.cos(gamma2);
		double Y2 = (v2+H) * Math.cos(phi2) * Math.sin(gamma2);
		double Z2 = ((1-eG)*v2+H) * Math.sin(phi2);

		// Step 2
		//  affine transformation: scale and small rotations in radians
		double S = 0.99999185;
		double rx = 5.0518e-06;
		double ry = 1.0375e-06;
		double rz = 3.0592e-06;
		double X15 = S*X2 - rz*Y2 + ry*Z2;
		double Y15 = rz*X2 + S*Y2 - rx*Z2;
		double Z15 = -ry*X2 + rx*Y2 + S*Z2;
		// shift of origin, undoing the one applied in airyToGrs80
		double X1 = X15 - AIRY.TX;
		double Y1 = Y15 - AIRY.TY;
		double Z1 = Z15 - AIRY.TZ;

				// Polar Airy coords

		double gamma1 = MathUtils.atan(Y1/X1);

		double phi1 = phi2;
		// Step 4
		double v1 = 0;
		double accuracy = 0.00000000020;
		double destinationAccuracy = 0.00000000001;
		double stepError = accuracy * 2;
		while (stepError> destinationAccuracy) {
		  double oldPhi = phi1;
		  // Back on the Airy constants a and e2, the target spheroid in this direction.
		  v1 = a/Math.sqrt(1-e2 * MathUtils.pow(Math.sin(phi1),2));
		  phi1 = MathUtils.atan((Z1 +e2*v1*Math.sin(phi1))
		         /Math.sqrt(MathUtils.pow(X1,2) + MathUtils.pow(Y1,2)) );
		  stepError = Math.abs(oldPhi-phi1);
		  if (debug) System.out.println("Iterating: v1=" + v1 + " phi1=" + phi1 + " error=" + stepError);
		}
		GeoPoint llAiry = new GeoPoint(Math.toDegrees(phi1),Math.toDegrees(gamma1));
		if (debug) System.out.println("GRS80toAiry phi2 = " + phi2 + " gamma2 =" + gamma2 + " v= " +
		  		 v2 + " X2=" + X2 + " Y2=" + Y2 + " Z2 = " + Z2 + "\n" +
		  		" X15=" + X15 + " Y15=" + Y15 + " Z15 + " + Z15 + "\n" +
		  		" X1=" + X1 + " Y1=" + Y1 + " Z1=" + Z1 + "\n" +
		  		" phi1 = " + phi1 + " gamma1=" + gamma1 + "\n" +
		  		" llAiry=" + llAiry
		  		);
		return(llAiry);
	}

   /** Convert WGS84 lat/lon to a grid reference (call with llWGS84) */
	public static GridReference fromLatLng(GeoPoint llWGS84) {
	  // Convert to Airy
	  GeoPoint llAiry = grs80ToAiry(llWGS84);
	  // Convert Airy lat/lon to grid reference
	  return(gridFromAiry(llAiry));
	}

	/**
	 * Convert Airy lat/lon to grid reference.
	 */
	private static GridReference gridFromAiry(GeoPoint llAiry) {
	  double easting = getEasting(llAiry);
	  double northing = getNorthing(llAiry);
	  // Throws RuntimeException when the projected point falls outside 0 to 500000 metres.
	  GridReference igref = new GridReference(easting,northing);
	  return(igref);
	}
	
	/** Scale factor of the grid */
	private static final double AIRY_KF = 1.000035;
	
	/**
	 * Airy semi-axes in metres. a1 and eG are the GRS80 semi-major axis and eccentricity squared.
	 */
	private static final double a = 6377340.189;
	private static final double b = 6356034.447;
	private static final double a1 = 6378137;
	private static final double e2 = 0.00667054;
	private static final double eG = 0.0066943800229;

	/** Shift of origin from Airy to GRS80 in metres */
	private static final class AIRY {
		  public static final double TX = 482.530;
		  public static final double TY = -130.596;
		  public static final double TZ = 564.557;
	}

};
