/*
 * Lets the user pick a coordinate format, edit a position written in it, and convert that back to
 * WGS84 latitude and longitude, which coordViewer then shows in every format. showConverterList
 * copies the caller's position into currentCoords and shows converterList. Select calls the show
 * method for the chosen index, and Convert calls the matching parse method, which runs its
 * validate method and on success rewrites currentCoords before showLocationInfo fills the viewer.
 * Save, bearing and set-location commands on the viewer then act on currentCoords. converterChoice
 * links all these steps, so the list order must match the indices tested in commandAction.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.location.QualifiedCoordinates;

import welviZo.UTMmidlet;

/**
 * Serves as the CommandListener for this form, converterList, coordViewer and the proximity alarm
 * Alert. commandAction tells sources apart only by Command identity, so each screen gets its own
 * Back command object with its own target screen.
 */
public final class ConverterForm extends Form implements CommandListener {

    /**
     * Screen shown when the user leaves the converter from the list or after a viewer action; it
     * is set once in the constructor.
     */
    private Displayable previous = null;
    private UTMmidlet midlet = null;
    private LocationHandler locationHandler = null;
    private MainCanvas mainCanvas = null;
    private CoordinateSaver coordSaver = null;
    /**
     * Working position. showConverterList overwrites all five values from the caller and each
     * successful parse rewrites them. The show methods, the viewer, Save, Show bearing and Set
     * current location all read it, so a conversion stays here until the list is reopened.
     */
    private QualifiedCoordinates currentCoords = new QualifiedCoordinates(
    		45.5914, 6.8714, 1170.0F, Float.NaN, Float.NaN);
    /**
     * The caller's object, kept by reference and not written by this class. The rhumb projection
     * starts from it, and backToPrevious reloads currentCoords from it.
     */
    private QualifiedCoordinates sourceCoords;
    /**
     * Kept apart from currentCoords so that the object handed to MainCanvas by Set current
     * location is not changed by later conversions, which keep writing currentCoords.
     */
    private QualifiedCoordinates storedCoords = new QualifiedCoordinates(
    		45.5914, 6.8714, 1170.0F, Float.NaN, Float.NaN);
    private List converterList = new List("Converter", List.IMPLICIT);
    /**
     * Index of the last chosen list entry, -1 before any choice. It is kept across visits so the
     * list reopens on the same entry, and it decides which parse step and which description
     * Convert and Save use.
     */
    private int converterChoice = -1;

    /**
     * Scratch values written by the validate, parse and show methods alike. Validate fills them as
     * a side effect and parse recomputes them, so their content between calls carries no meaning.
     */
    private double easting;
    private double utmEastingMm;
    private double northing;
    private double utmNorthingMm;
    private int utmZone;
    private char utmBand;
    /**
     * For UTM, UTM map and MGRS, the parse step leaves here the text used in the Save description;
     * the show methods also overwrite them.
     */
    private String eastingText;
    private String northingText;
    /**
     * Written by the show methods and by validateLatLon and parseLatLon; being public, they can
     * also be read outside this class.
     */
    public double latitude;
    public double longitude;
    private String osgbLetters;
    /**
     * One-line summary of the typed input. It is set by the parse methods for every format except
     * UTM, UTM map and MGRS, and is read by the Save branch.
     */
    private String resultText;
    private TextField osgbZoneField = new TextField("OSGB Zone (2):", "", 3, TextField.ANY);
    private TextField osgbEastingField = new TextField(
    		"OSGB Easting (1-5):", "", 6, TextField.NUMERIC);
    private TextField osgbNorthingField = new TextField(
    		"OSGB Northing (1-5):", "", 6, TextField.NUMERIC);
    private float altitude;
    private float accuracy;
    private TextField utmZoneField = new TextField(
    		"UTM Zone (2):", "", 3, TextField.NUMERIC);
    private TextField utmBandField = new TextField(
    		"UTM Latitude letter (1):", "", 2, TextField.ANY);
    private TextField utmEastingField = new TextField(
    		"UTM Easting (2-6):", "", 7, TextField.NUMERIC);
    private TextField utmNorthingField = new TextField(
    		"UTM Northing (3-7):", "", 8, TextField.NUMERIC);
    /**
     * Shared by several input screens, as are the altitude fields. Each show method calls
     * deleteAll before appending, which matters because an LCDUI Item can belong to only one Form
     * at a time, and every input screen is this same Form rebuilt.
     */
    private TextField accuracyField = new TextField(
    		"Position accuracy m:", "", 7, TextField.DECIMAL);
    private TextField altitudeField = new TextField(
    		"Altitude m:", "", 7, TextField.NUMERIC);
    private TextField altitudeAccuracyField = new TextField(
    		"Altitude accuracy m:", "", 7, TextField.NUMERIC);
    private TextField utmEastingKmField = new TextField(
    		"UTM Easting km (3):", "", 4, TextField.NUMERIC);
    private TextField utmEastingMmField = new TextField(
    		"UTM Easting mm:", "", 10, TextField.DECIMAL);
    private TextField utmNorthingKmField = new TextField(
    		"UTM Northing km (4):", "", 5, TextField.NUMERIC);
    private TextField utmNorthingMmField = new TextField(
    		"UTM Northing (mm):", "", 10, TextField.DECIMAL);
    private TextField mgrsSquareField = new TextField(
    		"MGRS 100km square id (2):", "", 3, TextField.ANY);
    private TextField mgrsEastingField = new TextField(
    		"MGRS Easting (1-5):", "", 6, TextField.NUMERIC);
    private TextField mgrsNorthingField = new TextField(
    		"MGRS Northing (1-5):", "", 6, TextField.NUMERIC);
    private char mgrsSquareEast;
    private char mgrsSquareNorth;
    /**
     * Column letter bounds for the current UTM zone; setEastLetterRange sets them and validateGrid
     * checks MGRS input against them.
     */
    private char eastLetterMin;
    private char eastLetterMax;
    private TextField latDegField = new TextField(
    		"Latitude degs (-90\u00B0..90\u00B0):", "", 12, TextField.DECIMAL);
    private TextField lonDegField = new TextField(
    		"Longitude degs (-180\u00B0..360\u00B0):", "", 12, TextField.DECIMAL);
    private TextField rhumbDistanceField = new TextField(
    		"Distance rhumb km:", "", 12, TextField.DECIMAL);
    private TextField rhumbBearingField = new TextField(
    		"Bearing rhumb true north (\u00B0):", "", 12, TextField.DECIMAL);
    /**
     * Kept between projections so the form reopens with the last distance in km and bearing in
     * degrees; the first values are 1 km and 0 degrees.
     */
    private double rhumbDistance = 1.0;
    private double rhumbBearing = 0.0;
    private TextField latDegDmsField = new TextField(
    		"Latitude degs (-90\u00B0..90\u00B0):", "", 4, TextField.NUMERIC);
    private TextField lonDegDmsField = new TextField(
    		"Longitude degs (-180\u00B0..360\u00B0):", "", 5, TextField.NUMERIC);
    private TextField latMinField = new TextField(
    		"Latitude minutes (0..59'):", "", 3, TextField.NUMERIC);
    private TextField lonMinField = new TextField(
    		"Longitude minutes (0..59'):", "", 3, TextField.NUMERIC);
    private TextField latSecField = new TextField(
    		"Latitude seconds (0..59.\"):", "", 10, TextField.DECIMAL);
    private TextField lonSecField = new TextField(
    		"Longitude seconds (0..59.\"):", "", 10, TextField.DECIMAL);
    private TextField latMmField = new TextField(
    		"Latitude mm.mmm (0..59.999'):", "", 7, TextField.DECIMAL);
    private TextField lonMmField = new TextField(
    		"Long mm.mmm (0..59.999'):", "", 7, TextField.DECIMAL);
    private TextField swissEastingField = new TextField(
    		"Easting m (480000..840000):", "", 7, TextField.NUMERIC);
    private TextField swissNorthingField = new TextField(
    		"Northing m (70000..300000):", "", 7, TextField.NUMERIC);
    private TextField maidenheadField = new TextField(
    		"Maidenhead (AB12ab)", "", 7, TextField.ANY);
    private String maidenheadText;
    private TextField irishZoneField = new TextField(
    		"Irish grid zone (1) for 3-5 digits:", "", 2, TextField.ANY);
    private TextField irishEastingField = new TextField(
    		"Easting (3-5 or 6):", "", 6, TextField.NUMERIC);
    private TextField irishNorthingField = new TextField(
    		"Northing (3-5 or 6):", "", 6, TextField.NUMERIC);
    /**
     * Result screen filled by showLocationInfo. Its Back returns to the input form with the typed
     * values untouched.
     */
    private Form coordViewer = new Form("Coord viewer");
    private Command convertCommand = new Command("Convert", Command.OK, 1);
    private Command selectCommand = new Command("Select", Command.OK, 1);
    private Command saveCommand = new Command("Save", Command.OK, 1);
    private Command showBearingCommand = new Command("Show bearing", Command.OK, 2);
    private Command clearBearingCommand = new Command("Clear bearing", Command.OK, 3);
    private Command setLocationCommand = new Command("Set current location", Command.OK, 4);
    /**
     * backCommand sits on converterList and leaves to previous. backToPrevious sits on this form
     * and reopens the list. viewBackCommand sits on coordViewer and returns to this form.
     */
    private Command backCommand = new Command("Back", Command.BACK, 1);
    private Command viewBackCommand = new Command("Back", Command.BACK, 1);
    private Command backToPrevious = new Command("Back", Command.BACK, 1);
    /**
     * Added to the proximity alarm prompt built in commandAction. Yes enables the alarm; No leaves
     * it disabled.
     */
    private Command yesCommand = new Command("Yes", Command.OK, 1);
    private Command noCommand = new Command("No", Command.BACK, 1);

    public ConverterForm(Displayable previous, LocationHandler locationHandler, UTMmidlet midlet, MainCanvas mainCanvas) {
       super("Converter");

       this.previous = previous;
       this.midlet = midlet;
       this.locationHandler = locationHandler;
       this.mainCanvas = mainCanvas;
       // The saver is given this form as well as the shared handler, midlet and canvas. Within
       // this class it is used only by the Save branch of commandAction.
       coordSaver = new CoordinateSaver(this, locationHandler, midlet, mainCanvas);
       // Any exception while attaching this form's listener and commands is printed, and
       // construction carries on.
       try {
          setCommandListener(this);
          addCommand(convertCommand);
          addCommand(backToPrevious);
       } catch (Exception e) {
          e.printStackTrace();
       }

       // In this IMPLICIT list, activating an item fires selectCommand, which is what runs the
       // show step in commandAction.
       converterList.addCommand(backCommand);
       converterList.setSelectCommand(selectCommand);
       converterList.setCommandListener(this);
       coordViewer.addCommand(saveCommand);
       coordViewer.addCommand(viewBackCommand);
       coordViewer.setCommandListener(this);
    }

