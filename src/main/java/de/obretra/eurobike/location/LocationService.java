/*
 * Foreground service that takes positions from GPS through LocationManager, or from
 * LocationSimulator when App.isSimulation() is true. It adds up distance and moving time in a
 * RoutingBrain, appends each new position to App.tempTrackLocations and broadcasts the position as
 * a REFRESH_UI intent. onCreate posts the foreground notification and registers the stop receiver
 * and GPS status listener, and each onStartCommand registers the position source again. A
 * STOP_SESSION broadcast resets state, ends updates and stops the service, after which onDestroy
 * shows a stopped notification and clears it a second later. GPS status events become GPS_GREEN or
 * GPS_YELLOW broadcasts, depending on how recently a location arrived.
 */
package de.obretra.eurobike.location;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;

import de.obretra.eurobike.App;
import de.obretra.eurobike.R;
import de.obretra.eurobike.activities.PedaloActivity;
import de.obretra.eurobike.util.Constants;
import de.obretra.eurobike.util.Formulae;

import org.mapsforge.core.model.LatLong;

public class LocationService extends Service implements LocationListener {

    private static final String TAG = LocationService.class.getSimpleName();
    private static final int NOTIFICATION_ID = 109;
    private static final String CHANNEL_ID = "de.obretra.eurobike.notificationChannel";
    private LocationManager locationManager;
    private MyGPSListener mGpsListener;
    /**
     * Last GPS freshness verdict; it is kept between status events and recomputed only once a
     * location has been received.
     */
    private boolean gpsFIX;
    /**
     * Null until the first location after creation or stopSession; while null, a new location
     * triggers FIRST_FIX and adds no distance.
     */
    private Location lastReceivedGPSLocation;
    /**
     * Wall-clock millis of the last accepted location, or 0 when there is none; used for both
     * session time and the fix freshness check.
     */
    private long lastReceivedGPSSignalTime;
    private LocationSimulator locationSimulator;
    private RoutingBrain routingBrain;
    private MStopReceiver mStopReceiver;
    /**
     * Coordinates of the last broadcast position, used to drop exact repeats; both start at 0.0,
     * so a first report of exactly 0,0 is dropped too.
     */
    private double lastLat;
    private double lastLong;
    /**
     * True after a location below Constants.IDLESPEED; the next moving location then does not add
     * the time gap since that slow one.
     */
    private boolean isPausing = false;

    @Override
    public void onCreate() {
        super.onCreate();

        // The notification is built first because startForeground needs it to promote the service.
        Notification notification = displayNotificationMessage(getString(R.string.active), true);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        startForeground(NOTIFICATION_ID,notification);

        // The receiver is what ends a session; it and the GPS status listener are removed again in
        // onDestroy.
        mStopReceiver = new MStopReceiver();
        registerReceiver(mStopReceiver,new IntentFilter(Constants.STOP_SESSION));

        mGpsListener = new MyGPSListener();
        locationManager.addGpsStatusListener(mGpsListener);

        routingBrain = new RoutingBrain();
    }

