/*
 * Drives the map rows of the main menu against a local MapServer whose folder is a fresh temporary
 * folder per test holding a copy of tiny.map. Before each launch the app's statics are reset and
 * the app folder is read, and maps put there are what the OFFLINE dialog lists. The base layer is
 * layer 0 of the map view: a TileDownloadLayer for online tiles, a TileRendererLayer for an
 * offline file. Download tests set MAPS_PROPERTY to the server or to a second HttpServer and read
 * results from dialogs and shared preferences. tearDown stops the server after every test,
 * including tests that stopped it already.
 */
package de.obretra.eurobike.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import de.obretra.eurobike.Host;
import de.obretra.eurobike.R;
import de.obretra.eurobike.activities.adapter.PedaloMenuItem.PedaloItem;
import de.obretra.eurobike.host.MapServer;
import de.obretra.eurobike.util.AppFolder;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.download.TileDownloadLayer;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PedaloMapsTest {

    @Rule
    public TemporaryFolder serverFolder = new TemporaryFolder();

    private MapServer server;

    private File appDir;

    @Before
    public void setUp() throws Exception {
        // Clears the static session, track and simulate state so one test's leftovers do not carry
        // into the next within the same JVM.
        Host.resetApp();
        appDir = AppFolder.getAppDir(Host.app());
        server = new MapServer(0, serverFolder.getRoot());
        Host.copy(Host.TINY_MAP, serverFolder.getRoot());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Tests tell online from offline by the class of this first layer.
     */
    private static Layer baseLayer(Activity activity) {
        return ((MapView) activity.findViewById(R.id.mapView)).getLayerManager().getLayers().get(0);
    }

    private static String latestMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void chosenMapFileIsRenderedAndComesBackAfterARestart() throws Exception {
        Host.copy(Host.TINY_MAP, appDir);
        Activity activity = Host.launch();
        // A map already in the app folder does not change the first start, which still uses online
        // tiles; the file only takes effect once picked.
        assertTrue(baseLayer(activity) instanceof TileDownloadLayer);
        File cache = new File(activity.getExternalCacheDir(), "mapcache");
        // A .tile file under the external cache's mapcache folder shows that online tiles were
        // fetched and cached before switching.
        Host.waitUntil(() -> cachedTile(cache) != null);
        File onlineTile = cachedTile(cache);

        Host.clickMenuRow(activity, PedaloItem.OFFLINE);
        Host.waitUntil(() -> Host.dialogWith(R.id.mapfile_listview) != null);
        ListView files = Host.dialogWith(R.id.mapfile_listview).findViewById(R.id.mapfile_listview);
        // Row 0 is tiny.map, the only map in the app folder.
        shadowOf(files).performItemClick(0);

        assertTrue(baseLayer(activity) instanceof TileRendererLayer);
        // Picking the offline map must have deleted the online tile cache, so the tile found
        // earlier is gone.
        assertFalse(onlineTile.exists());
        ListView menu = activity.findViewById(R.id.menu_list);
        TextView subtitle = menu.getAdapter().getView(PedaloItem.OFFLINE.ordinal(), null, menu).findViewById(R.id.subtitle);
        assertEquals("tiny.map", subtitle.getText().toString());

        // Launching again rebuilds the activity from stored state; the renderer layer coming back
        // shows the pick was saved.
        Activity restarted = Host.launch();
        assertTrue(baseLayer(restarted) instanceof TileRendererLayer);

        // With the file deleted the dialog still opens but lists nothing, so its rows come from
        // the folder's current contents, not from the saved choice.
        new File(appDir, "tiny.map").delete();
        Host.clickMenuRow(restarted, PedaloItem.OFFLINE);
        Host.waitUntil(() -> Host.dialogWith(R.id.mapfile_listview) != null);
        assertEquals(0, ((ListView) Host.dialogWith(R.id.mapfile_listview).findViewById(R.id.mapfile_listview)).getAdapter().getCount());
    }

    /** a tile file in the given folder of the map view's tile cache, or null */
    private static File cachedTile(File folder) {
        // listFiles gives null for a missing or unreadable folder, treated as empty; the search
        // goes depth first and returns the first .tile it meets.
        File[] files = folder.listFiles();
        for (File f : files == null ? new File[0] : files) {
            File tile = f.isDirectory() ? cachedTile(f) : f.getName().endsWith(".tile") ? f : null;
            if (tile != null) {
                return tile;
            }
        }
        return null;
    }

    @Test
    public void filePickerWalksIntoAFolderAndPicksAMapThere() throws Exception {
        // The map is placed under external storage's maps folder, outside the app folder, and is
        // reached through the manual file picker.
        Host.copy(Host.TINY_MAP, new File(Environment.getExternalStorageDirectory(), "maps"));
        Activity activity = Host.launch();
        Host.clickMenuRow(activity, PedaloItem.OFFLINE);
        Host.waitUntil(() -> Host.dialogWith(R.id.manualButton) != null);
        Host.dialogWith(R.id.manualButton).findViewById(R.id.manualButton).performClick();

        ListView picker = Host.dialogWith(R.id.filepicker_listview).findViewById(R.id.filepicker_listview);
        // Folder rows carry a trailing slash, and entering one puts a .. row first for going back
        // up.
        shadowOf(picker).performItemClick(position(picker, "maps/"));
        assertEquals("..", rowTitle(picker, 0));
        shadowOf(picker).performItemClick(position(picker, "tiny.map"));

        assertTrue(baseLayer(activity) instanceof TileRendererLayer);
    }

    private static String rowTitle(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.file_title)).getText().toString();
    }

    /**
     * Positions are looked up by title so the listing order does not matter; an absent title fails
     * the test with its name.
     */
    private static int position(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (rowTitle(list, i).equals(title)) {
                return i;
            }
        }
        throw new AssertionError(title + " is not listed");
    }

    private ListView openDownloadDialog(Activity activity) throws Exception {
        // The maps list URL is a JVM system property, so it must be set before the click that
        // opens the dialog; here it points at the server's action/ path.
        System.setProperty(MapServer.MAPS_PROPERTY, server.base() + "action/");
        Host.clickMenuRow(activity, PedaloItem.DOWNLOAD);
        return Host.dialogWith(R.id.mapdownload_listview).findViewById(R.id.mapdownload_listview);
    }

    @Test
    public void downloadListsTheServersMapsAndShowsTheDownloadedOne() throws Exception {
        Activity activity = Host.launch();
        ListView maps = openDownloadDialog(activity);
        // The list fills in the background, so this waits for the server's single map instead of
        // asserting at once.
        Host.waitUntil(() -> maps.getAdapter().getCount() == 1);
        assertEquals("tiny", rowTitle(maps, 0));
        TextView size = maps.getAdapter().getView(0, null, maps).findViewById(R.id.file_size);
        // The size is expected in kilobytes with one decimal in US format; e.g. a 2048-byte file
        // would read 2.0 KB.
        assertEquals(String.format(java.util.Locale.US, "%.1f KB", Host.TINY_MAP.length() / 1024f), size.getText().toString());

        shadowOf(maps).performItemClick(0);
        // The pick downloads the file, and the wait ends once layer 0 has become a
        // TileRendererLayer.
        Host.waitUntil(() -> baseLayer(activity) instanceof TileRendererLayer);
        assertArrayEquals(Files.readAllBytes(Host.TINY_MAP.toPath()), Files.readAllBytes(new File(appDir, "tiny.map").toPath()));
        // The download stores the new file's absolute path in MAP_PREFS under newMapFile0.
        assertEquals(new File(appDir, "tiny.map").getAbsolutePath(),
                activity.getSharedPreferences("MAP_PREFS", Context.MODE_PRIVATE).getString("newMapFile0", null));
    }

    @Test
    public void downloadErrorsAndAMapAlreadyThereGetTheirMessages() throws Exception {
        Host.copy(Host.TINY_MAP, appDir);
        Activity activity = Host.launch();
        ListView maps = openDownloadDialog(activity);
        Host.waitUntil(() -> maps.getAdapter().getCount() == 1);
        maps.getAdapter().getView(0, null, maps);
        shadowOf(maps).performItemClick(0);
        // With tiny.map already in the app folder the pick gives the file_available message
        // instead of downloading.
        assertEquals(activity.getString(R.string.file_available), latestMessage());

        // With the server stopped the list request fails; the wait looks for a newer dialog that
        // is not the list dialog, and its message must name the server's host.
        server.stop();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        openDownloadDialog(activity);
        Host.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.mapdownload_listview) == null);
        assertTrue(latestMessage(), latestMessage().contains("127.0.0.1"));

        // a body the converter cannot read gets a message too
        HttpServer garbled = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers every path with status 200 and a fixed JSON body whose map_entries is a plain
        // string.
        garbled.createContext("/", exchange -> {
            byte[] body = "{\"map_entries\":\"none\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        garbled.start();
        AlertDialog beforeGarbled = ShadowAlertDialog.getLatestAlertDialog();
        System.setProperty(MapServer.MAPS_PROPERTY, "http://127.0.0.1:" + garbled.getAddress().getPort() + "/");
        Host.clickMenuRow(activity, PedaloItem.DOWNLOAD);
        // Only the arrival of a new dialog other than the list is checked here, not its text.
        Host.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != beforeGarbled
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.mapdownload_listview) == null);
        // stop(0) closes the extra server at once without waiting for open exchanges.
        garbled.stop(0);
    }

    @Test
    public void onlineMapWithoutNetworkGivesTheMessageAndTheMapStays() throws Exception {
        Host.copy(Host.TINY_MAP, appDir);
        Activity activity = Host.launch();
        Host.clickMenuRow(activity, PedaloItem.OFFLINE);
        Host.waitUntil(() -> Host.dialogWith(R.id.mapfile_listview) != null);
        shadowOf((ListView) Host.dialogWith(R.id.mapfile_listview).findViewById(R.id.mapfile_listview)).performItemClick(0);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the ONLINE row must give the no_network message and leave the
        // offline renderer layer in place.
        shadowOf(cm).setActiveNetworkInfo(null);

        Host.clickMenuRow(activity, PedaloItem.ONLINE);

        assertEquals(activity.getString(R.string.no_network), latestMessage());
        assertTrue(baseLayer(activity) instanceof TileRendererLayer);
        assertFalse(baseLayer(activity) instanceof TileDownloadLayer);
    }
}