    /**
     * Entry point from outside the class. Given a position, it resets the converter to that
     * position and shows the format list.
     */
    public final void showConverterList(QualifiedCoordinates coords) {

       sourceCoords = coords;
       // Values are copied into this class's own currentCoords object instead of keeping the
       // reference, so parse steps that rewrite currentCoords never change the caller's
       // coordinates.
       currentCoords.setLatitude(sourceCoords.getLatitude());
       currentCoords.setLongitude(sourceCoords.getLongitude());
       currentCoords.setHorizontalAccuracy(sourceCoords.getHorizontalAccuracy());
       currentCoords.setAltitude(sourceCoords.getAltitude());
       currentCoords.setVerticalAccuracy(sourceCoords.getVerticalAccuracy());
       // The list is rebuilt on each call with eleven entries at positions 0 to 10. Entries 1 to 9
       // take their labels from midlet.coords, and each position is the converterChoice value that
       // commandAction maps to a format.
       converterList.deleteAll();
       converterList.append("Lat Lon  (wgs84)", null);                 //0
       converterList.append(midlet.coords[0], null);                   //1
       converterList.append(midlet.coords[1], null);                   //2
       converterList.append(midlet.coords[2], null);                   //3
       converterList.append(midlet.coords[3], null);                   //4
       converterList.append(midlet.coords[4], null);                   //5
       converterList.append(midlet.coords[5], null);                   //6
       converterList.append(midlet.coords[6], null);                   //7
       converterList.append(midlet.coords[7], null);                   //8
       converterList.append(midlet.coords[8], null);                   //9
       converterList.append("Coord projection (wgs84)", null);         //10
       converterList.setSelectCommand(selectCommand);
       // A stored choice of -1 or above 10 falls back to entry 0, so reopening never asks the list
       // for a missing index.
       if(converterChoice == -1 || converterChoice > 10) {
          converterList.setSelectedIndex(0, true);
       } else {
          converterList.setSelectedIndex(converterChoice, true);
       }

       UTMmidlet.getDisplay().setCurrent(converterList);
    }
    
    /**
     * Fills the Maidenhead input from coords. The fields first get fixed defaults, and those are
     * replaced only when the locator computed from coords passes validate, so an unusable position
     * leaves the defaults in place.
     */
    private void showMaidenhead(QualifiedCoordinates coords) {
       this.deleteAll();
       latitude = coords.getLatitude();
       longitude = coords.getLongitude();
       String status = null;
       maidenheadField.setString("JO01al");
       // accuracyField is filled but not appended on this form. parseMaidenhead uses its own fixed
       // horizontal accuracy instead.
       accuracyField.setString("12000");
       altitudeField.setString("0");
       altitudeAccuracyField.setString("0");
       GeoPoint wgs = new GeoPoint(latitude,longitude);
       MaidenheadLocator mh = wgs.toMaidenhead();
       status = mh.validate();
       if (status == null) {
          maidenheadField.setString("" + mh.locator);
          // A missing altitude or vertical accuracy (NaN) is written as 0, so the field holds a
          // plain number that the later Float parsing accepts. The other show methods handle these
          // fields the same way.
          if(!Float.isNaN(coords.getAltitude())) {
             altitudeField.setString("" + NumberFormatter.formatRounded(coords.getAltitude(), 0));
          } else {
             altitudeField.setString("0");
          }
          if(!Float.isNaN(coords.getVerticalAccuracy())) {
             altitudeAccuracyField.setString("" + NumberFormatter.formatRounded(coords.getVerticalAccuracy(), 0));
          } else {
             altitudeAccuracyField.setString("0");
          }
       }
       this.append(maidenheadField);
       this.append(altitudeField);
       this.append(altitudeAccuracyField);
       UTMmidlet.getDisplay().setCurrent(this);
    }

    /**
     * Runs validateMaidenhead first. On failure an error alert shows for 3000 ms and then returns
     * to this form, and false stops the Convert branch from opening the viewer. On success it
     * decodes the locator and writes all five values of currentCoords.
     */
    private boolean parseMaidenhead() {
       String status = null;
       status = validateMaidenhead();
       if (status != null) {
          Alert warn = new Alert("Error", "Value for item " + status + " is incorrect or missing.", null, AlertType.ERROR);
          warn.setTimeout(3000);
          UTMmidlet.getDisplay().setCurrent(warn, this);
          return false;
       } else {
          maidenheadText = maidenheadField.getString();
          // Horizontal accuracy is fixed at 12000 m for every locator, since this form shows no
          // accuracy field.
          accuracy = 12000.0F;
          // Parsing again cannot fail here, because validateMaidenhead has already parsed the same
          // strings.
          altitude = Float.valueOf(altitudeField.getString()).floatValue();
          float altAcc = Float.valueOf(altitudeAccuracyField.getString()).floatValue();
          resultText = "" + maidenheadText;
          MaidenheadLocator mh = new MaidenheadLocator(maidenheadText);
          GeoPoint ll = mh.toLatLon();

          currentCoords.setLatitude(ll.latitude);
          currentCoords.setLongitude(ll.longitude);
          currentCoords.setHorizontalAccuracy(accuracy);
          currentCoords.setAltitude(altitude);
          currentCoords.setVerticalAccuracy(altAcc);
          return true;
       }
    }

    /**
     * Returns null when every field is usable, otherwise the name of the first bad item. The order
     * is locator, altitude (-50000..50000 m), then altitude accuracy (0..9999999.9 m). Any
     * exception, such as a NumberFormatException from an empty field, gives "empty field".
     */
    private String validateMaidenhead() {
       try {
          String status = null;
          maidenheadText = maidenheadField.getString();
          MaidenheadLocator mh = new MaidenheadLocator(maidenheadText);
          status = mh.validate();
          if (status != null) {
             return status;
          } else {
             altitude = Float.valueOf(altitudeField.getString()).floatValue();
             if (altitude < -50000.0D || altitude > 50000.0D) {
                return "Altitude";
             }
             float altAcc = Float.valueOf(altitudeAccuracyField.getString()).floatValue();
             if (altAcc < 0.0D || altAcc > 9.9999999E06) {
                return "Altitude Accuracy";
             } else {
                return null;
             }
          }
       } catch (Exception e) {
          return "empty field";
       }
    }

    /**
     * Fills the Irish grid input from coords as a letter plus a 5-digit easting and northing
     * within that 100 km square. Defaults are set first and set again if the grid conversion
     * throws; the fields are appended either way.
     */
    private void showIrishGrid(QualifiedCoordinates coords) {
       this.deleteAll();
       latitude = coords.getLatitude();
       longitude = coords.getLongitude();
       irishZoneField.setString("O");
       irishEastingField.setString("09958");
       irishNorthingField.setString("36142");
       accuracyField.setString("1");
       altitudeField.setString("0");
       altitudeAccuracyField.setString("0");
       GeoPoint wgs = new GeoPoint(latitude,longitude);
       try {
          GridReference irish = GridReference.fromLatLng(wgs);
          if(irish.isOnGrid()) {
             irishZoneField.setString(irish.getGridSquare() + "");
             // The full easting and northing are cut to their offset inside the 100 km square. The
             // square count is dropped because the letter from getGridSquare takes its place.
             // Example: easting 234567.4 gives 2 squares and 34567.4, shown rounded and padded as
             // 34567; northing 123456 gives 23456.
             double e5 = irish.easting;
             int e100km = (int)(e5 / 100000.0D);
             e5 -= e100km * 100000;
             double n5 = irish.northing;
             int n100km = (int)(n5 / 100000.0D);
             n5 -= n100km * 100000;
             irishEastingField.setString(NumberFormatter.formatRoundedPadded(e5, 0, 5));
             irishNorthingField.setString("" + NumberFormatter.formatRoundedPadded(n5, 0, 5));
             if(!Float.isNaN(coords.getAltitude())) {
                altitudeField.setString("" + NumberFormatter.formatRounded(coords.getAltitude(), 0));
             } else {
                altitudeField.setString("0");
             }
             if(!Float.isNaN(coords.getVerticalAccuracy())) {
                altitudeAccuracyField.setString("" + NumberFormatter.formatRounded(coords.getVerticalAccuracy(), 0));
             } else {
                altitudeAccuracyField.setString("0");
             }
          }
       } catch (Exception ex) {
          irishZoneField.setString("O");
          irishEastingField.setString("09958");
          irishNorthingField.setString("36142");
       }
       this.append(irishZoneField);
       this.append(irishEastingField);
       this.append(irishNorthingField);
       this.append(accuracyField);
       this.append(altitudeField);
       this.append(altitudeAccuracyField);
       UTMmidlet.getDisplay().setCurrent(this);
    }

    /**
     * Turns the Irish grid fields into WGS84. A 6-digit easting is treated as a full reference in
     * metres and the letter is ignored, while 3 to 5 digits are read inside the lettered square
     * and scaled up. Errors from validation and from the grid conversion both end in an alert and
     * false.
     */
    private boolean parseIrishGrid() {
       String status = validateIrishGrid();
       if(status != null) {
          Alert warn = new Alert("Error", "Value for " + status + " is incorrect or missing.", null, AlertType.ERROR);
          warn.setTimeout(3000);
          UTMmidlet.getDisplay().setCurrent(warn, this);
          return false;
       } else {
          boolean isFullGrid = false;
          if(irishEastingField.getString().length() == 6) {
             isFullGrid = true;
          }
          char ilzone = irishZoneField.getString().charAt(0);
          if(ilzone > 96 && ilzone < 123) {
             ilzone = (char)(ilzone - 32);
          }
          if(isFullGrid) {
             // For a full reference the letter becomes a space character, so resultText starts
             // with a blank instead of the typed letter.
             ilzone = 32;
          }
          easting = Double.valueOf(irishEastingField.getString()).doubleValue();
          northing = Double.valueOf(irishNorthingField.getString()).doubleValue();
          resultText = "" + ilzone + " " + irishEastingField.getString() + " " + irishNorthingField.getString();
          accuracy = Float.valueOf(accuracyField.getString()).floatValue();
          // Short references are scaled by 10^(5 - digits), and accuracy is raised to that step.
          // Example: 123 and 456 give factor 100, easting 12300 m, northing 45600 m and an
          // accuracy of at least 100 m.
          if(!isFullGrid) {
             double mult2km = MathUtils.pow(10.0D, 5 - irishEastingField.getString().length());
             easting *= mult2km;
             northing *= mult2km;
             if(accuracy < (float)mult2km) {
                accuracy = (float)mult2km;
             }
          }
          // A typed accuracy below 1 m is lifted to 1 m.
          if(accuracy < 1.0D) {
             accuracy = 1.0F;
          }
          altitude = Float.valueOf(altitudeField.getString()).floatValue();
          float altAcc = Float.valueOf(altitudeAccuracyField.getString()).floatValue();
          try {
             // Both constructors take metres, but only the short form is tied to a letter. Either
             // can throw, and the catch below turns that into an alert.
             if(isFullGrid) {
                GridReference nigrid = new GridReference(easting, northing);
                GeoPoint iglatlon = nigrid.toLatLng();
                currentCoords.setLatitude(iglatlon.latitude);
                currentCoords.setLongitude(iglatlon.longitude);
             } else {
                GridReference nigrid1 = new GridReference(ilzone, easting, northing);
                GeoPoint iglatlon1 = nigrid1.toLatLng();
                currentCoords.setLatitude(iglatlon1.latitude);
                currentCoords.setLongitude(iglatlon1.longitude);
             }
          } catch (Exception ex) {
             // A reference off the grid is reported like any other bad value.
             Alert warn = new Alert("Error", "Value for IG easting and northing (off the grid) is incorrect or missing.", null, AlertType.ERROR);
             warn.setTimeout(3000);
             UTMmidlet.getDisplay().setCurrent(warn, this);
             return false;
          }

          currentCoords.setHorizontalAccuracy(accuracy);
          currentCoords.setAltitude(altitude);
          currentCoords.setVerticalAccuracy(altAcc);
          return true;
       }
    }

