/*
 * Holds process-wide static state and small helpers that the rest of the app reaches through
 * static calls. onCreate stores the instance, creates the shared temporary track list and
 * initialises the mapsforge graphic factory, so anything that uses get(), such as getUserAgent,
 * works only after it has run. The version name and user agent are computed on first use and then
 * cached. The simulation flag is set separately from the device check, which compares an MD5 hash
 * of the secure Android ID with fixed hashes.
 */
package de.obretra.eurobike;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import de.obretra.eurobike.util.SerializableLatLng;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

public class App extends Application {

    /**
     * Set only by setupProperties; until that runs it stays 0, so isRetina returns false.
     */
    private static int dpi;

    private static boolean simulate;
    
    /**
     * Assigned in onCreate; get() returns null before that.
     */
    private static App instance;

    /**
     * Public and shared, created empty in onCreate.
     */
    public static ArrayList<LatLong> tempTrackLocations;
    
    public static ArrayList<SerializableLatLng> importTrackLocations;

    public static boolean hasActiveSession = false;

    private static String userAgent;
    
    private static String versionName;

    /**
     * site where users can read the privacy policy
     */
    public static final String PRIVACY_POLICY = "https://www.travel.example/privacy";

    /*
     * devices on which simulation can be enabled
     */
    public static final String TEST_DEVICE_S7 = "03C7BC00C33884327C8C7F6EFE4093BC";

    public static final String TEST_DEVICE_S10 = "2A4211AB5683EACAE257D0B58C120F90";

    public static final String TEST_DEVICE_T580_TAB = "8849533CCF926BAC1A1FCB06A3D06559";

    public void onCreate() {
        super.onCreate();

        instance = this;

        tempTrackLocations = new ArrayList<LatLong>();

        // OverlayController uses AndroidGraphicFactory.INSTANCE to build polylines and paints, so
        // this must run before any map overlay is drawn.
        AndroidGraphicFactory.createInstance(this);
    }

    public static App get(){
        return instance;
    }

    public static void setupProperties(Context c){
        dpi = c.getResources().getDisplayMetrics().densityDpi;
    }

    public static boolean isSimulator(){
        // Treats an emulator build product, whose name begins with "sdk", as a simulator.
        return Build.PRODUCT.startsWith("sdk");
    }

    public static boolean isRetina(){
        return dpi > 400;
    }
    
    public static String getUserAgent(){
        // Built once and cached; needs get() to be non-null, so only after onCreate.
        if( userAgent == null){
            userAgent = String.format( Locale.US ,"%s version %s contact : contact@mail.example",
            		get().getApplicationContext().getString(R.string.app_name),
            		getVersionName(get().getApplicationContext())
            );
        }
        return userAgent;
    }

    public static String getVersionName(final Context pContext){

        if( versionName == null){

            PackageManager manager = pContext.getPackageManager();

            PackageInfo info = null;

            try {

                info = manager.getPackageInfo(pContext.getPackageName(), 0);

                versionName = info.versionName;

            } catch (NameNotFoundException e) {

                Log.e("App", "error reading version name",e);

                // On failure a single space is cached, so the lookup is not retried on later
                // calls.
                versionName = " ";
            }

        }

        return versionName;
    }

    public static boolean isOnline(Context c){

        ConnectivityManager cm = (ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Stays false if the connectivity manager has no active network and the call below throws.
        boolean isConnected = false;

        try{

            isConnected = cm.getActiveNetworkInfo().isConnected();

        }catch(Exception e){
            // no active network, treated as offline
        }
        return isConnected;
    }


    public static boolean isMyServiceRunning(Context c) {

        ActivityManager manager = (ActivityManager) c.getSystemService(
                Context.ACTIVITY_SERVICE);

        // Integer.MAX_VALUE asks for every running service; matching is by exact class name.
        for (ActivityManager.RunningServiceInfo service :
                manager.getRunningServices(Integer.MAX_VALUE)) {

            if ( "de.obretra.eurobike.location.LocationService".equals(
                    service.service.getClassName())) {

                return true;
            }
        }

        return false;
    }

    public static String timeStringFromLongInSeconds(long durationInSeconds){
        // For 3725: hours 1, rest 125, minutes 2, seconds 5, giving "1h:02m". For 125 it gives
        // "02m:05s".
        int hours = (int)((durationInSeconds - durationInSeconds % 3600)/3600);
        durationInSeconds = durationInSeconds - hours * 3600;
        int minutes = (int)((durationInSeconds - durationInSeconds % 60) /60);
        int seconds = (int)(durationInSeconds - minutes * 60);

        return hours > 0 ?  String.format("%dh:%02dm",hours,minutes): String.format("%02dm:%02ds",minutes,seconds);
    }

    public static String distanceStringFromDouble(double pDistance){
        // Zero or negative distances show " - "; otherwise two decimals in the default locale, for
        // example 1.234 becomes "1.23".
        return pDistance <= 0 ? " - " : String.format("%.2f",pDistance);
    }

    public static boolean isOneOfMyDevices(final Context context){

        // True on an emulator or when the hashed device id matches any of the three constants.
        return  isSimulator() || isDevice(context, TEST_DEVICE_S7) ||
                isDevice(context, TEST_DEVICE_S10) ||
                isDevice(context, TEST_DEVICE_T580_TAB);
    }

    public static boolean isDevice(final Context context, final String pDeviceId){

        try {

            // Any exception, including a missing MD5 algorithm, is logged and the result is false.
            if(getDeviceID(context).equals(pDeviceId) ){

                return true;
            }

        } catch (Exception e) {

            Log.e("App", "error conf sim mode",e);
        }
        return false;
    }

    /*
     * Generates a MD5 Hashsum for Device identification
     */
    public static String getDeviceID(final Context context) throws NoSuchAlgorithmException {
        String android_id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        MessageDigest m;
        m = MessageDigest.getInstance("MD5");
        // If the id were null, getBytes would throw a NullPointerException, which isDevice
        // catches.
        byte[] bs = m.digest(android_id.getBytes());
        StringBuffer hexString = new StringBuffer();
        for (int digit = 0; digit < bs.length; digit++)
            hexString.append(Integer.toHexString(0x0100 + (bs[digit] & 0x00FF)).substring(1, 3));

        return hexString.toString().toUpperCase();
    }

    /**
     * Does not check isOneOfMyDevices; callers must decide when simulation is allowed.
     */
    public static void setSimulate(boolean pSimulate){
        simulate = pSimulate;
    }

    public static boolean isSimulation(){
        return simulate;
    }
}
