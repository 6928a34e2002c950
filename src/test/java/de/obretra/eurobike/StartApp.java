/*
 * Runs the app end to end under Robolectric with native graphics and reports its main screen. A
 * local MapServer is given the folder holding tiny.map and made the settings' target, and then
 * Host.launch builds the launcher activity. The main looper is idled and the decor view redrawn
 * into one ARGB bitmap until the centre pixel matches a tile colour or 15 seconds pass. After a
 * menu click the same bitmap is redrawn and written as PNG, and a text summary of the map layer,
 * dashboard, button, GPS status and menu rows is printed before the server stops.
 */
package de.obretra.eurobike;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import de.obretra.eurobike.host.MapServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.map.android.view.MapView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in map and tile server and points the settings at it, then starts the app in
 * its host as the launcher does (the README's start command), waits for the online tiles, opens the menu,
 * saves a screenshot of the main screen to target/start-screen.png and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /** the stand-in's tile colours, as a 16-bit frame buffer shows them too */
    private static boolean isTileColour(int pixel) {
        // Compares each RGB channel on its own with a tolerance of 8 and ignores alpha; e.g. pixel
        // 0xEFEDE6 against 0xF2EFE9 differs by 3, 2 and 3 and counts as a tile, while a difference
        // of 9 in any single channel does not.
        for (int tile : new int[] {0xF2EFE9, 0xE6E2D8}) {
            if (Math.abs(((pixel >> 16) & 0xFF) - ((tile >> 16) & 0xFF)) <= 8
                    && Math.abs(((pixel >> 8) & 0xFF) - ((tile >> 8) & 0xFF)) <= 8
                    && Math.abs((pixel & 0xFF) - (tile & 0xFF)) <= 8) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void start() throws Exception {
        // Port 0 lets the system pick a free port; the server's address is read later through
        // base() for the report.
        MapServer server = new MapServer(0, Host.TINY_MAP.getParentFile());
        server.pointSettingsHere();
        Activity activity = Host.launch();
        View decor = activity.getWindow().getDecorView();
        // The bitmap is sized once from the decor view after setup and reused for every redraw,
        // the final screenshot included.
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);

        // The tiles come from the stand-in server in the background; the map's centre shows one
        // once it has arrived.
        long end = System.currentTimeMillis() + 15000;
        boolean tileShown = false;
        // The loop ends on a tile colour at the centre or after 15 seconds; on timeout tileShown
        // stays false and the report says no tile is shown yet instead of failing.
        while (!tileShown && System.currentTimeMillis() < end) {
            Thread.sleep(200);
            // Idling the main looper lets results posted by background tile loading reach the
            // views before each redraw.
            shadowOf(Looper.getMainLooper()).idle();
            decor.draw(new Canvas(shot));
            tileShown = isTileColour(shot.getPixel(decor.getWidth() / 2, decor.getHeight() / 2));
        }
        activity.findViewById(R.id.menu_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Redrawn because the bitmap still holds the frame from before the menu click.
        decor.draw(new Canvas(shot));
        File png = new File("target/start-screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        StringBuilder screen = new StringBuilder("EuroBike is showing ")
                .append(activity.getClass().getSimpleName()).append('\n');
        MapView map = activity.findViewById(R.id.mapView);
        // Layer 0 is reported as the base map layer; an empty layer list prints none instead of
        // failing on get(0).
        screen.append("base map layer: ").append(map.getLayerManager().getLayers().size() > 0
                ? map.getLayerManager().getLayers().get(0).getClass().getSimpleName() : "none")
                .append(tileShown ? ", showing tiles from the stand-in server " + server.base() : ", no tile shown yet").append('\n');
        // cells and titles are parallel arrays, so index i of one pairs with index i of the other
        // and both must keep the same order and length.
        int[] cells = {R.id.speed, R.id.distance, R.id.time, R.id.average, R.id.remaining};
        int[] titles = {R.string.speed_title, R.string.distance_title, R.string.time_title, R.string.average_title, R.string.remaining_title};
        screen.append("dashboard:");
        for (int i = 0; i < cells.length; i++) {
            screen.append("  ").append(activity.getString(titles[i])).append(" = ")
                    .append(((TextView) activity.findViewById(cells[i])).getText());
        }
        screen.append("\nbutton: ").append(((TextView) activity.findViewById(R.id.start_button)).getText())
                .append(", GPS status: ").append(((TextView) activity.findViewById(R.id.gps_status)).getText())
                .append("\nmenu:\n");
        ListView menu = activity.findViewById(R.id.menu_list);
        // Rows are built fresh through the adapter, so every row is reported even if the ListView
        // has not laid it out.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            View row = menu.getAdapter().getView(i, null, menu);
            CheckBox box = row.findViewById(R.id.checkBox);
            TextView subtitle = row.findViewById(R.id.subtitle);
            // A hidden checkbox gives four spaces so titles line up with the [x] and [ ] rows; a
            // row without a subtitle view gets no parentheses.
            screen.append("  ").append(box.getVisibility() == View.VISIBLE ? (box.isChecked() ? "[x] " : "[ ] ") : "    ")
                    .append(((TextView) row.findViewById(R.id.title)).getText())
                    .append(subtitle != null ? " (" + subtitle.getText() + ")" : "").append('\n');
        }
        screen.append("screenshot: ").append(png.getAbsolutePath());
        System.out.println(screen);
        server.stop();
    }
}