    /**
     * Checks the Irish grid fields in this order: equal lengths, 3 to 6 digits, zone letter,
     * easting, northing, accuracy, altitude, altitude accuracy. It returns null, or the name of
     * the first bad item.
     */
    private String validateIrishGrid() {
       try {
          // The zone field must hold at least one character even for 6-digit input, since
          // charAt(0) on an empty string throws and is reported as "empty field?". Lowercase a-z
          // is shifted down by 32 to uppercase.
          char e = irishZoneField.getString().charAt(0);
          if(e > 96 && e < 123) {
             e = (char)(e - 32);
          }
          String eText = irishEastingField.getString();
          String nText = irishNorthingField.getString();
          int digitCount = eText.length();
          if(digitCount != nText.length()) {
             return "IG easting and northing (must have same length)";
          } else if(digitCount >= 3 && digitCount <= 6) {
             // With fewer than 6 digits the letter must be A to Z except I. With 6 digits the
             // lower bound at A is skipped, but the character still must not be above Z or be I.
             if((digitCount >= 6 || e >= 65) && (e <= 90 && e != 73)) {
                easting = Double.valueOf(irishEastingField.getString()).doubleValue();
                // The range 0 to under 1000000 is checked on the typed number before any scaling;
                // parseIrishGrid scales short references afterwards.
                if(easting >= 0.0D && easting < 1000000.0D) {
                   northing = Double.valueOf(irishNorthingField.getString()).doubleValue();
                   if(northing >= 0.0D && northing < 1000000.0D) {
                      accuracy = Float.valueOf(accuracyField.getString()).floatValue();
                      if(accuracy >= 0.0D && accuracy <= 9.9999999E06) {
                         altitude = Float.valueOf(altitudeField.getString()).floatValue();
                         if(altitude >= -50000.0D && altitude <= 50000.0D) {
                            float altAcc = Float.valueOf(altitudeAccuracyField.getString()).floatValue();
                            return altAcc >= 0.0D && altAcc <= 9.9999999E06?null:"Altitude Accuracy";
                         } else {
                            return "Altitude";
                         }
                      } else {
                         return "Accuracy";
                      }
                   } else {
                      return "Northing number (3-5, or 6)";
                   }
                } else {
                   return "Easting number (3-5, or 6)";
                }
             } else {
                return "IG grid (A-Z, except I)";
             }
          } else {
             return "IG easting and northing (3-5 or 6 numbers)";
          }
       } catch (Exception ex) {
          return "empty field?";
       }
    }

    /**
     * Fills the CH1903 input from coords in whole metres when the converted point passes
     * checkBounds; otherwise the fixed defaults set first stay.
     */
    private void showSwiss(QualifiedCoordinates coords) {
       this.deleteAll();
       latitude = coords.getLatitude();
       longitude = coords.getLongitude();
       String status = null;
       swissEastingField.setString("602031");
       swissNorthingField.setString("191775");
       accuracyField.setString("10");
       altitudeField.setString("0");
       altitudeAccuracyField.setString("0");
       GeoPoint wgs = new GeoPoint(latitude,longitude);
       SwissGridPoint ch1903 = wgs.toSwissGrid();
       status = ch1903.checkBounds();
       if(status == null) {
          swissEastingField.setString("" + NumberFormatter.formatRounded(ch1903.easting, 0));
          swissNorthingField.setString("" + NumberFormatter.formatRounded(ch1903.northing, 0));
          if(!Float.isNaN(coords.getAltitude())) {
             altitudeField.setString("" + NumberFormatter.formatRounded(coords.getAltitude(), 0));
          } else {
             altitudeField.setString("0");
          }
          if(!Float.isNaN(coords.getVerticalAccuracy())) {
             altitudeAccuracyField.setString("" + NumberFormatter.formatRounded(coords.getVerticalAccuracy(), 0));
          } else {
             altitudeAccuracyField.setString("0");
          }
       }
       this.append(swissEastingField);
       this.append(swissNorthingField);
       this.append(accuracyField);
       this.append(altitudeField);
       this.append(altitudeAccuracyField);
       UTMmidlet.getDisplay().setCurrent(this);
    }

    /**
     * Swiss coordinates are plain metres, so unlike the other grid formats nothing is scaled and
     * accuracy is taken exactly as typed.
     */
    private boolean parseSwiss() {
       String status = validateSwiss();
       if(status != null) {
          Alert warn = new Alert("Error", "Value for " + status + " is incorrect or missing.", null, AlertType.ERROR);
          warn.setTimeout(3000);
          UTMmidlet.getDisplay().setCurrent(warn, this);
          return false;
       } else {
          easting = Double.valueOf(swissEastingField.getString()).doubleValue();
          northing = Double.valueOf(swissNorthingField.getString()).doubleValue();
          accuracy = Float.valueOf(accuracyField.getString()).floatValue();
          altitude = Float.valueOf(altitudeField.getString()).floatValue();
          float altAcc = Float.valueOf(altitudeAccuracyField.getString()).floatValue();
          resultText = "" + swissEastingField.getString() + " " + swissNorthingField.getString();
          SwissGridPoint ch1903 = new SwissGridPoint(easting, northing);
          GeoPoint ll = ch1903.toLatLon();

          currentCoords.setLatitude(ll.latitude);
          currentCoords.setLongitude(ll.longitude);
          currentCoords.setHorizontalAccuracy(accuracy);
          currentCoords.setAltitude(altitude);
          currentCoords.setVerticalAccuracy(altAcc);
          return true;
       }

    }

    /**
     * Bounds are judged by SwissGridPoint.checkBounds, and its message is returned unchanged as
     * the item name. Accuracy, altitude and altitude accuracy follow with the same limits as the
     * other formats.
     */
    private String validateSwiss() {
       try {
          easting = Double.valueOf(swissEastingField.getString()).doubleValue();
          northing = Double.valueOf(swissNorthingField.getString()).doubleValue();
          String e = null;
          SwissGridPoint ch1903 = new SwissGridPoint(easting, northing);
          e = ch1903.checkBounds();
          if(e != null) {
             return e;
          } else {
             accuracy = Float.valueOf(accuracyField.getString()).floatValue();
             if(accuracy < 0.0D || accuracy > 9.9999999E06) {
                return "Accuracy";
             } else {
                altitude = Float.valueOf(altitudeField.getString()).floatValue();
                if(altitude >= -50000.0D && altitude <= 50000.0D) {
                   float altAcc = Float.valueOf(altitudeAccuracyField.getString()).floatValue();
                   return altAcc >= 0.0D && altAcc <= 9.9999999E06?null:"Altitude Accuracy";
                } else {
                   return "Altitude";
                }
             }
          }
       } catch (Exception ex) {
          return "empty field?";
       }
    }

    /**
     * Fills the UTM-based input for mode 0 (full UTM), 1 (km plus millimetres on a 1:25000 map) or
     * 2 (MGRS). Every mode shows the zone and band fields first, then its own fields, then
     * accuracy and the altitude fields.
     */
    private void showGrid(QualifiedCoordinates coords, int mode) {
       this.deleteAll();
       latitude = coords.getLatitude();
       longitude = coords.getLongitude();
       // Latitudes outside -80..84, which showLocationInfo also treats as outside the UTM grid,
       // are replaced by a fixed point so the form still opens with valid values.
       if(latitude < -80.0D || latitude > 84.0D) {
          latitude = 51.4778D;
          longitude = 0.0D;
       }
       GeoPoint wgs = new GeoPoint(latitude,longitude);
       UtmCoordinate utm = wgs.toUtm();
       utmZone = utm.zoneNumber;
       utmBand = utm.zoneLetter;
       easting = utm.easting;
       northing = utm.northing;
       utmZoneField.setString(utmZone + "");
       this.append(utmZoneField);
       utmBandField.setString(utmBand + "");
       this.append(utmBandField);
       if(mode == 0) {
          eastingText = "" + NumberFormatter.formatRoundedPadded(easting, 0, 6);
          northingText = "" + NumberFormatter.formatRoundedPadded(northing, 0, 7);
          utmEastingField.setString(eastingText);
          utmNorthingField.setString(northingText);
          this.append(utmEastingField);
          this.append(utmNorthingField);
          accuracyField.setString("1");
       } else if(mode == 1) {
          // Splits each coordinate into whole km plus the remaining metres divided by 25, that is
          // millimetres at 1:25000. Example: easting 345678 m gives 345 km and 678/25 = 27.12,
          // shown as 27.1; northing 5049876 m gives 5049 km and 35.04, shown as 35.0. An accuracy
          // of 2.5 m matches the 0.1 mm shown.
          int utmEastingKm1 = (int)Math.floor(easting / 1000.0D);
          double utmEastingMm1 = (easting - utmEastingKm1 * 1000) / 25.0D;
          int utmNorthingKm1 = (int)Math.floor(northing / 1000.0D);
          double utmNorthingMm1 = (northing - utmNorthingKm1 * 1000) / 25.0D;
          eastingText = "" + utmEastingKm1;
          eastingText = NumberFormatter.padInteger(eastingText, 3);
          northingText = "" + utmNorthingKm1;
          northingText = NumberFormatter.padInteger(northingText, 4);
          utmEastingKmField.setString(eastingText);
          utmEastingMmField.setString("" + NumberFormatter.formatRounded(utmEastingMm1, 1));
          utmNorthingKmField.setString(northingText);
          utmNorthingMmField.setString("" + NumberFormatter.formatRounded(utmNorthingMm1, 1));
          this.append(utmEastingKmField);
          this.append(utmEastingMmField);
          this.append(utmNorthingKmField);
          this.append(utmNorthingMmField);
          accuracyField.setString("2.5");
       } else if(mode == 2) {
          // Mgrs supplies the two 100 km square letters and the easting and northing inside that
          // square, each shown as 5 digits.
          Mgrs mgrs = new Mgrs(utm);
          mgrsSquareField.setString("" + mgrs.eastLetter + mgrs.northLetter);
          this.append(mgrsSquareField);
          easting = mgrs.easting;
          eastingText = "" + NumberFormatter.formatRoundedPadded(easting, 0, 5);
          mgrsEastingField.setString(eastingText);
          this.append(mgrsEastingField);
          northing = mgrs.northing;
          northingText = "" + NumberFormatter.formatRoundedPadded(northing, 0, 5);
          mgrsNorthingField.setString(northingText);
          this.append(mgrsNorthingField);
          accuracyField.setString("1");
       }

       if(!Float.isNaN(coords.getAltitude())) {
          altitudeField.setString("" + NumberFormatter.formatRounded(coords.getAltitude(), 0));
       } else {
          altitudeField.setString("0");
       }

       if(!Float.isNaN(coords.getVerticalAccuracy())) {
          altitudeAccuracyField.setString("" + NumberFormatter.formatRounded(coords.getVerticalAccuracy(), 0));
       } else {
          altitudeAccuracyField.setString("0");
       }

       this.append(accuracyField);
       this.append(altitudeField);
       this.append(altitudeAccuracyField);
       UTMmidlet.getDisplay().setCurrent(this);
    }

