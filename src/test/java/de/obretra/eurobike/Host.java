package de.obretra.eurobike;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import de.obretra.eurobike.activities.adapter.PedaloMenuItem.PedaloItem;
import de.obretra.eurobike.host.MapServer;
import de.obretra.eurobike.util.AppFolder;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * What the tests and the start share: the app started as the launcher starts it, with the
 * external storage mounted as on a device.
 */
public final class Host {

    public static final File TINY_MAP = new File("src/test/resources/tiny.map");

    private Host() {
    }

    public static App app() {
        return (App) RuntimeEnvironment.getApplication();
    }

    /** starts the activity the launcher intent names, as the launcher does */
    public static Activity launch() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        if (System.getProperty(MapServer.TILES_PROPERTY) == null) {
            new MapServer(0, TINY_MAP.getParentFile()).pointSettingsHere();
        }
        // Robolectric's StatFs knows no free space until told; a device's knows the disk's.
        int blocks = (int) Math.min(Integer.MAX_VALUE, AppFolder.getAppDir(app()).getUsableSpace() / 4096);
        ShadowStatFs.registerStats("/", blocks, blocks, blocks);
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Class<? extends Activity> main = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(main, launcher).setup().get();
    }

    /** the app's statics as a new process has them */
    public static void resetApp() {
        App.hasActiveSession = false;
        App.importTrackLocations = null;
        App.setSimulate(false);
    }

    public static void clickMenuRow(Activity activity, PedaloItem item) {
        ListView menu = activity.findViewById(R.id.menu_list);
        menu.getAdapter().getView(item.ordinal(), null, menu).performClick();
    }

    /** runs the main looper until the condition holds, while background tasks go on */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** the showing dialog that holds the view with the given id, or null */
    public static AlertDialog dialogWith(int viewId) {
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing() && d.findViewById(viewId) != null) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    public static File copy(File from, File toDir) throws Exception {
        toDir.mkdirs();
        File to = new File(toDir, from.getName());
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return to;
    }
}
