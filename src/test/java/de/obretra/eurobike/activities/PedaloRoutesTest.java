/*
 * Tests routes and hotels on the main screen using GPX files from src/test/resources/gpx copied
 * into the app folder before each launch. Routes are imported through the ROUTES row and its file
 * dialog, drawn as Polyline layers and held in App.importTrackLocations. A hotels file picked
 * after a route offers its waypoints, and the chosen one becomes a WayPointMarker with a second
 * polyline from the last known location. Further tests cover a GPX shared as a content URI through
 * ACTION_VIEW and the move of the external EuroBike folder into the app folder at start.
 */
package de.obretra.eurobike.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.ListView;
import android.widget.TextView;

import de.obretra.eurobike.App;
import de.obretra.eurobike.Host;
import de.obretra.eurobike.R;
import de.obretra.eurobike.activities.adapter.PedaloMenuItem.PedaloItem;
import de.obretra.eurobike.util.AppFolder;
import de.obretra.eurobike.util.IOHelper;
import de.obretra.eurobike.views.WayPointMarker;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PedaloRoutesTest {

    private static final File GPX = new File("src/test/resources/gpx");

    private File appDir;

    @Before
    public void setUp() throws Exception {
        // Resetting the statics first matters because several checks rely on importTrackLocations
        // starting out null.
        Host.resetApp();
        appDir = AppFolder.getAppDir(Host.app());
    }

    /**
     * Polylines are collected in layer order, so index 0 is the route and index 1 the hotel line
     * when both are on the map.
     */
    private static List<Polyline> lines(Activity activity) {
        List<Polyline> result = new ArrayList<>();
        for (Layer l : ((MapView) activity.findViewById(R.id.mapView)).getLayerManager().getLayers()) {
            if (l instanceof Polyline) {
                result.add((Polyline) l);
            }
        }
        return result;
    }

    /**
     * Returns the first WayPointMarker in layer order, or null when none is on the map.
     */
    private static WayPointMarker hotel(Activity activity) {
        for (Layer l : ((MapView) activity.findViewById(R.id.mapView)).getLayerManager().getLayers()) {
            if (l instanceof WayPointMarker) {
                return (WayPointMarker) l;
            }
        }
        return null;
    }

    /** picks the row with the given title in the showing list dialog */
    private static void pick(int listId, int titleId, String title) throws Exception {
        // Waits both for the dialog and for at least one row, since a list can fill after its
        // dialog shows.
        Host.waitUntil(() -> Host.dialogWith(listId) != null && ((ListView) Host.dialogWith(listId).findViewById(listId)).getAdapter().getCount() > 0);
        ListView list = Host.dialogWith(listId).findViewById(listId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView row = list.getAdapter().getView(i, null, list).findViewById(titleId);
            if (row.getText().toString().equals(title)) {
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        throw new AssertionError(title + " is not offered");
    }

    /**
     * The ROUTES row opens the file dialog only when no route is loaded; with one loaded the same
     * click removes it, as the first test shows.
     */
    private static void importRoute(Activity activity, String file) throws Exception {
        Host.clickMenuRow(activity, PedaloItem.ROUTES);
        pick(R.id.mapfile_listview, R.id.file_title, file);
    }

    @Test
    public void routeIsDrawnComesBackAfterARestartAndIsRemovedByUnticking() throws Exception {
        Host.copy(new File(GPX, "route.gpx"), appDir);
        Activity activity = Host.launch();

        importRoute(activity, "route.gpx");
        // Import finishes in the background, and importTrackLocations turns non-null once it is
        // done.
        Host.waitUntil(() -> App.importTrackLocations != null);
        assertEquals(4, lines(activity).get(0).getLatLongs().size());
        // The toast joins import_done, the point count and import_waypoints; route.gpx has 4
        // points, giving import_done, then 4, then import_waypoints.
        assertEquals(activity.getString(R.string.import_done) + " 4 " + activity.getString(R.string.import_waypoints),
                ShadowToast.getTextOfLatestToast());
        // The fourth point is checked exactly, which shows the line keeps the file's point order.
        assertEquals(new LatLong(52.5690, 13.4140), lines(activity).get(0).getLatLongs().get(3));
        ListView menu = activity.findViewById(R.id.menu_list);
        assertEquals("route.gpx", ((TextView) menu.getAdapter().getView(PedaloItem.ROUTES.ordinal(), null, menu)
                .findViewById(R.id.subtitle)).getText().toString());

        // Clearing importTrackLocations as a new process would means the route seen after relaunch
        // must come from stored data.
        Host.resetApp();
        Activity restarted = Host.launch();
        assertEquals(4, lines(restarted).get(0).getLatLongs().size());

        Host.clickMenuRow(restarted, PedaloItem.ROUTES);
        // With a route loaded the click removes it: no polyline, a null importTrackLocations and
        // no stored track points.
        assertTrue(lines(restarted).isEmpty());
        assertNull(App.importTrackLocations);
        assertNull(IOHelper.loadTrackPoints(restarted));
    }

    @Test
    public void fileWithoutTrackAndBrokenFileShowTheirMessagesAndLeaveTheMap() throws Exception {
        Host.copy(new File(GPX, "notrack.gpx"), appDir);
        Host.copy(new File(GPX, "broken.gpx"), appDir);
        Activity activity = Host.launch();

        importRoute(activity, "notrack.gpx");
        // The two failures are told apart only by toast text, and each wait ends when the expected
        // toast appears.
        Host.waitUntil(() -> activity.getString(R.string.gpx_no_track).equals(ShadowToast.getTextOfLatestToast()));
        importRoute(activity, "broken.gpx");
        Host.waitUntil(() -> activity.getString(R.string.import_error).equals(ShadowToast.getTextOfLatestToast()));

        assertTrue(lines(activity).isEmpty());
        assertNull(App.importTrackLocations);
    }

    @Test
    public void hotelsAreOfferedAndTheChosenOneIsShownWithItsLineAndDialog() throws Exception {
        // Fine location permission and a last known GPS fix at 52.5620, 13.4000 give the start
        // point of the hotel line.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location last = new Location(LocationManager.GPS_PROVIDER);
        last.setLatitude(52.5620);
        last.setLongitude(13.4000);
        shadowOf((LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, last);
        File map = Host.copy(Host.TINY_MAP, appDir);
        // commit writes the preferences before launch reads them; they name the copied tiny.map as
        // the map file.
        Host.app().getSharedPreferences("MAP_PREFS", Context.MODE_PRIVATE).edit()
                .putString("mapFilePath", map.getAbsolutePath()).putInt("mapStyle", 1).commit();
        Host.copy(new File(GPX, "route.gpx"), appDir);
        Host.copy(new File(GPX, "hotels.wpt"), appDir);
        Activity activity = Host.launch();

        importRoute(activity, "route.gpx");
        // After the route import a second file dialog offers a single file, hotels.wpt, and
        // route.gpx is not listed again.
        Host.waitUntil(() -> Host.dialogWith(R.id.mapfile_listview) != null);
        assertEquals(1, ((ListView) Host.dialogWith(R.id.mapfile_listview).findViewById(R.id.mapfile_listview)).getAdapter().getCount());
        pick(R.id.mapfile_listview, R.id.file_title, "hotels.wpt");
        ListView offered = Host.dialogWith(R.id.waypoint_listview).findViewById(R.id.waypoint_listview);
        // Both hotels in the file are offered, including the one later reported as out of the map.
        assertEquals(2, offered.getAdapter().getCount());
        pick(R.id.waypoint_listview, R.id.file_title, "Hotel Radweg");

        WayPointMarker hotel = hotel(activity);
        assertEquals(new LatLong(52.5660, 13.4080), hotel.getLatLong());
        Polyline hotelLine = lines(activity).get(1);
        // The hotel line runs from the last known location to the hotel's position.
        assertEquals(new LatLong(52.5620, 13.4000), hotelLine.getLatLongs().get(0));
        assertEquals(hotel.getLatLong(), hotelLine.getLatLongs().get(1));

        // Tapping the marker at its own position opens the hotel dialog, read back as the latest
        // AlertDialog.
        hotel.onTap(hotel.getLatLong(), new Point(100, 100), new Point(100, 100));
        AlertDialog tapped = ShadowAlertDialog.getLatestAlertDialog();
        TextView tel = tapped.findViewById(R.id.hotel_tel);
        assertEquals("Tel: 030-1234-567", tel.getText().toString());
        ((Spanned) tel.getText()).getSpans(0, tel.length(), ClickableSpan.class)[0].onClick(tel);
        assertEquals(Uri.parse("tel:030-1234-567"), shadowOf(Host.app()).getNextStartedActivity().getData());
        assertEquals(activity.getString(R.string.gpx_arrival) + " : from 15:00",
                ((TextView) tapped.findViewById(R.id.hotel_arrival)).getText().toString());
        tapped.dismiss();

        // The first click removes the loaded route and the second reopens the route file dialog.
        Host.clickMenuRow(activity, PedaloItem.ROUTES);
        Host.clickMenuRow(activity, PedaloItem.ROUTES);
        pick(R.id.mapfile_listview, R.id.file_title, "route.gpx");
        pick(R.id.mapfile_listview, R.id.file_title, "hotels.wpt");
        pick(R.id.waypoint_listview, R.id.file_title, "Pension Isar");
        // Choosing Pension Isar gives the hotel_out_of_map message instead of a marker being
        // checked.
        assertEquals(activity.getString(R.string.hotel_out_of_map),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void gpxSharedByAnotherAppLandsInTheAppFolder() throws Exception {
        byte[] bytes = Files.readAllBytes(new File(GPX, "route.gpx").toPath());
        // A content URI with an octet-stream type, as another app would share a file; the copy is
        // expected in the app folder under the name tour.gpx.
        Uri shared = Uri.parse("content://org.example.files/shared/tour.gpx");
        shadowOf(Host.app().getContentResolver()).registerInputStream(shared, new ByteArrayInputStream(bytes));
        Intent view = new Intent(Intent.ACTION_VIEW);
        view.setDataAndType(shared, "application/octet-stream");
        // Restricting the intent to this package and resolving it checks that PedaloActivity is
        // the manifest's handler for such a VIEW intent.
        view.setPackage(Host.app().getPackageName());
        assertEquals(PedaloActivity.class.getName(),
                Host.app().getPackageManager().resolveActivity(view, 0).activityInfo.name);

        // launch mounts storage and starts the app first, then the activity built from the shared
        // intent does the copy.
        Host.launch();
        Robolectric.buildActivity(PedaloActivity.class, view).setup();

        assertArrayEquals(bytes, Files.readAllBytes(new File(appDir, "tour.gpx").toPath()));
    }

    @Test
    public void legacyFolderIsMovedIntoTheAppFolderAtStart() throws Exception {
        File legacy = new File(Environment.getExternalStorageDirectory(), "EuroBike");
        Host.copy(Host.TINY_MAP, legacy);
        Host.copy(new File(GPX, "route.gpx"), new File(legacy, "routes"));

        // without the app's own external files dir the start goes on and nothing moves
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
        Robolectric.buildActivity(PedaloActivity.class).setup();
        assertTrue(new File(legacy, "tiny.map").exists());

        Host.launch();
        // The move runs after start and ends with the EuroBike folder gone, so the test waits for
        // that before checking the copies.
        Host.waitUntil(() -> !legacy.exists());

        File appFolder = AppFolder.getAppDir(Host.app());
        assertFalse(appFolder.equals(legacy));
        assertArrayEquals(Files.readAllBytes(Host.TINY_MAP.toPath()), Files.readAllBytes(new File(appFolder, "tiny.map").toPath()));
        assertTrue(new File(appFolder, "routes/route.gpx").exists());
    }
}