    /**
     * Rebuilds UTM easting and northing from the fields of the given mode and converts them to
     * WGS84; MGRS goes through Mgrs.toUtm first. It also leaves eastingText, northingText,
     * utmZone, utmBand and the square letters behind for the Save description.
     */
    private boolean parseGrid(int mode) {
       String status = this.validateGrid(mode);
       if(status != null) {
          Alert warn = new Alert("Error", "Value for " + status + " is incorrect or missing.", null, AlertType.ERROR);
          warn.setTimeout(3000);
          UTMmidlet.getDisplay().setCurrent(warn, this);
          return false;
       } else {
          utmZone = Integer.valueOf(utmZoneField.getString()).intValue();
          utmBand = utmBandField.getString().charAt(0);
          if(utmBand > 96 && utmBand < 123) {
             utmBand = (char)(utmBand - 32);
          }

          accuracy = Float.valueOf(accuracyField.getString()).floatValue();

          altitude = Float.valueOf(altitudeField.getString()).floatValue();
          float altAcc = Float.valueOf(altitudeAccuracyField.getString()).floatValue();
          int mult2m;
          int utmEastingKm;
          int utmNorthingKm;
          int eastingMmLen;
          int northingMmLen;
          if(mode == 0) {
             easting = Double.valueOf(utmEastingField.getString()).doubleValue();
             northing = Double.valueOf(utmNorthingField.getString()).doubleValue();
             eastingText = utmEastingField.getString();
             northingText = utmNorthingField.getString();
             // Shorter input stands for coarser metres. The factor is 10^(6 - easting digits), it
             // is applied to both values, and accuracy is raised to it. Example: 3456 and 50498
             // give factor 100, easting 345600 m, northing 5049800 m and an accuracy of at least
             // 100 m.
             mult2m = (int)MathUtils.pow(10.0D, 6 - eastingText.length());
             easting *= mult2m;
             northing *= mult2m;
             if(accuracy < mult2m) {
                accuracy = mult2m;
             }
          } else if(mode == 1) {
             utmEastingKm = Integer.valueOf(utmEastingKmField.getString()).intValue();
             utmEastingMm = Double.valueOf(utmEastingMmField.getString()).doubleValue();
             // Each map millimetre at 1:25000 is 25 m. Example: 345 km and 27.1 mm give 345000 +
             // 677.5 = 345677.5 m.
             easting = utmEastingKm * 1000 + utmEastingMm * 25.0D;
             utmNorthingKm = Integer.valueOf(utmNorthingKmField.getString()).intValue();
             utmNorthingMm = Double.valueOf(utmNorthingMmField.getString()).doubleValue();
             northing = utmNorthingKm * 1000 + utmNorthingMm * 25.0D;
             eastingMmLen = utmEastingMmField.getString().length();
             northingMmLen = utmNorthingMmField.getString().length();
             // Accuracy is 25 m (one whole millimetre) unless both millimetre values have a
             // fraction, or both strings are longer than 2 characters (such as 27.0). In those
             // cases 2.5 m is used, and the choice also sets one or zero decimals in the text
             // below.
             accuracy = 25.0F;
             if(utmEastingMm - (int)utmEastingMm > 0.0D && utmNorthingMm - (int)utmNorthingMm > 0.0D) {
                accuracy = 2.5F;
             } else if(eastingMmLen > 2 && northingMmLen > 2) {
                accuracy = 2.5F;
             }

             if(accuracy == 2.5D) {
                eastingText = "" + utmEastingKm + "km " + NumberFormatter.formatRounded(utmEastingMm, 1) + "mm";
                northingText = "" + utmNorthingKm + "km " + NumberFormatter.formatRounded(utmNorthingMm, 1) + "mm";
             } else {
                eastingText = "" + utmEastingKm + "km " + NumberFormatter.formatRounded(utmEastingMm, 0) + "mm";
                northingText = "" + utmNorthingKm + "km " + NumberFormatter.formatRounded(utmNorthingMm, 0) + "mm";
             }

             // Integer parsing dropped the leading zeros, so they are added back up to 3 digits
             // for easting and 4 for northing. Example: a northing typed as 0049 parses to 49 and
             // is shown again as 0049km.
             if(utmEastingKm < 100) {
                eastingText = "0" + eastingText;
             }

             if(utmEastingKm < 10) {
                eastingText = "0" + eastingText;
             }

             eastingText = "E:" + eastingText;
             if(utmNorthingKm < 1000) {
                northingText = "0" + northingText;
             }

             if(utmNorthingKm < 100) {
                northingText = "0" + northingText;
             }

             if(utmNorthingKm < 10) {
                northingText = "0" + northingText;
             }

             northingText = "N:" + northingText;
          } else if(mode == 2) {
             easting = Double.valueOf(mgrsEastingField.getString()).doubleValue();
             northing = Double.valueOf(mgrsNorthingField.getString()).doubleValue();
             eastingText = mgrsEastingField.getString();
             northingText = mgrsNorthingField.getString();
             // MGRS digits scale by 10^(5 - digits). Example: 34 and 56 give factor 1000, so 34000
             // m and 56000 m inside the square, with an accuracy of at least 1000 m.
             mult2m = (int)MathUtils.pow(10.0D, 5 - eastingText.length());
             easting *= mult2m;
             northing *= mult2m;
             if(accuracy < mult2m) {
                accuracy = mult2m;
             }

             // The square letters are uppercased the same way validateGrid did it, so both methods
             // see the same characters.
             mgrsSquareEast = mgrsSquareField.getString().charAt(0);
             if(mgrsSquareEast > 96 && mgrsSquareEast < 123) {
                mgrsSquareEast = (char)(mgrsSquareEast - 32);
             }

             mgrsSquareNorth = mgrsSquareField.getString().charAt(1);
             if(mgrsSquareNorth > 96 && mgrsSquareNorth < 123) {
                mgrsSquareNorth = (char)(mgrsSquareNorth - 32);
             }
          }

          GeoPoint ll;
          if(mode == 2) {
             // The Mgrs constructor gets whole metres, so any fraction left after scaling is cut
             // off; the last two arguments are passed as fixed values.
             Mgrs mgrs = new Mgrs(utmZone, utmBand, mgrsSquareEast, mgrsSquareNorth, (int)easting, (int)northing, 1, false);
             UtmCoordinate utmcoord = mgrs.toUtm();
             ll = utmcoord.toLatLon();
             currentCoords.setLatitude(ll.latitude);
             currentCoords.setLongitude(ll.longitude);
          } else {
             UtmCoordinate wgs = new UtmCoordinate(easting, northing, utmBand, utmZone);
             GeoPoint ll1 = wgs.toLatLon();
             currentCoords.setLatitude(ll1.latitude);
             currentCoords.setLongitude(ll1.longitude);
          }

          currentCoords.setHorizontalAccuracy(accuracy);
          currentCoords.setAltitude(altitude);
          currentCoords.setVerticalAccuracy(altAcc);
          return true;
       }
    }

    /**
     * Checks zone (1..60), then band letter, then the fields of the mode, then accuracy, altitude
     * and altitude accuracy. It returns null or the first bad item, and any exception as "empty
     * field?". As a side effect, the values are parsed into the shared members.
     */
    private String validateGrid(int mode) {
       try {
          utmZone = Integer.valueOf(utmZoneField.getString()).intValue();
          if(utmZone >= 1 && utmZone <= 60) {
             utmBand = utmBandField.getString().charAt(0);
             if(utmBand > 96 && utmBand < 123) {
                utmBand = (char)(utmBand - 32);
             }

             String eText;
             String nText;
             if(utmBand == 73 || utmBand == 79 || utmBand < 67 || utmBand > 88) {
                return "UTM zone letter (South C..M, North N..X except I,0) =" + utmBand;
             } else if (utmBand == 88 && ((utmZone == 32) || (utmZone == 34) || (utmZone == 36))) {
                return "UTM " + utmZone + utmBand;
             } else {
                if(mode == 0) {
                   eText = utmEastingField.getString();
                   nText = utmNorthingField.getString();
                   int digitCount = eText.length();
                   // Northing must have exactly one digit more than easting, and easting needs at
                   // least 2 digits. Both are scaled by 10^(6 - easting digits). Example: 34 and
                   // 504 give factor 10000, easting 340000 m (inside 100000..900000) and northing
                   // 5040000 m (below 10000000).
                   if(digitCount != nText.length() - 1) {
                      return "UTM easting and northing (must have N & N+1 length)";
                   }

                   if(digitCount < 2) {
                      return "UTM easting (must have at least 2 digit for 10km accuracy)";
                   }

                   double mult = (int)MathUtils.pow(10.0D, 6 - digitCount);
                   easting = mult * Double.valueOf(utmEastingField.getString()).doubleValue();
                   if(easting < 100000.0D || easting > 900000.0D) {
                      return "Easting";
                   }

                   northing = mult * Double.valueOf(utmNorthingField.getString()).doubleValue();
                   if(northing < 0.0D || northing >= 1.0E7D) {
                      return "Northing";
                   }
                } else if(mode == 1) {
                   // Map mode wants exactly 3 characters of easting km in 100..899 and exactly 4
                   // of northing km in 0..9999. Each millimetre value must run from 0 up to, but
                   // not including, 40.
                   eText = utmEastingKmField.getString();
                   nText = utmNorthingKmField.getString();
                   int eastingKmLen = eText.length();
                   int northingKmLen = nText.length();
                   easting = Double.valueOf(utmEastingKmField.getString()).doubleValue();
                   if(easting < 100.0D || easting >= 900.0D || eastingKmLen != 3) {
                      return "Easting (100-899)";
                   }

                   utmEastingMm = Double.valueOf(utmEastingMmField.getString()).doubleValue();
                   if(utmEastingMm < 0.0D || utmEastingMm >= 40.0D) {
                      return "Easting (0=<x<40mm)";
                   }

                   northing = Double.valueOf(utmNorthingKmField.getString()).doubleValue();
                   if(northing < 0.0D || northing >= 10000.0D || northingKmLen != 4) {
                      return "Northing (0000-9999)";
                   }

                   utmNorthingMm = Double.valueOf(utmNorthingMmField.getString()).doubleValue();
                   if(utmNorthingMm < 0.0D || utmNorthingMm >= 40.0D) {
                      return "Northing (0=<x<40mm)";
                   }
                } else if(mode == 2) {
                   eText = mgrsEastingField.getString();
                   nText = mgrsNorthingField.getString();
                   int digitCount = eText.length();
                   if(digitCount != nText.length()) {
                      return "MGRS easting and northing (must have same length)";
                   }

                   if(digitCount < 1 || digitCount > 5) {
                      return "MGRS easting and northing (1 to 5 numbers)";
                   }

                   easting = Double.valueOf(mgrsEastingField.getString()).doubleValue();
                   if(easting < 0.0D || easting >= 100000.0D) {
                      return "Easting m";
                   }

                   northing = Double.valueOf(mgrsNorthingField.getString()).doubleValue();
                   if(northing < 0.0D || northing >= 100000.0D) {
                      return "Northing m";
                   }

                   mgrsSquareEast = mgrsSquareField.getString().charAt(0);
                   if(mgrsSquareEast > 96 && mgrsSquareEast < 123) {
                      mgrsSquareEast = (char)(mgrsSquareEast - 32);
                   }

                   if(mgrsSquareEast < 65 || mgrsSquareEast > 90 || mgrsSquareEast == 73 || mgrsSquareEast == 79) {
                      return "East ID letter (A-Z, except I,O)";
                   }

                   mgrsSquareNorth = mgrsSquareField.getString().charAt(1);
                   if(mgrsSquareNorth > 96 && mgrsSquareNorth < 123) {
                      mgrsSquareNorth = (char)(mgrsSquareNorth - 32);
                   }

                   if(mgrsSquareNorth < 65 || mgrsSquareNorth > 86 || mgrsSquareNorth == 73 || mgrsSquareNorth == 79) {
                      return "North ID letter (A-V, except I,O)";
                   }

                   // The east letter must also fall in the column set of the zone; for example,
                   // zone 31 allows only A..H.
                   setEastLetterRange(utmZone);
                   if(mgrsSquareEast < eastLetterMin || mgrsSquareEast > eastLetterMax) {
                      return "East ID letter for this zone";
                   }

                   if(mgrsSquareNorth > 86) {
                      return "North ID letter for this zone";
                   }
                }

                accuracy = Float.valueOf(accuracyField.getString()).floatValue();
                if(accuracy < 0.0D || accuracy > 9.9999999E06) {
                   return "Accuracy";
                } else {
                   altitude = Float.valueOf(altitudeField.getString()).floatValue();
                   if(altitude >= -50000.0D && altitude <= 50000.0D) {
                      float altAcc = Float.valueOf(altitudeAccuracyField.getString()).floatValue();
                      if(altAcc >= 0.0D && altAcc <= 9.9999999E06) {
                         return null;
                      } else {
                         return "Altitude Accuracy";
                      }
                   } else {
                      return "Altitude";
                   }
                }
             }
          } else {
             return "UTM zone (1-60)" + utmZone;
          }
       } catch (Exception ex) {
          return "empty field?";
       }
    }

