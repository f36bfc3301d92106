package unnamed;

/**
Class to get textual description of DOP, Dilution Of Precision, accuracy estimate.
*/
public final class DopRating {
	public String name = "";
	public String hdop = "";
	public String satellites = "";

/**
Rate a DOP value.
@param dop float
@return explained rating as String
*/
	public static String describeDop(	float dop	) {
		// Values below 0.5, including negatives and NaN, match no range and stay "ideal". Each
		// range includes its lower bound and excludes its upper bound.
		String label = "ideal";
		// Ratings by DOP range:
		if ((dop >= 0.5) && (dop < 3.5))
			label = "excellent";
		else if ((dop >= 3.5) && (dop < 6.5))
			label = "good";
		else if ((dop >= 6.5) && (dop < 8.5))
			label = "moderate";
		else if ((dop >= 8.5) && (dop < 20.5))
			label = "fair";
		else if (dop >= 20.5)
			label = "poor";
		return label;
	}
}
