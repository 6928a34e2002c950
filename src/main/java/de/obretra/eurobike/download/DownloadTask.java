/*
 * Downloads the file at the first URL argument on a background thread into the app folder and
 * hands the absolute path, or a failure, to a DownloadTaskCallback on the main thread. The file
 * keeps the text after the URL's last slash as its name. When a dialog is requested and the
 * context is an Activity, onPreExecute shows it. doInBackground then publishes whole-percent
 * steps, which onProgressUpdate turns into a bar position and a remaining-time title. Cancelling
 * the dialog cancels the task and the partial file is deleted, while a finished file is registered
 * with the MediaStore.
 */
package de.obretra.eurobike.download;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Pair;
import android.widget.TextView;

import de.obretra.eurobike.R;
import de.obretra.eurobike.util.AppFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a file from any web url to the devices local storage
 *
 */
public class DownloadTask extends AsyncTask<String, Integer, Pair<Boolean, String>> {

	private final static String TAG = "DownloadTask";

	/**
	 * done gets the absolute path of the saved file; error is called when downloadFile caught an
	 * exception.
	 */
	public interface DownloadTaskCallback {

        void done(final String path);
        void error();
	}

	private DownloadTaskCallback mCallback;
    /**
     * Held weakly so the task does not keep an Activity alive; get() returns null once the context
     * has been collected.
     */
    private WeakReference<Context> contextRef;

    /**
     * Created lazily by getProgressDialog and shared by all the UI callbacks; null when no dialog
     * is shown.
     */
    private ProgressDialogWithCustomTitleFont pd;
    /**
     * Set when the background work starts; onProgressUpdate measures elapsed time from it.
     */
    private long startTime;

    private boolean showPD;

    /**
     * Constructor specifying a context to be used by this task and a callback
     */
	public DownloadTask(final Context context, final boolean showProgessDialog,final DownloadTaskCallback cb) {

        contextRef = new WeakReference<Context>(context);
        showPD = showProgessDialog;
		mCallback = cb;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

        // A dialog needs an Activity window, so with any other context no dialog is shown and pd
        // stays null, which turns the progress and dismissal steps into no-ops.
        if(showPD && contextRef.get() instanceof Activity) {

            pd = getProgressDialog();
            pd.show();
        }

	}

	@Override
	protected Pair<Boolean, String> doInBackground(final String... url) {

        startTime = System.currentTimeMillis();

        final String urlStr = url[0];
        final String fileName = urlStr.substring(urlStr.lastIndexOf("/") + 1);

        final String destinationLocationPath = AppFolder.getAppDir(contextRef.get()).getAbsolutePath();

        return downloadFile(urlStr,new File(destinationLocationPath, fileName));
    }