    // MGRS 100km column letters repeat every three zones: A-H, J-R, S-Z
    private void setEastLetterRange(int utmZone) {
       // Zones are folded to 1..6, with a remainder of 0 read as 6. Zones folding to 1 or 4 take
       // A..H, 2 or 5 take J..R, and 3 or 6 take S..Z. Example: zone 30 gives 0, then 6, so S..Z;
       // zone 32 gives 2, so J..R.
       int eastingColumn = utmZone % 6;
       if(eastingColumn == 0) {
          eastingColumn = 6;
       }

       if(eastingColumn != 1 && eastingColumn != 4) {
          if(eastingColumn != 2 && eastingColumn != 5) {
             if(eastingColumn == 3 || eastingColumn == 6) {
                eastLetterMin = 83;
                eastLetterMax = 90;
             }
          } else {
             eastLetterMin = 74;
             eastLetterMax = 82;
          }
       } else {
          eastLetterMin = 65;
          eastLetterMax = 72;
       }
    }

    /**
     * Fills the OSGB input from coords only when the position lies inside the box 49.5..61.5 N and
     * -10..3.5 E and the resulting reference passes validationError; otherwise the fixed defaults
     * set first remain.
     */
    private void showOsgb(QualifiedCoordinates coords) {
        this.deleteAll();
        latitude = coords.getLatitude();
        longitude = coords.getLongitude();
        String status = null;
        osgbZoneField.setString("TQ");
        osgbEastingField.setString("38988");
        osgbNorthingField.setString("77320");
        accuracyField.setString("1");
        altitudeField.setString("0");
        altitudeAccuracyField.setString("0");
        OsGridReference osgrid;
        if(latitude > 49.5D && latitude < 61.5D && longitude > -10.0D && longitude < 3.5D) {
           GeoPoint gp = new GeoPoint(latitude,longitude);
           // toOsgb36 is called on gp before toOsGrid and its return value is not kept;
           // showLocationInfo uses the same sequence.
           gp.toOsgb36();
           osgrid = gp.toOsGrid();
           status = osgrid.validationError();
           if(status == null) {
              osgbZoneField.setString("" + osgrid.gridSquare());
              osgbEastingField.setString(osgrid.eastingText());
              osgbNorthingField.setString(osgrid.northingText());
              accuracyField.setString("1");
              if(!Float.isNaN(coords.getAltitude())) {
                 altitudeField.setString("" + NumberFormatter.formatRounded(coords.getAltitude(), 0));
              } else {
                 altitudeField.setString("0");
              }

              if(!Float.isNaN(coords.getVerticalAccuracy())) {
                 altitudeAccuracyField.setString("" + NumberFormatter.formatRounded(coords.getVerticalAccuracy(), 0));
              } else {
                 altitudeAccuracyField.setString("0");
              }
           }
        }
        this.append(osgbZoneField);
        this.append(osgbEastingField);
        this.append(osgbNorthingField);
        this.append(accuracyField);
        this.append(altitudeField);
        this.append(altitudeAccuracyField);
        UTMmidlet.getDisplay().setCurrent(this);
    }

    /**
     * Uppercases the two square letters, scales the digits and converts them through
     * OsGridReference.toLatLong. It then calls toWgs84 on that point before reading its latitude
     * and longitude, matching the toOsgb36 step in showOsgb.
     */
    private boolean parseOsgb() {
        String status = this.validateOsgb();
        char secondletter;
        if(status != null) {
            Alert e1 = new Alert("Error", "Value for " + status + " is incorrect or missing.", null, AlertType.ERROR);
            e1.setTimeout(3000);
            UTMmidlet.getDisplay().setCurrent(e1, this);
            return false;
        } else {
           osgbLetters = osgbZoneField.getString();
           char osgbLetter1 = osgbLetters.charAt(0);
           secondletter = osgbLetters.charAt(1);
           if(osgbLetter1 > 96 && osgbLetter1 < 123) {
              osgbLetters = "" + (char)(osgbLetter1 - 32);
           } else {
              osgbLetters = "" + osgbLetter1;
           }

           if(secondletter > 96 && secondletter < 123) {
              osgbLetters += (char)(secondletter - 32);
           } else {
              osgbLetters += secondletter;
           }

           easting = Double.valueOf(osgbEastingField.getString()).doubleValue();
           northing = Double.valueOf(osgbNorthingField.getString()).doubleValue();
           accuracy = Float.valueOf(accuracyField.getString()).floatValue();
           altitude = Float.valueOf(altitudeField.getString()).floatValue();
           float altAcc = Float.valueOf(altitudeAccuracyField.getString()).floatValue();
           eastingText = osgbEastingField.getString();
           resultText = "" + osgbLetters + eastingText + osgbNorthingField.getString();
           int digitCount = eastingText.length();
           // Digits scale by 10^(5 - digits), and accuracy is raised to that step. Example: 123
           // and 456 give factor 100, so 12300 m and 45600 m inside the square, with an accuracy
           // of at least 100 m.
           double mult2km = MathUtils.pow(10.0D, 5 - digitCount);
           easting *= mult2km;
           northing *= mult2km;
           if(accuracy < (float)mult2km) {
              accuracy = (float)mult2km;
           }

           OsGridReference ll = new OsGridReference(osgbLetters, easting, northing);
           GeoPoint latlng = ll.toLatLong();
           latlng.toWgs84();
           double lat = latlng.latitude;
           double lon = latlng.longitude;
           currentCoords.setLatitude(lat);
           currentCoords.setLongitude(lon);
           currentCoords.setHorizontalAccuracy(accuracy);
           currentCoords.setAltitude(altitude);
           currentCoords.setVerticalAccuracy(altAcc);
           return true;
        }
    }

    /**
     * Checks the square letters first, then an equal 1 to 5 digit easting and northing, each below
     * 100000, then accuracy, altitude accuracy and altitude, in that order. It returns null or the
     * first bad item. Any exception, including one from a square id shorter than two characters,
     * comes back as "empty field?".
     */
    private String validateOsgb() {
        try {
           char osgbLetter1 = osgbZoneField.getString().charAt(0);
           if(osgbLetter1 > 96 && osgbLetter1 < 123) {
              osgbLetter1 = (char)(osgbLetter1 - 32);
           }

           // After uppercasing, the first letter must be S, T, N, O or H, and the second letter
           // must not be I.
           if(osgbLetter1 == 83 || osgbLetter1 == 84 || osgbLetter1 == 78 || osgbLetter1 == 79 || osgbLetter1 == 72) {
              char secondletter = osgbZoneField.getString().charAt(1);
              if(secondletter > 96 && secondletter < 123) {
                 secondletter = (char)(secondletter - 32);
              }

              String eText;
              if(secondletter == 73) {
                 return "OSGB second letter (not I)";
              } else {
                 switch(osgbLetter1) {
                 case 72:
                    if(secondletter < 76) {
                       return "OSGB second letter (L-Z)";
                    }
                    break;
                 case 78:
                 case 83:
                    break;
                 case 79:
                    switch(secondletter) {
                    case 67:
                    case 68:
                    case 69:
                    case 72:
                    case 74:
                    case 75:
                    case 78:
                    case 79:
                    case 80:
                    case 83:
                    case 84:
                    case 85:
                    case 89:
                    case 90:
                       return "OSGB second letter (A,B,F,G,L,M,Q,R,V,W)";
                    }
                    break;
                 case 84:
                    switch(secondletter) {
                    case 67:
                    case 68:
                    case 69:
                    case 72:
                    case 74:
                    case 75:
                    case 78:
                    case 79:
                    case 80:
                    case 83:
                    case 84:
                    case 85:
                    case 88:
                    case 89:
                    case 90:
                       return "OSGB second letter (A,B,F,G,L,M,Q,R,V,W)";
                    }
                    break;
                 default:
                    return "OSGB first letter (S,T,N,O,H)";
                 }

                 eText = osgbEastingField.getString();
                 String nText = osgbNorthingField.getString();
                 int digitCount = eText.length();
                 if(digitCount != nText.length()) {
                    return "OSGB easting and northing (must have same length)";
                 } else if(digitCount >= 1 && digitCount <= 5) {
                    easting = Double.valueOf(osgbEastingField.getString()).doubleValue();
                    if(easting >= 0.0D && easting < 100000.0D) {
                       northing = Double.valueOf(osgbNorthingField.getString()).doubleValue();
                       if(northing >= 0.0D && northing < 100000.0D) {
                          accuracy = Float.valueOf(accuracyField.getString()).floatValue();
                          if(accuracy >= 0.0D && accuracy <= 9.9999999E06) {
                             float altAcc = Float.valueOf(altitudeAccuracyField.getString()).floatValue();
                             if(altAcc >= 0.0D && altAcc <= 9.9999999E06) {
                                altitude = Float.valueOf(altitudeField.getString()).floatValue();
                                if(altitude >= -50000.0D && altitude <= 50000.0D) {
                                   return null;
                                } else {
                                   return "Altitude";
                                }
                             } else {
                                return "Altitude Accuracy";
                             }
                          } else {
                             return "Accuracy";
                          }
                       } else {
                          return "Northing number (1 to 5 numbers)";
                       }
                    } else {
                       return "Easting number (1 to 5 numbers)";
                    }
                 } else {
                    return "OSGB easting and northing (1 to 5 numbers)";
                 }
              }
           } else {
              return "OSGB first letter (S,T,N,O,H)";
           }
        } catch (Exception ex) {
           return "empty field?";
        }
    }

