/*
 * Finds the app's data directory and copies or moves old data into it. A legacy folder at the root
 * of external storage is preferred when it is readable and writable; otherwise the first
 * app-specific external files directory is used. transferData checks that source and target differ
 * and are accessible, and that the target has room for the largest source file plus 10 MB. It then
 * runs MoveFilesTask, which asks the listener to show a progress dialog before the background copy
 * and to hide it afterwards. The copy walks directories recursively and calls copyFile for each
 * regular file.
 */
package de.obretra.eurobike.util;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import androidx.core.content.ContextCompat;

import de.obretra.eurobike.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class AppFolder {

    private static final String TAG = "AppFolder";
    private static String LEGACY_APP_FOLDER = "/EuroBike";
    private static final int DEFAULT_BUFFER_SIZE = 16 * 1024;
    private static final int MEGABYTE = 1024 * 1024;

    /**
     * Copies the legacy folder into the first app-specific external files directory. With
     * deleteSrc true, each source file is deleted once its copy succeeds, and each source
     * directory is deleted afterwards.
     */
    public static void transferDataToAndroidFolder(final Activity context, boolean deleteSrc, final MoveAppFolderListener listener) {
        transferData(context, getLegacyFileDir(), getInternalAndroidFileDir(context), deleteSrc, listener);
    }

    private static void transferData(final Context context, final File from, final File to,
                                     final boolean deleteSrc, final MoveAppFolderListener listener) {
        // Needed because copying a folder onto itself with deleteSrc set would delete the data
        // that was just written.
        if (from.equals(to)) {
            Log.w(TAG, "from and to are identically, resulting in deleting the data, returning");
            return;
        }
        // If any of these conditions fails, the method returns without starting a task or calling
        // the listener, so the caller gets neither a progress dialog nor a completion signal.
        if (from.exists() && from.isDirectory() && from.canRead()) {
            if (to != null && to.exists() && to.canRead() && to.canWrite()) {
                final long largestFileSize = getLargestFile(from);
                // Only the largest single file plus a 10 MB margin is compared, not the total
                // size. For example, a 40 MB largest file needs more than 52,428,800 bytes free; a
                // -1 from a failed free-space query never passes.
                if (largestFileSize + 10 * MEGABYTE < getAvailableMemoryForPath(to.getAbsolutePath())) {
                    new MoveFilesTask(from, to, deleteSrc, new MoveFilesTask.MoveFilesCallback() {

                        @Override
                        public void onStart() {

                            listener.showProgressDialog(context.getString(R.string.app_folder_move_message));

                        }

                        @Override
                        public void onDone(boolean success) {
                            // The dialog is hidden whatever the success flag is, because the
                            // result is not passed on to the listener.
                            listener.hideProgressDialog();
                        }
                    }).execute();
                }
            }
        }
    }

    /**
     * check for app data in legacy directory
     * @param context
     * @return app data dir
     */
    public static File getAppDir(Context context) {
        // The legacy folder wins whenever it is usable, so data stays there until it has been
        // moved and the folder removed.
        File legacyAppFileDir = getLegacyFileDir();
        if (legacyAppFileDir.exists() && legacyAppFileDir.canRead() && legacyAppFileDir.canWrite()) {
            return legacyAppFileDir;
        }
        return getInternalAndroidFileDir(context);
    }

    public static File getLegacyFileDir() {
        return new File(Environment.getExternalStorageDirectory(), LEGACY_APP_FOLDER + "/");
    }

    private static File getInternalAndroidFileDir(Context context) {
        // There is one entry per storage volume, and the first is the primary one; an empty array
        // gives null.
        File[] externalMediasDirs = ContextCompat.getExternalFilesDirs(context, null);
        return externalMediasDirs.length > 0 ? externalMediasDirs[0] : null;
    }

    public static File getCacheDir(Context context) {
        File[] mediasCacheDirs = ContextCompat.getExternalCacheDirs(context);
        return mediasCacheDirs.length > 0 ? mediasCacheDirs[0] : null;
    }

    /**
     * Recursively returns the byte size of the biggest regular file. It returns 0 for null input,
     * and the same 0 for empty or unlistable directories, because listFiles returns null for
     * those.
     */
    public static long getLargestFile(File file) {
        if (file == null) {
            return 0;
        }
        long largest = 0;
        File[] files = file.listFiles();
        if (files != null) {
            for (File file1 : files) {
                if (file1.isDirectory()) {
                    largest = Math.max(largest, getLargestFile(file1));
                } else {
                    if (file1.length() > largest) {
                        largest = file1.length();
                    }
                }
            }
        }

        return largest;
    }

    @SuppressWarnings("deprecation")
    public static long getAvailableMemoryForPath(String path) {
        if (path == null) {
            return -1;
        }
        try {
            StatFs stat = new StatFs(path);
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            return blockSize * availableBlocks;
        } catch (Exception e) {
            Log.e("IOUtils", "exception getting memory size", e);
            return -1;
        }
    }

    private static boolean copyFile(File from, File to) {

        int bufferSize = DEFAULT_BUFFER_SIZE;
        // Files over 1 MB use a 512 KB buffer (32 × 16 KB) instead of 16 KB.
        if (from.length() > MEGABYTE) {
            bufferSize = 32 * DEFAULT_BUFFER_SIZE;
        }

        try (InputStream in = new FileInputStream(from);
             OutputStream out = new FileOutputStream(to)) {

            // Transfer bytes from in to out
            byte[] buf = new byte[bufferSize];
            int len;
            // read returns -1 at end of stream, which ends the loop.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            out.flush();
            out.close();
            in.close();

        } catch (IOException e) {
            Log.e("IOUtils", String.format(Locale.US, "io exception moving file from %s to %s", from.getAbsolutePath(), to.getAbsolutePath()), e);
            return false;

        }

        return true;
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread, and doInBackground runs on a worker
     * thread, so the callbacks can touch dialogs.
     */
    public static class MoveFilesTask extends AsyncTask<Void, Void, Boolean> {

        private File src, dst;
        private MoveFilesCallback callback;
        private boolean deleteSrc;

        MoveFilesTask(File src, File dst, boolean deleteSrc, MoveFilesCallback cb) {
            this.src = src;
            this.dst = dst;
            this.deleteSrc = deleteSrc;
            this.callback = cb;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            callback.onStart();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {

            return moveFiles(src, dst);
        }
        /**
         * Moves all files from src dir to dst
         *
         * @param src source Dir
         * @param dst target Dir
         * @return true if the move process was successful
         */
        private boolean moveFiles(File src, File dst) {

            // A failed copy or nested move sets the result to false, but the remaining entries are
            // still processed.
            boolean result = true;
            File[] files = src.listFiles();
            if (files != null) {
                for (final File file : files) {
                    final String name = file.getName();
                    File newFile = new File(dst, name);
                    if (file.isDirectory()) {
                        // mkdir returns false if the directory already exists, and the recursion
                        // then merges into the existing directory.
                        newFile.mkdir();
                        if (!moveFiles(file, newFile)) {
                            result = false;
                        }
                    } else {
                        if (copyFile(file, newFile)) {
                            if (deleteSrc) {
                                file.delete();
                            }
                        } else {
                            result = false;
                        }
                    }
                }
            }

            // File.delete only removes empty directories, so a directory that still holds an
            // uncopied file stays in place.
            if (deleteSrc) {
                src.delete();
            }
            return result;

        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            callback.onDone(result);
        }

        /**
         * onStart is called before the background work starts, and onDone afterwards with the
         * overall result.
         */
        public interface MoveFilesCallback {
            public void onStart();

            public void onDone(boolean success);
        }
    }

    public interface MoveAppFolderListener {
        void showProgressDialog(String message);

        void hideProgressDialog();
    }

}