    /**
     * Downloads a file from a given url to the given destinationFile
     */
    public Pair<Boolean, String> downloadFile(final String url, final File destinationFile) {

        try {

            final URL urlPath = new URL(url);

            final HttpURLConnection connection = (HttpURLConnection) urlPath.openConnection();
            connection.setRequestMethod("GET");
            connection.setDoOutput(false);
            connection.connect();

            final OutputStream out = new FileOutputStream(destinationFile);
            final InputStream in = connection.getInputStream();

            // -1 means the server sent no length; the published -1 makes onProgressUpdate replace
            // the dialog instead of moving the bar.
            final int lenghOfFile = connection.getContentLength();
            if(lenghOfFile == -1){
                publishProgress(-1);
            }

            // One percent of the length in bytes: for 250000 bytes the increment is 2500, so step
            // 1 is published once total exceeds 2500, step 2 after 5000, and so on. At most one
            // step is published per 1024-byte chunk; with an unknown length the increment is 0 and
            // nothing is published.
            int progressIncrement = lenghOfFile / 100;
            int nextProgress = progressIncrement;
            int progressCount = 1;
            int total = 0;

            final byte data[] = new byte[1024];
            int count;

            if(! isCancelled()) {

                // read returns -1 at end of stream, ending the loop; the cancel check lets the
                // dialog's cancel stop the transfer between chunks.
                while (!isCancelled() && (count = in.read(data)) > 0) {

                    out.write(data, 0, count);
                    total += count;
                    if (total > nextProgress) {
                        if (lenghOfFile != -1) {
                            publishProgress(progressCount);
                        }
                        ++progressCount;
                        nextProgress += progressIncrement;
                    }
                }

                out.flush();
                out.close();
                in.close();

                // A cancelled download leaves an incomplete file, which is removed here.
                if(isCancelled()){
                    Log.w(TAG,"was cancelled, deleting map file");
                    if(destinationFile != null) {
                        if (destinationFile.exists()) {
                            if (!destinationFile.delete()) {
                                Log.w(TAG, "could not delete cancelled download");
                            }else{
                                Log.w(TAG,"cancelled download was deleted");
                            }
                        }
                    }
                }
            }
            //tell the mediastore to ingest the file
            if (! isCancelled() &&  destinationFile != null && contextRef.get() != null) {
                try {
                    // DATE_ADDED is stored in seconds, hence the division by 1000.
                    final ContentValues contentValues = new ContentValues(4);
                    final long currentMillis = System.currentTimeMillis();

                    contentValues.put(MediaStore.MediaColumns.TITLE, "files" + destinationFile.getName());
                    contentValues.put(MediaStore.MediaColumns.DATE_ADDED, (int) (currentMillis / 1000));
                    contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "application/octet-stream");
                    contentValues.put(MediaStore.MediaColumns.DATA, destinationFile.getAbsolutePath());

                    // The returned row URI is what the scanner broadcast is sent for; any failure
                    // here is only logged and does not turn the download into an error.
                    final Uri uri = contextRef.get().getContentResolver().insert(MediaStore.Files.getContentUri("external"), contentValues);
                    contextRef.get().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));

                } catch (Exception ex) {
                    Log.e(TAG, "error inserting file into mediastore", ex);
                }
            }

            // Also reached after cancellation, but AsyncTask then calls onCancelled instead of
            // onPostExecute, so the callback does not fire.
            return new Pair<Boolean, String>(true,destinationFile.getAbsolutePath());

        } catch (final Exception e) {

            // Any failure, from a malformed URL to a write error, lands here; the partly written
            // file is removed and the null path signals failure.
            Log.e(TAG,"error map download",e);

            //delete local files in case of error
            if(destinationFile != null){
                if(destinationFile.exists()) {
                    destinationFile.delete();
                }
            }
            return new Pair<Boolean, String>(false,null);
        }

    }

	@Override
	protected void onPostExecute(Pair<Boolean, String> result) {
		super.onPostExecute(result);

		try {
            // Dismissed before the callback runs; exceptions thrown by the callback are caught and
            // only logged.
            if(pd != null) {
                if (pd.isShowing()) {
                    pd.dismiss();
                }
            }

			if (result.first) {

                mCallback.done(result.second);

			} else {

				mCallback.error();
			}

		} catch (Exception e) {
			Log.e(TAG, "error onPostExecute", e);
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);

        if(pd != null){
            if (pd.isShowing()) {

                // For an unknown length the current dialog is dismissed and a new one built and
                // shown; pd must be cleared first, or getProgressDialog would return the dismissed
                // instance.
                if(values[0] == -1){
                    //no file size is known at beginning
                    pd.dismiss();
                    pd = null;
                    pd = getProgressDialog();
                    pd.show();

                }else{
                    pd.setProgress(values[0]);
                    final long elapsed = System.currentTimeMillis() - startTime;
                    // Elapsed time per percent times the percent left, with integer division
                    // before the cast: 20000 ms at 20 percent gives 1000 ms per percent, times 80
                    // is 80000 ms, shown as 01 m 20 s.
                    final long remTimeInMillis = (long) (((float) (elapsed / values[0].intValue())) * (100 -  values[0].intValue()));
                    final String remTime = longToTimeString(remTimeInMillis);
                    pd.setTitle(contextRef.get().getString(R.string.rem_time) + " :\n"+remTime);
                }

            }

        }
	}

    /**
     * Builds the dialog only when pd is null, otherwise returns the existing one.
     */
    public ProgressDialogWithCustomTitleFont getProgressDialog() {

        if(pd == null){

            pd = new ProgressDialogWithCustomTitleFont(contextRef.get());
            pd.setTitle(contextRef.get().getString(R.string.mapfile_downloading));
            pd.setCancelable(true);
            pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pd.setIcon(R.mipmap.ic_launcher);
            // Only the back key cancels, not a touch outside; the cancel listener then calls
            // cancel(true), which interrupts the download thread.
            pd.setCanceledOnTouchOutside(false);

            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {

                    DownloadTask.this.cancel(true);
                }
            });
        }

        return pd;
    }

    /**
     * Inner class so it can reach contextRef of the enclosing task.
     */
    public class ProgressDialogWithCustomTitleFont extends ProgressDialog{

        public ProgressDialogWithCustomTitleFont(Context context) {
            super(context);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            try {

                // The font asset is applied to the platform's alertTitle view, looked up by name;
                // a missing asset or view throws and is logged, leaving the default title.
                Typeface newFont = Typeface.createFromAsset(contextRef.get().getResources().getAssets(), "Roboto-Light.ttf");

                ((TextView) findViewById(contextRef.get().getResources().getIdentifier("alertTitle", "id", "android"))).setTypeface(newFont);
                ((TextView) findViewById(contextRef.get().getResources().getIdentifier("alertTitle", "id", "android"))).setTextSize(15f);

            } catch (Exception e) {
                Log.e(TAG, "error changing title view", e);
            }
        }
    }

    /**
     * Convert a given time in milliseconds to a pretty string
     */
    public String longToTimeString(long time){

        // The masks are %01d and %02d: hours below ten get one digit, minutes and seconds always
        // two. For 3725000 ms this yields 1 h 02 m 05 s; below one hour the hours part is left
        // out.
        final String hhMaskT = String.format("%%0%dd", 1);
        final String mmssMaskT = String.format("%%0%dd", 2);

        String secondsString = String.format(mmssMaskT, (time % (60 * 1000)) / 1000);
        String minutesString = String.format(mmssMaskT, (time % (60 * 60 * 1000)) / (60 * 1000));
        String hoursString = time < (60 * 60 * 1000) * 10 ? String.format(hhMaskT, time / (60 * 60 * 1000)) : String.format(mmssMaskT, time / (60 * 60 * 1000));

        if(time < (60 * 60 * 1000)){
            return minutesString + " m " + secondsString + " s";
        }

        return hoursString + " h " + minutesString + " m " + secondsString + " s";
    }

}
