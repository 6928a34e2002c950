package de.obretra.eurobike.download;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;
import android.widget.Toast;

import de.obretra.eurobike.R;
import de.obretra.eurobike.util.AppFolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 *
 * used to download files from other apps into the eurobike app folder
 *
 */
public class IntentDownload{

    private static final String TAG = "IntentDownload";

    private static final String DEFAULT_ROUTE_NAME = "route";
    private static final String DEFAULT_WPT_NAME = "waypoints";

    /**
     * imports a given file into the app folder
     */
    public void importFile(final Context context,final Object file){

        // Accepts a File or a Uri. Any other type leaves both the name and the stream null and
        // shows the error toast.
        try{

            InputStream inputStream = null;
            String fileName = null;

            if(file instanceof  File){

                inputStream = new FileInputStream((File)file);
                // The name is the text after the last '/' of the absolute path.
                fileName = ((File) file).getAbsolutePath().substring(((File) file).getAbsolutePath().lastIndexOf("/") + 1);

            }else if(file instanceof Uri){

                final Uri fileUri = (Uri) file;
                inputStream = context.getContentResolver().openInputStream(fileUri);
                fileName = getFileName(context, fileUri);
            }

            // Copies only when the name resolves inside the app folder, so a name such as
            // "../x.gpx" is rejected.
            if(fileName != null && inputStream != null && isInAppDir(context, fileName)){

                // An existing file with the same name is overwritten.
                String destinationPath = AppFolder.getAppDir(context) + "/" + fileName;

                OutputStream out = new FileOutputStream(destinationPath);
                int count;
                int bufferSize = 1024 * 16;
                byte[] buffer = new byte[bufferSize];
                // A read returning 0 or -1 ends the copy.
                while ((count = inputStream.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
                out.flush();
                out.close();

                inputStream.close();

                Toast.makeText(context,context.getString(R.string.file_added_intent, fileName), Toast.LENGTH_LONG).show();

            }else{
                Log.w(TAG,"did not acquire a file name or could not create inputstrem");
                Toast.makeText(context,R.string.file_intent_error, Toast.LENGTH_LONG).show();
            }

        }catch(Exception ex){

            // Any exception is logged and shown as the error toast.
            Log.e(TAG,"error importing intent file",ex);
            Toast.makeText(context,R.string.file_intent_error, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * @return whether the given file name resolves to a file directly or indirectly inside the app folder
     */
    private boolean isInAppDir(final Context context, final String fileName) throws IOException {

        final File appDir = AppFolder.getAppDir(context);
        final String basePath = appDir.getCanonicalPath();
        final String targetPath = new File(appDir, fileName).getCanonicalPath();
        // The separator is appended so that a sibling folder sharing the prefix, or the app folder
        // itself, does not match.
        return targetPath.startsWith(basePath + File.separator);
    }

    /**
     * Checks the file type of a Uri and constructs a new file name accordingly
     *
     * @return the String representation of the file name or null
     */
    private String getFileName(final Context context,final Uri uri){

        // The suffix test has no dot, so a path ending in "mygpx" also matches.
        if(uri.getPath() != null && ((uri.getPath().endsWith("gpx") || uri.getPath().endsWith("wpt")))){
            //simplest case extension is contained in the path
            final File file = new File(uri.getPath());
            return file.getName();
        }else if(uri.getLastPathSegment() != null && (uri.getLastPathSegment().endsWith("gpx") || uri.getLastPathSegment().endsWith("wpt"))){
            //extension is contained in the last path segment
            return uri.getLastPathSegment();
        }

        // we find the file name via querying the used ContentProvider
        final Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);

        if(cursor != null){

            // DISPLAY_NAME is read from the first row.
            final int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            final String fileName = nameIndex >= 0 && cursor.moveToFirst() ? cursor.getString(nameIndex) : null;
            cursor.close();

            // Only gpx or wpt names are taken; anything else, or no name, falls through to the
            // mime type.
            if(fileName != null && (fileName.endsWith("gpx") || fileName.endsWith("wpt")) ){
                return fileName;
            }
        }

        //as last resort we check the file mime type

        final String type = context.getContentResolver().getType(uri);

        // These types are treated as routes and named, for example, "route-03.gpx".
        if(type != null &&  (type.equals("application/octet-stream") || type.equals("application/gpx"))) {
            //tour file

            final int index = getIndexOfLastFile(context,"gpx");
            return String.format(Locale.US,"%s-%02d.gpx",DEFAULT_ROUTE_NAME,index);

        }else if(type != null && type.equals("application/gpx+xml")){
            //poi file
            final int index = getIndexOfLastFile(context,"wpt");
            return String.format(Locale.US,"%s-%02d.wpt",DEFAULT_WPT_NAME,index);

        }

        return null;
    }

    /**
     * @return the next index after the last used one for files with the given extension
     */
    private int getIndexOfLastFile(final Context context,final String extension){

        // Starting at 0 means an empty folder yields index 1, as in "route-01.gpx".
        int index = 0;
        final File appDir = AppFolder.getAppDir(context);

        if(appDir != null) {

            if (appDir.listFiles() != null) {

                for (File currentFile : appDir.listFiles()) {
                    if (currentFile.getName().endsWith(extension)) {
                        int lastPointOfFile = currentFile.getName().lastIndexOf('.');
                        // the two characters before the extension hold the index
                        if (lastPointOfFile >= 2) {
                            // Takes the two characters before the last dot, so "route-07.gpx"
                            // gives "07", which parses to 7. Non-numeric pairs are logged and
                            // skipped.
                            String toParse = currentFile.getName().substring(lastPointOfFile - 2, lastPointOfFile);
                            try {
                                int j = Integer.parseInt(toParse);
                                if (j > index) {
                                    index = j;
                                }
                            } catch (NumberFormatException e) {
                                Log.e(TAG, "error parsing file index", e);
                            }
                        }
                    }
                }
            }
        }

        // The highest index found plus one.
        index++;

        Log.i(TAG,String.format(Locale.US,"last used index for %s is %d", extension, index));

        return index;

    }
}
