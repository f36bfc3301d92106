package unnamed;

// Converter for numbers to string with padding, limiting etc

public final class NumberFormatter
{
    // Formats distances in km, below 1 km in metres rounded to nearest 10 m.
    public static String formatDistance(double distance)
    {
        // Input is in kilometres. Below 1 km the value is rounded to 10 m: 0.1256 becomes 12.56,
        // then 13, then "130m", and a fraction of exactly .5 rounds down. From 1 km there are two
        // decimals below 10 km, one below 100 km and none above, so 3.14159 gives "3.14km".
        int decimalPlaces = 0;
        String unit = "km";
        
        // Sub kilometer distances displayed in metres
        if (distance < 1.0) {
            distance *= 100D;
            unit = "m";
            double ff = distance - Math.floor(distance);
            if (ff > 0.500000) { // Rounding 'problem' workaround
                distance++;
            } distance = Math.floor(distance);
            distance *= 10D;
        } else {
            // "Beautiful" decimal places
            if (distance < 10.0) {
                decimalPlaces = 2;
            } else if (distance < 100.0) {
                decimalPlaces = 1;
            }
        }
        
        return formatRounded(distance, decimalPlaces) + unit;
    }
    
    // Generic number formatter function
    private static String formatNumber(double number, int precision, int align, boolean rounded)
    {
        // Works on the Double.toString text, which uses E notation below 1e-3 and from 1e7 upward;
        // hence the exponent branches.
        String n = number + "";
        String result = "";
        
        // Signs
        boolean negative = false;

        // Exponents like 'e-02'
        boolean isExp = false;
        int exponent = 0;
        
        // A negative precision or align counts as 0.
        if (precision < 1) precision = 0;
        if (align < 1) align = 0;
        
        if (n.charAt(0) == '-') {
            negative = true;
        }
        
        if (rounded) {
            // First rounding, or basic pad
            double d = 1;
            
            if (precision > 0) {
                for (int i = precision; i != 0; i--) {
                    d *= 10.0;
                }
            }
            
            // Shift decimal
            double f = number * d;
            
            // If the shift overflows, the number is left unrounded.
            if (!Double.isInfinite(f))  // Ie, results in non-error condition
            {
                // Round after shift
                if (f > 0) {
                    // One unit is added when the fraction is at least a half, without flooring;
                    // the cut further down drops the rest. 1.25 at precision 1 becomes 13.5, then
                    // 1.35, then "1.3". Negatives round away from zero the same way.
                    double fdiff = f - Math.floor(f);
                    
                    if (fdiff >= 0.5) {
                        f += 1;
                    }
                } else {
                    double fdiff = f - Math.ceil(f);
                    
                    if (fdiff <= -0.5) {
                        f -= 1;
                    }
                }
            
                number = f / d;
            }

            // Need to set this again after rounding!
            n = number + "";
        }
        
        if (n.indexOf("E") != -1) {
            // E == -2 || E == 2 ...
            isExp = true;
            // The exponent is read after rounding, which can move the number in or out of E
            // notation: 0.00096 at precision 3 becomes 0.00196, with no E.
            exponent = (int) Double.parseDouble(n.substring(n.indexOf("E") + 1, n.length()));
        }
        
        // Must round & adjust etc before checking exp!
        try {
            if (isExp) {
                //  # means out of precision for n, roughly...
                int d = n.indexOf("E");
                
                // Example: 5.0E-5 at precision 6 gets four zeros after the point, then the
                // mantissa digits "50", giving "0.000050".
                if (exponent < 0) {
                    // 0.000x
                    result = "0";
                    // align
                    for (int i = 1; i < align; i++) {
                        result = "0" + result;
                    }
                    
                    if (negative) {
                        result = "-" + result;
                    }
                    
                    if (precision > 0) {
                        result += ".";
                    
                        for (int i = 1; i < -exponent && i <= precision; i++) {
                            result += "0";
                        }
                        
                        // Remove sign and decimal point from string
                        String mant = "";
                        
                        for (int i = 0; i < d; i++) {
                            char c = n.charAt(i);
                            
                            if (c != '-' && c != '.') {
                                mant += c;
                            }
                        }
                        
                        // to solve 5.002E-5 (5 -5) and 5.0E-5 (5, -5) & -3.333000E-5f (3 -5) and -3.333000E-5d (3 -5)
                        for (int i = 0; i < precision + exponent + 1; i++) {
                            if (i < mant.length()) {
                                result += mant.charAt(i);
                            } else {
                                result += "0";
                            }
                        }
                    }
                    
                } else {
                    // x.000, take enough to give at least 3digits total
                    
                    if (--precision < 3) {
                        precision = 3;
                    }
                    
                    if (negative) {
                        precision++;
                    }
                    
                    // Keeps precision minus one, but at least 3, leading characters of the
                    // mantissa, one more when there is a sign, then the exponent part. 1.2345678E7
                    // at precision 2 gives "1.2E7".
                    result = "";
                    // Append n chars by sign & precision
                    for (int i = 0; i < precision && i < d; i++) {
                        result += n.charAt(i);
                    }
                    
                    // Append from decimal to the end
                    for (int i = d; i < n.length(); i++) {
                        result += n.charAt(i);
                    }
                }
                
            } else {
                // No exp #
                if (negative) {
                    // The sign is removed here and put back after padding, so the zeros go after
                    // it.
                    number = -number;
                }
                
                // Convert back
                n = number + "";
                int pointLocation = n.indexOf(".");

                if (pointLocation == -1) {
                    // A comma is tried as well, in case the text uses a comma separator.
                    pointLocation = n.indexOf(",");
                }

                if (pointLocation == -1) {
                    result = n;
                    
                } else {
                    // Truncates, never rounds: 1.99 at precision 1 gives "1.9". Missing decimals
                    // are padded with zeros.
                    int newLength = pointLocation + precision + 1;

                    if (precision == 0) {
                        newLength = pointLocation;
                    }

                    // Pad with zeros up to the wanted length
                    while (n.length() < newLength) {
                        n += "0";
                    }
                    
                    result = n.substring(0, newLength);
                }
                
                // Now align
                if (align > 0) {
                    // Pads the integer part to align digits: 5.5 with precision 1 and align 3
                    // gives "005.5".
                    int align2 = align;
                    pointLocation = result.indexOf(".");
                    
                    if (pointLocation == -1) {
                        pointLocation = result.indexOf(",");
                    }

                    if (pointLocation == -1) {
                        align2 = align - result.length();
                    } else {
                        align2 = align - pointLocation;
                    }

                    while (align2 > 0) {
                        result = "0" + result;
                        align2--;
                    }
                }

                // And add sig too
                if (negative) {
                    result = "-" + result;
                }
            }
            
        } catch (Exception e) {
            // Parsing number to string or something went wrong
            result += "#";
        }
        
        // The result ends in "#" when formatting failed partway.
        return result;
    }    