    /**
     * Shows the position in decimal degrees with six decimals. Accuracy starts at 1 m, and the
     * altitude fields take their values from coords.
     */
    private void showLatLon(QualifiedCoordinates coords) {
        this.deleteAll();
        latitude = coords.getLatitude();
        longitude = coords.getLongitude();
        latDegField.setString("" + NumberFormatter.formatRounded(latitude, 6));
        this.append(latDegField);
        lonDegField.setString("" + NumberFormatter.formatRounded(longitude, 6));
        this.append(lonDegField);
        accuracyField.setString("1");
        if(!Float.isNaN(coords.getAltitude())) {
           altitudeField.setString("" + NumberFormatter.formatRounded(coords.getAltitude(), 0));
        } else {
           altitudeField.setString("0");
        }

        this.append(accuracyField);
        this.append(altitudeField);
        if(!Float.isNaN(coords.getVerticalAccuracy())) {
           altitudeAccuracyField.setString("" + NumberFormatter.formatRounded(coords.getVerticalAccuracy(), 0));
        } else {
           altitudeAccuracyField.setString("0");
        }

        this.append(altitudeAccuracyField);
        UTMmidlet.getDisplay().setCurrent(this);
    }

    /**
     * Parses decimal degrees into currentCoords once validateLatLon has accepted every field.
     */
    private boolean parseLatLon() {
        String status = this.validateLatLon();
        if(status != null) {
           Alert warn = new Alert("Error", "Value for " + status + " is incorrect or missing.", null, AlertType.ERROR);
            warn.setTimeout(3000);
            UTMmidlet.getDisplay().setCurrent(warn, this);
            return false;
        } else {
           latitude = Double.valueOf(latDegField.getString()).doubleValue();
           longitude = Double.valueOf(lonDegField.getString()).doubleValue();
           accuracy = Float.valueOf(accuracyField.getString()).floatValue();
           altitude = Float.valueOf(altitudeField.getString()).floatValue();
           float altAcc = Float.valueOf(altitudeAccuracyField.getString()).floatValue();
           resultText = "" + NumberFormatter.formatRounded(latitude, 4) + "\u00B0 " + NumberFormatter.formatRounded(longitude, 4) + "\u00B0";
           // Longitudes from 180 up to 360 are wrapped into the -180..180 range, so 200 becomes
           // -160. resultText is built before this step, so the saved text keeps the typed 200°.
           if(longitude >= 180.0D) {
              longitude -= 360.0D;
           }

           currentCoords.setLatitude(latitude);
           currentCoords.setLongitude(longitude);
           currentCoords.setHorizontalAccuracy(accuracy);
           currentCoords.setAltitude(altitude);
           currentCoords.setVerticalAccuracy(altAcc);
           return true;
        }
    }

    /**
     * Accepts latitude -90..90 and longitude -180..360, then accuracy 0..9999999.9 m, altitude
     * -50000..50000 m and altitude accuracy 0..9999999.9 m. It returns null or the first bad item.
     */
    private String validateLatLon() {
       try {
          latitude = Double.valueOf(latDegField.getString()).doubleValue();
          if(latitude >= -90.0D && latitude <= 90.0D) {
             longitude = Double.valueOf(lonDegField.getString()).doubleValue();
             if(longitude >= -180.0D && longitude <= 360.0D) {
                accuracy = Float.valueOf(accuracyField.getString()).floatValue();
                if(accuracy < 0.0D || accuracy > 9.9999999E06) {
                   return "Accuracy";
                } else {
                   altitude = Float.valueOf(altitudeField.getString()).floatValue();
                   if(altitude >= -50000.0D && altitude <= 50000.0D) {
                      float altAcc = Float.valueOf(altitudeAccuracyField.getString()).floatValue();
                      return altAcc >= 0.0D && altAcc <= 9.9999999E06?null:"Altitude Accuracy";
                   } else {
                      return "Altitude";
                   }
                }
             } else {
                return "Longitude (-180..360)";
             }
          } else {
             return "Latitude (-90..+90)";
          }
       } catch (Exception ex) {
          return "empty field?";
       }
    }

    /**
     * This form has no position fields: the start point is sourceCoords, and the fields reopen
     * with the last distance and bearing.
     */
    private void showRhumbProjection() {
       this.deleteAll();
       rhumbDistanceField.setString("" + NumberFormatter.formatRounded(rhumbDistance, 3));
       this.append(rhumbDistanceField);
       rhumbBearingField.setString("" + NumberFormatter.formatRounded(rhumbBearing, 1));
       this.append(rhumbBearingField);
       UTMmidlet.getDisplay().setCurrent(this);
    }

    private boolean parseRhumbProjection() {
        String status = this.validateRhumb();
        if(status != null) {
           Alert alert = new Alert("Error", "Value for " + status + " is incorrect or missing.", null, AlertType.ERROR);
            alert.setTimeout(3000);
            UTMmidlet.getDisplay().setCurrent(alert, this);
            return false;
        } else {
           // Projects from sourceCoords, not currentCoords, so an earlier conversion does not move
           // the start point.
           GeoPoint p1 = new GeoPoint(sourceCoords.getLatitude(), sourceCoords.getLongitude());
           if(!p1.moveTo(rhumbDistance, rhumbBearing)) {
              Alert warn = new Alert("Error", "Could not calculate, maybe this crosses a pole.", null, AlertType.ERROR);
              warn.setTimeout(3000);
              UTMmidlet.getDisplay().setCurrent(warn, this);
              return false;
           } else {
              resultText = "Projected from: " + NumberFormatter.formatRounded(sourceCoords.getLatitude(), 4) + "\u00B0 " + NumberFormatter.formatRounded(sourceCoords.getLongitude(), 4) + "\u00B0 along rhumb line " + NumberFormatter.formatDistance(rhumbDistance) + " " + NumberFormatter.formatRounded(rhumbBearing, 1) + "\u00B0 (true north)";
              // Only latitude and longitude change. Horizontal accuracy, altitude and vertical
              // accuracy keep whatever currentCoords held before, such as the values copied in
              // showConverterList.
              currentCoords.setLatitude(p1.destLatitude);
              currentCoords.setLongitude(p1.destLongitude);
              return true;
           }
        }
    }

    /**
     * Distance must be 0 km or more, and bearing must lie in 0..360 degrees inclusive. Both are
     * stored as soon as they parse, so the next visit to the form shows them again.
     */
    private String validateRhumb() {
       try {
          rhumbDistance = Double.valueOf(rhumbDistanceField.getString()).doubleValue();
          if(rhumbDistance < 0.0D) {
             return "Distance rhumb (0...km)";
          } else {
             rhumbBearing = Double.valueOf(rhumbBearingField.getString()).doubleValue();
             return rhumbBearing >= 0.0D && rhumbBearing <= 360.0D?null:"Bearing rhumb (0\u00B0..360\u00B0)";
          }
       } catch (Exception ex) {
          return "empty field?";
       }
    }

    /**
     * Shows the position as signed degrees plus minutes and seconds (mode 0), or plus decimal
     * minutes (mode 1), using the parts that formatDms leaves on the GeoPoint.
     */
    private void showDms(QualifiedCoordinates coords, int mode) {
       this.deleteAll();
       GeoPoint ll = new GeoPoint(coords.getLatitude(), coords.getLongitude());
       ll.formatDms(1);
       // 83 and 87 are the character codes of S and W. A southern or western position with 0 whole
       // degrees is written as -0, because the integer 0 cannot carry the sign that parseDms reads
       // back from the text.
       if(ll.latHemisphere == 83 && ll.latSignedDeg == 0) {
          latDegDmsField.setString("-0");
       } else {
          latDegDmsField.setString("" + ll.latSignedDeg);
       }

       this.append(latDegDmsField);
       if(mode == 0) {
          latMinField.setString("" + ll.latMin);
          this.append(latMinField);
          latSecField.setString("" + NumberFormatter.formatFixed(ll.latSec, 5));
          this.append(latSecField);
       } else {
          latMmField.setString("" + NumberFormatter.formatFixedPadded(ll.latMinFull, 3, 2));
          this.append(latMmField);
       }

       if(ll.lonHemisphere == 87 && ll.lonSignedDeg == 0) {
          lonDegDmsField.setString("-0");
       } else {
          lonDegDmsField.setString("" + ll.lonSignedDeg);
       }

       this.append(lonDegDmsField);
       if(mode == 0) {
          lonMinField.setString("" + ll.lonMin);
          this.append(lonMinField);
          lonSecField.setString("" + NumberFormatter.formatFixed(ll.lonSec, 5));
          this.append(lonSecField);
       } else {
          lonMmField.setString("" + NumberFormatter.formatFixedPadded(ll.lonMinFull, 3, 2));
          this.append(lonMmField);
       }

       accuracyField.setString("1");
       if(!Float.isNaN(coords.getAltitude())) {
          altitudeField.setString("" + NumberFormatter.formatRounded(coords.getAltitude(), 0));
       } else {
          altitudeField.setString("0");
       }

       this.append(accuracyField);
       this.append(altitudeField);
       if(!Float.isNaN(coords.getVerticalAccuracy())) {
          altitudeAccuracyField.setString("" + NumberFormatter.formatRounded(coords.getVerticalAccuracy(), 0));
       } else {
          altitudeAccuracyField.setString("0");
       }

       this.append(altitudeAccuracyField);
       UTMmidlet.getDisplay().setCurrent(this);
    }

    /**
     * Combines degrees with minutes and seconds, or with decimal minutes, giving the fraction the
     * sign of the degrees. It then applies the -0 rule, wraps longitude and writes currentCoords.
     */
    private boolean parseDms(int mode) {
        double lat = 0.0D;
        double lon = 0.0D;
        String status = this.validateDms(mode);
        if(status != null) {
           Alert warn = new Alert("Error", "Value for " + status + " is incorrect or missing.", null, AlertType.ERROR);
            warn.setTimeout(3000);
            UTMmidlet.getDisplay().setCurrent(warn, this);
            return false;
        } else {
           int latDeg = Integer.valueOf(latDegDmsField.getString()).intValue();
           int lonDeg = Integer.valueOf(lonDegDmsField.getString()).intValue();
           if(mode == 0) {
              int latMin = Integer.valueOf(latMinField.getString()).intValue();
              double latSec = Double.valueOf(latSecField.getString()).doubleValue();
              int lonMin = Integer.valueOf(lonMinField.getString()).intValue();
              double lonSec = Double.valueOf(lonSecField.getString()).doubleValue();
              // The fraction takes the sign of the degrees. Example: -12, 30, 0 gives -12 - 0.5 =
              // -12.5, not -11.5.
              if(latDeg < 0) {
                 lat = latDeg - latMin / 60.0D - latSec / 3600.0D;
              } else {
                 lat = latDeg + latMin / 60.0D + latSec / 3600.0D;
              }

              if(lonDeg < 0) {
                 lon = lonDeg - lonMin / 60.0D - lonSec / 3600.0D;
              } else {
                 lon = lonDeg + lonMin / 60.0D + lonSec / 3600.0D;
              }
           } else {
              // Decimal minutes are divided by 60, so 10 and 15.000 give 10.25.
              double latMm = Double.valueOf(latMmField.getString()).doubleValue();
              double lonMm = Double.valueOf(lonMmField.getString()).doubleValue();
              if(latDeg < 0) {
                 lat = latDeg - latMm / 60.0D;
              } else {
                 lat = latDeg + latMm / 60.0D;
              }

              if(lonDeg < 0) {
                 lon = lonDeg - lonMm / 60.0D;
              } else {
                 lon = lonDeg + lonMm / 60.0D;
              }
           }

           // "-0" degrees marks the southern / western hemisphere
           if(latDeg == 0 && latDegDmsField.getString().charAt(0) == 45) {
              lat = -lat;
           }

           if(lonDeg == 0 && lonDegDmsField.getString().charAt(0) == 45) {
              lon = -lon;
           }

           accuracy = Float.valueOf(accuracyField.getString()).floatValue();
           altitude = Float.valueOf(altitudeField.getString()).floatValue();
           float altAcc = Float.valueOf(altitudeAccuracyField.getString()).floatValue();
           // Longitudes from 180 upward are wrapped by subtracting 360, so 190 becomes -170.
           if(lon >= 180.0D) {
              lon -= 360.0D;
           }

           GeoPoint ll1 = new GeoPoint(lat, lon);
           // resultText comes from formatDms, and mode 1 replaces it with toDmsString.
           resultText = ll1.formatDms(1);
           if(mode == 1) {
              resultText = ll1.toDmsString();
           }

           currentCoords.setLatitude(lat);
           currentCoords.setLongitude(lon);
           currentCoords.setHorizontalAccuracy(accuracy);
           currentCoords.setAltitude(altitude);
           currentCoords.setVerticalAccuracy(altAcc);
           return true;
        }
    }

