/*
 * A GPS MIDlet that first checks for the JSR 179 Location API and exits after a notice if it is
 * absent. Otherwise it shows a wait screen, creates the LocationHandler, restores saved flags, the
 * last fix and the proximity alarm target from a record store, and then hands control to the
 * handler. destroyApp writes the same fields back in the same order, so startApp and destroyApp
 * must change together. The flag arrays, the stored fix, the time and the altitude offset are
 * shared state that the handler reads and writes through the accessors here.
 */
package welviZo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.LandmarkManager;
import unnamed.LocationFix;
import unnamed.LocationHandler;

/**
 * The GPS data app
 * 
 * This J2ME MIDlet app will read the location API of your phone to display
 * location coordinates, altitude, KML trail saving, compass bearings,
 * and map views of your location.
 *
 **/

public class UTMmidlet extends MIDlet  {
  /**
   * Static so other classes can reach it through getDisplay; it stays null until startApp runs.
   */
  private static Display display = null;
   
  private LocationHandler controller = null;

  /**
   * The coords and selected arrays are read by index in parallel, and so are each label array and
   * its flag array below. Keep lengths and order matched, because getBearingFlag and the other flag
   * getters use fixed indices.
   */
  public String[] coords = {"Deg\u00B0Min'Sec\"  (wgs84)" , "dd\u00B0 mm.mmm'  (wgs84)", "UTM  (wgs84)", "UTM map 1:25000 (wgs84)", "MGRS  (wgs84)", "OSGB UK  (1936)", "Irish grid  (1965)", "Swiss  (CH1903)", "Maidenhead  (wgs84)", "GPS satellites", "GPS DOP", "Accuracy", "Altitude", "Alt.accuracy", "Speed", "Compass", "Heading true north", "Bearing true north", "Distance to north pole", "Distance to equator", "Distance to south pole", "Nautical twilight", "Civil twilight", "Sunrise & set", "Sun position", "Moonrise & set", "Moon position", "Moon phase", "Full and New moons", "Date time"};
  /**
   * Thirty entries, one per coords label; index 17 is read by getBearingFlag.
   */
  public boolean[] selected  = {true, false, true, false, true, true, true, true, true, false, false,  true, true, false, false, false, false, false, false, false, false, false, false, true, false, false, false, false, false, true};
  public String[] mapSettings = {"Show trail trace", "Show text", "Show coord degrees", "Show cross-hairs", "Show scale", "Show landmarks", "Show accuracy circle", "Maps on mem card"};
  public boolean[] mapSetSettings  = {true, true, true, true, true, true, true, false};
  public String[] headingSettings = {"Show sun & moon", "Show trail trace", "Show trail text", "Heading averaging"};
  public boolean[] compassSetSettings = {true, true, false, true};
  public String[] settings = {"Go online at startup", "Timeout alarm", "Proximity alarm for landmark", "Full screen views", "Night colour views", "Save trail prompt on exit"};
  public boolean[] setsettings = {true, true, false, true, true, false};

  /**
   * Only stored and returned here; what each value means is up to the callers.
   */
  private int mainView = 0;
  private static String recordStoreName = "UTMDatastore";
  private RecordStore recordStore;
  /**
   * Starts at the same values that startApp resets to before loading and that destroyApp writes
   * when coordStore is null.
   */
  private LocationFix coordStore = new LocationFix (51.47781,0.0, 0.0f, 1.0f, 1.0f);
  private long timeStore = 0L;
  public float altOffset = 0f;
  private boolean landmarkAccess = false;
  public Form startForm = new Form("UTM data");
  /**
   * Cleared by startApp when the API is missing; destroyApp saves and stops the handler only while
   * this is true.
   */
  public boolean jsr179api = true;