    /**
     * Picks the position source: the simulator in simulation mode, otherwise GPS updates throttled
     * by Constants.UPDATETIME and UPDATEDISTANCE, both delivered to onLocationChanged.
     */
    public void registerLocationListener() {
        if(App.isSimulation())
        {
            // A simulator from an earlier start command is stopped, so only one replays.
            if(locationSimulator != null)
                locationSimulator.stop();
            // The callback forwards into onLocationChanged, so simulated and real positions take
            // one path.
            locationSimulator = new LocationSimulator(new LocationSimulator.LocationSimulatorCallback() {
                @Override
                public void newLocation(Location location) {
                    LocationService.this.onLocationChanged(location);
                }
            });
            locationSimulator.start();
        }
        else
        {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, Constants.UPDATETIME, Constants.UPDATEDISTANCE, this);
        }
    } // end registerLocationListener

    /**
     * Only removes GPS updates; a running simulator is stopped separately in stopSession.
     */
    public void unregisterLocationListener() {
        locationManager.removeUpdates(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // startId counts start requests since this instance was created; 2 marks the second one.
        if(startId ==2)
        {
            if(locationSimulator != null)
                locationSimulator.setWasKilled(true);
        }
        registerLocationListener();

        // START_STICKY asks the system to recreate the service after its process is killed; the
        // intent is never read here, so a restart with a null intent takes the same path.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG,"LocationService onDestroy");
        if(mStopReceiver != null)
        {
            unregisterReceiver(mStopReceiver);
        }
        // Location updates are not removed here; stopSession does that before stopSelf.
        locationManager.removeGpsStatusListener(mGpsListener);
        // Removing the foreground notification first lets the stopped message reuse
        // NOTIFICATION_ID, and the delayed cancel clears it after 1000 ms.
        stopForeground(true);
        displayNotificationMessage(getString(R.string.stopped),true);

        Handler han = new Handler();
        han.postDelayed(new Runnable() {
            @Override
            public void run() {
                //remove notification
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(LocationService.this);
                notificationManager.cancel(NOTIFICATION_ID);

            }
        },1000);


    }

    /**
     * Posts a notification under NOTIFICATION_ID that opens PedaloActivity with its parent stack,
     * and returns it. On API 26 and above the low-importance channel named by CHANNEL_ID is
     * created first, as the builder uses it. If anything throws, the error is logged and null is
     * returned.
     */
    private Notification displayNotificationMessage(String message, boolean isAutoCancel) {

        Notification n = null;
        // Get an instance of the NotificationManager service
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        try  {

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence name = "Eurobike NotificationChannel";
                int importance = NotificationManager.IMPORTANCE_LOW;
                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

                NotificationManager systemNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (systemNotificationManager != null) {
                    systemNotificationManager.createNotificationChannel(mChannel);
                }
            }

            Intent resultIntent = new Intent(this, PedaloActivity.class);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

            stackBuilder.addParentStack(PedaloActivity.class);

            // Adds the Intent that starts the Activity to the top of the stack
            stackBuilder.addNextIntent(resultIntent);
            PendingIntent resultPendingIntent =
                    stackBuilder.getPendingIntent(0,
                            PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this,CHANNEL_ID);
            n = builder.setContentTitle(getString(R.string.app_name))
                    .setAutoCancel(isAutoCancel)
                    .setContentText(message)
                    .setSmallIcon(R.drawable.not_small)
                    .setContentIntent(resultPendingIntent).build();

            notificationManager.notify(NOTIFICATION_ID, n);

        }catch(Exception ex){

            Log.e(TAG,"error using NotificationCompat",ex);
        }

        return n;

    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {

        // Runs for GPS updates and simulator callbacks alike. Order matters: distance and time use
        // the previous fix and signal time before those fields are overwritten below.
        try{
            // skip positions that did not change
            if(location.getLongitude() == lastLong && location.getLatitude() == lastLat)
                return;

            final LatLong currPos = new LatLong(location.getLatitude(),location.getLongitude());

            if(lastReceivedGPSLocation != null)
            {
                // Example: a fix 12.5 m from the previous one raises the stored distance by 12.5.
                double distance = Formulae.distanceBetweenInMeters(currPos,new LatLong(lastReceivedGPSLocation.getLatitude(),lastReceivedGPSLocation.getLongitude()));
                routingBrain.setCurrentDistance(routingBrain.getCurrentDistance() + distance);
            }
            else
            {
                sendBroadcast(new Intent(Constants.FIRST_FIX));
            }
            // session time only accumulates while moving at or above the idle speed
            if(location.getSpeed() >= Constants.IDLESPEED)
            {
                // Example: two moving fixes 2000 ms apart add 2000 ms. If the earlier fix was
                // below idle speed, isPausing is set, that gap is not added, and counting resumes
                // from the next interval.
                if(lastReceivedGPSSignalTime > 0 && !isPausing)
                {
                    routingBrain.setSessionTime(routingBrain.getCurrentSessionTime() + (System.currentTimeMillis() - lastReceivedGPSSignalTime));
                }
                isPausing = false;
            }
            else
            {
                isPausing = true;
            }
            // Updated even while pausing, so the length of a pause is never added once movement
            // resumes.
            lastReceivedGPSSignalTime = System.currentTimeMillis();
            lastReceivedGPSLocation = location;

            // Every accepted position is appended to the shared list on App, including those taken
            // while pausing.
            App.tempTrackLocations.add(currPos);

            // Receivers read these extras by key; bearing is fixed at 90 in simulation because
            // simulated locations never set one.
            Intent intentToSend = new Intent(Constants.REFRESH_UI);
            intentToSend.putExtra("LATITUDE",location.getLatitude());
            intentToSend.putExtra("LONGITUDE",location.getLongitude());
            intentToSend.putExtra("SPEED",location.getSpeed());
            intentToSend.putExtra("BEARING",App.isSimulation() ? 90F : location.getBearing());
            intentToSend.putExtra("DISTANCE",routingBrain.getCurrentDistance());
            intentToSend.putExtra("SESSIONTIME",routingBrain.getCurrentSessionTime());
            intentToSend.putExtra("REMAININGDISTANCE",routingBrain.getRemainingDistanceInKM(currPos));
            sendBroadcast(intentToSend);

            // Stored last, so if anything above throws, the same position is not treated as a
            // repeat next time.
            lastLat = location.getLatitude();
            lastLong = location.getLongitude();
        }
        catch(Exception e){
            Log.e(TAG,"Error onLocationChanged",e);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    /**
     * Stops the session when the stop broadcast is received
     */
    private class MStopReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {

            try{
                if(intent.getAction().equals(Constants.STOP_SESSION)){
                    stopSession();
                }
            }
            catch(Exception e){
                Log.e(TAG,"error receiving intent LocationService",e);
            }
        }
    }

    /**
     * Turns GPS engine status into traffic-light broadcasts: green at first fix, yellow when the
     * engine starts, and for each satellite report green only while the last accepted location is
     * younger than twice Constants.UPDATETIME.
     */
    private class MyGPSListener implements GpsStatus.Listener {

        @Override
        public void onGpsStatusChanged(int event) {

            switch (event) {

                case GpsStatus.GPS_EVENT_FIRST_FIX:
                    sendBroadcast(new Intent(Constants.GPS_GREEN));
                    break;

                case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                    if (lastReceivedGPSLocation != null) {
                        // Repeated identical positions do not refresh lastReceivedGPSSignalTime,
                        // so a run of them also ends in yellow once this window passes.
                        if(System.currentTimeMillis() - lastReceivedGPSSignalTime < Constants.UPDATETIME * 2){
                            gpsFIX = true;
                        }
                        else{
                            gpsFIX = false;
                        }
                    }

                    // Before any location arrives, gpsFIX keeps its earlier value, false at
                    // creation, so reports stay yellow.
                    if(gpsFIX){
                        sendBroadcast(new Intent(Constants.GPS_GREEN));
                    }
                    else{
                        sendBroadcast(new Intent(Constants.GPS_YELLOW));
                    }
                    break;
                case GpsStatus.GPS_EVENT_STARTED:
                    sendBroadcast(new Intent(Constants.GPS_YELLOW));
                    break;
            }
        }
    }

    /**
     * Resets the session state, stops location updates and stops the service
     */
    private void stopSession(){

        // Clearing the last fix and signal time makes the next location count as a first fix,
        // adding no distance or time.
        lastReceivedGPSLocation = null;
        routingBrain.reset();
        lastReceivedGPSSignalTime = 0;

        if(locationSimulator != null){
            locationSimulator.stop();
        }

        unregisterLocationListener();
        // stopSelf leads to onDestroy, which unregisters the receiver and listener and swaps in
        // the stopped notification.
        stopSelf();
    }
}
