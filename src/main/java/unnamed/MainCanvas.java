/*
 * Drives the main screen of the location MIDlet, with three views chosen by midlet.getMainView():
 * 0 shows coordinate text, 1 a compass and 2 a map. paint draws the current view and adds or
 * removes commands for it on every repaint. The LocationHandler passes each result to
 * updatePosition, which stores the position and keeps a fixed 120-slot trail of PositionSample,
 * newest last. From that trail it derives the averaged heading and the trailStats flags the views
 * read. Map tiles come from mapdata.csv or bundled images, and MapTile turns a longitude and
 * latitude into source and screen pixel offsets.
 */
package unnamed;

import com.nokia.mid.ui.TactileFeedback;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.location.LocationException;
import javax.microedition.location.Orientation;
import javax.microedition.location.QualifiedCoordinates;

import welviZo.UTMmidlet;

public final class MainCanvas extends Canvas implements CommandListener {
    /**
     * One map image with its longitude and latitude bounds, plus the layout state for the current
     * frame. setPosition must run before setAnchor, because anchors are measured from the last
     * position it stored. layoutX and layoutY must run before centerX and centerY are read,
     * because they reset or set the offsets those use.
     */
    final class MapTile {
        public final int centerX() {
            // layoutX resets offsetX to 0, so after layout this is half the view width: the screen
            // column where the current position is drawn.
            return offsetX + viewWidth / 2;
        }

        /**
         * Includes the offsetY that layoutY sets, so near the top or bottom of the image this row
         * moves away from the view's middle to follow the position marker.
         */
        public final int centerY() {
            return offsetY + viewHeight / 2;
        }

        /**
         * Stores the point even when it lies outside, then returns whether it is inside the
         * bounds, edges included. Example: a tile from west 6 to east 8 with lon 6.5 gives fracX
         * 0.25, measured from the west edge; fracY is likewise measured from the south edge.
         */
        public final boolean setPosition(double lon, double lat) {
            lastLon = lon;
            lastLat = lat;
            if (lastLon >= west && lastLon <= east && lastLat >= south && lastLat <= north) {
                fracX = (lastLon - west) / (east - west);
                fracY = (lastLat - south) / (north - south);
                // Because imageWidth * fracX equals imageWidth * (lastLon - west) / (east - west),
                // this works out to (east - west) * cos(lat) * 111.316... / imageWidth. Example: a
                // 2-degree-wide tile at latitude 60 with 1000 pixels gives 2 * 0.5 * 111.316 /
                // 1000, about 0.111. The accuracy circle divides a distance in kilometres by this
                // value.
                metersPerPixel
                        = (lastLon - west) * Math.cos(0.017453292519943295 * lastLat) * 111.31620833333334
                                / (imageWidth * fracX);
                return true;
            }
            return false;
        }

        /**
         * Pixel column of the position, counted from the image's left edge.
         */
        private int imageX() {
            return (int) (imageWidth * fracX);
        }

        /**
         * Pixel row counted up from the image's bottom (south) edge, since fracY grows northward;
         * layoutY turns it into a row from the top.
         */
        private int imageY() {
            return (int) (imageHeight * fracY);
        }

        /**
         * Picks the source column for the left edge of the view. Example: imageWidth 1000, fracX
         * 0.1, viewWidth 240 gives imageX 100 and srcX = 100 - 120 = -20. The negative start
         * becomes destOffsetX 20 with srcX 0, so the image starts 20 pixels in from the left of
         * the screen.
         */
        public final int layoutX() {
            offsetX = 0;
            srcX = imageX() - centerX();
            if (srcX >= 0) {
                destOffsetX = 0;
            } else {
                destOffsetX = -srcX;
                srcX = 0;
            }
            // Keeps the drawn region inside the image. Example: srcX 900 with a 240-pixel view and
            // a 1000-pixel image gives drawWidth 100, and paint fills the rest for the world map
            // by wrapping.
            if (srcX + viewWidth > imageWidth) {
                drawWidth = imageWidth - srcX;
            } else {
                drawWidth = viewWidth;
            }
            return srcX;
        }

        /**
         * The source column where the image's last destOffsetX columns begin. For the world map,
         * paint draws them into the left gap. Example: imageWidth 1000 and destOffsetX 20 put
         * columns 980 to 999 at screen columns 0 to 19.
         */
        public final int visibleWidth() {
            return imageWidth - destOffsetX;
        }

        /**
         * Chooses the source row for the top of the view. When the image is at least as tall as
         * the view, the region is kept inside the image and the marker moves off centre instead. A
         * shorter image is drawn whole and centred vertically.
         */
        public final int layoutY() {
            offsetY = 0;
            destOffsetY = 0;
            // The source row at the top of the view if the position sat exactly at the view's
            // middle row.
            destY = imageHeight - imageY() - centerY();
            if (imageHeight >= viewHeight) {
                drawHeight = viewHeight;
                // Top clamp. Example: imageHeight 500, imageY 450, viewHeight 320 gives destY =
                // 500 - 450 - 160 = -110, so offsetY becomes -110 and the recomputed destY is 0.
                // centerY is then 50, which is the marker's row 50 pixels below the top of the
                // image.
                if (destY < 0) {
                    offsetY = destY;
                }
                // Bottom clamp. Example: imageHeight 500, imageY 30, viewHeight 320 gives destY
                // 310, and 310 + 320 > 500, so offsetY = 320 - 190 = 130. The recomputed destY is
                // 180 and centerY is 290, which is row 470 of the image drawn 180 rows up.
                if (destY + viewHeight > imageHeight) {
                    offsetY = viewHeight - (imageHeight - destY);
                }
                // centerY now includes offsetY, so destY is computed again and ends at 0 or at
                // imageHeight - viewHeight.
                if (offsetY != 0) {
                    destY = imageHeight - imageY() - centerY();
                }
            } else {
                // Example: imageHeight 200 in a 320-pixel view with fracY 0.25. The image is drawn
                // 60 pixels down, and offsetY 50 makes centerY 210, which is 60 plus the marker's
                // row of 150 from the image top.
                destOffsetY = (viewHeight - imageHeight) / 2;
                destY = 0;
                drawHeight = imageHeight;
                offsetY = (int) ((0.5 - fracY) * imageHeight);
            }
            return destY;
        }

        /**
         * The bounds test uses the given point, but the fractions are measured from the point last
         * passed to setPosition. They are positive when the given point lies west or south of it.
         * paint draws the point at centerX - anchorX and centerY + anchorY, so points to the east
         * land to the right and points to the north land higher up.
         */
        public final boolean setAnchor(double lon, double lat) {
            if (lon >= west && lon <= east && lat >= south && lat <= north) {
                anchorFracX = (lastLon - lon) / (east - west);
                anchorFracY = (lastLat - lat) / (north - south);
                return true;
            }
            return false;
        }

        public final int anchorX() {
            return (int) (imageWidth * anchorFracX);
        }

        public final int anchorY() {
            return (int) (imageHeight * anchorFracY);
        }

        /**
         * Returns a scale bar length in pixels no longer than half the view width less 2, for a
         * round distance of 100 times a power of ten, which it leaves in scaleBarMeters.
         */
        public final int scaleBarLength() {
            double scale = MathUtils.pow(10.0, Math.floor(MathUtils.log10(metersPerPixel)));
            // The scale is moved up one decade when metersPerPixel is more than five times it, so
            // the first bar tried is longer.
            if (metersPerPixel / scale > 5.0) {
                scale *= 10.0;
            }
            // Example: scale 0.01 and metersPerPixel 0.007 in a 240-pixel view. The first pass
            // tries 1.0, which is about 142 pixels, over the 118 limit. The next pass tries 0.1,
            // about 14 pixels, which fits and is returned.
            do {
                scaleBarMeters = 100.0 * scale;
                barPixels = (int) (scaleBarMeters / metersPerPixel);
                scale /= 10.0;
            } while (barPixels > -2 + viewWidth / 2);
            return barPixels;
        }

        /**
         * A bare name joined to mapDir for tiles read from mapdata.csv, or a resource path for the
         * two bundled images.
         */
        public String fileName;
        /**
         * The bounds are public: MapListScreen rewrites them for the blank tile to fit around the
         * current position.
         */
        public double west;
        public double south;
        public double east;
        public double north;
        public int imageWidth;
        private int imageHeight;
        private double lastLon;
        private double lastLat;
        private double fracX;
        private double fracY;
        private double anchorFracX;
        private double anchorFracY;
        private int viewWidth;
        private int viewHeight;
        private int srcX;
        /**
         * destOffsetX, drawWidth, destOffsetY and drawHeight are written by layoutX and layoutY
         * and read by paint for drawRegion.
         */
        public int destOffsetX;
        public int drawWidth;
        private int offsetX = 0;
        private int destY;
        public int destOffsetY;
        public int drawHeight;
        private int offsetY = 0;
        /**
         * This tile's row in MapListScreen's list, or -1 when the tile is not listed; selection
         * maps the chosen row back to a tile through it.
         */
        public int listIndex;
        /**
         * Stays 1.0 until the first setPosition that lands inside the bounds.
         */
        public double metersPerPixel = 1.0;
        public double scaleBarMeters;
        private int barPixels;

        /**
         * Must follow every image load, since layout and the scale factor use these sizes;
         * loadWorldMap and loadMap both call it on success.
         */
        public final void setImageSize(int w, int h) {
            imageWidth = w;
            imageHeight = h;
        }

        /**
         * paint passes the canvas size each frame, before layout.
         */
        public final void setViewSize(int w, int h) {
            viewWidth = w;
            viewHeight = h;
        }

        MapTile(String file, double west, double south, double east, double north) {
            fileName = file;
            this.west = west;
            this.south = south;
            this.east = east;
            this.north = north;
            // -1 until MapListScreen lists the tile.
            listIndex = -1;
        }
    }

    /**
     * Commands are matched by identity in commandAction. The online and offline groups are swapped
     * to match tracking state, and paint adds or removes the view-specific ones on each repaint.
     */
    private static final Command exitCommand = new Command("Exit", Command.EXIT, 1);
    private static final Command disableAlarmCommand = new Command("Disable proximity alarm", Command.ITEM, 1);
    private static final Command goOfflineCommand = new Command("Go offline", Command.ITEM, 3);
    private static final Command goOnlineCommand = new Command("Go online", Command.ITEM, 3);
    private static final Command getPositionCommand = new Command("Get current position", Command.ITEM, 4);
    private static final Command lastKnownCommand = new Command("Get last known position", Command.ITEM, 6);
    private static final Command hideCommand = new Command("Hide", Command.ITEM, 7);
    private static final Command saveCommand = new Command("Save", Command.ITEM, 8);
    private static final Command sendCommand = new Command("Send", Command.ITEM, 9);
    private static final Command convertCommand = new Command("Convert", Command.ITEM, 10);
    private static final Command viewLandmarksCommand = new Command("View landmarks", Command.ITEM, 11);
    private static final Command saveTrailCommand = new Command("Save trail to file", Command.ITEM, 13);
    private static final Command setAltitudeCommand = new Command("Set altitude", Command.ITEM, 25);
    private static final Command coordSettingsCommand = new Command("Coordinate settings", Command.ITEM, 27);
    private static final Command mapSettingsCommand = new Command("Map settings", Command.ITEM, 27);
    private static final Command headingSettingsCommand = new Command("Heading settings", Command.ITEM, 27);
    private static final Command loadMapCommand = new Command("Load map file", Command.ITEM, 1);
    private static final Command clearMapCommand = new Command("Clear map file", Command.ITEM, 2);
    private static final Command clearTrailCommand = new Command("Clear entire trail", Command.ITEM, 14);
    private static final Command clearVisibleCommand = new Command("Clear visible trail", Command.ITEM, 15);
    private static final Command settingsCommand = new Command("Settings", Command.ITEM, 28);
    private static final Command aboutCommand = new Command("About", Command.ITEM, 29);
    private static final Command exitAppCommand = new Command("Exit", Command.ITEM, 30);