  public void startApp() {
	  String locApi;
	  // A null or empty version property counts as no API support.
	  if ((locApi = java.lang.System.getProperty("microedition.location.version")) == null || locApi.equals("")) jsr179api = false;
	  try { 
		  // The class probe catches devices that report a version but lack the API classes.
		  Class.forName("javax.microedition.location.QualifiedCoordinates"); 
	  } catch (java.lang.ClassNotFoundException e) { jsr179api = false; }
	  
	  if (!jsr179api) {
		  startForm.append("This device does not "+
				  "support Java JSR 179 Location API... exiting in 10 secs");
		  display = Display.getDisplay(this);
		  Display.getDisplay(this).setCurrent(startForm);
		  // Spins for 10 seconds so the notice stays on screen, then exits; destroyApp skips
		  // saving because jsr179api is false.
		  long k = System.currentTimeMillis() + 10000;
		  while (System.currentTimeMillis() < k) { }
		  exitRequest();
		  return;
	  }
	  startForm.append("Please wait...");
	  Gauge g = new Gauge("", false,-1, Gauge.CONTINUOUS_RUNNING);
	  startForm.append(g);
	  display = Display.getDisplay(this);
	  Display.getDisplay(this).setCurrent(startForm);
	  // Created before the record is read, because loading sets the target of
	  // controller.proximityAlarm.
	  controller = new LocationHandler(this);
	  try {
		  recordStore=RecordStore.openRecordStore(recordStoreName, true );
		  if (recordStore.getNumRecords() > 0 ) {
			  // Record 1 holds the settings and position data; record 2, if present, holds the
			  // alarm label bytes.
			  DataInputStream DIS = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
			  try {
				  // Defaults are reset first, so a record with the wrong size or too few bytes
				  // still leaves known values.
				  coordStore.latitude = 51.47781;
				  coordStore.longitude = 0D;
				  altOffset = 0f;
				  int size = DIS.readInt();
				  // The expected size is the sum of the four array lengths plus 11, e.g.
				  // 30+8+4+6+11 = 59. If any array length changes, older records fail this check
				  // and are skipped.
				  if (size == (selected.length + mapSetSettings.length + compassSetSettings.length + setsettings.length + 11)) {
					  selected = new boolean[selected.length];
					  for (int i = 0; i < selected.length; i++)
						  selected[i] = DIS.readBoolean();
					  mapSetSettings = new boolean[mapSetSettings.length];
					  for (int i = 0; i < mapSetSettings.length; i++)
						  mapSetSettings[i] = DIS.readBoolean();
					  compassSetSettings = new boolean[compassSetSettings.length];
					  for (int i = 0; i < compassSetSettings.length; i++)
						  compassSetSettings[i] = DIS.readBoolean();
					  setsettings = new boolean[setsettings.length];
					  for (int i = 0; i < setsettings.length; i++)
						  setsettings[i] = DIS.readBoolean();				  
					  double latRead = DIS.readDouble();
					  // A NaN latitude stops the read there, so time, offset and alarm keep their
					  // defaults.
					  if (!Double.isNaN(latRead)) {
						  double lngRead = DIS.readDouble();
						  float horAccRead = DIS.readFloat();
						  float altRead = DIS.readFloat();
						  float verAccRead = DIS.readFloat();
						  long timeRead = DIS.readLong();
						  // Reads must follow the write order in destroyApp: lat, lng, horizontal
						  // accuracy, altitude, vertical accuracy, time, offset.
						  setTimeStore(timeRead);
						  altOffset = DIS.readFloat();
						  coordStore.latitude = latRead; coordStore.longitude = lngRead; coordStore.altitude = altRead; coordStore.horizontalAccuracy = horAccRead; coordStore.verticalAccuracy = verAccRead;
						  double proxyLatRead = DIS.readDouble();
						  double proxyLngRead = DIS.readDouble();
						  float altitudeRead = DIS.readFloat();
						  boolean alarmActive = DIS.readBoolean();
						  // With the alarm flag set, the label comes from record 2, or "Bearing"
						  // if that record is absent. An empty label keeps the position without an
						  // active alarm.
						  if (alarmActive) {
							  if (recordStore.getNumRecords() > 1 ) {
								  byte[] _b = new byte[recordStore.getRecordSize(2)];
								  recordStore.getRecord(2,_b,0);
								  // Decoded with the default charset, matching getBytes in
								  // destroyApp.
								  String alarmLabel = new String(_b);
								  controller.proximityAlarm.setTarget(proxyLatRead, proxyLngRead, altitudeRead, alarmLabel);
							  } else controller.proximityAlarm.setTarget(proxyLatRead, proxyLngRead, altitudeRead, "Bearing");
						  } else controller.proximityAlarm.setTarget(proxyLatRead, proxyLngRead, altitudeRead, "");// We can have a lat/lng without alarm
					  }
				  }
				  // An IOException, such as running out of bytes, keeps whatever fields were
				  // already read.
				  DIS.close();
			  } catch (IOException io) {}
		  } else {
			  Connection fc1 = null;
			  try {
				  // An empty store means a first run, so a Maps folder is made under the photos
				  // directory.
				  String root = System.getProperty("fileconn.dir.photos");
				  String mapdir = root + "Maps";
				  // Locate data folder
				  fc1 = Connector.open(mapdir, Connector.READ);
				  // If the path is not a directory, it is reopened for writing so mkdir can create
				  // it.
				  if (!((FileConnection)fc1).isDirectory()) { 
					  if (fc1 != null) fc1.close();
					  fc1 = Connector.open(mapdir, Connector.WRITE);
					  ((FileConnection)fc1).mkdir();
					  startForm.append("Created folder for files "+mapdir+"\n");
				  }
			  } catch (Exception e) { e.printStackTrace();
			  } finally {
				  try {
					  // Closing here runs on both the success path and the failure path.
					  if (fc1 != null) { fc1.close(); fc1 = null; }
				  } catch (Exception e) { e.printStackTrace(); }
			  }
		  }
		  // Opened again in destroyApp, so each start's open is closed once read.
		  recordStore.closeRecordStore();
	  } catch (RecordStoreException rs) { ;
	  }
	  // The go-online-at-startup flag tells the handler whether to start the GPS.
	  controller.showLastPosition(useGPSOnStartupFlag());
  }