    // Number cut to the given precision
    public static String formatFixed(double number, int precision)
    {
        return formatNumber(number, precision, 0, false);
    }
    
    // same, but pad 0's at the same time to minimum integer digits (excluding sign)
    public static String formatFixedPadded(double number, int precision, int minDigits)
    {
        return formatNumber(number, precision, minDigits, false);
    }
    
    // same, but round off digits first
    public static String formatRounded(double number, int precision)
    {
        return formatNumber(number, precision, 0, true);
    }
    
    public static String formatRoundedPadded(double number, int precision, int minDigits)
    {
        return formatNumber(number, precision, minDigits, true);
    }
    
    // Returns positive and negative numbers padded from left for minDigits
    public static String padInteger(String n, int minDigits)
    {
        // n must not be empty, as charAt(0) throws otherwise. A leading '+' is dropped: "-7" with
        // 3 digits gives "-007", and "+7" gives "007".
        int align2 = minDigits;
        int align = minDigits;
        String result;
        boolean negative = false;
        int pointLocation;
        
        if (n.charAt(0) == '-') {
            negative = true;
            result = n.substring(1, n.length());
        } else if (n.charAt(0) == '+') {
            result = n.substring(1, n.length());
        } else {
            result = n;
        }

        pointLocation = result.indexOf(".");

        if (pointLocation == -1) {
            pointLocation = result.indexOf(",");
        }

        if (pointLocation == -1) {
            align2 = align - result.length();
        } else {
            align2 = align - pointLocation;
        }

        while (align2 > 0) {
            result = "0" + result;
            align2--;
        }

        // And add sign too
        if (negative) {
            result = "-" + result;
        }
        
        return result;
    }
    
    // Calculates average angle of two angles, handles 0-360 degrees logic
    public static double averageAngle(double hdg1, double hdg2)
    {
        // Inputs are expected within -360..360, since a negative gets only one 360 added. Example:
        // 350 and 10 give a difference of 340, then -20, then -10, and 10 - 10 = 0. 30 and 90 give
        // 60.
        double avg = 0;
        double diffs = 0;
        
        // Adjust headings
        if (hdg1 < 0) {
            hdg1 += 360;
        }
        
        if (hdg2 < 0) {
            hdg2 += 360;
        }

        // Heading difference
        diffs = hdg2 - hdg1;

        if (diffs < 0) {
            diffs = -diffs;
        }

        // Go the shorter way round
        if (diffs > 180) {
            diffs -= 360;
        }

        // Average angle
        diffs = diffs / 2;

        if (hdg1 < hdg2) {
            avg = hdg1 + diffs;
        } else {
            avg = hdg2 + diffs;
        }

        if (avg < 0) {
            avg += 360;
        } else if (avg >= 360) {
            avg -= 360;
        }
    
        return avg;
    }

    // Angle difference 0..180 of two angles, handles 0-360 degrees logic
    public static double angleDifference(double hdg1, double hdg2)
    {
        // Example: 350 and 10 give 340, folded to 20.
        double diffs = 0;
        
        // Adjust headings
        if (hdg1 < 0) {
            hdg1 += 360;
        }
        
        if (hdg2 < 0) {
            hdg2 += 360;
        }

        // Heading difference
        diffs = hdg2 - hdg1;

        if (diffs < 0) {
            diffs = -diffs;
        }

        if (diffs > 180) {
            diffs = 360 - diffs;
        }

        return diffs;
    }
}