    private static final Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);
    /**
     * The Yes and No choices on the "File saved" alert that saveKml shows.
     */
    private Command openKmlCommand = new Command("Yes", Command.OK, 1);
    private Command declineKmlCommand = new Command("No", Command.BACK, 1);

    /**
     * The status line text. When it is empty, views 0 and 1 show the coordinates or the heading in
     * its place.
     */
    private String statusText = "from cache";

    /**
     * The sub-screens are built once in the constructor and are handed this canvas to return to.
     */
    private CoordinateSaver landmarks = null;
    private ConverterForm converter = null;
    private CoordinatesList coordSettings = null;
    private MapListScreen mapList = null;
    private SettingsList settingsScreen = null;
    private MapSettingsList mapSettings = null;
    private HeadingList headingSettings = null;
    private AltitudeForm altitudeScreen = null;

    private SmsComposer shareSender = null;
    /**
     * Rebuilt only by a view 0 paint, as a " | "-joined summary led by date and time. Send and
     * Save use the text from the last such paint.
     */
    private String positionText = "";
    private String lineText = "";

    /**
     * speed is multiplied by 3.6 wherever it is shown in km/h; timestamp is the update time in
     * milliseconds, used with Date.
     */
    private float speed;
    private long timestamp;
    /**
     * Cleared to NaN and null on every update and set again only when a shown canvas parses an
     * NMEA sentence.
     */
    private float hdop = Float.NaN;
    private String dopRating = null;
    private String satellites = null;
    /**
     * Estimated milliseconds to reach the named landmark, computed in paint; -1 when there is no
     * trail sample to measure against.
     */
    private long etaToLandmark = -1;
    /**
     * The last GPS course that passed the filter in updatePosition.
     */
    private double lastHeading = 0.0;
    /**
     * headingSet is true only for the update whose course was accepted. headingHeld starts true
     * and, in this class, only turns false once a course is first accepted.
     */
    private boolean headingSet = false;
    private boolean headingHeld = true;
    /**
     * The last course that passed the quality tests, accepted or not; the next course is compared
     * with it.
     */
    private double prevCourse = 0.0;
    /**
     * The trail-derived heading, from one or two sample bearings or a least-squares line; it falls
     * back to lastCourse.
     */
    private double averageCourse;
    /**
     * Mean of half the angle differences between recent sample bearings and averageCourse, shown
     * as the "±" figure.
     */
    private double headingSpread = 0.0;
    /**
     * Updated from averageCourse only when trailStats reports empty, so it holds the last heading
     * the trail analysis passed.
     */
    private float lastCourse = 0.0f;
    private boolean headingValid = false;
    /**
     * Quality flags rebuilt on every update that has coordinates; headingValid and the views read
     * them.
     */
    private BitFlags trailStats;

    /**
     * After the constructor this always holds 120 slots, oldest at 0 and newest at 119, with null
     * for empty slots. Every add or remove is paired with a remove or an insert, so all index
     * arithmetic measured from size() stays in range.
     */
    private Vector trail = new Vector();
    /**
     * Location method bits, turned into a label by positionMethodLabel.
     */
    public int positionMethod = 0;
    private double landmarkBearing = 0.0;

    public boolean soundEnabled = true;

    /**
     * Set by view 0's UTM map line.
     */
    private double utmEasting = 0.0;
    private double utmNorthing = 0.0;
    private UTMmidlet midlet;
    private LocationHandler tracker;
    /**
     * The last non-null coordinates; it stays null until the first update that carries
     * coordinates.
     */
    private QualifiedCoordinates position;

    public boolean hasFix = false;

    /**
     * When true, the next update with a position fix plays a confirmation sound, then it is
     * cleared. setStatusText re-arms it.
     */
    private boolean announceFix = true;

    /**
     * Path of the last KML file written; the Yes command of the "File saved" alert opens it.
     */
    public String kmlFile = null;
    /**
     * One bit per key action. The bit is set when the action runs and cleared at the end of every
     * paint, so a key repeat before the next repaint does nothing. FLAG_VIEW also blocks a
     * second view change before the repaint.
     */
    public int keyFlags = 0;

    /**
     * One bit per key action in keyFlags.
     */
    private static final int FLAG_VIEW = 1;
    private static final int FLAG_HDAVE = 2;
    private static final int FLAG_PROXIMITY = 4;
    private static final int FLAG_TOGGLE = 8;
    private static final int FLAG_LAST_KNOWN = 16;
    private static final int FLAG_CURRENT = 32;
    /**
     * True once at least one mapdata.csv record has been parsed. loadWorldMap clears it, so the
     * next Load map command reads the file again.
     */
    public boolean mapDataLoaded = false;
    /**
     * CSV tiles in file order, followed by the blank tile at size()-2 and the world tile at
     * size()-1; findMapName and MapListScreen rely on those two positions. After loadWorldMap it
     * holds only the world tile, at 0.
     */
    public Vector maps = new Vector();
    /**
     * Index into maps of the tile shown. It stays -1 until the world map has loaded, and loadMap
     * refuses to work while it is -1.
     */
    public int currentMap = -1;
    /**
     * The directory where mapdata.csv was looked for last, used as the prefix for tile file names.
     */
    public String mapDir = "";
    public DataInputStream mapStream = null;
    /**
     * Path of the image now in mapImage; loadMap skips decoding when asked for the same path.
     */
    public String loadedMapName = "";

    private boolean mapReady = false;

    private Image mapImage = null;
    /**
     * Whether the named landmark falls within the current tile, as last found by findMapName or
     * paint.
     */
    private boolean landmarkOnMap = false;
    /**
     * The pixel of the last trail sample placed on the map, carried across frames; a sample on the
     * same pixel is skipped unless it is one of the newest.
     */
    public int lastTrailX = 0;
    public int lastTrailY = 0;

    /**
     * The wait and no-fix alerts, their gauge and their commands are built lazily and kept, so
     * commandAction can compare commands by identity.
     */
    private Alert waitAlert;
    private Alert noFixAlert;
    private Gauge waitGauge;
    private Command cancelWaitCommand = null;
    private Command cancelNoFixCommand = null;
    private Command yesNoFixCommand = null;

    private AboutForm aboutScreen = null;

    /**
     * Stays null where touch feedback is missing or unsupported; every use checks for null.
     */
    private TactileFeedback feedback = null;

    /**
     * Wires the sub-screens and commands, then sizes the trail before any update can arrive. The
     * trail index arithmetic reaches 28 slots back from the end, so the vector must already hold
     * its 120 slots.
     */
    public MainCanvas(LocationHandler gps, UTMmidlet midlet) {

        this.midlet = midlet;
        tracker = gps;

        landmarks = new CoordinateSaver(this, gps, midlet, this);

        coordSettings = new CoordinatesList(this, this, midlet);

        mapList = new MapListScreen(this);
        mapSettings = new MapSettingsList(this, this, midlet);

        headingSettings = new HeadingList(this, this, midlet);

        settingsScreen = new SettingsList(this, this, midlet);

        altitudeScreen = new AltitudeForm(this, this, midlet);

        converter = new ConverterForm(this, gps, midlet, this);

        shareSender = new SmsComposer(midlet, this);

        trailStats = new BitFlags();
        addCommand(hideCommand);
        addCommand(convertCommand);
        addCommand(saveCommand);
        addCommand(viewLandmarksCommand);
        addCommand(saveTrailCommand);
        addCommand(setAltitudeCommand);
        addCommand(coordSettingsCommand);
        addCommand(settingsCommand);
        addCommand(goOfflineCommand);
        addCommand(aboutCommand);
        addCommand(exitAppCommand);
        addCommand(exitCommand);
        setCommandListener(this);

        // Fills the trail with 120 null slots.
        trail.setSize(120);

        // Loads the world image off the UI thread, so the constructor returns before the image is
        // decoded. Until then currentMap is -1 and the map view shows its "Location outside"
        // message.
        new Thread() {
            public final void run() {
                loadWorldMap();
            }
        }.start();
        aboutScreen = new AboutForm(this, midlet);

        // Class.forName probes for the touch feedback class first, so on devices without it the
        // ClassNotFoundException leaves feedback null and the class is never used.
        try {
            Class.forName("com.nokia.mid.ui.TactileFeedback");
            feedback = new TactileFeedback();
            if (feedback != null) {
                if (!feedback.isTouchFeedbackSupported()) {
                    feedback = null;
                }
            }
        } catch (ClassNotFoundException e) {
            feedback = null;
        } catch (Exception e) {
            feedback = null;
        }

        try {
            Image.createImage("/res/note.png");
        } catch (IOException e) {
        }
    }

    /**
     * Each command is matched by identity and handled in its own branch, which returns.
     */
    public final void commandAction(Command c, Displayable s) {
        if ((c == exitCommand) || (c == exitAppCommand)) {
            midlet.exitRequest();
            return;
        }
        // Fills the About form with the version text.
        if (c == aboutCommand) {
            if (aboutScreen != null) {
                aboutScreen.populate(" v" + midlet.getVersion());
            }
            return;
        }

        if (c == hideCommand) {
            midlet.toMenuBackground();
            return;
        }
        // Saves only when the midlet grants landmark access. A received position is saved with the
        // altitude offset and positionText plus a suffix. Before any position has arrived, a fixed
        // set of coordinates with altitude 1170 is saved instead.
        if (c == saveCommand) {
            if (midlet.getLandmarkAccess()) {
                if (position != null) {
                    landmarks.saveLandmark(positionWithOffset(), 1, positionText + " | http://trail-notes.example");
                } else {
                    QualifiedCoordinates fallbackPosition
                            = new QualifiedCoordinates(45.5914, 6.8714, 1170, Float.NaN, Float.NaN);
                    landmarks.saveLandmark(fallbackPosition, 1, positionText);
                }
            }
            return;
        }
        // Sends the summary built by the last view 0 paint; this command is only present in view
        // 0.
        if (c == sendCommand) {
            shareSender.setText(positionText);
            shareSender.showAlert(null, shareSender.getForm());
            return;
        }
        if (c == saveTrailCommand) {
            saveKml();
            return;
        }
        // Opens the converter with the offset copy of the position, or with the same fixed
        // coordinates the save branch uses when no position has arrived.
        if (c == convertCommand) {
            if (position != null) {
                converter.showConverterList(positionWithOffset());
            } else {
                QualifiedCoordinates testSituation
                        = new QualifiedCoordinates(45.5914, 6.8714, 1170, Float.NaN, Float.NaN);
                converter.showConverterList(testSituation);
            }
            return;
        }
        if (c == viewLandmarksCommand) {
            if (midlet.getLandmarkAccess()) {
                landmarks.showList();
            }
            return;
        }
        if (c == coordSettingsCommand) {
            coordSettings.show();
            return;
        }
        if (c == mapSettingsCommand) {
            mapSettings.reloadMapSettings();
            return;
        }
        if (c == headingSettingsCommand) {
            headingSettings.show();
            return;
        }
        if (c == settingsCommand) {
            settingsScreen.reloadSettings();
            return;
        }
        // The altitude offset form opens only when the current altitude is a number, since the
        // offset is added to that value.
        if (c == setAltitudeCommand) {
            if (!Float.isNaN(position.getAltitude())) {
                altitudeScreen.show();
            } else {
                Alert offsetWarning
                        = new Alert("Information",
                                "current Altitude value is not a number, so can not be offset", null, AlertType.INFO);
                offsetWarning.setTimeout(2000);
                Alerts.showAfterPending(offsetWarning);
            }
            return;
        }
        // The command set swaps only if the tracker reports it stopped; paint swaps the same
        // commands on every repaint too.
        if (c == goOfflineCommand) {
            tracker.stopListening();
            if (!tracker.listening) {
                removeCommand(goOfflineCommand);
                addCommand(lastKnownCommand);
                addCommand(getPositionCommand);
                addCommand(goOnlineCommand);
            }
            return;
        }
        // While a single position request is running, only a wait message appears. Otherwise
        // tracking starts, and the commands swap only if the tracker reports it is listening.
        if (c == goOnlineCommand) {
            if (tracker.fetching) {
                Alerts.showWaitMessage();
            } else {
                tracker.startListening();
                if (tracker.listening) {
                    removeCommand(goOnlineCommand);
                    removeCommand(getPositionCommand);
                    removeCommand(lastKnownCommand);
                    addCommand(goOfflineCommand);
                }
            }
            return;
        }
        // requestFix(false) asks for the last known position; it is refused while a request is
        // running.
        if (c == lastKnownCommand) {
            if (tracker.fetching) {
                Alerts.showWaitMessage();
            } else {
                tracker.requestFix(false);
            }
            return;
        }
        // Only when not tracking. The wait alert is queued before the request starts, so the
        // result can replace it.
        if (c == getPositionCommand) {
            if (!tracker.listening) {
                Alerts.showAfterPending(getWaitAlert());
                tracker.requestFix(true);
            }
            return;
        }
        if (c == disableAlarmCommand) {
            tracker.proximityAlarm.disableAlarm();
            return;
        }
        // Reads mapdata.csv the first time. With a position, it lists the tiles that contain it.
        // Without one, loadMap("") fails and shows its warning alert.
        if (c == loadMapCommand) {
            if (!mapDataLoaded) {
                loadMapData();
            }
            if (position != null) {
                mapList.showMatchingMaps(position.getLongitude(), position.getLatitude());
            } else {
                mapReady = loadMap("");
            }
            return;
        }
        // Drops the CSV tiles and returns to the bundled world map.
        if (c == clearMapCommand) {
            loadWorldMap();
            return;
        }
        // Nulls every slot rather than removing elements, so the trail keeps its 120 slots.
        if (c == clearTrailCommand) {
            for (int i = trail.size() - 1; i >= 0; i--) {
                trail.setElementAt(null, i);
            }
            return;
        }
        if (c == clearVisibleCommand) {
            // Finds the oldest non-empty slot among the eight newest, then nulls from the newest
            // down to it, keeping the trail length as Clear entire trail does.
            int i = trail.size() - 1;
            // Example with 120 slots: bookmark starts at 112; if 112 to 115 are empty it stops at
            // 116, and slots 119 down to 116 are cleared.
            int bookmark = trail.size() - 7 - 1;
            while ((trail.elementAt(bookmark) == null) && (bookmark < i)) {
                bookmark++;
            }
            for (int j = i; j >= bookmark; j--) {
                trail.setElementAt(null, j);
            }
            return;
        }
        // Cancelling the wait clears the tracker's pending request flags as well as returning to
        // the canvas.
        if (c == getCancelWaitCommand()) {
            UTMmidlet.getDisplay().setCurrent(this);
            tracker.updateRequested = false;
            tracker.resetSingleShot();
            return;
        }
        if (c == getCancelNoFixCommand()) {
            UTMmidlet.getDisplay().setCurrent(this);
            return;
        }
        if (c == getYesNoFixCommand()) {
            // The wait alert returns here itself; a setCurrent(this) just before would replace it
            // in MicroEmulator, which defers it.
            UTMmidlet.getDisplay().setCurrent(getWaitAlert(), this);
            tracker.requestFix(true);
            return;
        }
        // Asks the platform to open the file; if no handler exists the exception is ignored, and
        // the canvas is shown either way.
        if (c == openKmlCommand) {
            if (kmlFile != null) {
                try {
                    midlet.platformRequest(kmlFile);
                } catch (ConnectionNotFoundException e) {
                }
            }
            UTMmidlet.getDisplay().setCurrent(this);
            return;
        }
        if (c == declineKmlCommand) {
            UTMmidlet.getDisplay().setCurrent(this);
            return;
        }
    }

    // A copy of position carrying the altitude offset, for the landmark form and the converter;
    // position stays as it is. Only an offset of about half a metre or more changes the altitude.
    private QualifiedCoordinates positionWithOffset() {
        QualifiedCoordinates copy = new QualifiedCoordinates(position.getLatitude(), position.getLongitude(),
                position.getAltitude(), position.getHorizontalAccuracy(), position.getVerticalAccuracy());
        float alt = midlet.getAltOffset();
        if ((alt > 0.4999) || (alt < -0.4999)) {
            copy.setAltitude(copy.getAltitude() + alt);
        }
        return copy;
    }

    // Escapes characters that would break the surrounding XML markup
    private static String escapeXml(String text) {
        if (text == null) {
            return null;
        }
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '&') {
                out.append("&amp;");
            } else if (ch == '<') {
                out.append("&lt;");
            } else if (ch == '>') {
                out.append("&gt;");
            } else {
                out.append(ch);
            }
        }
        return out.toString();
    }

    /**
     * Writes a KML document holding the current position, the named landmark if any, and the trail
     * when the map trail setting is on. It then offers to open the file. It does nothing before
     * any position has arrived, and any exception ends it silently.
     */
    public final void saveKml() {
        try {
            if (position == null) {
                return;
            }
            String prefix = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://earth.google.com/kml/2.2\">\n<Document>\n<Folder>\n";
            String suffix = "</Document>\n</kml>";
            String kmlData = "";
            // Times come from the last update's timestamp, not from the clock.
            Calendar c = Calendar.getInstance();
            c.setTime(new Date(timestamp));
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int min = c.get(Calendar.MINUTE);
            int sec = c.get(Calendar.SECOND);
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            month = month + 1;
            int day = c.get(Calendar.DAY_OF_MONTH);
            // Years become two digits, so 1999 becomes 99 and a year in the 2000s drops its first
            // two digits.
            if ((year >= 1900) && (year < 2000)) {
                year = year - 1900;
            } else if (year >= 2000) {
                year = year - 2000;
            }
            String strTime = "";
            strTime += ((hour < 10) ? "0" : "") + hour + ":";
            strTime += ((min < 10) ? "0" : "") + min + ".";
            strTime += ((sec < 10) ? "0" : "") + sec;
            String strDate = "";
            strDate += ((day < 10) ? "0" : "") + day + "/";
            strDate += ((month < 10) ? "0" : "") + month + "/";
            strDate += ((year < 10) ? "0" : "") + year;
            TimeZone tz = c.getTimeZone();
            // The raw zone offset in hours. Example: -18000000 ms gives -5, written "(-5)";
            // 19800000 ms gives 5.5, written "(+5.5)" with one decimal.
            double diff = (double) tz.getRawOffset() / (60 * 60 * 1000);
            String sign = "+";
            if (diff < 0) {
                sign = "-";
            }
            String strDiff = "";
            diff = Math.abs(diff);
            if ((diff - Math.floor(diff)) > 0) {
                strDiff = sign + NumberFormatter.formatRounded(diff, 1);
            } else {
                strDiff = sign + ((int) Math.floor(diff));
            }
            strDiff = "(" + strDiff + ")";
            // The file name is the photos folder, "UTMdt", then two-digit year, month and day,
            // "-", then hour, minute and second, and ".kml".
            String folder = System.getProperty("fileconn.dir.photos") + "";
            kmlFile = folder + "UTMdt";
            kmlFile += ((year < 10) ? "0" : "") + year;
            kmlFile += ((month < 10) ? "0" : "") + month;
            kmlFile += ((day < 10) ? "0" : "") + day + "-";
            kmlFile += ((hour < 10) ? "0" : "") + hour;
            kmlFile += ((min < 10) ? "0" : "") + min;
            kmlFile += ((sec < 10) ? "0" : "") + sec;
            kmlFile += ".kml";
            // KML coordinates are longitude,latitude,altitude, with altitude 0 when it is NaN.
            String alt = "0";
            if (!Float.isNaN(position.getAltitude())) {
                alt = NumberFormatter.formatRounded(position.getAltitude(), 0);
            }
            kmlData += prefix;
            kmlData += "<name>UTM data trail</name>\n<description>";
            kmlData += strDate + " " + strTime + " " + strDiff + "</description>" + "\n";
            kmlData += "<Style id=\"greenLine\">" + "\n";
            kmlData += "<LineStyle>" + "\n";
            kmlData += "<color>7f00ff00</color>" + "\n";
            kmlData += "<width>4</width>" + "\n";
            kmlData += "</LineStyle>" + "\n";
            kmlData += "</Style>" + "\n";
            kmlData += "<open>1</open>" + "\n";
            kmlData += "<Placemark>" + "\n";
            kmlData += "<name>Your location</name>" + "\n";
            kmlData += "<description>";
            kmlData += strDate + " " + strTime + " " + strDiff + " ";
            kmlData += NumberFormatter.formatRounded(position.getLongitude(), 6) + " ";
            kmlData += NumberFormatter.formatRounded(position.getLatitude(), 6) + "</description>" + "\n";
            kmlData += "<Point>" + "\n";
            kmlData += "<coordinates>" + NumberFormatter.formatRounded(position.getLongitude(), 7) + ","
                    + NumberFormatter.formatRounded(position.getLatitude(), 7) + "," + alt + "</coordinates>" + "\n";
            kmlData += "</Point>" + "\n";
            kmlData += "</Placemark>" + "\n";
            // A second placemark is added only when a proximity landmark is named; its name is
            // escaped because it is user text.
            if (tracker.proximityAlarm.hasName()) {
                alt = "0";
                if (!Float.isNaN(tracker.proximityAlarm.altitude)) {
                    alt = NumberFormatter.formatRounded(tracker.proximityAlarm.altitude, 0);
                }
                String landmarkName = escapeXml(tracker.proximityAlarm.name);
                kmlData += "<Placemark>\n<name>" + landmarkName + "</name>" + "\n";
                kmlData += "<description>Selected landmark: " + landmarkName + " ";
                kmlData += NumberFormatter.formatRounded(tracker.proximityAlarm.longitude, 6) + " ";
                kmlData += NumberFormatter.formatRounded(tracker.proximityAlarm.latitude, 6) + "</description>" + "\n";
                kmlData += "<Point>" + "\n";
                kmlData += "<coordinates>" + NumberFormatter.formatRounded(tracker.proximityAlarm.longitude, 7)
                        + "," + NumberFormatter.formatRounded(tracker.proximityAlarm.latitude, 7) + "," + alt + "</coordinates>" + "\n";
                kmlData += "</Point>" + "\n";
                kmlData += "</Placemark>" + "\n";
            }

            kmlData += "</Folder>\n";
            // The trail goes out as one LineString in the style defined above.
            if (midlet.getMapTrailFlag()) {
                kmlData += "<Folder>\n<name>LineString</name>\n<open>0</open>\n<Placemark>\n<styleUrl>#greenLine</styleUrl>\n<LineString>\n<tessellate>1</tessellate>\n<coordinates>";
                // Newest first. The third value of each tuple is the sample's altitude, rounded,
                // or 0 when NaN. The loop stops before slot 0.
                for (int i = trail.size() - 1; i > 0; i--) {
                    if (trail.elementAt(i) != null) {
                        alt = "0";
                        if (!Float.isNaN(((PositionSample) trail.elementAt(i)).altitude)) {
                            alt = NumberFormatter.formatRounded(((PositionSample) trail.elementAt(i)).altitude, 0);
                        }
                        kmlData += NumberFormatter.formatRounded(((PositionSample) trail.elementAt(i)).longitude, 6) + ","
                                + NumberFormatter.formatRounded(((PositionSample) trail.elementAt(i)).latitude, 6) + "," + alt + "\n";
                    }
                }
                kmlData += "</coordinates>\n" + "</LineString>\n" + "</Placemark>\n" + "</Folder>\n";
            }
            kmlData += suffix;
            // On failure the error alert names the folder and no confirmation appears.
            if (!writeFile(kmlFile, kmlData)) {
                Alerts.showKmlError(folder);
                return;
            }
            // The alert's Yes and No return through commandAction with this canvas as listener.
            Alert saved = new Alert("File saved", "Do you want to try opening new KML file created in " + folder + " ?", null, AlertType.CONFIRMATION);
            saved.addCommand(openKmlCommand);
            saved.addCommand(declineKmlCommand);
            saved.setCommandListener(this);
            Alerts.showAfterPending(saved);
        } catch (Exception e) {
            return;
        }
        return;
    }

    /**
     * Returns true only when every step in the try completes. Whatever happens, the stream and the
     * connection are closed in the finally block.
     */
    private static boolean writeFile(String filename, String data) {
        boolean result = false;
        FileConnection fileConn = null;
        OutputStream out = null;
        try {
            fileConn = (FileConnection) Connector.open(("" + filename), Connector.READ_WRITE);
            // An existing file is truncated, so shorter new content leaves none of the old bytes
            // behind.
            if (!fileConn.exists()) {
                fileConn.create();
            } else {
                fileConn.truncate(0);
            }
            out = fileConn.openOutputStream();
            // UTF-8 matches the encoding declared in the KML prefix.
            OutputStreamWriter writer = new OutputStreamWriter(out, "UTF-8");
            writer.write(data);
            writer.flush();
            writer.close();
            out.flush();
            result = true;
        } catch (Exception e) {
            result = false;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (fileConn != null) {
                    fileConn.close();
                }
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Built once and kept. A FOREVER timeout keeps it up until Cancel or until another screen
     * replaces it.
     */
    private Alert getWaitAlert() {
        if (waitAlert == null) {
            waitAlert = new Alert(null, "Waiting for position fix", null, null);
            waitAlert.addCommand(getCancelWaitCommand());
            waitAlert.setCommandListener(this);
            try {
                waitAlert.setIndicator(getWaitGauge());
            } catch (IllegalArgumentException e) {
                // MicroEmulator 2.0.4 refuses every gauge as an indicator; the alert shows without it.
            }
            waitAlert.setTimeout(Alert.FOREVER);
        }
        return waitAlert;
    }

    /**
     * Lazily created and then reused, so commandAction's identity test against the getter's result
     * matches the command on the alert.
     */
    private Command getCancelWaitCommand() {
        if (cancelWaitCommand == null) {
            cancelWaitCommand = new Command("Cancel", Command.CANCEL, 0);
        }
        return cancelWaitCommand;
    }

    private Gauge getWaitGauge() {
        if (waitGauge == null) {
            waitGauge = new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
        }
        return waitGauge;
    }

    /**
     * The no-fix alert offers Yes, which shows the wait alert and requests a position again, and
     * Cancel, which returns to the canvas.
     */
    private Alert getNoFixAlert() {
        if (noFixAlert == null) {
            noFixAlert = new Alert(null, "No position fix, try again?", null, AlertType.INFO);
            noFixAlert.addCommand(getYesNoFixCommand());
            noFixAlert.addCommand(getCancelNoFixCommand());
            noFixAlert.setCommandListener(this);
            noFixAlert.setTimeout(Alert.FOREVER);
        }
        return noFixAlert;
    }

    private Command getCancelNoFixCommand() {
        if (cancelNoFixCommand == null) {
            cancelNoFixCommand = new Command("Cancel", Command.CANCEL, 0);
        }
        return cancelNoFixCommand;
    }

    private Command getYesNoFixCommand() {
        if (yesNoFixCommand == null) {
            yesNoFixCommand = new Command("Yes", Command.OK, 0);
        }
        return yesNoFixCommand;
    }

    /**
     * Shows the no-fix alert with this canvas as the screen to return to.
     */
    public final void showNoFixAlert() {
        UTMmidlet.getDisplay().setCurrent(getNoFixAlert(), this);
    }

    /**
     * Resets maps to the single world tile at index 0 with the bundled image, and shows a warning
     * alert if loading fails.
     */
    public final void loadWorldMap() {
        String error = "";

        try {
            // The old image reference is dropped and collection requested before decoding, so both
            // images need not be in memory at once.
            mapImage = null;
            System.gc();
            mapImage = Image.createImage("/res/world_map.png");
            loadedMapName = "/res/world_map.png";
            maps.removeAllElements();
            maps.addElement(new MapTile("/res/world_map.png", -180, -90, 180, 90));
            // Clearing this makes the next Load map command read mapdata.csv again, since the tile
            // list was just replaced.
            mapDataLoaded = false;
            currentMap = 0;
            ((MapTile) maps.elementAt(currentMap)).setImageSize(mapImage.getWidth(), mapImage.getHeight());
            mapReady = true;
        } catch (IOException e) {
            error = "Error loading world image";
        } catch (OutOfMemoryError oom) {
            error = "Out of memory loading world image";
        } catch (NullPointerException npe) {
            error = "null pointer";
        }
        if (!error.equals("")) {
            Alert alert
                    = new Alert("Load world image", "" + error, null, AlertType.WARNING);
            alert.setTimeout(3000);
            UTMmidlet.getDisplay().setCurrent(alert, this);
        }
    }

    /**
     * Rebuilds maps from mapdata.csv, then appends the blank and world tiles. Problems are
     * reported in a warning alert, and parsing stops at the first malformed record.
     */
    private void loadMapData() {
        String csvFile = null;
        String mapdata = "";
        String error = "";

        maps.removeAllElements();

        try {
            // The memory card setting decides which of the two locations is tried first.
            if (midlet.getUseMapsMemCard()) {
                mapDir = "file:///e:/Images/Maps/";
            } else {
                mapDir = System.getProperty("fileconn.dir.photos") + "Maps/";
            }

            FileConnection fc = null;
            // On the first pass a missing file switches mapDir to the other location for the
            // second pass; finding the file sets i to 2 to end the loop. fc keeps the connection
            // of the last location tried.
            for (int i = 0; i < 2; i++) {
                csvFile = mapDir + "mapdata.csv";
                // The connection to a location without the file is closed before the next is tried.
                if (fc != null) fc.close();
                fc = (FileConnection) Connector.open(csvFile, Connector.READ);
                if (fc.exists()) {
                    i = 2;
                } else {
                    if (midlet.getUseMapsMemCard()) {
                        mapDir = System.getProperty("fileconn.dir.photos") + "Maps/";
                    } else {
                        mapDir = "file:///e:/Images/Maps/";
                    }
                }
            }
            if (fc.exists()) {
                DataInputStream fis = fc.openDataInputStream();
                int i = 0;
                // The first pass sizes the buffer by reading byte by byte until the cast value
                // equals -1.
                byte b = (byte) fis.read();
                while (b != -1) {
                    i = i + 1;
                    b = (byte) fis.read();
                }
                fis.close();
                byte buffer[] = new byte[i];
                fis = fc.openDataInputStream();
                // One read may return only part of the file.
                fis.readFully(buffer);
                fis.close();
                mapdata = new String(buffer);
            } else {
                error = "mapdata.csv not found";
            }
            fc.close();
        } catch (IOException e) {
            mapDataLoaded = false;
            mapdata = "";
            error
                    = "error opening mapdata.csv - not in device, and no memory card fitted?";
        } catch (SecurityException se) {
            error = "why answer no?";
            mapDataLoaded = false;
            mapdata = "";
        }
        // Each record is name,west,south,east,north. Example: "peaks.png,6.5,45.5,7.5,46.2"
        // followed by a newline becomes a tile west 6.5, south 45.5, east 7.5, north 46.2.
        if (!mapdata.equals("")) {
            int start = 0;
            int stop = 0;
            while (stop != -1) {
                try {
                    stop = mapdata.indexOf(',', start);
                    if (stop != -1) {
                        String mapname = mapdata.substring(start, stop);
                        start = stop + 1;
                        stop = mapdata.indexOf(',', start);
                        double west = Double.valueOf(mapdata.substring(start, stop)).doubleValue();
                        start = stop + 1;
                        stop = mapdata.indexOf(',', start);
                        double south = Double.valueOf(mapdata.substring(start, stop)).doubleValue();
                        start = stop + 1;
                        stop = mapdata.indexOf(',', start);
                        double east = Double.valueOf(mapdata.substring(start, stop)).doubleValue();
                        start = stop + 1;
                        // The north field ends at a newline, or at the end of the text for a last
                        // line without one.
                        stop = mapdata.indexOf('\n', start);
                        if (stop == -1) {
                            stop = mapdata.length();
                        }
                        double north = Double.valueOf(mapdata.substring(start, stop)).doubleValue();
                        maps.addElement(new MapTile(mapname, west, south, east, north));
                        mapDataLoaded = true;
                        // start moves past the newline; after a final newline it equals the text
                        // length, the next comma search returns -1 and the loop ends.
                        start = stop + 1;
                    }
                } catch (Exception me) {
                    error = "possible incorrect format:" + csvFile;
                    stop = -1;
                }
            }
        }
        // Always appended last, so the blank tile sits at size()-2 and the world tile at size()-1
        // whatever the CSV held.
        maps.addElement(new MapTile("/res/blank_map.png", -180, -90, 180, 90));
        maps.addElement(new MapTile("/res/world_map.png", -180, -90, 180, 90));

        if (!error.equals("")) {
            Alert alert
                    = new Alert("Load map data", "" + error, null, AlertType.WARNING);
            alert.setTimeout(5000);
            Alerts.showAfterPending(alert);
        }
    }

    /**
     * Loads the named image, or the tile chosen for the current position when file is empty, into
     * mapImage and sizes the tile at currentMap. Callers must set currentMap to the matching tile
     * first, or let findMapName do it. On failure it clears mapImage and shows a warning alert.
     */
    public final boolean loadMap(String file) {
        boolean result = false;
        String error = "";
        // A position is required even when a file name is given.
        if (position != null) {
            double coords[]
                    = new double[]{position.getLatitude(), position.getLongitude()};
            String fn = null;
            if (file.equals("")) {
                fn = findMapName(coords[0], coords[1]);
            } else {
                fn = file;
            }
            // An empty name means no tile matched; currentMap -1 means the world map has not
            // loaded yet.
            if (!fn.equals("") && (currentMap != -1)) {
                // The image already in memory is reused without decoding it again.
                if (loadedMapName.equals(fn)) {
                    try {
                        result = true;
                    } catch (Exception e) {
                        error = "Problem loading stored image";
                        result = false;
                    }
                } else if (fn.equals("/res/world_map.png")) {
                    try {
                        mapImage = null;
                        System.gc();
                        mapImage = Image.createImage("/res/world_map.png");
                        loadedMapName = "/res/world_map.png";
                        result = true;
                    } catch (IOException e) {
                        error = "Problem loading resource image file";
                        result = false;
                    }
                } else if (fn.equals("/res/blank_map.png")) {
                    try {
                        mapImage = null;
                        System.gc();
                        mapImage = Image.createImage("/res/blank_map.png");
                        loadedMapName = "/res/blank_map.png";
                        result = true;
                    } catch (IOException e) {
                        error = "Problem loading blank map image file";
                        result = false;
                    }
                }
                // Any other name is a file URL read through FileConnection.
                if ((result == false) && (!fn.equals("/res/world_map.png")) && (!fn.equals("/res/blank_map.png"))) {
                    FileConnection fc = null;
                    try {
                        fc = (FileConnection) Connector.open(fn, Connector.READ);
                        if (fc.exists()) {
                            // The previous image is released before decoding, as in loadWorldMap.
                            mapStream = fc.openDataInputStream();
                            mapImage = null;
                            System.gc();
                            mapImage = Image.createImage(mapStream);
                            loadedMapName = fn;
                            mapStream.close();
                            mapStream = null;
                            fc.close();
                            result = true;
                        } else {
                            error = "Did not find the file: " + fn;
                            result = false;
                        }
                    } catch (IOException e) {
                        error = "IOException when trying to open the map file: " + fn;
                        result = false;
                    } catch (SecurityException se) {
                        error = "Going back to default world map";
                        result = false;
                    } catch (OutOfMemoryError oom) {
                        error = "Out of memory - trying to open: " + fn + " - try using a smaller sized map image";
                        result = false;
                    } catch (NullPointerException ne) {
                        error = "data stream, opened from file, contained null";
                        result = false;
                    } finally {
                        // Whatever the outcome, the map file's stream and connection are released.
                        try {
                            if (mapStream != null) mapStream.close();
                            if (fc != null) fc.close();
                        } catch (IOException e) {
                        }
                    }
                }
            } else {
                error = "No suitable map found for this location";
                result = false;
            }
        } else {
            error = "Coordinate data is null";
            result = false;
        }
        // When mapdata.csv was never parsed, that message replaces the specific error.
        if (!result) {
            if (!mapDataLoaded) {
                error = "Problem loading mapdata.csv";
            }
            // A null image makes view 2 show its "Location outside" message rather than a stale
            // map.
            mapImage = null;
            Alert alert
                    = new Alert("Load a Map", "" + error, null, AlertType.WARNING);
            alert.setTimeout(5000);
            Alerts.showAfterPending(alert);
        } else {
            ((MapTile) maps.elementAt(currentMap)).setImageSize(mapImage.getWidth(), mapImage.getHeight());
        }
        return result;
    }

    /**
     * Takes latitude first but passes longitude first to setPosition. Returns "" when the tile
     * list is not ready.
     */
    private String findMapName(double lt, double ln) {
        String fn = "";
        if ((mapDataLoaded) || (loadedMapName.equals("/res/world_map.png"))
                || (loadedMapName.equals("/res/blank_map.png"))) {
            for (int i = 0; i < maps.size(); i++) {
                // The first tile in list order whose bounds contain the point wins. The blank tile
                // at size()-2 matches whatever the point, so it is the fallback when no CSV tile
                // does. With only the world tile present, its whole-globe bounds match instead.
                if (((MapTile) maps.elementAt(i)).setPosition(ln, lt) || (i == (maps.size() - 2))) {
                    String dir = mapDir;
                    // Bundled images keep their resource path; CSV tiles are joined to mapDir.
                    if (((MapTile) maps.elementAt(i)).fileName.equals("/res/world_map.png")) {
                        fn = "/res/world_map.png";
                    } else if (((MapTile) maps.elementAt(i)).fileName.equals("/res/blank_map.png")) {
                        fn = "/res/blank_map.png";
                    } else {
                        fn = dir + ((MapTile) maps.elementAt(i)).fileName;
                    }
                    // setPosition on this tile has just run, so setAnchor measures the landmark
                    // from the current position.
                    landmarkOnMap = false;
                    if (tracker.proximityAlarm.hasName()) {
                        if (((MapTile) maps.elementAt(i)).setAnchor(tracker.proximityAlarm.longitude,
                                tracker.proximityAlarm.latitude)) {
                            landmarkOnMap = true;
                        }
                    }
                    currentMap = i;
                    // Ends the loop at the first match.
                    i = maps.size();
                }
            }
        }
        return fn;
    }

    /**
     * Taps in the top two thirds change the view: the left third moves back, the right third moves
     * forward, and the middle does nothing. Taps in the bottom third are left to pointerReleased.
     */
    public final void pointerPressed(int x, int y) {
        if (y > ((getHeight() * 2) / 3)) {
            return;
        }
        int v = midlet.getMainView();
        if (x < (getWidth() / 3)) {
            v--;
        } else if (x > ((getWidth() * 2) / 3)) {
            v++;
        } else {
            return;
        }
        // Views wrap within 0 to 2; moving back from 0 gives 2.
        if (v > 2) {
            v = 0;
        } else if (v < 0) {
            v = 2;
        }
        midlet.setMainView(v);
        if (feedback != null) {
            feedback.directFeedback(1);
        }
        repaint();
    }

    /**
     * A release in the bottom third toggles full-screen mode and repaints.
     */
    public final void pointerReleased(int x, int y) {
        if (y > ((getHeight() * 2) / 3)) {
            midlet.toggleFullScreenViews();
            if (feedback != null) {
                feedback.directFeedback(1);
            }
            repaint();
            return;
        }
    }

    /**
     * Handles the number keys and LEFT and RIGHT. Each action sets its keyFlags bit and is ignored
     * until the next paint clears the flags.
     */
    public final void keyPressed(int keyCode) {
        // While not tracking, only the keys that toggle tracking (0, 7), request a position (*, #)
        // or change the view (8, 9, LEFT, RIGHT) work; 2 and 5 are ignored.
        if ((!tracker.listening) && (keyCode != KEY_NUM0)
                && (keyCode != KEY_NUM7) && (keyCode != KEY_POUND)
                && (keyCode != KEY_STAR) && (keyCode != KEY_NUM8)
                && (getGameAction(keyCode) != LEFT) && (getGameAction(keyCode) != RIGHT)
                && (keyCode != KEY_NUM9)) {
            return;
        }
        // View keys (LEFT, RIGHT, 8, 9) change the view only when no change is pending. Once
        // FLAG_VIEW is set they fall into this branch, match none of its cases and are
        // ignored.
        if (((getGameAction(keyCode) != LEFT) && (getGameAction(keyCode) != RIGHT)
                && (keyCode != KEY_NUM8) && (keyCode != KEY_NUM9))
                || ((keyFlags & FLAG_VIEW) == FLAG_VIEW)) {
            // Key 2 inverts midlet's HDave setting, which decides whether the views show the
            // trail-derived heading or the GPS course.
            if (keyCode == KEY_NUM2) {
                if ((keyFlags & FLAG_HDAVE) != FLAG_HDAVE) {
                    if (midlet.getHDave()) {
                        midlet.setHDave(false);
                    } else {
                        midlet.setHDave(true);
                    }
                    keyFlags |= FLAG_HDAVE;
                    return;
                }
            } else if (keyCode == KEY_NUM5) {
                // Key 5 acts only when a landmark is named; otherwise it sets no flag.
                if ((keyFlags & FLAG_PROXIMITY) != FLAG_PROXIMITY) {
                    if (tracker.proximityAlarm.hasName()) {
                        if (tracker.proximityAlarm.isProxAlarmSet()) {
                            tracker.proximityAlarm.disableAlarm();
                        } else {
                            // When the timeout alarm setting is on, enabling the alarm also shows
                            // a short notice.
                            if (midlet.getTimeoutAlarmFlag()) {
                                Alert timeoutAlarm
                                        = new Alert("Proximity alarm", "Timeout alarm silenced until near", null, AlertType.INFO);
                                timeoutAlarm.setTimeout(3000);
                                UTMmidlet.getDisplay().setCurrent(timeoutAlarm, this);
                            }
                            tracker.proximityAlarm.enableAlarm();
                        }
                        keyFlags |= FLAG_PROXIMITY;
                        return;
                    }
                }
            } else if ((keyCode == KEY_NUM0) || (keyCode == KEY_NUM7)) {
                // Keys 0 and 7 start or stop tracking, or show the wait message while a position
                // request is running.
                if ((keyFlags & FLAG_TOGGLE) != FLAG_TOGGLE) {
                    if (tracker.fetching) {
                        Alerts.showWaitMessage();
                    } else {
                        if (tracker.listening) {
                            tracker.stopListening();
                        } else {
                            tracker.startListening();
                        }
                    }
                    keyFlags |= FLAG_TOGGLE;
                    return;
                }
            } else if (keyCode == KEY_STAR) {
                if ((keyFlags & FLAG_LAST_KNOWN) != FLAG_LAST_KNOWN) {
                    if (tracker.fetching) {
                        Alerts.showWaitMessage();
                    } else {
                        tracker.requestFix(false);
                    }
                    keyFlags |= FLAG_LAST_KNOWN;
                    return;
                }
            } else if (keyCode == KEY_POUND) {
                // Key # requests a current position only when not tracking, showing the wait alert
                // first; the flag is set either way.
                if ((keyFlags & FLAG_CURRENT) != FLAG_CURRENT) {
                    if (!tracker.listening) {
                        UTMmidlet.getDisplay().setCurrent(getWaitAlert(), this);
                        tracker.requestFix(true);
                    }
                    keyFlags |= FLAG_CURRENT;
                }
            }
            return;
        }
        // RIGHT, 8 and 9 move to the next view and LEFT to the previous one, wrapping within 0 to
        // 2.
        int v = midlet.getMainView();
        if ((getGameAction(keyCode) == RIGHT) || (keyCode == KEY_NUM8)
                || (keyCode == KEY_NUM9)) {
            v++;
        } else {
            v--;
        }
        if (v > 2) {
            v = 0;
        } else if (v < 0) {
            v = 2;
        }
        midlet.setMainView(v);
        keyFlags |= FLAG_VIEW;
        repaint();
    }

    /**
     * Passing false re-arms announceFix, so the next update that has a position fix plays the
     * confirmation sound.
     */
    public final void setStatusText(String s, boolean b) {
        statusText = s;
        if (!b) {
            announceFix = true;
        }
    }

    /**
     * Called with each location result. It stores the position (only when non-null) along with
     * speed, time and fix state. It parses NMEA for the satellite text and the horizontal DOP,
     * compared against 8, filters the GPS course into lastHeading, and updates the trail and its
     * derived heading (averageCourse, headingSpread, trailStats).
     */
    public final void updatePosition(QualifiedCoordinates coords, float speed, float course, long time, boolean fix, String nmea) {
        // The sound plays at most once per arming, and only if that first update has a fix; the
        // flag is cleared either way.
        if (announceFix) {
            if ((isShown()) || (soundEnabled)) {
                if (fix) {
                    AlertType.CONFIRMATION.playSound(UTMmidlet.getDisplay());
                }
            }
            announceFix = false;
        }
        // An update without coordinates keeps the previous position, but still overwrites speed,
        // time and fix state.
        if (coords != null) {
            position = coords;
        }
        this.speed = speed;
        this.timestamp = time;
        this.hasFix = fix;
        int nmeaLen;

        satellites = null;
        hdop = Float.NaN;
        dopRating = null;
        // NMEA is parsed only while the canvas is shown, so these values stay cleared otherwise.
        if ((nmea != null) && (isShown())) {
            DopRating dop = new DopRating();
            nmeaLen = nmea.length();
            int p = 0;
            do {
                String line = "";
                // Collects one newline-terminated line from position p.
                while ((p < nmeaLen) && (nmea.charAt(p) != '\n')) {
                    line += nmea.charAt(p);
                    p++;
                }
                // Steps past the newline.
                p++;
                try {
                    // Stops at the first line for which NmeaParser returns 1; parse errors on
                    // other lines are ignored.
                    if (NmeaParser.parse(line, dop) == 1) {
                        satellites = dop.satellites;
                        // The heading filter and the trail flags below reject an HDOP above 8.
                        hdop = Float.valueOf(dop.hdop).floatValue();
                        dopRating = DopRating.describeDop(hdop);
                        p = nmeaLen;
                    }
                } catch (Exception ne) {
                }
            } while (p < nmeaLen);
        }
        double diff;
        headingSet = false;
        // A course is considered only when the canvas is shown and speed is above 1.8 km/h (0.5
        // m/s). Horizontal accuracy must be known and at most 80 m, and HDOP must be unknown or at
        // most 8.
        if (!Float.isNaN(course)) {
            if (coords != null) {
                if (isShown()) {
                    if (!Float.isNaN(speed)) {
                        if (speed * 3.6 > 1.8f) {
                            if (!Float.isNaN(coords.getHorizontalAccuracy())) {
                                if (coords.getHorizontalAccuracy() <= 80.0f) {
                                    if ((Float.isNaN(hdop)) || (hdop <= 8.0f)) {
                                        // The difference is taken the short way round: a course of
                                        // 350 after 10 gives 340, folded to 20, which is under 35
                                        // and is accepted.
                                        diff = Math.abs(course - prevCourse);
                                        if (diff > 180) {
                                            diff = 360 - diff;
                                        }
                                        if (diff < 35) {
                                            lastHeading = course;
                                            headingSet = true;
                                            headingHeld = false;
                                        }
                                        // Updated even when the course is rejected, so after a
                                        // jump from 10 to 100 a following course of 105 is
                                        // accepted.
                                        prevCourse = course;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        if (coords != null) {
            // trailStats is rebuilt on every update that has coordinates. Poor accuracy means 80 m
            // or worse, unknown accuracy, or an HDOP over 8. Slow means under 1.8 km/h or unknown
            // speed. headingValid and the view colouring read these flags.
            trailStats.reset();
            // t is taken before any sample is added. Since adding also removes slot 0, the size
            // stays t and the new sample ends at t-1.
            int t = trail.size();

            if (!Float.isNaN(speed)) {
                if (speed * 3.6 < 1.8f) {
                    trailStats.setSlow();
                }
            } else {
                trailStats.setSlow();
            }
            if (!hasFix) {
                trailStats.setNoFix();
            }
            if (!Float.isNaN(coords.getHorizontalAccuracy())) {
                if (coords.getHorizontalAccuracy() >= 80.0f) {
                    trailStats.setPoorAccuracy();
                }
            } else {
                trailStats.setPoorAccuracy();
            }
            if (!Float.isNaN(hdop)) {
                if (hdop > 8.0f) {
                    trailStats.setPoorAccuracy();
                }
            }
            // An index outside the vector here is caught below and turned into the analysis error
            // flag.
            try {
                GeoPoint from;
                GeoPoint to
                        = new GeoPoint(coords.getLatitude(), coords.getLongitude());
                double dist = 0.0;
                double angle1 = 0.0;
                int angleCount = 0;
                double angle2 = 0.0;
                // Covers the ten newest slots, t-1 down to t-10. With 120 slots that is 119 down
                // to 110.
                for (int i = t - 1; i >= t - 7 - 3; i--) {
                    if (trail.elementAt(i) != null) {
                        // A sample with the same start time as this update is the same fix again
                        // and is not measured against itself.
                        if (((PositionSample) trail.elementAt(i)).startTime != time) {
                            from
                                    = new GeoPoint(((PositionSample) trail.elementAt(i)).latitude,
                                            ((PositionSample) trail.elementAt(i)).longitude);
                            dist = from.distanceTo(to);
                            // The older sample receives the bearing from it to the new fix and the
                            // distance between them, in kilometres: thresholds such as 0.001 and
                            // 0.005 apply to it, and the compass view multiplies it by 1000 to label
                            // metres.
                            double bearing = from.bearingTo(to);
                            ((PositionSample) trail.elementAt(i)).bearing = bearing;
                            ((PositionSample) trail.elementAt(i)).distance = dist;
                            ((PositionSample) trail.elementAt(i)).endTime = time;
                            // A distance under 0.001 from any of these samples sets stationary.
                            if (dist < 0.001f) {
                                trailStats.setStationary();
                            }
                            // The angleCount == 1 test comes before the angleCount == 0 test, so
                            // the sample that supplies angle1 cannot also supply angle2. angle2
                            // needs a sample more than 10 m away (0.01 km); angle1 needs one more
                            // than 5 m away.
                            if (angleCount == 1) {
                                if (dist > 0.01) {
                                    angle2 = bearing;
                                    angleCount++;
                                }
                            }
                            if (angleCount == 0) {
                                if (dist > 0.005) {
                                    angle1 = bearing;
                                    angleCount++;
                                    // Only the sample that supplies angle1 is tested for age. If
                                    // it is older than 10 seconds, stale bearing is set.
                                    if (((PositionSample) trail.elementAt(i)).elapsedSeconds() > 10) {
                                        trailStats.setStaleBearing();
                                    }
                                }
                            }
                        }
                    }
                }

                // With no usable bearing, averageCourse keeps lastCourse and no bearing is set;
                // the views then show "calculating...". With one bearing it uses angle1 and sets
                // one bearing. With two it averages them and sets bearings differ when they differ
                // by more than 10 degrees.
                averageCourse = 0.0;
                if (angleCount == 0) {
                    averageCourse = lastCourse;
                    trailStats.setNoBearing();
                } else if (angleCount == 1) {
                    averageCourse = angle1;
                    trailStats.setOneBearing();
                } else if (angleCount == 2) {
                    // Both angles come from NumberFormatter, which averages them and measures
                    // their difference as angles.
                    averageCourse = NumberFormatter.averageAngle(angle1, angle2);
                    diff = NumberFormatter.angleDifference(angle1, angle2);
                    if (diff > 10) {
                        trailStats.setBearingsDiffer();
                    }
                }

                // Spread over the eight newest slots that lie more than 0.001 from the new fix.
                // Each adds half its angle difference from averageCourse, and the sum is divided
                // by the count. Above 10 degrees it sets bearings differ. The "±" figure in the views shows
                // this value.
                headingSpread = 0.0;
                int samples = 0;
                // The eight newest slots, t-1 down to t-8, whose distances were just updated by
                // the loop above.
                for (int i = t - 1; i >= t - 7 - 1; i--) {
                    if (trail.elementAt(i) != null) {
                        if (((PositionSample) trail.elementAt(i)).startTime != time) {
                            if (((PositionSample) trail.elementAt(i)).distance > 0.001) {
                                try {
                                    // Example: averageCourse 90 with two samples, each 10 degrees
                                    // away as NumberFormatter measures it, gives (5 + 5) / 2 = 5.
                                    headingSpread
                                            += NumberFormatter.angleDifference(averageCourse, ((PositionSample) trail.
                                                            elementAt(i)).bearing) / 2.0;
                                    samples++;
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                }
                if (samples != 0) {
                    headingSpread = headingSpread / samples;
                }
                if (headingSpread > 10) {
                    trailStats.setBearingsDiffer();
                }
                // lastCourse only takes a heading from an update that raised no flag.
                if (trailStats.isEmpty()) {
                    lastCourse = (float) averageCourse;
                }
                // A sample is stored only with good accuracy, a non-zero time and a fix. It must
                // also be moving, or the trail must be empty at the newest slot, or the newest
                // sample more than 50 m away, or the tracker without speed and course support.
                // Example: at 1 km/h, which counts as slow, a new sample is stored once the newest
                // one is more than 50 m behind.
                if (!trailStats.isPoorAccuracy() && (time != 0) && hasFix
                        && ((trail.elementAt(t - 1) == null) || !trailStats.isSlow()
                        || (((PositionSample) trail.elementAt(t - 1)).distance > 0.05)
                        || !tracker.speedCourseSupported)) {
                    // Adding at the end and removing slot 0 keeps the trail at its fixed length.
                    trail.addElement(new PositionSample(this, coords.getLatitude(), coords.getLongitude(),
                            time, coords.getHorizontalAccuracy(), coords.getAltitude()));
                    trail.removeElementAt(0);
                    trailStats.setSampleAdded();
                }

                // drop a sample that adds nothing to its neighbour in distance and bearing
                int checkPos = t - 7 - 2;
                // With 120 slots this compares slots 111 and 110. The newer one is dropped when
                // their distances to the new fix differ by under 25 m and their bearings by under
                // 5 degrees.
                if (trail.elementAt(checkPos) != null) {
                    if (trail.elementAt(checkPos - 1) != null) {
                        diff = Math.abs(((PositionSample) trail.elementAt(checkPos)).distance
                                - ((PositionSample) trail.elementAt(checkPos - 1)).distance);
                        if (diff < 0.025) {
                            diff = Math.abs(((PositionSample) trail.elementAt(checkPos)).bearing
                                    - ((PositionSample) trail.elementAt(checkPos - 1)).bearing);
                            if (diff > 180) {
                                diff = 360 - diff;
                            }
                            if (diff < 5) {
                                trail.removeElementAt(checkPos);
                                // The null inserted at slot 0 keeps the length and the positions
                                // of the newer samples.
                                trail.insertElementAt(null, 0);
                            }
                        }
                    }
                }

                // thin out older samples taken less than 30 seconds apart
                checkPos = t - 7 - 21;
                // With 120 slots this compares slots 92 and 91 and drops 92 when they started
                // under 30 seconds apart, so the older part of the trail keeps samples at least
                // that far apart.
                if (trail.elementAt(checkPos) != null) {
                    if (trail.elementAt(checkPos - 1) != null) {
                        long duration
                                = ((PositionSample) trail.elementAt(checkPos)).startTime
                                - ((PositionSample) trail.elementAt(checkPos - 1)).startTime;
                        if (duration < 30000) {
                            trail.removeElementAt(checkPos);
                            trail.insertElementAt(null, 0);
                        }
                    }
                }

                // The least-squares heading is computed only while the canvas is shown.
                if (isShown()) {
                    int end = trail.size() - 1;
                    // start is size()-6. It is moved forward past empty slots, so the line is
                    // fitted to the newest samples from there to the end.
                    int start = trail.size() - 7 + 2 - 1;
                    while ((trail.elementAt(start) == null) && (start < end)) {
                        start++;
                    }
                    if (trail.elementAt(start) != null) {
                        if ((midlet.getLeastSquaresFlag()) && (start != end)) {
                            // least squares line through the recent samples
                            int count = 0;
                            double x = 0;
                            double sumX = 0;
                            double sumY = 0;
                            double sumXX = 0;
                            double sumXY = 0;
                            // Iterates newest to oldest, so x finishes as the longitude of the
                            // oldest sample used.
                            for (int i = end; i >= start; i--) {
                                x = ((PositionSample) trail.elementAt(i)).longitude;
                                double y = ((PositionSample) trail.elementAt(i)).latitude;
                                sumX += x;
                                sumY += y;
                                sumXX += x * x;
                                sumXY += x * y;
                                count++;
                            }
                            // The number of samples after start, which decides below whether the
                            // target point is taken from the new sample or the one before it.
                            trailStats.spare = trail.size() - start - 1;
                            double meanX = sumX / count;
                            double meanY = sumY / count;
                            // The usual least-squares slope and intercept of latitude on
                            // longitude.
                            double alpha = (sumXY - sumX * meanY) / (sumXX - sumX * meanX);
                            double beta = meanY - alpha * meanX;
                            GeoPoint A
                                    = new GeoPoint(alpha * x + beta, x);
                            double newpoint = coords.getLongitude();
                            // With more than two newer samples and a fix, the target is taken at
                            // the second newest sample's longitude instead of the new one's.
                            if ((trailStats.spare > 2) && hasFix) {
                                newpoint = ((PositionSample) trail.elementAt(trail.size() - 2)).longitude;
                            }
                            averageCourse = A.bearingTo(new GeoPoint(alpha * newpoint + beta, newpoint));
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception in the trail analysis keeps the heading at lastCourse and sets
                // analysis error, so headingValid turns false. This includes an index outside the vector.
                trailStats.setAnalysisError();
                averageCourse = lastCourse;
            }
            // The heading is valid only when the update raised no flag at all.
            if (trailStats.isEmpty()) {
                headingValid = true;
            } else {
                headingValid = false;
            }
        }
    }

    /**
     * Requires a position to have been received.
     */
    public final float getAltitude() {
        return position.getAltitude();
    }

    /**
     * Rotates (x, y) by a radians in screen coordinates, where y grows downward, truncating to
     * int. Example: a = π/2 turns (0, -r) into (-r, 0), so a point above the centre moves to its
     * left. The compass uses this to put north on the left when heading east.
     */
    private static int[] rotatePoint(double a, int x, int y) {
        int[] p = new int[2];
        p[0] = (int) ((Math.cos(a) * x) + (Math.sin(a) * y));
        p[1] = (int) ((-Math.sin(a) * x) + (Math.cos(a) * y));
        return p;
    }

    /**
     * Returns "position: " for 0 or for bits that match none of the tests. The bit tested first
     * wins.
     */
    private static String positionMethodLabel(int method) {
        String s = "position: ";
        if (method != 0) {
            if ((method & 0x1) == 1) {
                if ((method & 0x40000) == 0x40000) {
                    s = "A-GPS: ";
                } else {
                    s = "GPS: ";
                }
            } else if ((method & 0x8) == 8) {
                s = "CellID: ";
            } else if ((method & 0x2) == 2) {
                s = "E-OTD: ";
            }
        }
        return s;
    }

    /**
     * Syncs the command set with tracking state and the current view, and updates the alarm
     * command and the landmark ETA. It then draws view 0, 1 or 2 when shown. It always clears
     * keyFlags at the end, shown or not, which re-enables the key actions.
     */
    public final void paint(Graphics g) {
        int mode = midlet.getMainView();
        // The tracking commands follow tracker.listening on every repaint, whatever changed it.
        if (!tracker.listening) {
            removeCommand(goOfflineCommand);
            addCommand(lastKnownCommand);
            addCommand(getPositionCommand);
            addCommand(goOnlineCommand);
        } else {
            removeCommand(goOnlineCommand);
            removeCommand(getPositionCommand);
            removeCommand(lastKnownCommand);
            addCommand(goOfflineCommand);
        }
        // View-specific commands are removed here and added back by the branch for the current
        // view.
        removeCommand(loadMapCommand);
        removeCommand(clearMapCommand);
        if ((!midlet.getCompassTrailFlag()) || (!midlet.getMapTrailFlag())) {
            removeCommand(clearTrailCommand);
            removeCommand(clearVisibleCommand);
        }
        if (mode != 0) {
            removeCommand(sendCommand);
            removeCommand(coordSettingsCommand);
        }
        if (mode != 1) {
            removeCommand(headingSettingsCommand);
        }
        if (mode != 2) {
            removeCommand(mapSettingsCommand);
        }
        // Disable proximity alarm is offered only while the alarm is set and the tracker reports
        // approaching.
        removeCommand(disableAlarmCommand);
        if (tracker.proximityAlarm.hasName()) {
            if ((tracker.proximityAlarm.isProxAlarmSet()) && (tracker.proximityAlarm.approaching)) {
                addCommand(disableAlarmCommand);
            }
            // ETA is extrapolated from the sample seven slots from the end. Example: that sample
            // is 60 s old, the landmark was 1.2 km from it and is 1.0 km now. portion = 1.0 / 0.2
            // = 5, so the estimate is 300000 ms. Moving away makes it negative, and views show it
            // only when positive.
            int p = trail.size() - 7;
            if (trail.elementAt(p) != null) {
                double now = tracker.proximityAlarm.distanceFrom(position.getLatitude(),
                        position.getLongitude());
                double src = tracker.proximityAlarm.distanceFrom(((PositionSample) trail.
                        elementAt(p)).latitude, ((PositionSample) trail.elementAt(p)).longitude);
                long startTime = ((PositionSample) trail.elementAt(p)).startTime;
                double portion = now / (src - now);
                etaToLandmark = (long) ((timestamp - startTime) * portion);
            } else {
                etaToLandmark = -1;
            }
        } else if (midlet.getTimeoutAlarmFlag()) {
            tracker.proximityAlarm.disableAlarm();
        }

        if (isShown()) {
            if (midlet.getFullScreenViews()) {
                setFullScreenMode(true);
            } else {
                setFullScreenMode(false);
            }
            int width = getWidth();
            int height = getHeight();
            int cx = width / 2;
            int cy = height / 2;
            Calendar myCal = Calendar.getInstance();
            TimeZone myTZ = myCal.getTimeZone();
            // The zone offset in hours; subtracting it turns local Julian days and the local hour
            // into their UT counterparts.
            double myTimeZone = (double) myTZ.getRawOffset() / 3600000;
            double myJd = JulianDate.julianDay(myCal);
            double myKjd = myJd - myTimeZone / 24;
            double myKmjd2 = JulianDate.modifiedJulianDay(myCal) - myTimeZone / 24;
            // Can fall outside 0 to 24: 01:30 local at an offset of +2 gives -0.5.
            double myTLT = myCal.get(Calendar.HOUR_OF_DAY) + myCal.get(Calendar.MINUTE) / 60.0 - myTimeZone;
            double myKJD2 = MoonSunCalc.julianDayAt(myCal.get(Calendar.YEAR), myCal.get(Calendar.MONTH) + 1,
                    myCal.get(Calendar.DAY_OF_MONTH), myTLT);
            MoonSunCalc.sunPosition(position.getLatitude(), position.getLongitude(), myTLT, myKJD2);
            MoonSunCalc.moonPosition(position.getLatitude(), position.getLongitude(), myKjd);
            double myFraction = MoonSunCalc.moonFraction();
            String myStage = MoonSunCalc.moonPhaseName();
            boolean myIsWax = MoonSunCalc.isWaxing();
            double myAz = MoonSunCalc.moonAzimuth;
            double myAlt = MoonSunCalc.moonAltitude;
            int textColor = 13260;
            int invalidColor = 11523312;
            int backgroundColor = 16777215;
            // The night theme swaps the three colours once the sun is more than 3 degrees below
            // the horizon.
            if ((MoonSunCalc.sunAltitude < -3) && (midlet.getNightColorThemeFlag())) {
                textColor = 11523312;
                invalidColor = 14736330;
                backgroundColor = 131643;
            }
            // View 0: one text row per selected item, with a status or coordinate row first.
            if (mode == 0) {
                addCommand(sendCommand);
                addCommand(coordSettingsCommand);
                removeCommand(clearVisibleCommand);
                removeCommand(clearTrailCommand);
                // One row is counted for the status or latitude/longitude line, plus one per
                // selected item.
                int lines = 1;
                for (int j = 0; j < midlet.selected.length; j++) {
                    if (midlet.selected[j]) {
                        lines++;
                    }
                }
                // The font drops from large to medium to small while the rows do not fit. Example:
                // 12 rows at 30 pixels need 360 and will not fit a 320-pixel screen, so medium is
                // tried.
                Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
                g.setFont(f);
                int lineHeight = f.getHeight();
                if ((lines * lineHeight) > height) {
                    f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
                    g.setFont(f);
                    lineHeight = f.getHeight();
                }
                if ((lines * lineHeight) > height) {
                    f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                    g.setFont(f);
                    lineHeight = f.getHeight();
                }

                int line = 0;

                positionText = "";
                lineText = "";
                g.setColor(backgroundColor);
                g.fillRect(0, 0, width, height);
                // The method label is right-aligned to the centre and the status left-aligned from
                // it, in a different colour when not tracking.
                if (!statusText.equals("")) {
                    g.setColor(13538848);
                    if (!tracker.listening) {
                        g.setColor(13382400);
                    }
                    g.drawString("" + positionMethodLabel(positionMethod), cx
                            - f.stringWidth("" + positionMethodLabel(positionMethod)), lineHeight * line, Graphics.LEFT | Graphics.TOP);
                    g.drawString("" + statusText, cx, lineHeight * (line++), Graphics.LEFT | Graphics.TOP);
                }
                g.setColor(textColor);
                if (position != null) {
                    double lt = position.getLatitude();
                    double ln = position.getLongitude();
                    float al = position.getAltitude();
                    float ha = position.getHorizontalAccuracy();
                    float va = position.getVerticalAccuracy();
                    float kmph = speed * 3.6f;

                    // Coordinates take the first row only when there is no status text. On a
                    // screen too narrow for it, the "Lat Lon:" label is dropped.
                    if (statusText.equals("")) {
                        g.setColor(4498716);
                        lineText = "Lat Lon: " + NumberFormatter.formatRounded(lt, 4) + " " + NumberFormatter.formatRounded(ln, 4);
                        positionText += "" + lineText + "";
                        int textWidth = f.stringWidth(lineText);
                        if (textWidth > width) {
                            lineText = "" + NumberFormatter.formatRounded(lt, 4) + " " + NumberFormatter.formatRounded(ln, 4);
                        }
                        g.drawString(lineText, cx - (f.stringWidth(lineText) / 2), lineHeight * line++, Graphics.LEFT | Graphics.TOP);
                        g.setColor(textColor);
                    } else {
                        positionText += "" + statusText + "";
                    }

                    if (midlet.selected[0]) {
                        lineText = new GeoPoint(lt, ln).formatDms(0);
                        g.drawString(lineText, cx - f.stringWidth(lineText) / 2, lineHeight * line++, Graphics.LEFT | Graphics.TOP);
                        positionText += " | " + lineText + "";
                    }
                    if (midlet.selected[1]) {
                        GeoPoint point = new GeoPoint(lt, ln);
                        lineText = point.formatDms(0);
                        // Only the toDmsString form is shown; the formatDms result is replaced.
                        lineText = point.toDmsString();
                        g.drawString(lineText, cx - f.stringWidth(lineText) / 2, lineHeight * line++, Graphics.LEFT | Graphics.TOP);
                        positionText += " | " + lineText;
                    }
                    // UTM is computed only between latitudes -80 and 84; outside, "not in grid" is
                    // shown.
                    if (midlet.selected[2]) {
                        lineText = "UTM: not in grid";
                        if ((lt >= -80) && (lt <= 84)) {
                            GeoPoint point = new GeoPoint(lt, ln);
                            UtmCoordinate utm = point.toUtm();
                            lineText = "UTM:" + utm.toString();
                        }
                        g.drawString(lineText, cx - f.stringWidth(lineText) / 2, lineHeight * line++, Graphics.LEFT | Graphics.TOP);
                        positionText += " | " + lineText;
                    }
                    // Shows kilometre squares plus the remainder in millimetres at 25 m per mm.
                    // Example: easting 345678 gives square 345, and 678 / 25 = 27.12, shown as
                    // 27mm.
                    if (midlet.selected[3]) {
                        lineText = "UTM map: not in grid";
                        if ((lt >= -80) && (lt <= 84)) {
                            GeoPoint point = new GeoPoint(lt, ln);
                            UtmCoordinate utm = point.toUtm();
                            utmEasting = utm.easting;
                            utmNorthing = utm.northing;
                            int iEasting = (int) Math.floor(utmEasting / 1000);
                            double mmEasting = (utmEasting - iEasting * 1000.0) / 25.0;
                            int iNorthing = (int) Math.floor(utmNorthing / 1000);
                            double mmNorthing = (utmNorthing - iNorthing * 1000.0) / 25.0;
                            String texEasting = NumberFormatter.padInteger("" + iEasting, 3);
                            String texNorthing = NumberFormatter.padInteger("" + iNorthing, 4);
                            lineText = "E" + texEasting + " " + NumberFormatter.formatRounded(mmEasting, 0) + "mm N" + texNorthing + " " + NumberFormatter.formatRounded(mmNorthing, 0) + "mm";
                        }
                        g.drawString(lineText, cx - f.stringWidth(lineText) / 2, lineHeight * line++, Graphics.LEFT | Graphics.TOP);
                        positionText += " | " + lineText;
                    }
                    if (midlet.selected[4]) {
                        lineText = "MGRS: polar region";
                        if ((lt >= -80) && (lt <= 84)) {
                            GeoPoint point = new GeoPoint(lt, ln);
                            UtmCoordinate utm = point.toUtm();
                            Mgrs mgrs = new Mgrs(utm);
                            lineText = "MGRS:" + mgrs.toString();
                        }
                        g.drawString(lineText, cx - f.stringWidth(lineText) / 2, lineHeight * line++, Graphics.LEFT | Graphics.TOP);
                        positionText += " | " + lineText;
                    }
                    // OSGB is tried only inside a rough box around Great Britain, then checked by
                    // validationError; failures show "not in grid" and add nothing to
                    // positionText.
                    if (midlet.selected[5]) {
                        lineText = "OSGB: not in grid";
                        if ((lt > 49.5) && (lt < 62) && (ln > -10) && (ln < 3.5)) {
                            GeoPoint point = new GeoPoint(lt, ln);
                            point.toOsgb36();
                            OsGridReference osgb = point.toOsGrid();
                            String error = osgb.validationError();
                            if (error == null) {
                                lineText = "OSGB:" + osgb.gridSquare() + osgb.eastingText() + osgb.northingText();
                                positionText += " | " + lineText;
                            }
                        }
                        g.drawString(lineText, cx - f.stringWidth(lineText) / 2, lineHeight * line++, Graphics.LEFT | Graphics.TOP);
                    }
                    // Any exception from the Irish grid conversion leaves "not in grid".
                    if (midlet.selected[6]) {
                        lineText = "IG: not in grid";
                        GeoPoint point = new GeoPoint(lt, ln);
                        try {
                            GridReference grid = point.toIrishGrid();
                            if (grid.isOnGrid()) {
                                lineText = "IG:" + grid.formatReference();
                                positionText += " | " + lineText;
                            }
                        } catch (Exception e) {
                        }
                        g.drawString(lineText, cx - f.stringWidth(lineText) / 2, lineHeight * line++, Graphics.LEFT | Graphics.TOP);
                    }
                    if (midlet.selected[7]) {
                        lineText = "CH1903: not in grid";
                        GeoPoint point = new GeoPoint(lt, ln);
                        SwissGridPoint chPoint = point.toSwissGrid();
                        String error = chPoint.checkBounds();
                        if (error == null) {
                            lineText = "CH1903:" + NumberFormatter.formatRounded(chPoint.easting, 0) + "e "
                                    + NumberFormatter.formatRounded(chPoint.northing, 0) + "n";
                            positionText += " | " + lineText;
                        }
                        g.drawString(lineText, cx - f.stringWidth(lineText) / 2, lineHeight * line++, Graphics.LEFT | Graphics.TOP);
                    }
                    // On failure the validate message is shown in the row but kept out of
                    // positionText.
                    if (midlet.selected[8]) {
                        GeoPoint point = new GeoPoint(lt, ln);
                        MaidenheadLocator maidenhead = point.toMaidenhead();
                        String error = maidenhead.validate();
                        if (error == null) {
                            lineText = "Maidenhead: " + maidenhead.locator;
                            positionText += " | " + lineText;
                        } else {
                            lineText = "Maidenhead: " + error;
                        }
                        g.drawString(lineText, cx - f.stringWidth(lineText) / 2, lineHeight * line++, Graphics.LEFT | Graphics.TOP);
                    }
                    // Satellites and HDOP use values parsed from NMEA by updatePosition; both rows
                    // stay blank after the label until an NMEA sentence has been parsed.
                    if ((midlet.selected[9]) || (midlet.selected[10])) {
                        String sats = "Satellites: ";
                        if (midlet.selected[9]) {
                            int textWidth = cx - f.stringWidth(sats);
                            if (satellites != null) {
                                g.drawString(sats + satellites + "", textWidth, lineHeight * line++, Graphics.LEFT | Graphics.TOP);
                            } else {
                                g.drawString(sats, textWidth, lineHeight * line++, Graphics.LEFT | Graphics.TOP);
                            }
                        }
                        if (midlet.selected[10]) {
                            int textWidth = cx - f.stringWidth(midlet.coords[10] + ": ");
                            if (!Float.isNaN(hdop)) {
                                g.drawString(midlet.coords[10] + ": " + dopRating + " " + NumberFormatter.formatRounded(hdop, 0) + "", textWidth, lineHeight * line++, Graphics.LEFT | Graphics.TOP);
                            } else {
                                g.drawString(midlet.coords[10] + ": ", textWidth, lineHeight * line++, Graphics.LEFT | Graphics.TOP);
                            }
                        }
                    }
                    // When the UTM map row is selected, accuracy is also shown in millimetres at
                    // the same 25 m per mm.
                    if (midlet.selected[11]) {
                        int textWidth = cx - f.stringWidth(midlet.coords[11] + ": ");
                        if (!Float.isNaN(ha)) {
                            if (midlet.selected[3]) {
                                g.drawString(midlet.coords[11] + ": " + NumberFormatter.formatRounded(ha, 0) + " m "
                                        + NumberFormatter.formatRounded(ha / 25.0f, 0) + "mm", textWidth, lineHeight * line++, Graphics.LEFT | Graphics.TOP);
                            } else {
                                g.drawString(midlet.coords[11] + ": " + NumberFormatter.formatRounded(ha, 0) + " m", textWidth, lineHeight * line++, Graphics.LEFT | Graphics.TOP);
                            }
                        } else {
                            g.drawString(midlet.coords[11] + ": ", textWidth, lineHeight * line++, Graphics.LEFT | Graphics.TOP);
                        }
                    }
                    // An altitude offset of about half a metre or more is added and marked with
                    // "set".
                    if (midlet.selected[12]) {
                        int textWidth = cx - f.stringWidth(midlet.coords[12] + ": ");
                        if (!Double.isNaN(al)) {
                            double alt = midlet.getAltOffset();
                            if ((alt > 0.4999) || (alt < -0.4999)) {
                                g.drawString(midlet.coords[12] + ": " + NumberFormatter.formatRounded((float) (al + alt), 0) + " m set", textWidth, lineHeight * line++, Graphics.LEFT | Graphics.TOP);
                            } else {
                                g.drawString(midlet.coords[12] + ": " + NumberFormatter.formatRounded(al, 0) + " m", textWidth, lineHeight * line++, Graphics.LEFT | Graphics.TOP);
                            }
                        } else {
                            g.drawString(midlet.coords[12] + ": ", textWidth, lineHeight * line++, Graphics.LEFT | Graphics.TOP);
                        }
                    }
                    if (midlet.selected[13]) {
                        int textWidth = cx - f.stringWidth(midlet.coords[13] + ": ");
                        if (!Float.isNaN(va)) {
                            g.drawString(midlet.coords[13] + ": " + NumberFormatter.formatRounded(va, 0) + " m", textWidth, lineHeight * line++, Graphics.LEFT | Graphics.TOP);
                        } else {
                            g.drawString(midlet.coords[13] + ": ", textWidth, lineHeight * line++, Graphics.LEFT | Graphics.TOP);
                        }
                    }
                    if (midlet.selected[14]) {
                        int textWidth = cx - f.stringWidth(midlet.coords[14] + ": ");
                        if (!Float.isNaN(speed)) {
                            g.drawString(midlet.coords[14] + ": " + NumberFormatter.formatRounded(kmph, 1) + " km/h", textWidth, lineHeight * line++, Graphics.LEFT | Graphics.TOP);
                        } else {
                            String error = "";
                            if (!tracker.speedCourseSupported) {
                                error = "no support";
                            }
                            g.drawString(midlet.coords[14] + ": " + error, textWidth, lineHeight * line++, Graphics.LEFT | Graphics.TOP);
                        }
                    }
                    // Compass support is probed through Class.forName; a missing class, an
                    // unsupported device, a refused permission or any other error becomes a short
                    // text.
                    if (midlet.selected[15]) {
                        String compass = "";
                        try {
                            Class.forName("javax.microedition.location.Orientation");
                            Orientation o = Orientation.getOrientation();
                            compass = NumberFormatter.formatRoundedPadded(o.getCompassAzimuth(), 1, 3) + "°";
                            if (o.isOrientationMagnetic()) {
                                compass += " magnetic";
                            } else {
                                compass += " true";
                            }
                        } catch (ClassNotFoundException ce) {
                            compass = "no support";
                        } catch (LocationException le) {
                            compass = "no support";
                        } catch (SecurityException se) {
                            compass = "no permission";
                        } catch (Exception e) {
                            compass = "error";
                        }
                        int textWidth = cx - f.stringWidth(midlet.coords[15] + ": ");
                        g.drawString(midlet.coords[15] + ": " + compass, textWidth, lineHeight * line++, Graphics.LEFT | Graphics.TOP);
                    }

                    // With HDave the row shows averageCourse, whose validity depends on the
                    // least-squares setting. Without it, the row shows the GPS course, valid only
                    // for the update that accepted it.
                    if (midlet.selected[16]) {
                        double bearing;
                        boolean valid;
                        if (midlet.getHDave()) {
                            bearing = averageCourse;
                            if (midlet.getLeastSquaresFlag()) {
                                if ((!trailStats.isPoorAccuracy())
                                        && ((!trailStats.isSlow()) || (!tracker.speedCourseSupported))
                                        && (!trailStats.isNoBearing())) {
                                    valid = true;
                                } else {
                                    valid = false;
                                }
                            } else {
                                valid = headingValid;
                            }
                        } else {
                            bearing = lastHeading;
                            valid = headingSet;
                        }
                        // Each point covers 45 degrees centred on it: 100 degrees gives E, and
                        // 337.5 and above falls through to N.
                        String compass = "N";
                        if ((bearing >= 22.5) && (bearing < 67.5)) {
                            compass = "NE";
                        } else if ((bearing >= 67.5) && (bearing < 112.5)) {
                            compass = "E";
                        } else if ((bearing >= 112.5) && (bearing < 157.5)) {
                            compass = "SE";
                        } else if ((bearing >= 157.5) && (bearing < 202.5)) {
                            compass = "S";
                        } else if ((bearing >= 202.5) && (bearing < 247.5)) {
                            compass = "SW";
                        } else if ((bearing >= 247.5) && (bearing < 292.5)) {
                            compass = "W";
                        } else if ((bearing >= 292.5) && (bearing < 337.5)) {
                            compass = "NW";
                        }
                        String heading = "Heading: ";
                        g.drawString(heading, cx - f.stringWidth(heading), lineHeight * line, Graphics.LEFT | Graphics.TOP);
                        heading = "" + NumberFormatter.formatFixedPadded(bearing, 0, 3) + "° " + compass;
                        if (midlet.getHDave()) {
                            if (midlet.getLeastSquaresFlag()) {
                                heading += " ave";
                            } else {
                                heading += " ±" + NumberFormatter.formatRounded(headingSpread, 0);
                            }
                        }
                        // An invalid heading is drawn in the invalid colour, or replaced by
                        // "calculating..." or "waiting..." while tracking. A GPS course accepted
                        // earlier but not this time is shown with "held".
                        if (!valid) {
                            g.setColor(invalidColor);
                            if (midlet.getHDave()) {
                                if (trailStats.isNoBearing()) {
                                    if (tracker.listening) {
                                        g.setColor(13538848);
                                        g.drawString("calculating...", cx, lineHeight * line, Graphics.LEFT | Graphics.TOP);
                                    }
                                    line++;
                                } else {
                                    if (trailStats.isEmpty()) {
                                        g.setColor(textColor);
                                    } else {
                                        g.setColor(invalidColor);
                                    }
                                    g.drawString("" + heading + " ", cx, lineHeight * (line++), Graphics.LEFT | Graphics.TOP);
                                }
                            } else {
                                if (!headingHeld) {
                                    g.drawString("" + heading + " held", cx, lineHeight * (line++), Graphics.LEFT | Graphics.TOP);
                                } else {
                                    if (tracker.listening) {
                                        String error = "waiting...";
                                        g.setColor(13538848);
                                        if (!tracker.speedCourseSupported) {
                                            error = "no support";
                                            g.setColor(textColor);
                                        }
                                        g.drawString(error, cx, lineHeight * line, Graphics.LEFT | Graphics.TOP);
                                    }
                                    line++;
                                }
                            }
                            g.setColor(textColor);
                        } else {
                            g.setColor(textColor);
                            g.drawString("" + heading, cx, lineHeight * (line++), Graphics.LEFT | Graphics.TOP);
                        }
                    }
                    // The bearing and distance to the named landmark, highlighted when
                    // checkProximity returns true, with ♪ when the alarm is set.
                    if (midlet.getBearingFlag()) {
                        String landmark = "bearing landmark not set";
                        if (tracker.proximityAlarm.hasName()) {
                            String unit = " ";
                            g.setColor(textColor);
                            if (tracker.proximityAlarm.checkProximity(lt, ln, speed)) {
                                g.setColor(4498716);
                            }
                            landmarkBearing = tracker.proximityAlarm.bearing;
                            landmark = "" + NumberFormatter.formatRoundedPadded(landmarkBearing, 0, 3) + "°" + unit + NumberFormatter.
                                    formatDistance(tracker.proximityAlarm.distance);
                            if (tracker.proximityAlarm.isProxAlarmSet()) {
                                landmark += "♪";
                            }
                            // The name is shortened one character at a time, with "..: " added,
                            // until it fits the left half of the screen.
                            int wide = tracker.proximityAlarm.name.length();
                            String shortname = tracker.proximityAlarm.name + ": ";
                            while (f.stringWidth(shortname) > cx) {
                                wide--;
                                shortname = tracker.proximityAlarm.name.substring(0, wide).trim() + "..: ";
                            }
                            g.drawString(landmark, cx, lineHeight * line, Graphics.LEFT | Graphics.TOP);
                            int textWidth = cx - f.stringWidth(shortname);
                            g.setColor(textColor);
                            g.drawString(shortname, textWidth, lineHeight * (line++), Graphics.LEFT | Graphics.TOP);
                        } else {
                            g.drawString(landmark, cx - f.stringWidth(landmark) / 2, lineHeight * (line++), Graphics.LEFT | Graphics.TOP);
                        }
                    }
                    if (midlet.selected[18]) {
                        GeoPoint point = new GeoPoint(lt, ln);
                        GeoPoint northPole = new GeoPoint(90, 0);
                        String distance = NumberFormatter.formatDistance(point.distanceTo(northPole));
                        String poleLabel = "North pole: ";
                        g.drawString(poleLabel + distance, cx - f.stringWidth(poleLabel), lineHeight * line++, Graphics.LEFT | Graphics.TOP);
                    }
                    if (midlet.selected[19]) {
                        GeoPoint point = new GeoPoint(lt, ln);
                        GeoPoint equator = new GeoPoint(0, ln);
                        double distance = point.distanceTo(equator);
                        double bearing = point.bearingTo(equator);
                        // The direction is south when the bearing to the equator point on the same
                        // meridian lies between 90 and 270 degrees.
                        String direction = (((bearing >= 90) && (bearing <= 270)) ? "south" : "north");
                        String poleLabel = "Equator: ";
                        g.drawString(poleLabel + NumberFormatter.formatDistance(distance) + " " + direction,
                                cx - f.stringWidth(poleLabel), lineHeight * line++, Graphics.LEFT | Graphics.TOP);
                    }
                    if (midlet.selected[20]) {
                        GeoPoint point = new GeoPoint(lt, ln);
                        GeoPoint southPole = new GeoPoint(-90, 0);
                        String distance = NumberFormatter.formatDistance(point.distanceTo(southPole));
                        String poleLabel = "South pole: ";
                        g.drawString(poleLabel + distance, cx - f.stringWidth(poleLabel), lineHeight * line++, Graphics.LEFT | Graphics.TOP);
                    }
                    if (midlet.selected[21]) {
                        GeoPoint2 point = new GeoPoint2(lt, ln);
                        TimeZone tz = TimeZone.getDefault();
                        String text = midlet.coords[21];
                        int wide = text.length();
                        String shortname = text + ": ";
                        // Shortening stops at one character, so a label that never fits cannot
                        // loop forever.
                        while (f.stringWidth(shortname) > cx) {
                            wide--;
                            if (wide != 1) {
                                shortname = midlet.coords[21].substring(0, wide).trim() + "..: ";
                            } else {
                                break;
                            }
                        }
                        int textWidth = cx - f.stringWidth(shortname);
                        try {
                            String value = "" + TimeFormat.deepTwilightStart(myJd, point, tz, false) + " " + TimeFormat.deepTwilightEnd(myJd, point, tz, false);
                            g.drawString(shortname, textWidth, lineHeight * line, Graphics.LEFT | Graphics.TOP);
                            g.drawString(value, cx, lineHeight * (line++), Graphics.LEFT | Graphics.TOP);
                        } catch (Exception ge) {
                            g.drawString(shortname, textWidth, lineHeight * line, Graphics.LEFT | Graphics.TOP);
                            g.drawString("" + ge, cx, lineHeight * (line++), Graphics.LEFT | Graphics.TOP);
                        }
                    }
                    if (midlet.selected[22]) {
                        GeoPoint2 point = new GeoPoint2(lt, ln);
                        TimeZone tz = TimeZone.getDefault();
                        String text = midlet.coords[22];
                        int wide = text.length();
                        String shortname = text + ": ";
                        while (f.stringWidth(shortname) > cx) {
                            wide--;
                            shortname = midlet.coords[22].substring(0, wide).trim() + "..: ";
                        }
                        int textWidth = cx - f.stringWidth(shortname);
                        try {
                            String value = "" + TimeFormat.twilightStart(myJd, point, tz, false) + " " + TimeFormat.twilightEnd(myJd, point, tz, false);
                            g.drawString(shortname, textWidth, lineHeight * line, Graphics.LEFT | Graphics.TOP);
                            g.drawString(value, cx, lineHeight * (line++), Graphics.LEFT | Graphics.TOP);
                        } catch (Exception ge) {
                            g.drawString(shortname, textWidth, lineHeight * line, Graphics.LEFT | Graphics.TOP);
                            g.drawString("" + ge, cx, lineHeight * (line++), Graphics.LEFT | Graphics.TOP);
                        }
                    }
                    if (midlet.selected[23]) {
                        GeoPoint2 point = new GeoPoint2(lt, ln);
                        TimeZone tz = TimeZone.getDefault();
                        try {
                            String value = "" + TimeFormat.sunrise(myJd, point, tz, false) + " " + TimeFormat.sunset(myJd, point, tz, false);
                            g.drawString("Sunrise-set: ", cx - f.stringWidth("Sunrise-set: "), lineHeight * line, Graphics.LEFT | Graphics.TOP);
                            g.drawString(value, cx, lineHeight * (line++), Graphics.LEFT | Graphics.TOP);
                        } catch (Exception ge) {
                            g.drawString("SunRiseSet: ", cx - f.stringWidth("SunRiseSet: "), lineHeight * line, Graphics.LEFT | Graphics.TOP);
                            g.drawString("" + ge, cx, lineHeight * (line++), Graphics.LEFT | Graphics.TOP);
                        }
                    }
                    if (midlet.selected[24]) {
                        String value = "" + NumberFormatter.formatRoundedPadded(MoonSunCalc.sunAzimuth, 0, 3)
                                + "° " + NumberFormatter.formatRoundedPadded(MoonSunCalc.sunAltitude, 0, 2) + "°";
                        g.drawString("Sun position: ", cx - f.stringWidth("Sun position: "), lineHeight * line, Graphics.LEFT | Graphics.TOP);
                        g.drawString(value, cx, lineHeight * (line++), Graphics.LEFT | Graphics.TOP);
                    }
                    if (midlet.selected[25]) {
                        // Moonrise and moonset are computed from the modified Julian day shifted
                        // to UT and the zone offset.
                        MoonSunCalc.moonRiseSet(1, myKmjd2, myTimeZone, lt, ln);
                        String value = "" + MoonSunCalc.moonriseText() + " " + MoonSunCalc.moonsetText();
                        g.drawString("Moonrise-set: ", cx - f.stringWidth("Moonrise-set: "), lineHeight * line, Graphics.LEFT | Graphics.TOP);
                        g.drawString(value, cx, lineHeight * (line++), Graphics.LEFT | Graphics.TOP);
                    }
                    if (midlet.selected[26]) {
                        String value = "" + NumberFormatter.formatRoundedPadded(myAz, 0, 3)
                                + "° " + NumberFormatter.formatRoundedPadded(myAlt, 0, 2) + "°";
                        g.drawString("Moon position: ", cx - f.stringWidth("Moon position: "), lineHeight * line, Graphics.LEFT | Graphics.TOP);
                        g.drawString(value, cx, lineHeight * (line++), Graphics.LEFT | Graphics.TOP);
                    }
                    if (midlet.selected[27]) {
                        g.drawString("Moon phase: ", cx - f.stringWidth("Moon phase: "), lineHeight * line, Graphics.LEFT | Graphics.TOP);
                        g.drawString(myStage, cx, lineHeight * (line++), Graphics.LEFT | Graphics.TOP);
                    }
                    if (midlet.selected[28]) {
                        // Labels follow the order of the next new and full moons, whichever comes
                        // first.
                        MoonSunCalc.nextPhases();
                        String label;
                        String date;
                        label = "New Full: ";
                        date = MoonSunCalc.newMoonText(myTimeZone) + " " + MoonSunCalc.fullMoonText(myTimeZone);
                        if (MoonSunCalc.isFullNext()) {
                            label = "Full New: ";
                            date = MoonSunCalc.fullMoonText(myTimeZone) + " " + MoonSunCalc.newMoonText(myTimeZone);
                        }
                        g.drawString(label, cx - f.stringWidth(label), lineHeight * line, Graphics.LEFT | Graphics.TOP);
                        g.drawString(date, cx, lineHeight * (line++), Graphics.LEFT | Graphics.TOP);
                    }
                    // The date line uses the update's timestamp, in the same two-digit form as the
                    // KML description.
                    Calendar c = Calendar.getInstance();
                    c.setTime(new Date(timestamp));
                    int hour = c.get(Calendar.HOUR_OF_DAY);
                    int min = c.get(Calendar.MINUTE);
                    int sec = c.get(Calendar.SECOND);
                    int year = c.get(Calendar.YEAR);
                    int month = c.get(Calendar.MONTH);
                    month = month + 1;
                    int day = c.get(Calendar.DAY_OF_MONTH);
                    if ((year >= 1900) && (year < 2000)) {
                        year = year - 1900;
                    } else if (year >= 2000) {
                        year = year - 2000;
                    }
                    String strTime = "";
                    strTime += ((hour < 10) ? "0" : "") + hour + ":";
                    strTime += ((min < 10) ? "0" : "") + min + ".";
                    strTime += ((sec < 10) ? "0" : "") + sec;
                    String strDate = "";
                    strDate += ((day < 10) ? "0" : "") + day + "/";
                    strDate += ((month < 10) ? "0" : "") + month + "/";
                    strDate += ((year < 10) ? "0" : "") + year;

                    String sign = "+";
                    if (myTimeZone < 0) {
                        sign = "-";
                    }
                    String strDiff = "";
                    double absZone = Math.abs(myTimeZone);
                    if ((absZone - Math.floor(absZone)) > 0) {
                        strDiff = sign + NumberFormatter.formatRounded(absZone, 1);
                    } else {
                        strDiff = sign + ((int) Math.floor(absZone));
                    }
                    strDiff = "(" + strDiff + ")";
                    // ♪ marks the timeout alarm setting as on.
                    if (midlet.getTimeoutAlarmFlag()) {
                        strDiff += "♪";
                    }
                    // The last row; it does not advance line.
                    if (midlet.selected[29]) {
                        String text = strDate + ": ";
                        int textWidth = cx - f.stringWidth(text);
                        g.drawString(strDate + "  " + strTime + " " + strDiff, textWidth, lineHeight * line, Graphics.LEFT | Graphics.TOP);
                    }
                    // The date and time lead the summary used by Send and Save.
                    positionText = "" + strDate + " " + strTime + " | " + positionText;
                }
            } else if (mode == 1) {
                // View 1: a compass ring turned so the heading points up, with optional sun and
                // moon, a landmark arrow and trail dots.
                double bearing = 0.0;
                double distance = 0.0;
                boolean showdata = false;
                g.setColor(backgroundColor);
                addCommand(headingSettingsCommand);
                removeCommand(clearTrailCommand);
                if (midlet.getCompassTrailFlag()) {
                    addCommand(clearVisibleCommand);
                }

                g.fillRect(0, 0, width, height);
                Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
                g.setFont(f);
                int lineHeight = f.getHeight();
                // The radius fits the smaller of the half width and the half height less one text
                // row, minus 2. Example: 240 by 320 with a 30-pixel font gives min(120, 130) - 2 =
                // 118.
                int radius = ((width - cx) < (height - cy - lineHeight) ? (width - cx) : (height - cy - lineHeight)) - 2;
                double bearing2;
                boolean valid;
                // As in view 0, with HDave the heading is averageCourse and otherwise the GPS
                // course.
                if (midlet.getHDave()) {
                    bearing2 = averageCourse;
                    if (midlet.getLeastSquaresFlag()) {
                        // Unlike view 0, the least-squares heading here also requires a fix
                        // (no fix clear).
                        if ((!trailStats.isPoorAccuracy())
                                && ((!trailStats.isSlow()) || (!tracker.speedCourseSupported))
                                && (!trailStats.isNoBearing())
                                && (!trailStats.isNoFix())) {
                            valid = true;
                        } else {
                            valid = false;
                        }
                    } else {
                        valid = headingValid;
                    }
                } else {
                    bearing2 = lastHeading;
                    valid = headingSet;
                }

                boolean extras = false;

                // Sun and moon are placed only when above -5 degrees altitude.
                if (midlet.getCompassSunFlag()) {
                    if (myAlt > -5) {
                        // The angle is relative to the heading. Example: moon azimuth 120 while
                        // heading 90 puts it 30 degrees to the right of straight ahead.
                        double o = -(myAz - bearing2);
                        int p[] = rotatePoint(o * 0.01745329238474369, 0, -radius);
                        int dot = Math.max(radius / 8, 8);
                        int fulldot = dot * 2;
                        // Distance from the centre shrinks with altitude: 45 degrees puts it at
                        // half the radius, 0 on the ring, and slightly below the horizon just
                        // outside it.
                        int p2[] = rotatePoint(o * 0.01745329238474369, 0, -(int) (radius * (90 - myAlt) / 90));
                        int px = cx + p2[0];
                        int py = cy + p2[1];
                        if (myAlt < 80) {
                            g.setColor(4498716);
                            g.setStrokeStyle(Graphics.DOTTED);
                            g.drawLine(cx, cy, cx + p[0], cy + p[1]);
                        }
                        g.setStrokeStyle(Graphics.SOLID);

                        // The lit half is chosen by waxing and by hemisphere, then a centred
                        // ellipse adds or removes light.
                        boolean flip = false;
                        if (myIsWax) {
                            if (position.getLatitude() >= 0) {
                                flip = true;
                            }
                        } else if (position.getLatitude() < 0) {
                            flip = true;
                        }
                        if (flip) {
                            g.setColor(16777215);
                            g.fillArc(px - dot, py - dot, fulldot, fulldot, 90, 180);
                            g.setColor(0);
                            g.fillArc(px - dot, py - dot, fulldot, fulldot, 270, 180);
                        } else {
                            g.setColor(16777215);
                            g.fillArc(px - dot, py - dot, fulldot, fulldot, 270, 180);
                            g.setColor(0);
                            g.fillArc(px - dot, py - dot, fulldot, fulldot, 90, 180);
                        }
                        // Example: fraction 0.75 with fulldot 30 gives (0.25) * 60 = 15, a
                        // 15-pixel-wide ellipse in the lit colour. Below 0.5 the width is negative
                        // and the dark colour is used.
                        int moonphase = (int) ((myFraction - 0.5) * fulldot * 2);
                        if (moonphase > fulldot) {
                            moonphase = fulldot;
                        } else if (moonphase < -fulldot) {
                            moonphase = -fulldot;
                        }
                        if (moonphase < 0) {
                            g.setColor(0);
                        } else {
                            g.setColor(16777215);
                        }
                        g.fillArc(px - Math.abs(moonphase) / 2, py - dot, Math.abs(moonphase), fulldot, 0, 360);

                        g.setColor(0);
                        g.drawArc(px - dot, py - dot, fulldot, fulldot, 0, 360);
                        extras = true;
                    }
                    if (MoonSunCalc.sunAltitude > -5) {
                        extras = true;
                        double o = -(MoonSunCalc.sunAzimuth - bearing2);
                        int p[] = rotatePoint(o * 0.01745329238474369, 0, -radius);
                        int dot = Math.max(radius / 8, 8);
                        int fulldot = dot * 2;
                        int p2[] = rotatePoint(o * 0.01745329238474369, 0, -(int) (radius * (90 - MoonSunCalc.sunAltitude) / 90));
                        if (MoonSunCalc.sunAltitude < 80) {
                            g.setColor(4498716);
                            g.setStrokeStyle(Graphics.DOTTED);
                            g.drawLine(cx, cy, cx + p[0], cy + p[1]);
                        }
                        g.setStrokeStyle(Graphics.SOLID);
                        g.setColor(16380422);
                        g.fillArc(cx + p2[0] - dot, cy + p2[1] - dot, fulldot, fulldot, 0, 360);
                        g.setColor(0);
                        g.drawArc(cx + p2[0] - dot, cy + p2[1] - dot, fulldot, fulldot, 0, 360);

                    }
                }
                int wlen = (radius * 9 / 10);
                // A thick five-line mark at the top of the ring appears only when the heading is
                // valid and tracking is on.
                if ((valid) && (tracker.listening)) {
                    g.setStrokeStyle(Graphics.SOLID);
                    g.setColor(textColor);
                    int x = -2;
                    while (x <= 2) {
                        g.drawLine(cx + x, cy - radius - 2, cx + x, cy - wlen + 2);
                        x++;
                    }
                }
                g.setColor(4498716);
                double bearing2r = bearing2 * 0.01745329238474369;
                g.drawArc(cx - radius, cy - radius, radius * 2, radius * 2, 0, 360);
                int wlen2 = wlen + 1;
                // Twelve ticks 30 degrees apart turn with the heading; the north tick (l = 0) is
                // drawn as a triangle instead of a line.
                for (int l = 0; l < 12; l++) {
                    double angle = bearing2r + l * 30.0 * 0.01745329238474369;
                    int p1[] = rotatePoint(angle, 0, -radius);
                    int p2[] = rotatePoint(angle, 0, -wlen2);
                    if (l != 0) {
                        g.drawLine(cx + p1[0], cy + p1[1], cx + p2[0], cy + p2[1]);
                    } else {
                        p1 = rotatePoint(angle, -8, -wlen2);
                        int p2b[] = rotatePoint(angle, 0, -radius);
                        int p2c[] = rotatePoint(angle, 8, -wlen2);
                        g.drawLine(cx + p1[0], cy + p1[1], cx + p2b[0], cy + p2b[1]);
                        g.drawLine(cx + p2b[0], cy + p2b[1], cx + p2c[0], cy + p2c[1]);
                        g.drawLine(cx + p1[0], cy + p1[1], cx + p2c[0], cy + p2c[1]);
                    }
                }
                int tlen = wlen * 8 / 10;

                // Letters appear once a GPS course has been accepted, or when HDave has a bearing,
                // or when the sun or moon is drawn. E sits at -90 degrees from north: with heading
                // 0 it lands on the right.
                if ((!headingHeld) || ((midlet.getHDave()) && (!trailStats.isNoBearing())) || (extras)) {
                    f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
                    g.setFont(f);
                    int h2 = f.getHeight();
                    for (int l = 0; l < 4; l++) {
                        double angle = bearing2r + -l * 90.0 * 0.01745329238474369;
                        int p1[] = rotatePoint(angle, 0, -tlen);
                        String letter = "";
                        if (l == 0) {
                            letter = "N";
                        } else if (l == 1) {
                            letter = "E";
                        } else if (l == 2) {
                            letter = "S";
                        } else if (l == 3) {
                            letter = "W";
                        }
                        int w2 = f.charWidth(letter.charAt(0));
                        g.drawString(letter, cx + p1[0] - w2 / 2, cy + p1[1] - h2 / 2, Graphics.LEFT | Graphics.TOP);
                    }
                }
                if ((!headingHeld) || ((midlet.getHDave()) && (!trailStats.isNoBearing()))) {
                    showdata = true;
                }

                f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
                g.setFont(f);
                int h2 = f.getHeight();
                // Draws the landmark's bearing as a small chevron and, when showdata, as a larger
                // arrow with a dotted line to the ring.
                if (tracker.proximityAlarm.hasName()) {
                    boolean valid2 = false;
                    if (tracker.proximityAlarm.checkProximity(position.getLatitude(), position.getLongitude(),
                            speed)) {
                        g.setColor(4498716);
                    }
                    bearing = tracker.proximityAlarm.bearing;
                    distance = tracker.proximityAlarm.distance;
                    wlen2 = tlen - 1 - (h2 / 2);
                    if ((extras) && (showdata)) {
                        valid2 = true;
                    }
                    g.setColor(4498716);
                    // The chevron uses the other heading source from bearing2: lastHeading when
                    // HDave is on, averageCourse otherwise.
                    if (midlet.getHDave()) {
                        bearing2r = (lastHeading - bearing) * 0.01745329238474369;
                        if (!headingHeld) {
                            valid2 = true;
                        }
                    } else {
                        bearing2r = (averageCourse - bearing) * 0.01745329238474369;
                        if (!trailStats.isNoBearing()) {
                            valid2 = true;
                        }
                    }
                    if (valid2) {
                        int p1[] = rotatePoint(bearing2r, -8, -(wlen2 - 8));
                        int p2[] = rotatePoint(bearing2r, 0, -wlen2);
                        int p3[] = rotatePoint(bearing2r, 8, -(wlen2 - 8));
                        g.drawLine(cx + p1[0], cy + p1[1], cx + p2[0], cy + p2[1]);
                        g.drawLine(cx + p2[0], cy + p2[1], cx + p3[0], cy + p3[1]);
                    }
                    if (showdata) {
                        g.setColor(textColor);
                        if (tracker.proximityAlarm.approaching) {
                            g.setColor(4498716);
                        }
                        bearing2r = (bearing2 - bearing) * 0.01745329238474369;
                        int p2[] = rotatePoint(bearing2r, 0, -wlen2);
                        // 0.436 radians is 25 degrees each side for the arrowhead wings.
                        int p2a[] = rotatePoint(bearing2r + 0.4363323152065277, 0, -wlen2 * 2 / 3);
                        int p3a[] = rotatePoint(bearing2r - 0.4363323152065277, 0, -wlen2 * 2 / 3);
                        g.drawLine(cx + p2a[0], cy + p2a[1], cx + p2[0], cy + p2[1]);
                        g.drawLine(cx + p3a[0], cy + p3a[1], cx + p2[0], cy + p2[1]);
                        int p2b[] = rotatePoint(bearing2r, 0, -wlen2 * 3 / 4);
                        g.drawLine(cx + p2b[0], cy + p2b[1], cx + p2a[0], cy + p2a[1]);
                        g.drawLine(cx + p2b[0], cy + p2b[1], cx + p3a[0], cy + p3a[1]);
                        g.setStrokeStyle(Graphics.DOTTED);
                        int p3ab[] = rotatePoint(bearing2r, 0, -radius);
                        g.drawLine(cx + p2[0], cy + p2[1], cx + p3ab[0], cy + p3ab[1]);
                        g.setStrokeStyle(Graphics.SOLID);
                    }
                }
                // Trail dots use the eight newest slots except the last, placed by each sample's
                // stored bearing and distance relative to the heading.
                if ((midlet.getCompassTrailFlag()) && (showdata)) {
                    int start = trail.size() - 2;
                    int begin = trail.size() - 7 - 1;
                    // begin starts at size()-8 and moves forward past empty slots.
                    while ((trail.elementAt(begin) == null) && (begin < start)) {
                        begin++;
                    }
                    if (trail.elementAt(begin) != null) {
                        int size = 5;
                        // The oldest sample's distance fills the radius, with a minimum of 20 m.
                        // Example: 0.35 km over a 118-pixel radius gives about 0.003 km per pixel.
                        double max = ((PositionSample) trail.elementAt(begin)).distance;
                        if (max < 0.02) {
                            max = 0.02;
                        }
                        double pix2m = max / radius;
                        for (int t = start; t >= begin; t--) {
                            if (size < 0) {
                                size = 0;
                            }
                            int fs = 4 + size;
                            int fs2 = fs / 2;
                            size--;
                            // A sample's bearing points from it to the current position, so a
                            // sample on the heading plots straight below the centre, behind the
                            // user.
                            int p[] = rotatePoint(
                                    (bearing2 - ((PositionSample) trail.elementAt(t)).bearing) * 0.01745329238474369, 0,
                                    (int) (((PositionSample) trail.elementAt(t)).distance / pix2m));
                            int px = cx + p[0];
                            int py = cy + p[1];
                            if ((px >= 0) && (px < width)
                                    && (py >= 0) && (py < height)) {
                                g.setColor(13382400);
                                g.fillArc(px - fs2, py - fs2, fs, fs, 0, 360);
                                g.setColor(textColor);
                                if ((t == begin) && (midlet.getCompassTrailTextFlag())) {
                                    g.setColor(textColor);
                                    // Labels the ring radius in metres: 1000 times the scale's km
                                    // per pixel times the radius, which equals the oldest sample's
                                    // distance, or 20 m.
                                    String m2 = "r=" + NumberFormatter.formatRounded(1000.0 * pix2m * radius, 0) + "m";
                                    g.drawString(m2, width - f.stringWidth(m2), height
                                            - (2 * h2), Graphics.LEFT | Graphics.TOP);
                                }
                            }
                        }
                    }
                }
                g.setColor(textColor);
                // The top line shows the status text, or when it is empty the heading, speed and
                // accuracy.
                if (!statusText.equals("")) {
                    g.setColor(13538848);
                    if (!tracker.listening) {
                        g.setColor(13382400);
                    }
                    int textWidth = cx - f.stringWidth("" + positionMethodLabel(positionMethod));
                    g.drawString("" + positionMethodLabel(positionMethod), textWidth, 0, Graphics.LEFT | Graphics.TOP);
                    g.drawString("" + statusText, cx, 0, Graphics.LEFT | Graphics.TOP);
                } else {
                    g.setColor(textColor);
                    String heading = "" + NumberFormatter.formatFixedPadded(bearing2, 0, 3);
                    int textWidth = cx - f.stringWidth(heading) / 2;
                    String heading2 = heading + "°";
                    if (midlet.getHDave()) {
                        if (midlet.getLeastSquaresFlag()) {
                            heading2 += " average";
                        } else {
                            heading2 += " ±" + NumberFormatter.formatRounded(headingSpread, 0);
                        }
                    }
                    if (!valid) {
                        g.setColor(invalidColor);
                        if (midlet.getHDave()) {
                            if (trailStats.isNoBearing()) {
                                if (tracker.listening) {
                                    g.setColor(13538848);
                                    String wt = "calculating...";
                                    int wtX = cx - f.stringWidth(wt) / 2;
                                    g.drawString(wt, wtX, 0, Graphics.LEFT | Graphics.TOP);
                                }
                            } else {
                                if (trailStats.isEmpty()) {
                                    g.setColor(textColor);
                                } else {
                                    g.setColor(invalidColor);
                                }
                                g.drawString("" + heading2 + "", textWidth, 0, Graphics.LEFT | Graphics.TOP);
                            }
                        } else {
                            if (!headingHeld) {
                                g.drawString("" + heading2 + " held", textWidth, 0, Graphics.LEFT | Graphics.TOP);
                            } else if (tracker.listening) {
                                String error = "waiting...";
                                if (!tracker.speedCourseSupported) {
                                    error = "course: no support";
                                }
                                g.setColor(13538848);
                                int errorX = cx - f.stringWidth(error) / 2;
                                g.drawString(error, errorX, 0, Graphics.LEFT | Graphics.TOP);
                            }
                        }
                    } else {
                        g.setColor(textColor);
                        g.drawString("" + heading2, textWidth, 0, Graphics.LEFT | Graphics.TOP);
                    }
                    if (!Float.isNaN(speed)) {
                        g.setColor(textColor);
                        g.drawString("" + NumberFormatter.formatRounded(speed * 3.6, 1) + "kph", 0, h2, Graphics.LEFT | Graphics.TOP);
                    }
                    if (midlet.getCompassTrailTextFlag()) {
                        g.setColor(textColor);
                        float accuracy;
                        if (!Float.isNaN(accuracy = position.getHorizontalAccuracy())) {
                            String text = "acc " + NumberFormatter.formatRounded(accuracy, 0) + "m";
                            g.drawString(text, width - f.stringWidth(text), h2, Graphics.LEFT | Graphics.TOP);
                        }
                    }
                }

                // The bottom area shows the landmark's bearing and distance at the centre and its
                // name with the ETA.
                g.setColor(textColor);
                String landmark = "bearing landmark not set";
                if (tracker.proximityAlarm.hasName()) {
                    g.setColor(textColor);
                    if (tracker.proximityAlarm.approaching) {
                        g.setColor(4498716);
                    }
                    String degs = NumberFormatter.formatRoundedPadded(bearing, 0, 3);
                    int mw2 = f.stringWidth(degs) / 2;
                    g.drawString(degs + "°", cx - mw2, cy - h2 * 3 / 2, Graphics.LEFT | Graphics.TOP);
                    String dist = NumberFormatter.formatDistance(distance);
                    if (tracker.proximityAlarm.isProxAlarmSet()) {
                        dist += "♪";
                    }
                    mw2 = f.stringWidth(dist) / 2;
                    g.drawString(dist, cx - mw2, cy - h2 / 2, Graphics.LEFT | Graphics.TOP);
                    int wide = tracker.proximityAlarm.name.length();
                    String shortname = tracker.proximityAlarm.name + "";
                    String ett = "";
                    // The ETA is appended only when positive.
                    if (etaToLandmark > 0) {
                        ElapsedFormat tf = new ElapsedFormat(etaToLandmark);
                        ett = " " + tf.format();
                    }
                    // An ETA text of 8 characters or more, space included, is dropped, and the
                    // name is then left untruncated.
                    if (ett.length() < 8) {
                        while (((f.stringWidth(shortname) + f.stringWidth(ett)) > width) && (wide > 1)) {
                            wide--;
                            shortname = tracker.proximityAlarm.name.substring(0, wide).trim() + "..";
                        }
                        shortname += ett;
                    }
                    mw2 = (cx - f.stringWidth(shortname) / 2);
                    g.drawString(shortname, mw2, height - h2, Graphics.LEFT | Graphics.TOP);
                } else {
                    g.drawString(landmark, cx - f.stringWidth(landmark) / 2, height - h2, Graphics.LEFT | Graphics.TOP);
                }
            } else if (mode == 2) {
                // View 2: the current tile drawn around the position, with landmarks, accuracy
                // circle, target, texts, scale bar and trail.
                addCommand(loadMapCommand);
                if (maps.size() > 1) {
                    addCommand(clearMapCommand);
                }
                if (midlet.getMapTrailFlag()) {
                    addCommand(clearTrailCommand);
                }
                addCommand(mapSettingsCommand);
                // This view reads the position without a null check.
                double lt = position.getLatitude();
                double ln = position.getLongitude();
                float ha = position.getHorizontalAccuracy();
                g.setColor(0);
                g.fillRect(0, 0, width, height);
                // Draws the map only when a tile image is ready and the position lies inside the
                // current tile's bounds; otherwise it shows a "Location outside" notice.
                if (mapReady && (mapImage != null) && ((MapTile) maps.elementAt(currentMap)).setPosition(ln, lt)) {
                    ((MapTile) maps.elementAt(currentMap)).setViewSize(width, height);
                    landmarkOnMap = false;
                    if (tracker.proximityAlarm.hasName()) {
                        if (((MapTile) maps.elementAt(currentMap)).setAnchor(tracker.proximityAlarm.
                                longitude,
                                tracker.proximityAlarm.latitude)) {
                            landmarkOnMap = true;
                        }
                    }
                    // layoutX and layoutY run before the centre is read, since they set the
                    // offsets centerX and centerY use.
                    int srcX = ((MapTile) maps.elementAt(currentMap)).layoutX();
                    int destY = ((MapTile) maps.elementAt(currentMap)).layoutY();
                    int destOffsetX = ((MapTile) maps.elementAt(currentMap)).destOffsetX;
                    int destOffsetY = ((MapTile) maps.elementAt(currentMap)).destOffsetY;
                    int drawWidth = ((MapTile) maps.elementAt(currentMap)).drawWidth;
                    int drawHeight = ((MapTile) maps.elementAt(currentMap)).drawHeight;
                    int mapCenterX = ((MapTile) maps.elementAt(currentMap)).centerX();
                    int mapCenterY = ((MapTile) maps.elementAt(currentMap)).centerY();
                    try {
                        g.drawRegion(mapImage, srcX, destY, drawWidth, drawHeight, Sprite.TRANS_NONE,
                                destOffsetX, destOffsetY, Graphics.LEFT | Graphics.TOP);
                    } catch (IllegalArgumentException e) {
                    }
                    // The world image wraps east to west. A left gap is filled from the image's
                    // right end, and a right gap from its left end.
                    if (((MapTile) maps.elementAt(currentMap)).fileName.equals("/res/world_map.png")) {
                        if (destOffsetX > 0) {
                            int fromX = ((MapTile) maps.elementAt(currentMap)).visibleWidth();
                            g.drawRegion(mapImage, fromX, destY, destOffsetX, drawHeight, Sprite.TRANS_NONE,
                                    0, destOffsetY, Graphics.LEFT | Graphics.TOP);
                        } else if (drawWidth < width) {
                            g.drawRegion(mapImage, 0, destY, width - drawWidth, drawHeight,
                                    Sprite.TRANS_NONE, drawWidth, destOffsetY, Graphics.LEFT | Graphics.TOP);
                        }
                    }

                    boolean anchorLandmark = false;
                    // The landmark cross is drawn only when its point falls on the screen, after
                    // wrapping on the world map.
                    if (landmarkOnMap) {
                        int lmX = mapCenterX - ((MapTile) maps.elementAt(currentMap)).anchorX();
                        int lmY = mapCenterY + ((MapTile) maps.elementAt(currentMap)).anchorY();
                        if (((MapTile) maps.elementAt(currentMap)).fileName.equals("/res/world_map.png")) {
                            // On the world map, a landmark off one side is moved by one image
                            // width to the other side.
                            if (lmX > width) {
                                lmX
                                        = lmX - ((MapTile) maps.elementAt(currentMap)).
                                        imageWidth;
                            } else if (lmX < 0) {
                                lmX
                                        = ((MapTile) maps.elementAt(currentMap)).
                                        imageWidth + lmX;
                            }
                        }
                        if ((lmX >= 0) && (lmX <= width)
                                && (lmY >= 0) && (lmY <= height)) {
                            g.setColor(13260);
                            g.drawLine(lmX - 7 + 1, lmY - 7, lmX + 7 + 1, lmY + 7);
                            g.drawLine(lmX - 7 + 1, lmY + 7, lmX + 7 + 1, lmY - 7);
                            g.setColor(13382400);
                            g.drawLine(lmX - 7 - 1, lmY - 7, lmX + 7 - 1, lmY + 7);
                            g.drawLine(lmX - 7 - 1, lmY + 7, lmX + 7 - 1, lmY - 7);
                            g.setColor(16777215);
                            g.drawLine(lmX - 7, lmY - 7, lmX + 7, lmY + 7);
                            g.drawLine(lmX - 7, lmY + 7, lmX + 7, lmY - 7);
                            anchorLandmark = true;
                        }
                    }
                    try {
                        // Saved landmarks are drawn as dots in sortOrder; any exception here skips
                        // the rest of them.
                        if ((midlet.getMapLandmarksFlag()) && (!landmarks.landmarks.isEmpty())) {
                            int i = landmarks.landmarks.size() - 1;
                            for (int i2 = i; i2 >= 0; i2--) {
                                double coords[]
                                        = new double[]{((GeoPoint) landmarks.landmarks.
                                    elementAt(landmarks.
                                            sortOrder[i2])).
                                        longitude,
                                    ((GeoPoint) landmarks.landmarks.
                                    elementAt(landmarks.
                                            sortOrder[i2])).
                                    latitude};
                                if (((MapTile) maps.elementAt(currentMap)).setAnchor(coords[0],
                                        coords[1])) {
                                    int lmX = mapCenterX - ((MapTile) maps.elementAt(currentMap)).
                                            anchorX();
                                    int lmY = mapCenterY + ((MapTile) maps.elementAt(currentMap)).
                                            anchorY();
                                    if (((MapTile) maps.elementAt(currentMap)).fileName.equals("/res/world_map.png")) {
                                        if (lmX > width) {
                                            lmX
                                                    = lmX - ((MapTile) maps.elementAt(currentMap)).
                                                    imageWidth;
                                        } else if (lmX < 0) {
                                            lmX
                                                    = ((MapTile) maps.elementAt(currentMap)).
                                                    imageWidth + lmX;
                                        }
                                    }
                                    if ((lmX >= 0) && (lmX <= width)
                                            && (lmY >= 0) && (lmY <= height)) {
                                        g.setColor(13260);
                                        g.fillArc(lmX - 4, lmY - 4, 8, 8, 0, 360);
                                        g.setColor(16777215);
                                        g.drawArc(lmX - 4, lmY - 4, 8, 8, 0, 360);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                    // The accuracy circle is drawn as a translucent disc built pixel by pixel and
                    // passed to drawRGB.
                    if (midlet.getMapAccuracyCircleFlag()) {
                        if (!Float.isNaN(ha)) {
                            // The diameter is twice the accuracy in km divided by the tile's
                            // scale, rounded. Example: 50 m at 0.005 per pixel gives 20, made odd
                            // to 21, so dw2 is 10.
                            float dwf = 2.0f * ha / 1000.0f / (float) ((MapTile) maps.elementAt(currentMap)).
                                    metersPerPixel;
                            int dw = (int) dwf;
                            if ((dwf - (float) dw) >= 0.5) {
                                dw++;
                            }
                            // An oversized disc is reduced to the larger screen dimension.
                            if ((dw > width) || (dw > height)) {
                                if (width < height) {
                                    dw = height;
                                } else {
                                    dw = width;
                                }
                            }
                            // An odd diameter gives a single centre pixel, with dw2 pixels each
                            // side.
                            if ((dw % 2) == 0) {
                                dw++;
                            }
                            int dw2 = (dw - 1) / 2;
                            int rr = dw2 * dw2;
                            int transparent = 0;
                            if (dw > 2) {
                                int colour = 1149239424;
                                // The blank tile gets a different disc colour from the other maps.
                                if (((MapTile) maps.elementAt(currentMap)).fileName.equals("/res/blank_map.png")) {
                                    colour = -859032832;
                                }
                                int arr[] = new int[dw * dw];
                                int x1 = 0;
                                int x2 = (dw * dw) - 1;
                                int dw2p1 = dw2 + 1;

                                // build the filled disc from both ends at once
                                for (int line = 0; line < dw2p1; line++) {
                                    // Half-width of the row, rounded. Example with dw 7, so dw2 3:
                                    // rows 0 to 3 give half-widths 0, 2, 3 and 3. The middle row
                                    // is written from both ends with the same values.
                                    double part = Math.sqrt(rr - (double) (line - dw2) * (line - dw2));
                                    int n1 = (int) part;
                                    if ((part - n1) >= 0.5) {
                                        n1++;
                                    }
                                    int n2 = dw2 - n1;
                                    int n3 = dw2 + n1;
                                    int i = 0;
                                    while (i < n2) {
                                        arr[x1++] = transparent;
                                        arr[x2--] = transparent;
                                        i++;
                                    }
                                    while (i <= n3) {
                                        arr[x1++] = colour;
                                        arr[x2--] = colour;
                                        i++;
                                    }
                                    while (i < dw) {
                                        arr[x1++] = transparent;
                                        arr[x2--] = transparent;
                                        i++;
                                    }
                                }
                                try {
                                    g.drawRGB(arr, 0, dw, mapCenterX - dw2, mapCenterY - dw2, dw, dw, true);
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                    // 10 for the crosshair; the ring target raises it to 13. The trail then skips
                    // dots within that many pixels of the centre.
                    int anchorLandmarkRadius = 10;
                    if (midlet.getMapCrossHairsFlag()) {
                        g.setStrokeStyle(Graphics.SOLID);
                        g.setColor(16777215);
                        g.drawLine(mapCenterX, 0, mapCenterX, mapCenterY - 4);
                        g.drawLine(mapCenterX, mapCenterY + 4, mapCenterX, height);
                        g.drawLine(0, mapCenterY, mapCenterX - 4, mapCenterY);
                        g.drawLine(mapCenterX + 4, mapCenterY, width, mapCenterY);
                        g.setColor(0);
                        g.drawLine(mapCenterX, mapCenterY, mapCenterX, mapCenterY);
                        g.setColor(textColor);
                        g.drawRect(mapCenterX - 3, mapCenterY - 3, 6, 6);
                    } else {
                        g.setColor(13382400);
                        g.drawArc(mapCenterX - anchorLandmarkRadius, mapCenterY - anchorLandmarkRadius, anchorLandmarkRadius * 2, anchorLandmarkRadius * 2, 0, 360);
                        anchorLandmarkRadius++;
                        g.setColor(16777215);
                        g.drawArc(mapCenterX - anchorLandmarkRadius, mapCenterY - anchorLandmarkRadius, anchorLandmarkRadius * 2, anchorLandmarkRadius * 2, 0, 360);
                        anchorLandmarkRadius++;
                        g.setColor(textColor);
                        g.drawArc(mapCenterX - anchorLandmarkRadius, mapCenterY - anchorLandmarkRadius, anchorLandmarkRadius * 2, anchorLandmarkRadius * 2, 0, 360);
                        anchorLandmarkRadius++;
                        g.setColor(0);
                        g.drawArc(mapCenterX - anchorLandmarkRadius, mapCenterY - anchorLandmarkRadius, anchorLandmarkRadius * 2, anchorLandmarkRadius * 2, 0, 360);
                        int cx1 = mapCenterX;
                        int cy1 = mapCenterY;
                        g.setColor(16777215);
                        g.drawLine(cx1, cy1 - anchorLandmarkRadius - 3, cx1, cy1 - 3);
                        g.drawLine(cx1, cy1 + 3, cx1, cy1 + anchorLandmarkRadius + 3);
                        g.drawLine(cx1 - anchorLandmarkRadius - 3, cy1, cx1 - 3, cy1);
                        g.drawLine(cx1 + 3, cy1, cx1 + anchorLandmarkRadius + 3, cy1);
                    }
                    // Latitude is drawn at the left on the centre row and longitude along the top,
                    // or just below the centre when the centre is near the top.
                    if (midlet.getMapTextCoordsFlag()) {
                        if (position != null) {
                            Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                            g.setFont(f);
                            int lineHeight = f.getHeight();
                            int mapTextY = mapCenterY - lineHeight / 2;
                            if (mapTextY < 0) {
                                mapTextY = 0;
                            }
                            if (mapTextY > height - lineHeight) {
                                mapTextY = height - lineHeight;
                            }
                            double l = position.getLatitude();
                            char ns = 'N';
                            if (l < 0) {
                                ns = 'S';
                                l = -l;
                            }
                            String mapText = "" + ns + NumberFormatter.formatRounded(l, 1) + "°";

                            int textWidth = f.stringWidth(mapText);
                            int mapTextX = lineHeight / 4;
                            try {
                                // A translucent box sized to the text, with its four corner pixels
                                // cleared.
                                int ww = textWidth + 4;
                                int imp[] = new int[ww * lineHeight];
                                for (int i = 0; i < imp.length; i++) {
                                    imp[i] = 0xAAFFFFFF;
                                }
                                imp[0] = 0;
                                imp[ww - 1] = 0;
                                imp[imp.length - ww] = 0;
                                imp[imp.length - 1] = 0;
                                g.drawRGB(imp, 0, ww, mapTextX - 2, mapTextY, ww, lineHeight, true);
                            } catch (Exception e) {
                            }
                            g.setColor(328965);
                            // The text is drawn first offset by one pixel in the shadow colour,
                            // then in place in the text colour.
                            for (int j = 1; j >= 0; j--) {
                                g.drawString(mapText, mapTextX + j, mapTextY + j, Graphics.LEFT | Graphics.TOP);
                                g.setColor(14540253);
                            }

                            mapTextY = 0;
                            if (mapCenterY - 3 <= 0 + lineHeight) {
                                mapTextY = mapCenterY + lineHeight;
                            }
                            l = position.getLongitude();
                            char ew = 'E';
                            if (l < 0) {
                                ew = 'W';
                                l = -l;
                            }
                            mapText = "" + ew + NumberFormatter.formatRounded(l, 1) + "°";
                            textWidth = f.stringWidth(mapText);
                            mapTextX = mapCenterX - textWidth / 2;
                            try {
                                int ww = textWidth + 4;
                                int imp[] = new int[ww * lineHeight];
                                for (int i = 0; i < imp.length; i++) {
                                    imp[i] = 0xAAFFFFFF;
                                }
                                imp[0] = 0;
                                imp[ww - 1] = 0;
                                imp[imp.length - ww] = 0;
                                imp[imp.length - 1] = 0;
                                g.drawRGB(imp, 0, ww, mapTextX - 2, mapTextY, ww, lineHeight, true);
                            } catch (Exception e) {
                            }
                            g.setColor(328965);
                            for (int j = 1; j >= 0; j--) {
                                g.drawString(mapText, mapTextX + j, mapTextY + j, Graphics.LEFT | Graphics.TOP);
                                g.setColor(14540253);
                            }
                        }
                    }
                    if (midlet.getMapTextFlag()) {
                        Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                        g.setFont(f);
                        int lineHeight = f.getHeight();
                        int mapTextY = height - lineHeight;
                        // The accuracy text moves above the centre when it would overlap the
                        // target.
                        if ((mapCenterY + 6) >= mapTextY) {
                            mapTextY = mapCenterY - lineHeight - 6;
                        }
                        if (!Float.isNaN(ha)) {
                            String mapText = "within " + NumberFormatter.formatDistance(ha / 1000.0);
                            int textWidth = f.stringWidth(mapText);
                            int mapTextX = (cx - textWidth / 2);
                            try {
                                int ww = textWidth + 4;
                                int imp[] = new int[ww * lineHeight];
                                for (int i = 0; i < imp.length; i++) {
                                    imp[i] = 0xAAFFFFFF;
                                }
                                imp[0] = 0;
                                imp[ww - 1] = 0;
                                imp[imp.length - ww] = 0;
                                imp[imp.length - 1] = 0;
                                g.drawRGB(imp, 0, ww, mapTextX - 2, mapTextY, ww, lineHeight, true);
                            } catch (Exception e) {
                            }
                            g.setColor(328965);
                            for (int j = 1; j >= 0; j--) {
                                g.drawString(mapText, mapTextX + j, mapTextY + j, Graphics.LEFT | Graphics.TOP);
                                // The main text turns to the warning colour when accuracy exceeds
                                // 80 m.
                                if (ha > 80) {
                                    g.setColor(13382400);
                                } else {
                                    g.setColor(14540253);
                                }
                            }
                        }
                    }
                    // checkProximity is called to refresh the landmark's distance and bearing
                    // before they are drawn.
                    if (tracker.proximityAlarm.hasName()) {
                        tracker.proximityAlarm.checkProximity(position.getLatitude(), position.getLongitude(), speed);
                        if (midlet.getMapTextFlag()) {
                            Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                            g.setFont(f);
                            int lineHeight = f.getHeight();
                            int mapTextY = height - lineHeight;
                            String mapText
                                    = NumberFormatter.formatDistance(tracker.proximityAlarm.
                                            distance);
                            int textWidth = f.stringWidth(mapText);
                            int mapTextX = width - (1 + (lineHeight / 4)) - textWidth;
                            try {
                                int ww = textWidth + 4;
                                int imp[] = new int[ww * lineHeight];
                                for (int i = 0; i < imp.length; i++) {
                                    imp[i] = 0xAAFFFFFF;
                                }
                                imp[0] = 0;
                                imp[ww - 1] = 0;
                                imp[imp.length - ww] = 0;
                                imp[imp.length - 1] = 0;
                                g.drawRGB(imp, 0, ww, mapTextX - 2, mapTextY, ww, lineHeight, true);
                            } catch (Exception e) {
                            }
                            g.setColor(328965);
                            for (int j = 1; j >= 0; j--) {
                                g.drawString(mapText, mapTextX + j, mapTextY + j, Graphics.LEFT | Graphics.TOP);
                                g.setColor(14540253);
                            }
                        }
                        // anchorLandmark is set only when the landmark cross landed on the screen.
                        if (!anchorLandmark) {
                            // arrow towards a landmark that is off the visible map
                            double angle = -tracker.proximityAlarm.bearing * 2 * Math.PI / 360;
                            // The arrow length is half the shortest distance from the centre to
                            // the left, right or top edge, less 6. Three chevrons 2 pixels apart
                            // are drawn in three colours, and nothing is drawn when the length is
                            // 6 or less.
                            int dist2 = width - mapCenterX;
                            dist2 = (mapCenterX < dist2 ? mapCenterX : dist2);
                            int dist3 = (dist2 < mapCenterY ? dist2 : mapCenterY) / 2 - 6;
                            if (dist3 - 6 > 0) {
                                int p1[] = rotatePoint(angle, 0, -(dist3));
                                int p2[] = rotatePoint(angle, -6, -(dist3 - 6));
                                int p2b[] = rotatePoint(angle, 0, -(dist3));
                                int p2c[] = rotatePoint(angle, 6, -(dist3 - 6));
                                g.setColor(0, 0, 255);
                                g.drawLine(mapCenterX, mapCenterY, mapCenterX + p1[0],
                                        mapCenterY + p1[1]);
                                g.drawLine(mapCenterX + p2[0], mapCenterY + p2[1], mapCenterX + p2b[0],
                                        mapCenterY + p2b[1]);
                                g.drawLine(mapCenterX + p2b[0], mapCenterY + p2b[1], mapCenterX + p2c[0],
                                        mapCenterY + p2c[1]);
                                dist3 += 2;
                                p2 = rotatePoint(angle, -6, -(dist3 - 6));
                                p2b = rotatePoint(angle, 0, -(dist3));
                                p2c = rotatePoint(angle, 6, -(dist3 - 6));
                                g.setColor(255, 255, 255);
                                g.drawLine(mapCenterX + p2[0], mapCenterY + p2[1], mapCenterX + p2b[0],
                                        mapCenterY + p2b[1]);
                                g.drawLine(mapCenterX + p2b[0], mapCenterY + p2b[1], mapCenterX + p2c[0],
                                        mapCenterY + p2c[1]);
                                dist3 += 2;
                                p2 = rotatePoint(angle, -6, -(dist3 - 6));
                                p2b = rotatePoint(angle, 0, -(dist3));
                                p2c = rotatePoint(angle, 6, -(dist3 - 6));
                                g.setColor(255, 0, 0);
                                g.drawLine(mapCenterX + p2[0], mapCenterY + p2[1], mapCenterX + p2b[0],
                                        mapCenterY + p2b[1]);
                                g.drawLine(mapCenterX + p2b[0], mapCenterY + p2b[1], mapCenterX + p2c[0],
                                        mapCenterY + p2c[1]);
                            }
                        }
                    }
                    // The scale bar starts beside the centre, with a half-way tick, and its label
                    // is kept on screen.
                    if (midlet.getMapDistanceFlag()) {
                        int barLength = ((MapTile) maps.elementAt(currentMap)).scaleBarLength();
                        double scaleBarMeters = ((MapTile) maps.elementAt(currentMap)).scaleBarMeters;
                        Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                        g.setFont(f);
                        int lineHeight = f.getHeight();
                        g.setColor(255, 255, 255);
                        g.drawLine(mapCenterX + 4, mapCenterY, mapCenterX + barLength, mapCenterY);
                        g.setColor(328965);
                        g.drawLine(mapCenterX + barLength + 1, mapCenterY - 9, mapCenterX + barLength + 1, mapCenterY - 1);
                        g.drawLine(mapCenterX + 1 + barLength / 2, mapCenterY - 4, mapCenterX + 1 + barLength / 2, mapCenterY - 1);
                        g.setColor(255, 255, 255);
                        g.drawLine(mapCenterX + barLength, mapCenterY - 10, mapCenterX + barLength, mapCenterY);
                        g.drawLine(mapCenterX + barLength / 2, mapCenterY - 5, mapCenterX + barLength / 2, mapCenterY);
                        String distanceText = NumberFormatter.formatDistance(scaleBarMeters);
                        int txtW = f.stringWidth(distanceText);
                        int x2 = mapCenterX + barLength + 2;
                        if ((x2 + txtW) > width) {
                            x2 = width - txtW;
                        }
                        g.setColor(328965);
                        for (int off = 1; off >= 0; off--) {
                            g.drawString(distanceText, x2 + off, mapCenterY + off - lineHeight - 1,
                                    Graphics.LEFT | Graphics.TOP);
                            g.setColor(14540253);
                        }
                    }
                    // Walks the trail from newest to oldest, drawing up to the first six kept dots
                    // shrinking from 9 to 4 pixels, the rest at 4.
                    if (midlet.getMapTrailFlag()) {
                        int size = 5;
                        int odx = -1;
                        int ody = -1;
                        int t = trail.size();
                        int px;
                        int py;
                        for (int i = t - 1; i >= 0; i--) {
                            if ((trail.elementAt(i) != null)
                                    && ((MapTile) maps.elementAt(currentMap)).setAnchor(((PositionSample) trail.
                                            elementAt(i)).longitude,
                                            ((PositionSample) trail.elementAt(i)).latitude)) {
                                px = mapCenterX - ((MapTile) maps.elementAt(currentMap)).anchorX();
                                py = mapCenterY + ((MapTile) maps.elementAt(currentMap)).anchorY();
                                // A dot is skipped when it lands on the same pixel as the
                                // previously placed sample, unless it is one of the seven newest
                                // slots (113 and up), the map is the world map, or the draw region
                                // is empty. It is also skipped when off screen, inside the centre
                                // target, or within 12 pixels of the last dot drawn.
                                if (((px != lastTrailX) || (py != lastTrailY) || (i >= 113) || (((MapTile) maps.
                                        elementAt(currentMap)).fileName.equals("/res/world_map.png")) || (drawWidth <= 0) || (drawHeight <= 0))
                                        && (px >= 0) && (px <= width)
                                        && (py >= 0) && (py <= height)
                                        && ((px >= mapCenterX + anchorLandmarkRadius) || (px <= mapCenterX - anchorLandmarkRadius)
                                        || (py >= mapCenterY + anchorLandmarkRadius) || (py <= mapCenterY - anchorLandmarkRadius))
                                        && ((px < odx - 12) || (px > odx + 12) || (py < ody - 12) || (py > ody + 12))) {
                                    if (size < 0) {
                                        size = 0;
                                    }
                                    int fs = 4 + size;
                                    int fs2 = fs / 2;
                                    size--;
                                    g.setColor(13382400);
                                    g.fillArc(px - fs2, py - fs2, fs, fs, 0, 360);
                                    g.setColor(16777215);
                                    g.drawArc(px - fs2, py - fs2, fs, fs, 0, 360);
                                    odx = px;
                                    ody = py;
                                }
                                // Updated for every sample inside the tile, drawn or not, and kept
                                // for the next frame.
                                lastTrailX = px;
                                lastTrailY = py;
                            }
                        }
                    }
                } else {
                    // Also shown before the world map has loaded, or after a failed load left
                    // mapImage null.
                    Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                    g.setFont(f);
                    int lineHeight = f.getHeight();
                    int ly = lineHeight * 2;
                    // currentMap stays -1 until the world map has loaded, and no tile is named then.
                    String outside = "Location outside " + (currentMap == -1 ? "" : ((MapTile) maps.elementAt(currentMap)).fileName) + "";
                    int w = f.stringWidth(outside);
                    int x = (cx - w / 2);
                    try {
                        int ww = w + 4;
                        int imp[] = new int[ww * lineHeight];
                        for (int i = 0; i < imp.length; i++) {
                            imp[i] = 0xAAFFFFFF;
                        }
                        imp[0] = 0;
                        imp[ww - 1] = 0;
                        imp[imp.length - ww] = 0;
                        imp[imp.length - 1] = 0;
                        g.drawRGB(imp, 0, ww, x - 2, ly, ww, lineHeight, true);
                    } catch (Exception e) {
                    }
                    g.setColor(328965);
                    for (int j = 1; j >= 0; j--) {
                        g.drawString(outside, x + j, ly + j, Graphics.LEFT | Graphics.TOP);
                        g.setColor(14540253);
                    }
                }
                // Counts the tiles whose bounds contain the position and notes the number when
                // more than one does; the bundled whole-globe tiles are included.
                if (midlet.getMapTextFlag()) {
                    Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                    g.setFont(f);
                    int lineHeight = f.getHeight();
                    int mapTextY = height - lineHeight;
                    int mapTextX;
                    int matches = 0;
                    for (int i = 0; i < maps.size(); i++) {
                        if (((MapTile) maps.elementAt(i)).setPosition(ln, lt)) {
                            matches++;
                        }
                    }
                    if (matches > 1) {
                        String mapText = matches + " maps";
                        int textWidth = f.stringWidth(mapText);
                        mapTextX = 1 + (lineHeight / 4);
                        try {
                            int ww = textWidth + 4;
                            int imp[] = new int[ww * lineHeight];
                            for (int i = 0; i < imp.length; i++) {
                                imp[i] = 0xAAFFFFFF;
                            }
                            imp[0] = 0;
                            imp[ww - 1] = 0;
                            imp[imp.length - ww] = 0;
                            imp[imp.length - 1] = 0;
                            g.drawRGB(imp, 0, ww, mapTextX - 2, mapTextY, ww, lineHeight, true);
                        } catch (Exception e) {
                        }
                        g.setColor(328965);
                        for (int i = 1; i >= 0; i--) {
                            g.drawString(mapText, mapTextX + i, mapTextY + i, Graphics.LEFT | Graphics.TOP);
                            g.setColor(14540253);
                        }
                    }
                }
                // The status line sits at the top, or one row down when the coordinate texts take
                // the top row.
                if (!statusText.equals("")) {
                    Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
                    int lineHeight = f.getHeight();
                    g.setFont(f);
                    g.setColor(13538848);
                    if (!tracker.listening) {
                        g.setColor(13382400);
                    }
                    String mapText = "" + positionMethodLabel(positionMethod) + statusText;
                    int textWidth = f.stringWidth(mapText);
                    int mapTextX = cx - textWidth / 2;
                    int mc = g.getColor();
                    int mapTextY = 0;
                    if (midlet.getMapTextCoordsFlag()) {
                        mapTextY = lineHeight;
                    }
                    try {
                        int ww = textWidth + 4;
                        int imp[] = new int[ww * lineHeight];
                        for (int i = 0; i < imp.length; i++) {
                            imp[i] = 0xAAFFFFFF;
                        }
                        imp[0] = 0;
                        imp[ww - 1] = 0;
                        imp[imp.length - ww] = 0;
                        imp[imp.length - 1] = 0;
                        g.drawRGB(imp, 0, ww, mapTextX - 2, mapTextY, ww, lineHeight, true);
                    } catch (Exception e) {
                    }
                    g.setColor(mc);
                    g.drawString(mapText, mapTextX, mapTextY, Graphics.LEFT | Graphics.TOP);
                }
            }
            // "<" and ">" hint that views can be changed from either side.
            Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            g.setFont(f);
            g.setColor(14736330);
            g.drawString("<", 1, 2, Graphics.LEFT | Graphics.TOP);
            String next = ">";
            g.drawString(next, width - f.stringWidth(next) - 1, 2, Graphics.LEFT | Graphics.TOP);
        }
        // Clearing every key flag here is what lets each key action run again after a repaint.
        keyFlags = 0;
    }

    /**
     * A list of the tiles that contain the current position, plus the blank tile. Choosing one
     * loads it into the map view; Back returns to the canvas.
     */
    public final class MapListScreen extends List implements CommandListener {
        private Displayable returnScreen = null;
        private Command selectCommand = new Command("Select", Command.OK, 1);

        public MapListScreen(Displayable backscreen) {
            super("Maps matching this current location", List.IMPLICIT);
            returnScreen = backscreen;
            try {
                setCommandListener(this);
                this.setSelectCommand(selectCommand);
                addCommand(new Command("Back", Command.BACK, 2));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Lists tiles only when the tile list is ready, in list order. Each listed tile is given
         * its row in listIndex, and every other tile is given -1.
         */
        public final void showMatchingMaps(double ln, double lt) {
            if ((mapDataLoaded) || (loadedMapName.equals("/res/world_map.png"))
                    || (loadedMapName.equals("/res/blank_map.png"))) {
                deleteAll();
                int listIndex = 0;
                for (int i = 0; i < maps.size(); i++) {
                    // The blank tile at size()-2 is listed whatever its bounds.
                    if (((MapTile) maps.elementAt(i)).setPosition(ln, lt)
                            || (i == (maps.size() - 2))) {
                        ((MapTile) maps.elementAt(i)).listIndex = listIndex++;
                        String name = "" + ((MapTile) maps.elementAt(i)).fileName;
                        // The last tile is labelled as the default world map and the blank one as
                        // the trail view; others show their file name.
                        if (i == (maps.size() - 1)) {
                            append("World map (default)", null);
                        } else if (i == (maps.size() - 2)) {
                            append("Breadcrumb trail view", null);
                        } else {
                            append(name, null);
                        }
                    } else {
                        ((MapTile) maps.elementAt(i)).listIndex = -1;
                    }
                }
                setSelectedIndex(0, true);
                UTMmidlet.getDisplay().setCurrent(this);
            }
        }

        /**
         * Maps the selected row back to its tile through listIndex, sets currentMap and loads the
         * image; on failure it falls back to the world map.
         */
        public final void commandAction(Command c, Displayable s) {
            if (c == selectCommand) {
                int selectedIndex = getSelectedIndex();
                for (int i = 0; i < maps.size(); i++) {
                    if (((MapTile) maps.elementAt(i)).listIndex == selectedIndex) {
                        String fn = "";
                        if (((MapTile) maps.elementAt(i)).fileName.equals("/res/world_map.png")) {
                            fn = ((MapTile) maps.elementAt(i)).fileName;
                        } else if (((MapTile) maps.elementAt(i)).fileName.equals("/res/blank_map.png")) {
                            // The blank tile is re-bounded around the position: 8 km each side
                            // east-west and 4 km north-south. Example at latitude 60: cos is 0.5,
                            // so xsv is about 0.01797 degrees per km and the half-width about
                            // 0.1437 degrees.
                            double lt = position.getLatitude();
                            double ln = position.getLongitude();
                            fn = ((MapTile) maps.elementAt(i)).fileName;
                            double xsv = 1.0 / (111.32 * Math.cos(Math.PI * lt / 180.0));
                            double ysv = 0.009009;
                            double xsz = xsv * 8.0;
                            double ysz = ysv * 4.0;
                            ((MapTile) maps.elementAt(i)).south = lt - ysz;
                            ((MapTile) maps.elementAt(i)).north = lt + ysz;
                            ((MapTile) maps.elementAt(i)).west = ln - xsz;
                            ((MapTile) maps.elementAt(i)).east = ln + xsz;
                            // With a landmark named, the half-extents become multiples of its
                            // latitude and longitude offsets instead. Example: at bearing 45 both
                            // scale factors are 1, giving twice the latitude offset and four times
                            // the longitude offset.
                            if (tracker.proximityAlarm.hasName()) {
                                tracker.proximityAlarm.checkProximity(lt, ln, speed);
                                double landmarkLat = tracker.proximityAlarm.latitude;
                                double landmarkLon = tracker.proximityAlarm.longitude;
                                double bearing = tracker.proximityAlarm.bearing;
                                double xcos = Math.cos(bearing * 2 * Math.PI / 360);
                                double ysin = Math.sin(bearing * 2 * Math.PI / 360);
                                double y2 = (ysin < 0 ? -ysin : ysin);
                                double x2 = (xcos < 0 ? -xcos : xcos);
                                double max = (x2 > y2 ? x2 : y2);
                                try {
                                    double x = 0;
                                    double y = 0;
                                    x = (max / x2) * 2
                                            * (landmarkLat - lt);
                                    y = (max / y2) * 4
                                            * (landmarkLon - ln);
                                    if (x < 0) {
                                        x = -x;
                                    }
                                    if (y < 0) {
                                        y = -y;
                                    }
                                    ((MapTile) maps.elementAt(i)).south = lt - x;
                                    ((MapTile) maps.elementAt(i)).north = lt + x;
                                    ((MapTile) maps.elementAt(i)).west = ln - y;
                                    ((MapTile) maps.elementAt(i)).east = ln + y;
                                } catch (Exception e) {
                                }
                            }
                        } else {
                            // CSV tiles are resolved against mapDir before loading.
                            String dir = mapDir;
                            fn = "" + dir + ((MapTile) maps.elementAt(i)).fileName;
                        }
                        // currentMap is set before loadMap because loadMap sizes the tile at that
                        // index.
                        currentMap = i;
                        mapReady = loadMap(fn);
                    }
                }
                if (!mapReady) {
                    loadWorldMap();
                } else {
                    UTMmidlet.getDisplay().setCurrent(returnScreen);
                }
            } else if (c.getCommandType() == Command.BACK) {
                if (loadedMapName.equals("/res/world_map.png")) {
                    currentMap = maps.size() - 1;
                    mapReady = loadMap("/res/world_map.png");
                }
                UTMmidlet.getDisplay().setCurrent(returnScreen);
            }
        }
    }
}