  public void pauseApp() { }

  public void destroyApp(boolean unconditional) {
	  if (jsr179api) {
		  try {
			  ByteArrayOutputStream BOS = new ByteArrayOutputStream();
			  DataOutputStream DOS = new DataOutputStream(BOS);
			  try {
				  // The same formula that startApp checks; a mismatch would make the next start
				  // skip the whole record.
				  int size =  selected.length + mapSetSettings.length + compassSetSettings.length + setsettings.length + 11;
				  DOS.writeInt(size);
				  for (int i = 0; i < selected.length; i++)
					  DOS.writeBoolean(selected[i]);
				  for (int i = 0; i < mapSetSettings.length; i++)
					  DOS.writeBoolean(mapSetSettings[i]);
				  for (int i = 0; i < compassSetSettings.length; i++)
					  DOS.writeBoolean(compassSetSettings[i]);
				  for (int i = 0; i < setsettings.length; i++)
					  DOS.writeBoolean(setsettings[i]);
				  // Dummy values keep the field count fixed, so the load still lines up.
				  if (coordStore != null) {
					  DOS.writeDouble(coordStore.latitude);
					  DOS.writeDouble(coordStore.longitude);
					  DOS.writeFloat(coordStore.horizontalAccuracy);
					  DOS.writeFloat(coordStore.altitude);
					  DOS.writeFloat(coordStore.verticalAccuracy);
					  DOS.writeLong(getTimeStore());
					  DOS.writeFloat(altOffset);
				  } else { // Must still write some dummy coords for the load to work
					  DOS.writeDouble(51.47781);
					  DOS.writeDouble(0D);
					  DOS.writeFloat(0f);
					  DOS.writeFloat(0f);
					  DOS.writeFloat(0f);
					  DOS.writeLong(0L);
					  DOS.writeFloat(0f);
				  }
				  // The alarm fields always follow the seven position fields; the boolean tells
				  // startApp whether to read a label.
				  DOS.writeDouble(controller.proximityAlarm.latitude);
				  DOS.writeDouble(controller.proximityAlarm.longitude);
				  DOS.writeFloat(controller.proximityAlarm.altitude);
				  DOS.writeBoolean(controller.proximityAlarm.hasName());
				  DOS.close();
				  // The label goes into its own record so its length can vary.
				  byte[] b = controller.proximityAlarm.name.getBytes();
				  // Opened here, as startApp closed it or failed to open it.
				  recordStore = RecordStore.openRecordStore(recordStoreName, true);
				  // An existing store has records 1 and 2 overwritten, or record 2 added. A fresh
				  // store gets two adds, which become records 1 and 2.
				  if (recordStore.getNumRecords() > 0) {
					  recordStore.setRecord(1, BOS.toByteArray(), 0, BOS.size());
					  if (recordStore.getNumRecords() > 1) recordStore.setRecord(2, b, 0, b.length);
					  else recordStore.addRecord(b, 0, b.length);
				  }
				  else { recordStore.addRecord(BOS.toByteArray(),0,BOS.size());
				  recordStore.addRecord(b, 0, b.length);
				  }
				  recordStore.closeRecordStore();
			  } catch (IOException e) {
				  e.printStackTrace(); 
			  }
		  } catch (RecordStoreException rs) {
			  rs.printStackTrace(); 
		  }
		  // The KML trail is saved after the record store, and only when the save-trail option is
		  // set.
		  if (getSaveKMLFlag())
			  controller.saveKml();
		  controller.stopListening();
	  }
	  // Called in every case, including after the no-API notice.
	  notifyDestroyed();
  }
   
   public void exitRequest() {
       // Passing true runs the same save path as a system shutdown.
       destroyApp(true);
   }

   public void toMenuBackground() {
	   // A null displayable asks the device to send the MIDlet to the background.
	   Display.getDisplay(this).setCurrent(null);
   }

   public void setLandmarksOff() {
       landmarkAccess = false;
   }

