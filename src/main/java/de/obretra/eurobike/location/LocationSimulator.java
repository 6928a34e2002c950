/*
 * Replays a built-in list of coordinates as Location objects through a LocationSimulatorCallback,
 * one every INTERVAL. start fills the list for the chosen mode and posts a Runnable on a Handler
 * bound to the calling thread's Looper. The Runnable reschedules itself until the list is used up,
 * and stop removes the pending post. Each point gets a fixed accuracy and speed and a synthetic
 * altitude, and setWasKilled makes the next run skip ahead once.
 */
package de.obretra.eurobike.location;

import android.location.Location;
import android.os.Handler;

import java.util.ArrayList;

import org.mapsforge.core.model.LatLong;

public class LocationSimulator {

    private Handler handler;
    private ArrayList<LatLong> debugPoints = new ArrayList<>();
    private LocationSimulatorCallback callback;
    /**
     * Delay between replayed points, in milliseconds.
     */
    private static final long INTERVAL = 2 * 1000;
    private boolean wasKilled;
    /**
     * Fixed at HEYN_SBAHN, whose list has 8 points, so the altitude changes in run never apply in
     * that mode.
     */
    private SimulationMode mode = SimulationMode.HEYN_SBAHN;
    private boolean resetAfterKill = false;

    private enum SimulationMode{

        HEYN_SBAHN,
        PISA_GOMBITELLO
    }
    LocationSimulator(LocationSimulatorCallback pCallback){
        callback = pCallback;
    }

    /**
     * Appends to debugPoints instead of replacing it, so each start on one instance lengthens the
     * list; Handler() binds to the calling thread's Looper, which must exist.
     */
    void start(){
        switch (mode){
            case HEYN_SBAHN:
                getHeynSBahnPoints();
                break;
            case PISA_GOMBITELLO:
                getPisaGombitelliPoints();
                break;
        }
        handler = new Handler();
        handler.post(locSimulator);
    }

    /**
     * Nulls the handler afterwards, so a second call does nothing.
     */
    void stop(){
        if(handler != null){
            handler.removeCallbacks(locSimulator);
            handler = null;
        }
    }

    private Runnable locSimulator = new Runnable() {

        // Index of the next point; it is kept across stop and start because the Runnable is
        // created once per instance.
        private int updateCounter = 0;
        // Altitude given to each point, starting at 45.
        private int elevationVar = 45;
        @Override
        public void run() {

            // The jump to index 10 happens only once per instance, guarded by resetAfterKill. It
            // comes before the bounds check, so a route of 10 points or fewer simply ends.
            if(wasKilled && !resetAfterKill)
            {
                resetAfterKill = true;
                updateCounter = 10;
            }
            if(updateCounter < debugPoints.size()){
                Location loc = new Location("");

                // Example in PISA_GOMBITELLO, which has 27 points: indices 16 to 26 each add 30,
                // so altitude climbs from 75 to 375; the descent from index 155 lies beyond both
                // lists.
                if(updateCounter > 15 && updateCounter < 155)
                {
                    elevationVar += 30;
                }
                else if(updateCounter >= 155 && updateCounter < 255)
                {
                    elevationVar -= 30;
                }

                loc.setLatitude(debugPoints.get(updateCounter).getLatitude());
                loc.setLongitude(debugPoints.get(updateCounter).getLongitude());
                loc.setAltitude(elevationVar);
                loc.setAccuracy(15F);
                loc.setSpeed(10F);
                // The callback runs on the handler's thread before the next post is queued; after
                // the last index nothing is posted and the replay ends.
                callback.newLocation(loc);
                updateCounter++;
                handler.postDelayed(this, INTERVAL);
            }
        }// end run

    };

    /**
     * A Location Simulator callback
     */
    interface LocationSimulatorCallback {

        void newLocation(Location loc);
    }

    /**
     * Fills the default list with 8 points, replayed in this order.
     */
    private void getHeynSBahnPoints(){

        debugPoints.add(new LatLong(52.563008083434475,13.402869701385496));
        debugPoints.add(new LatLong(52.56414288583774,13.402740955352783));
        debugPoints.add(new LatLong(52.56548634957978,13.402612209320068));
        debugPoints.add(new LatLong(52.565421133843564,13.404242992401123));
        debugPoints.add(new LatLong(52.565316788463925,13.40658187866211));
        debugPoints.add(new LatLong(52.56581242680631,13.408126831054686));
        debugPoints.add(new LatLong(52.566712387372945,13.41005802154541));
        debugPoints.add(new LatLong(52.56727322302387,13.41156005859375));
    }

    /**
     * Fills the alternative list with 27 points in order; used only when mode is PISA_GOMBITELLO.
     */
    private void getPisaGombitelliPoints(){
        debugPoints.add(new LatLong(43.725398,10.397701));
        debugPoints.add(new LatLong(43.725862,10.397867));
        debugPoints.add(new LatLong(43.726251,10.398002));
        debugPoints.add(new LatLong(43.726440,10.398068));
        debugPoints.add(new LatLong(43.726871, 10.398088));
        debugPoints.add(new LatLong(43.727026,10.396843));
        debugPoints.add(new LatLong(43.727274,10.394311));
        debugPoints.add(new LatLong(43.727414,10.393290));
        debugPoints.add(new LatLong(43.727514,10.392839));
        debugPoints.add(new LatLong(43.727561,10.392646));
        debugPoints.add(new LatLong(43.727685,10.392839));
        debugPoints.add(new LatLong(43.727584,10.392723));
        debugPoints.add(new LatLong(43.728034,10.393195));
        debugPoints.add(new LatLong(43.729290,10.392916));
        debugPoints.add(new LatLong(43.731476,10.392573));
        debugPoints.add(new LatLong(43.734112,10.391822));
        debugPoints.add(new LatLong(43.738174,10.390728));
        debugPoints.add(new LatLong(43.743414,10.389354));
        debugPoints.add(new LatLong(43.748762,10.387874));
        debugPoints.add(new LatLong(43.750947,10.387402));
        debugPoints.add(new LatLong(43.755303,10.387895));
        debugPoints.add(new LatLong(43.756279,10.388281));
        debugPoints.add(new LatLong(43.757302,10.388432));
        debugPoints.add(new LatLong(43.757403,10.388592));
        debugPoints.add(new LatLong(43.757596,10.388619));
        debugPoints.add(new LatLong(43.757724,10.388474));
        debugPoints.add(new LatLong(43.758011,10.388442));

    }

    /**
     * Read by run, where it takes effect only once, through resetAfterKill.
     */
    public void setWasKilled(boolean wasKilled) {
        this.wasKilled = wasKilled;
    }
}