    /**
     * Checks each part against its own range and then checks the combined value, so 90 degrees 30
     * minutes fails as above 90 even though each part is valid. Accuracy, altitude accuracy and
     * altitude are checked last.
     */
    private String validateDms(int mode) {
       int latDeg = 0;
       int lonDeg = 0;
       double lat = 0.0D;
       double lon = 0.0D;
        try {
           latDeg = Integer.valueOf(latDegDmsField.getString()).intValue();
           if(latDeg < -90 || latDeg > 90) {
               return "Degrees Latitude (-90 to +90)";
           }

          if(mode == 0) {
             int latMin = Integer.valueOf(latMinField.getString()).intValue();
             if(latMin < 0 || latMin > 59) {
                 return "Minutes Latitude (0..59)";
             }

             double latSec = Double.valueOf(latSecField.getString()).doubleValue();
             if(latSec < 0.0D || latSec >= 60.0D) {
                 return "Seconds Latitude (0..59.9\')";
             }

             if(latDeg < 0) {
                lat = latDeg - latMin / 60.0D - latSec / 3600.0D;
             } else {
                lat = latDeg + latMin / 60.0D + latSec / 3600.0D;
             }
          } else {
             double latMm = Double.valueOf(latMmField.getString()).doubleValue();
             if(latMm < 0.0D || latMm > 59.999D) {
                 return "mm.mmm Latitude (0..59.999)";
             }

             if(latDeg < 0) {
                lat = latDeg - latMm / 60.0D;
             } else {
                lat = latDeg + latMm / 60.0D;
             }
          }

          if(lat > 90.0D) {
             return "Latitude (>90.0)";
          }

          if(lat < -90.0D) {
             return "Latitude (<-90.0)";
          }

          // Degrees of longitude may go up to 360, matching the -180..360 range of the decimal
          // form, and the combined value is checked against the same limits.
          lonDeg = Integer.valueOf(lonDegDmsField.getString()).intValue();
          if(lonDeg < -180 || lonDeg > 360) {
             return "Degrees Longitude (-180..360)";
          }

          if(mode == 0) {
             int lonMin = Integer.valueOf(lonMinField.getString()).intValue();
             if(lonMin < 0 || lonMin > 59) {
                 return "Minutes Longitude (0..59)";
             }

             double lonSec = Double.valueOf(lonSecField.getString()).doubleValue();
             if(lonSec < 0.0D || lonSec >= 60.0D) {
                 return "Seconds Longitude (0..59.9)";
             }

             if(lonDeg < 0) {
                lon = lonDeg - lonMin / 60.0D - lonSec / 3600.0D;
             } else {
                lon = lonDeg + lonMin / 60.0D + lonSec / 3600.0D;
             }
          } else {
             double lonMm = Double.valueOf(lonMmField.getString()).doubleValue();
             if(lonMm < 0.0D || lonMm > 59.999D) {
                 return "mm.mmm Longitude (0..59.999)";
             }

             if(lonDeg < 0) {
                lon = lonDeg - lonMm / 60.0D;
             } else {
                lon = lonDeg + lonMm / 60.0D;
             }
          }

          if(lon > 360.0D) {
             return "Longitude (>360.0)";
          }

          if(lon < -180.0D) {
             return "Longitude (<-180.0)";
          }

          accuracy = Float.valueOf(accuracyField.getString()).floatValue();
          if(accuracy < 0.0D || accuracy > 9.9999999E06) {
             return "Accuracy";
          }

          float altAcc = Float.valueOf(altitudeAccuracyField.getString()).floatValue();
          if(altAcc < 0.0D || altAcc > 9.9999999E06) {
             return "Altitude Accuracy";
          }

          altitude = Float.valueOf(altitudeField.getString()).floatValue();
          return altitude >= -50000.0D && altitude <= 50000.0D?null:"Altitude";
        } catch (Exception ex) {
           return "empty field?";
        }
    }

    /**
     * Fills coordViewer with the position in every format and shows it. A grid line reads "not in
     * grid" when the position is outside that grid's area or its conversion fails. The footer
     * gives distance and bearing from the midlet's stored location.
     */
    private void showLocationInfo(QualifiedCoordinates coords, String title, String desc) {
        double lat2 = coords.getLatitude();
        double lon2 = coords.getLongitude();
        Font valueFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        Font labelFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        coordViewer.deleteAll();
        // These commands are added on every call, and adding a command that a Displayable already
        // has does nothing in LCDUI. Set current location is offered only while locationHandler is
        // not listening.
        coordViewer.addCommand(showBearingCommand);
        coordViewer.addCommand(clearBearingCommand);
        if(locationHandler.listening) {
           coordViewer.removeCommand(setLocationCommand);
        } else {
           coordViewer.addCommand(setLocationCommand);
        }
        coordViewer.append("" + title);
        coordViewer.append("\n" + NumberFormatter.formatRounded(lat2, 5) + "\u00B0 " + NumberFormatter.formatRounded(lon2, 5) + "\u00B0\n");
        GeoPoint gp2 = new GeoPoint(lat2, lon2);
        coordViewer.append(gp2.formatDms(1) + "\n");
        coordViewer.append(gp2.toDmsString() + "\n");
        // The UTM, map and MGRS lines are built only for latitudes -80..84, the same band that
        // showGrid accepts.
        if(lat2 >= -80.0D && lat2 <= 84.0D) {
           GeoPoint ll2 = new GeoPoint(lat2, lon2);
           UtmCoordinate utm = ll2.toUtm();
           StringItem utmLabel = new StringItem("", "UTM: ");
           utmLabel.setFont(labelFont);
           coordViewer.append(utmLabel);
           StringItem utmValue = new StringItem("", "" + utm.toString() + "\n");
           utmValue.setFont(valueFont);
           coordViewer.append(utmValue);
           // Uses the same km and 1:25000 millimetre split as showGrid mode 1.
           int utmEastingKm = (int)Math.floor(utm.easting / 1000.0D);
           double utmEastingMm = (utm.easting - utmEastingKm * 1000) / 25.0D;
           int utmNorthingKm = (int)Math.floor(utm.northing / 1000.0D);
           double utmNorthingMm = (utm.northing - utmNorthingKm * 1000) / 25.0D;
           String eastingKmText = NumberFormatter.padInteger("" + utmEastingKm, 3);
           String northingKmText = NumberFormatter.padInteger("" + utmNorthingKm, 4);
           String mapText;
           // The precision of the map text follows horizontal accuracy. Up to 2.5 m shows
           // millimetres with one decimal, and up to 250 m shows whole millimetres. Anything else
           // shows km only, including a NaN accuracy, which fails both tests. Example: 100 m
           // accuracy gives E345-27 N5049-35.
           if((coords.getHorizontalAccuracy()) <= 2.5D)
              mapText = "E" + eastingKmText + "-" + NumberFormatter.formatRounded(utmEastingMm, 1) + " N" + northingKmText + "-" + NumberFormatter.formatRounded(utmNorthingMm, 1);
           else if(coords.getHorizontalAccuracy() <= 250.0D)
              mapText = "E" + eastingKmText + "-" + NumberFormatter.formatRounded(utmEastingMm, 0) + " N" + northingKmText + "-" + NumberFormatter.formatRounded(utmNorthingMm, 0);
           else
              mapText = "E" + eastingKmText + " N" + northingKmText;
           StringItem mapLabel = new StringItem("", " map: ");
           mapLabel.setFont(labelFont);
           coordViewer.append(mapLabel);
           StringItem mapValue = new StringItem("", "" + mapText + "\n");
           mapValue.setFont(valueFont);
           coordViewer.append(mapValue);
           Mgrs mgrs = new Mgrs(utm);
           StringItem mgrsLabel = new StringItem("", "MGRS: ");
           mgrsLabel.setFont(labelFont);
           coordViewer.append(mgrsLabel);
           StringItem mgrsValue = new StringItem("", "" + mgrs.toString() + "\n");
           mgrsValue.setFont(valueFont);
           coordViewer.append(mgrsValue);
        } else {
           coordViewer.append("UTM: not in grid\n");
           coordViewer.append("MGRS: not in grid\n");
        }

        OsGridReference osgrid;
        StringItem osgbLabel = new StringItem("", "OSGB: ");
        osgbLabel.setFont(labelFont);
        coordViewer.append(osgbLabel);
        String osgbText = "not in grid\n";
        // OSGB uses the same latitude and longitude box as showOsgb.
        if(lat2 > 49.5D && lat2 < 61.5D && lon2 > -10.0D && lon2 < 3.5D) {
           GeoPoint osgbPoint = new GeoPoint(lat2, lon2);
           osgbPoint.toOsgb36();
           osgrid = osgbPoint.toOsGrid();
           if(osgrid.validationError() == null) {
              osgbText = "" + osgrid.gridSquare() + osgrid.eastingText() + osgrid.northingText() + "\n";
           }
        }
        StringItem osgbValue = new StringItem("", "" + osgbText);
        osgbValue.setFont(valueFont);
        coordViewer.append(osgbValue);
        String irishText = "not in grid\n";
        StringItem irishLabel;
        irishLabel = new StringItem("", "IG: ");
        irishLabel.setFont(labelFont);
        coordViewer.append(irishLabel);
        GeoPoint gp21 = new GeoPoint(lat2, lon2);

        // Any exception from the Irish grid conversion is ignored, and the text stays "not in
        // grid".
        try {
           GridReference irish = gp21.toIrishGrid();
           if(irish.isOnGrid()) {
              irishText = "" + irish.formatReference() + "\n";
           }
        } catch (Exception ex) {
           ;
        }
        StringItem irishValue = new StringItem("", "" + irishText);
        irishValue.setFont(valueFont);
        coordViewer.append(irishValue);
        String swissText = "not in grid\n";
        StringItem swissLabel;
        swissLabel = new StringItem("", "CH1903: ");
        swissLabel.setFont(labelFont);
        coordViewer.append(swissLabel);
        GeoPoint swissPoint = new GeoPoint(lat2,lon2); 
        SwissGridPoint ch1903 = swissPoint.toSwissGrid();
        // The Swiss and Maidenhead lines depend on checkBounds and validate. When those fail, the
        // Swiss line reads "not in grid" and the Maidenhead line is left empty.
        String status = ch1903.checkBounds();
        if(status == null) {
           swissText = "" + NumberFormatter.formatRounded(ch1903.easting, 0) + "e " + NumberFormatter.formatRounded(ch1903.northing, 0) + "n\n";
        }
        StringItem swissValue = new StringItem("", "" + swissText);
        swissValue.setFont(valueFont);
        coordViewer.append(swissValue);
        StringItem maidenheadLabel;
        maidenheadLabel = new StringItem("", "Maidenhead: ");
        maidenheadLabel.setFont(labelFont);
        coordViewer.append(maidenheadLabel);
        String locatorText = "\n";
        GeoPoint maidenheadPoint = new GeoPoint(lat2,lon2);
        MaidenheadLocator mh = maidenheadPoint.toMaidenhead();
        status = mh.validate();
        if(status == null) {
           locatorText = "" + mh.locator + "\n";
        }
        StringItem maidenheadValue = new StringItem("", "" + locatorText);
        maidenheadValue.setFont(valueFont);
        coordViewer.append(maidenheadValue);
        // Accuracy and altitude lines are added only for values that are not NaN.
        if(!Float.isNaN(coords.getHorizontalAccuracy())) {
           coordViewer.append("Accuracy: " + NumberFormatter.formatRounded(coords.getHorizontalAccuracy(), 0) + "m\n");
        }
        if(!Float.isNaN(coords.getAltitude())) {
           coordViewer.append("Altitude: " + NumberFormatter.formatRounded(coords.getAltitude(), 0) + "m\n");
        }
        if(!Float.isNaN(coords.getVerticalAccuracy())) {
           coordViewer.append("Altitude accuracy: " + NumberFormatter.formatRounded(coords.getVerticalAccuracy(), 0) + "m\n");
        }
        // Distance and bearing run from the midlet's stored location to the shown point. Set
        // current location updates that store, so later views measure from the converted point.
        GeoPoint storedPoint = new GeoPoint(midlet.getCoordStoreLat(), midlet.getCoordStoreLng());
        StringItem fromCurrent = new StringItem("From current location:", " Distance: " + NumberFormatter.formatDistance(storedPoint.distanceTo(gp2)) + "\n Bearing:  " + NumberFormatter.formatRoundedPadded(storedPoint.bearingTo(gp2), 0, 3) + "\u00B0\n");
        coordViewer.append(fromCurrent);
        if(!desc.equals("") && desc != null) {
           StringItem description = new StringItem("Description:", desc);
           coordViewer.append(description);
        }

        UTMmidlet.getDisplay().setCurrent(coordViewer);
    }

