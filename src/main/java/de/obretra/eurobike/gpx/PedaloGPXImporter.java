/*
 * Loads the track points of a GPX file on a background AsyncTask and reports the outcome to a
 * subclass through success() or failed(), both called on the main thread from onPostExecute. The
 * constructor starts the task at once. onPreExecute shows a progress dialog. doInBackground parses
 * the file and copies each track point into a list, publishing percentages against the total from
 * getExpectedWayPointAmount. onPostExecute hands a non-null list to a PedaloActivity, toasts the
 * count and calls success(). A null result from a parse error, a missing track or the wayPoints
 * flag leads to failed().
 */
package de.obretra.eurobike.gpx;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import de.obretra.eurobike.App;
import de.obretra.eurobike.R;
import de.obretra.eurobike.activities.PedaloActivity;
import de.obretra.eurobike.util.SerializableLatLng;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashSet;

import org.alternativevision.gpx.GPXParser;
import org.alternativevision.gpx.beans.GPX;
import org.alternativevision.gpx.beans.Route;
import org.alternativevision.gpx.beans.Track;
import org.alternativevision.gpx.beans.Waypoint;
import org.mapsforge.core.model.LatLong;

public abstract class PedaloGPXImporter {

    private static final String TAG = "PedaloGPXImporter";
    private Activity act;
    /**
     * When true, no points are read and the task ends with the no-track message and a null result.
     */
    private boolean wayPoints;
    /**
     * Highest whole percent published so far; the worker thread writes it, and it is reset to 0
     * before each parse so that published values only rise.
     */
    private int lastProgress;

    public abstract void success();
    public abstract void failed();

    /**
     * Creating an instance starts the import immediately; there is no separate start call, and
     * each instance runs its task once.
     */
    public PedaloGPXImporter(Activity act, File gpxFile, boolean wayPoints){
        this.act = act;
        this.wayPoints = wayPoints;
        new TrackTask().execute(gpxFile);
    }

    private class TrackTask extends AsyncTask<File, Integer, ArrayList<SerializableLatLng>> {

        private ProgressDialog pd;
        private int workAmount;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // If the dialog cannot be shown, the error is only logged and pd may stay null; later
            // callbacks check pd before touching it.
            try{
                pd  = new ProgressDialog(act);
                pd.setTitle(act.getBaseContext().getString(R.string.import_progress));
                pd.setCancelable(false);
                pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                pd.setIcon(R.mipmap.ic_launcher);
                pd.show();
            }
            catch(Exception e){
                Log.e(TAG,"error showing PD");
            }
        }

        @Override
        protected ArrayList<SerializableLatLng> doInBackground(File... params) {

            // try-with-resources closes the stream on every exit; any exception, parse errors
            // included, shows the import_error toast and yields null.
            try(FileInputStream in = new FileInputStream(params[0])){
                final ArrayList<SerializableLatLng> result = new ArrayList<>();
                long time = System.currentTimeMillis();
                GPXParser parser = new GPXParser();
                GPX gpx = parser.parseGPX(in);
                Log.d(TAG, "parsing took " + ((System.currentTimeMillis() - time) / 1000F) + " s");
                if (gpx == null) {
                    return null;
                } else {
                    lastProgress = 0;
                    // The total includes waypoints and route points, but only track points are
                    // walked, so progress can stop short of 100. Example: 50 waypoints and 150
                    // track points give 200; the last call passes step 149, which is 74%.
                    workAmount = getExpectedWayPointAmount(gpx);
                    int wpCounter = 0;
                    if(gpx.getTracks() != null && !wayPoints){
                        for(Track trk : gpx.getTracks()){
                            for(Waypoint wpt : trk.getTrackPoints()){
                                // Progress is reported before the point is added, so step is the
                                // count already copied; the first call, with 0, publishes nothing.
                                updateProgress(wpCounter);
                                final SerializableLatLng gp = new SerializableLatLng(new LatLong(wpt.getLatitude(),wpt.getLongitude()));
                                result.add(gp);
                                wpCounter++;
                            }
                        }
                        return result;
                    }
                    else{
                        runOnMain(R.string.gpx_no_track);
                        return null;
                    }
                }
            }catch(Exception e){
                Log.e(TAG,"error track import");
                runOnMain(R.string.import_error);
                return null;
            }
        }

        /**
         * Publishes the progress in percent if it grew since the last call
         * @param step number of points processed so far
         */
        public void updateProgress(int step) {
            // Example with workAmount 200: step 1 gives 0.5, cast to 0, and nothing is sent; step
            // 2 gives 1 and is published; step 3 gives 1.5, still 1, and is skipped; step 4
            // publishes 2. Only rises are sent, so fewer than 100 updates reach the UI.
            final float percent = (step / (float) this.workAmount) * 100F;
            if((int) percent > lastProgress){
                this.publishProgress((int)percent);
                lastProgress = (int)percent;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            try{
                if(pd != null && pd.isShowing())
                    pd.setProgress(values[0]);
            }
            catch(Exception e){
                Log.e(TAG,"error updating PD");
            }
        }

        @Override
        protected void onPostExecute(ArrayList<SerializableLatLng> result) {
            super.onPostExecute(result);
            try{
                if (pd != null && pd.isShowing())
                    pd.dismiss();
                if(result != null){
                    // The count shown is the number of track points imported.
                    final String done = act.getBaseContext().getString(R.string.import_done) + " " + result.size() + " " + act.getBaseContext().getString(R.string.import_waypoints);
                    // The points reach the screen only through PedaloActivity; for any other
                    // activity they are only counted in the toast, and success() still runs.
                    if(act != null && act instanceof PedaloActivity) {
                        ((PedaloActivity) act).handleImportedTrackPoints(result);
                    }
                    Toast.makeText(App.get().getApplicationContext(),done,Toast.LENGTH_LONG).show();
                    success();
                }
                else{
                    failed();
                }
            }
            catch(Exception e){
                // An exception thrown before success() or failed() means neither one runs; it is
                // only logged.
                Log.e(TAG,"error onpostexecute",e);
            }

        }
    }
    /**
     * Counts the waypoints, route points and track points of the given GPX
     * @param gpx the parsed GPX
     * @return the total number of points
     */
    public int getExpectedWayPointAmount(GPX gpx){
        // Null collections count as zero. Example: 3 waypoints, one route of 10 points and two
        // tracks of 40 and 60 points give 113.
        int output = 0;
        HashSet<Waypoint> waypoints = gpx.getWaypoints();
        if(waypoints != null)
            output += waypoints.size();
        if(gpx.getRoutes() != null){
            for(Route r : gpx.getRoutes())
                output += r.getRoutePoints().size();
        }
        if(gpx.getTracks() != null){
            for(Track t : gpx.getTracks())
                output += t.getTrackPoints().size();
        }
        return output;
    }

    /**
     * Show a toast on the UIThread
     * @param pStringID id of the string resource to show
     */
    public void runOnMain(final int pStringID){
        // Called from doInBackground, so the toast is posted to act's UI thread instead of being
        // shown on the worker thread.
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(App.get().getApplicationContext(), App.get().getApplicationContext().getString(pStringID), Toast.LENGTH_LONG).show();
            }
        });
    }

}
