package de.obretra.eurobike.util;

/**
 * Broadcast actions must match the receivers' filters exactly. UPDATETIME is in ms, and
 * UPDATEDISTANCE and LOST_ROUTE_THRESHOLD are in meters. Non-final fields can be changed at
 * runtime.
 */
public class Constants {

    /**
     * Has no trailing slash, so any path appended to it must start with one.
     */
    public static String BASE_URL = "http://www.travel-company.example";

	/**
	 * request code for check gps enabled
	 */
	public static final int CHECK_GPS = 1234;

	/**
	 * broadcast to indicate that the first good location
	 * fix from gps has arrived
	 */
	public static final String FIRST_FIX = "de.roeehler.pedalo.FIRST_FIX";
	
	/**
	 * broadcast to indicate that the gps signal just turned green 
	 */
	public static final String GPS_GREEN = "de.roeehler.pedalo.GPS_GREEN";
	
	/**
	 * broadcast to indicate that the gps signal just turned red 
	 */
	public static final String GPS_RED = "org.example.pedalo.GPS_RED";
	
	/**
	 * broadcast to indicate that the gps signal just turned yellow 
	 */
	public static final String GPS_YELLOW = "de.roeehler.pedalo.GPS_YELLOW";
	
	/**
	 * broadcast to indicate ui refresh
	 */
	public static final String REFRESH_UI = "de.roeehler.pedalo.REFRESH_UI";
	
	/**
	 * broadcast to indicate validation of zoom controls positions
	 */
	public static final String INVALIDATE_ZOOMCONTROLS = "org.example.pedalo.INVALIDATE_ZOOMCONTROLS";
	
	/**
	 * broadcast to stop session
	 */
	public static final String STOP_SESSION = "de.roeehler.pedalo.STOP_SESSION";
	
	/**
	 * fastest update time for location updates
	 */
	public static int UPDATETIME = 1000;
	
	/**
	 * minimum distance for location updates
	 */
	public static int UPDATEDISTANCE = 0;
	
	/**
	 * meters per second to kilometer per hour
	 */
	public static final float METERPERSECOND_TO_KMH = 3.6f;
	
	/**
	 * default invalid speed for validation
	 */
	public static float IDLESPEED = 0.5f;
	

	/**
	 * the mean radius of the earth
	 */
	public static final int EARTH_RADIUS = 6380000;
	
	/**
	 * percentage threshold for the target
	 */
	public static final float TARGET_THRESHOLD = 0.05f;


    /*
    * the distance in meters to the route beyond which
    * the bike computer counts as off route
    */
    public final static int LOST_ROUTE_THRESHOLD = 250;
	

	/**
	 * font size for offline maps
	 */
	public static int Offline_Map_FontSize = 18;


}