    /**
     * Dispatches by Command identity. Viewer commands act on currentCoords, while Select and
     * Convert act on converterChoice: 0 Lat Lon, 1 DMS, 2 dd mm.mmm, 3 UTM, 4 UTM map, 5 MGRS, 6
     * OSGB, 7 Irish grid, 8 CH1903, 9 Maidenhead, 10 rhumb projection.
     */
    public final void commandAction(Command c, Displayable d) {
       if(c == backCommand) {
          UTMmidlet.getDisplay().setCurrent(previous);
       } else if(c == backToPrevious) {
          // Reopening the list also resets currentCoords to sourceCoords, so a conversion that was
          // neither saved nor set is dropped.
          this.showConverterList(sourceCoords);
       } else if(c == viewBackCommand) {
          UTMmidlet.getDisplay().setCurrent(this);
       } else if(c == showBearingCommand && locationHandler != null) {
          // The converted point becomes the proximity target named "Converted". The alarm stays
          // disabled until the user answers Yes in the prompt.
          locationHandler.proximityAlarm.setTarget(currentCoords.getLatitude(), 
        		  currentCoords.getLongitude(), 
        		  currentCoords.getAltitude(), "Converted");
          midlet.setBearingFlag(true);
          locationHandler.proximityAlarm.disableAlarm();
          Alert warn = new Alert("Proximity alarm", 
        		  locationHandler.proximityAlarm.getAlarmPrompt(), null, AlertType.INFO);
          warn.addCommand(yesCommand);
          warn.addCommand(noCommand);
          warn.setCommandListener(this);
          UTMmidlet.getDisplay().setCurrent(warn);
       } else if(c == clearBearingCommand && locationHandler != null) {
          // Clears the target and the bearing flag, then leaves the converter.
          locationHandler.proximityAlarm.clearTarget();
          midlet.setBearingFlag(false);
          UTMmidlet.getDisplay().setCurrent(previous);
       } else if(c == yesCommand) {
          locationHandler.proximityAlarm.enableAlarm();
          UTMmidlet.getDisplay().setCurrent(previous);
       } else if(c == noCommand) {
          locationHandler.proximityAlarm.disableAlarm();
          UTMmidlet.getDisplay().setCurrent(previous);
       } else if(c == setLocationCommand) {
          // Values are copied into storedCoords before being handed on, so later conversions that
          // write currentCoords do not change the position given to the canvas.
          storedCoords.setLatitude(currentCoords.getLatitude());
          storedCoords.setLongitude(currentCoords.getLongitude());
          storedCoords.setHorizontalAccuracy(currentCoords.getHorizontalAccuracy());
          storedCoords.setAltitude(currentCoords.getAltitude());
          storedCoords.setVerticalAccuracy(currentCoords.getVerticalAccuracy());
          // The canvas receives the point with the current time, then a status text and hasFix.
          // The midlet's coordinate store is updated as well, so the viewer's distance and bearing
          // measure from this point afterwards.
          mainCanvas.updatePosition(storedCoords, 0.0F, Float.NaN, System.currentTimeMillis(), true, null);
          mainCanvas.setStatusText("converted", false);
          mainCanvas.hasFix = true;
          mainCanvas.repaint();
          midlet.setCoordStore(storedCoords.getLatitude(), 
        		  storedCoords.getLongitude(), storedCoords.getAltitude(), 
        		  storedCoords.getHorizontalAccuracy(), 
        		  storedCoords.getVerticalAccuracy());
          UTMmidlet.getDisplay().setCurrent(previous);
       } else if(c == selectCommand) {
          // The chosen index is kept in converterChoice, which the later Convert and Save branches
          // rely on. Index 10 opens the rhumb form, which does not read currentCoords.
          converterChoice = converterList.getSelectedIndex();
          if(converterChoice == 3) {
             this.showGrid(currentCoords, 0);
          } else if(converterChoice == 4) {
             this.showGrid(currentCoords, 1);
          } else if(converterChoice == 6) {
             this.showOsgb(currentCoords);
          } else if(converterChoice == 8) {
             this.showSwiss(currentCoords);
          } else if(converterChoice == 7) {
             this.showIrishGrid(currentCoords);
          } else if(converterChoice == 5) {
             this.showGrid(currentCoords, 2);
          } else if(converterChoice == 1) {
             this.showDms(currentCoords, 0);
          } else if(converterChoice == 0) {
             this.showLatLon(currentCoords);
          } else if(converterChoice == 2) {
             this.showDms(currentCoords, 1);
          } else if(converterChoice == 9) {
             this.showMaidenhead(currentCoords);
          } else if(converterChoice == 10) {
             this.showRhumbProjection();
          }
       } else if(c == convertCommand) {
          // Each branch opens the viewer only when its parse succeeds; on failure the parse method
          // has already shown an error alert over this form.
          if(converterChoice == 3) {
             if(this.parseGrid(0)) {
                this.showLocationInfo(currentCoords, "Converted from UTM", "");
             }
          } else if(converterChoice == 4) {
             if(this.parseGrid(1)) {
                this.showLocationInfo(currentCoords, "Converted from UTM map", "");
             }
          } else if(converterChoice == 6) {
             if(this.parseOsgb()) {
                this.showLocationInfo(currentCoords, "Converted from OSGB", "");
             }
          } else if(converterChoice == 8) {
             if(this.parseSwiss()) {
                this.showLocationInfo(currentCoords, "Converted from CH1903", "");
             }
          } else if(converterChoice == 7) {
             if(this.parseIrishGrid()) {
                this.showLocationInfo(currentCoords, "Converted from Irish grid", "");
             }
          } else if(converterChoice == 5) {
             if(this.parseGrid(2)) {
                this.showLocationInfo(currentCoords, "Converted from MGRS", "");
             }
          } else if(converterChoice == 1) {
             if(this.parseDms(0)) {
                this.showLocationInfo(currentCoords, "Converted from DMS", "");
             }
          } else if(converterChoice == 0) {
             if(this.parseLatLon()) {
                this.showLocationInfo(currentCoords, "Converted from Lat Lon", "");
             }
          } else if(converterChoice == 2) {
             if(this.parseDms(1)) {
                this.showLocationInfo(currentCoords, "Converted dd mm.mmm", "");
             }
          } else if(converterChoice == 9) {
             if(this.parseMaidenhead()) {
                this.showLocationInfo(currentCoords, "Converted from Maidenhead Locator", "");
             }
          } else {
             // Any index outside 0..10, such as -1, leaves Convert without effect.
             if(converterChoice != 10) {
                return;
             }
             if(this.parseRhumbProjection()) {
                this.showLocationInfo(currentCoords, "Coordinate projection", "");
             }
          }
       } else if(c == saveCommand) {
          // The description uses the state left by the parse step that led to this viewer. UTM and
          // MGRS rebuild it from zone, band, square letters and the typed easting and northing
          // text. The other formats prefix resultText with a label, and the rhumb projection uses
          // resultText alone.
          String description = null;
          if(converterChoice == 3) {
             description = "Converted from UTM: " + utmZone + utmBand + " " + eastingText + " " + northingText + " wgs84";
          } else if(converterChoice == 4) {
             description = "Converted from UTM 1:25000 map: " + utmZone + utmBand + " " + eastingText + " " + northingText + " wgs84";
          } else if(converterChoice == 6) {
             description = "Converted from OSGB: " + resultText;
          } else if(converterChoice == 8) {
             description = "Converted from CH1903: " + resultText;
          } else if(converterChoice == 7) {
             description = "Converted from Irish grid " + resultText;
          } else if(converterChoice == 5) {
             description = "Converted from MGRS: " + utmZone + utmBand + mgrsSquareEast + mgrsSquareNorth + eastingText + northingText + " wgs84";
          } else if(converterChoice == 1) {
             description = "Converted from DMS: " + resultText + " wgs84";
          } else if(converterChoice == 0) {
             description = "Saved from Lat Lon: " + resultText + " wgs84";
          } else if(converterChoice == 2) {
             description = "Saved from dd mm.mmm: " + resultText + " wgs84";
          } else if(converterChoice == 9) {
             description = "Converted from Maidenhead: " + resultText + "";
          } else if(converterChoice == 10) {
             description = resultText;
          }

          if(description.equals(null)) {
             return;
          }

          // The landmark is saved from currentCoords, with a fixed attribution suffix added to the
          // description.
          coordSaver.saveLandmark(currentCoords, 1, description + " | by UTM data @ http://gridconverter.example");
       }

    }
}