   public boolean getLandmarkAccess() {
       // Only a successful lookup is cached; after a failure each call tries again until
       // setLandmarksOff clears the cache.
       if ( ! landmarkAccess) {
           try {
               // Any exception from the landmarks denies access
               LandmarkManager.getInstance();
               landmarkAccess = true;
           } catch (Exception e) {
               landmarkAccess = false;
           }
       }
       return landmarkAccess;
   }

   public static Display getDisplay () {
       return display;
   }

   /**
    * Updates the existing object in place, so no new LocationFix is allocated.
    */
   public void setCoordStore(double _lat, double _lng, float _alt, float _horAcc, float _verAcc) {
	   coordStore.latitude = _lat;
	   coordStore.longitude = _lng;
	   coordStore.altitude = _alt;
	   coordStore.horizontalAccuracy = _horAcc;
	   coordStore.verticalAccuracy = _verAcc;
   }
   public double getCoordStoreLat() {
	   // These null checks return zeros; no method shown here sets coordStore to null.
	   if (coordStore == null) return 0D;
	   return coordStore.latitude;
   }
   public double getCoordStoreLng() {
	   if (coordStore == null) return 0D;
	   return coordStore.longitude;
   }
   public float getCoordStoreAlt() {
	   if (coordStore == null) return 0f;
	   return coordStore.altitude;
   }
   public float getCoordStoreHorAcc() {
	   if (coordStore == null) return 0f;
	   return coordStore.horizontalAccuracy;
   }
   public float getCoordStoreVerAcc() {
	   if (coordStore == null) return 0f;
	   return coordStore.verticalAccuracy;
   }
   public void setTimeStore(long _time) {
	   timeStore = _time;
   }
   public long getTimeStore() {
	   return timeStore;
   }
   public void setAltOffset(float _offset) {
	   altOffset = _offset;
   }
   public float getAltOffset() {
	   return altOffset;
   }
   public void setBearingFlag(boolean _setting) {
       // Index 17 is the "Bearing true north" entry in coords.
       selected[17] = _setting;
   }
   public boolean getBearingFlag() {
       return selected[17];
   }
   public boolean getTimeoutAlarmFlag() {
       return setsettings[1];
   }
   public boolean useGPSOnStartupFlag() {
   // Index 0 is "Go online at startup".
   return setsettings[0];
   }
   public void setHDave(boolean _setting) {
       // Index 3 is "Heading averaging".
       compassSetSettings[3] = _setting;
   }
   public boolean getHDave() {
	   return compassSetSettings[3];
   }
   public void setProxAlarm(boolean _setting) {
	   // Index 2 is "Proximity alarm for landmark".
	   setsettings[2] = _setting;
   }
   public boolean getProxAlarm() {
	   return setsettings[2];
   }
   public void toggleFullScreenViews() {
	   // Flips setsettings[3]; the new value is saved only by destroyApp.
	   if (getFullScreenViews()) {
		   setsettings[3] = false;
	   } else {
		   setsettings[3] = true;
	   }
   }
   public boolean getFullScreenViews() {
       return setsettings[3];
   }
   public boolean getNightColorThemeFlag() {
	       return setsettings[4];
   }
   public boolean getSaveKMLFlag() {
   return setsettings[5];
   }
   public boolean getUseMapsMemCard() {
   // Index 7 is "Maps on mem card".
   return mapSetSettings[7];
   }
   public boolean getMapTrailFlag() {
       return mapSetSettings[0];
   }
   public boolean getMapTextFlag() {
       return mapSetSettings[1];
   }
   public boolean getMapTextCoordsFlag() {
       return mapSetSettings[2];
   }
   public boolean getMapCrossHairsFlag() {
       return mapSetSettings[3];
   }
   public boolean getMapDistanceFlag() {
       // Index 4 is the "Show scale" entry.
       return mapSetSettings[4];
   }
   public boolean getMapLandmarksFlag() {
       return mapSetSettings[5];
   }
   public boolean getMapAccuracyCircleFlag() {
       return mapSetSettings[6];
   }
   public boolean getCompassSunFlag() {
       return compassSetSettings[0];
   }
   public boolean getCompassTrailFlag() {
       return compassSetSettings[1];
   }
   public boolean getCompassTrailTextFlag() {
       return compassSetSettings[2];
   }
   public boolean getLeastSquaresFlag() {
       // A constant; no setting controls it.
       return true;
   }

   public String getVersion() {
       // Read from the application descriptor; returns null if the attribute is absent.
       return getAppProperty("MIDlet-Version");
   }

   public void setMainView(int _mainview) {
	   mainView = _mainview;
   }
   
   public int getMainView() {
	   return mainView;
   }
   
}
