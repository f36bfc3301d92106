package unnamed;

/**
Collection of mathematics utilities, replacing functions missing from the Math class.
*/
public final class MathUtils {

/**
Rewritten <code>Math.acos</code>
@param x double
@return double
*/
	public static double acos(	double x	) {
		double n;
		// Only NaN compares unequal to itself, so an out-of-range result from asin is passed
		// through rather than shifted by PI/2.
		if (  (n = asin (x))  ==  n ) {	// If No NaN
			return (Math.PI / 2.0) - n;
		} else {
			return n;	// i.e. NaN
		}
	}

/**
Rewritten <code>Math.asin</code>
@param x double
@return double
*/
	public static double asin(	double x	) {
		if ((x < -1.0) || (x > 1.0)) {
			return Double.NaN;
		}
		// The endpoints are returned directly because sqrt(1 - x*x) is zero there and the division
		// below would give infinity.
		if (x == -1.0) {
			return -Math.PI / 2.0;
		}
		if (x == 1.0) {
			return Math.PI / 2.0;
		}

		return atan( x / Math.sqrt(1.0 - x*x) );	// calls MathUtils.atan()
	}

	private static final double LOLIMIT = 0.2617993877991494;	// PI / 12
	private static final double SQRT3 = 1.7320508075688772;

/**
Rewritten <code>Math.atan</code>
@param x double
@return double
*/
	public static double atan(	double x	) {
		double y, z;
		int id;
		boolean sign = false, flg;

		if (x < 0.0) {
			sign = true;
			x = -x;
		}

		// For x above 1, atan(x) = PI/2 - atan(1/x), so the reduction works on a value in 0..1 and
		// is undone at the end.
		flg = x > 1.0;

		if (flg == true) {
			x = 1 / x;
		}
		// reduce the argument in steps of PI/6: tan(a - PI/6) = (x*sqrt(3) - 1) / (x + sqrt(3))
		for (id = 0; x > LOLIMIT; id++) {
			// Each pass takes PI/6 off the angle and id counts the passes. For example, x = 1
			// becomes 0.268, then -0.268, so id = 2 and the result is about -0.262 + 2*PI/6 =
			// 0.785.
			z = ((x * SQRT3) - 1.0) * (1 / (x + SQRT3));
			x = z;
		}
		z = x * x;
		// This fixed rational approximation is only applied to the reduced argument.
		y = 0.55913709 / (z + 1.4087812);
		y += 0.60310579;
		y -= 0.05160454 * z;
		y = y * x;

		for (int i = 0; i < id; i++) {
			y += (Math.PI / 6.0);
		}

		if (flg)
			y = (Math.PI / 2.0) - y;
		if (sign)
			y = -y;
		return y;
	}

/**
Rewritten <code>Math.atan2</code>
@param y double
@param x double
@return double
*/
	public static double atan2(	double y, double x	) {

		if (y == 0.0 && x == 0.0)
			return 0.0;
		if (x > 0.0)
			return MathUtils.atan(y / x);
		// With x negative the result lies in the left half-plane, and y = 0 gives PI.
		if (x < 0.0) {
			if (y < 0.0)
				return -(Math.PI - MathUtils.atan(y / x));
			else
				return Math.PI - MathUtils.atan(-y / x);
		}
		// Here x is zero, so only the sign of y matters.
		if (y < 0.0)
			return -Math.PI / 2.0;
		else
			return Math.PI / 2.0;
	}

/**
Calculates the exponential e.
This method demonstrates the power series for e^x
= 1 + x/1! + x^2/2! + x^3/3! + x^4/4! + ...
Usually the method to use is Math.exp()
@param x double
@return double
*/
	private static double exp(double x) {
		// A negative x is summed as exp(|x|) and then inverted, so the series only adds positive
		// terms.
		if (x == 0.0)
			return 1.0;
		long fact = 1;	// starting factorial position
		double ans = 1.0;	// starting return value
		boolean neg = (x < 0);
		if (neg)
			x = -x;
		double xn = x / fact;
		// This adds the terms x^1/1! through x^48/48! to the leading 1.
		for (long i = 2; i < 50; i++) {	// i increments
// shift series along by one, accumulate into current sum
			ans += xn;
// multiply x^n with x, divide by updated factorial
			xn = xn * x / i;
		}
		return neg ? (1 / ans) : ans;
	}

/**
This method demonstrates a power series
ln (1+x) = x - x^2/2 + x^3/3 - x^4/4 + x^5/5
= sum_(n=1)^oo (-1)^(n+1)*x^n/n
by demonstrating the (faster) expansion of
ln (x) = 2* sum_(n=0)^oo (1/(2*n+1) * ((x-1)/(x+1))^(2*n+1))
ln (x)  =  2 * [1/1 * ((x-1)/(x+1))^1 + 1/3 * ((x-1)/(x+1))^3 + 1/5 * ((x-1)/(x+1))^5...]
Works for x > 0 only
*/
	private static double lnSeries(double x) {
		if (!(x>0)) return Double.NaN;
		double ans = 0.0;
		int i = 0;
		// x is doubled past 1 and then halved once, which leaves it in (0.5, 1], and i counts the
		// net doublings. For example, 0.3 becomes 0.6 with i = 1, and ln(0.3) = ln(0.6) - ln(2).
		while (x > 0 && x <= 1) {
			x *= 2;
			i++;
		}
		x /= 2.0;
		i--;
		double f = (x-1) / (x+1);
		double f2 = f;
		double xn = f;
		double fSquared = f2 * f;
		// Only odd powers are summed, n = 1, 3, ..., 49, and |f| is at most 1/3.
		for (long n=1; n < 50; n+=2) {
			ans += xn / n;
			xn *= fSquared;
		}
// now double it
		ans *= 2;
// and subtract ln(2) for each doubling of x
		for (int k=0; k < i; k++) ans -= 0.6931471805599453;	// ln(2) = 0.6931471805599453
		return ans;
	}

/**
Calculates the natural logarithm of argument x.
@param x - must be > 0
@return double
*/
	public static double ln(double x) {
		if (!(x>0)) return Double.NaN;
		if (x == 1.0) return 0.0;
		// ln(x) = -ln(1/x), so lnSeries only ever receives arguments in (0, 1).
		return (x > 1) ? -lnSeries(1/x) : lnSeries(x);
	}

/**
Calculates the common logarithm of argument x.
@param x - must be > 0
@return double
*/
	public static double log10(double x) {
		return ln(x) / 2.302585092994046;	// ln(10) = 2.302585092994046
	}

/**
pow(x,y) calculates x^y
@param x
@param y
@return double
*/
	public static double pow(double x, double y) {
		// x is tested before y, so 0^0 and 0 raised to a negative power both give 0 here.
		if (x == 0.0)
			return 0.0;
		if (x == 1.0)
			return 1.0;
		if (y == 0.0)
			return 1.0;
		if (y == 1.0)
			return x;

		// A whole-number y uses repeated multiplication. For example, pow(2, -3) multiplies up to
		// 8 and returns 1/8.
		long pow = (long) Math.floor(y);
		boolean floored = (y == pow);
		if (floored) {
			boolean neg = (y < 0.0);
			double ans = x;
			for (long i = 1; i < (neg ? -pow : pow); i++)
				ans *= x;
			return neg ? (1 / ans) : ans;
		} else {
// full floating point implementation
            return (x > 0) ? exp(y * ln(x)) : Double.NaN;
        }
    }

/**
Normalize angle <code>a</code> to positive range 0..2*PI
@param a double angle in radians
@return double
*/
	public static double normalizeAngle(	double a	) {
		a = a / (2.0 * Math.PI);
		// The (long) cast truncates toward zero, so the remainder keeps the sign of a. For
		// example, -PI/2 stays -PI/2 here and becomes 3*PI/2 on return.
		a = (a - (long)(a)) * (2.0 * Math.PI);
		return (a >= 0) ? a : a + (2.0 * Math.PI);
	}

}
