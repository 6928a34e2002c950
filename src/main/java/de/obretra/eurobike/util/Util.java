/*
 * Map helpers. One tests a point against the bounding box of the map data behind a map view's
 * first layer; the other lists the names of map files in the folder chosen by AppFolder.getAppDir.
 */
package de.obretra.eurobike.util;

import de.obretra.eurobike.App;

import java.io.File;
import java.util.ArrayList;

import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.renderer.TileRendererLayer;

public class Util {

    /**
     * Checks if the given LatLng is in the bounds of the map's surface
     * @param mapView
     * @param p
     * @return if in map bounds
     */
    public static boolean isInMapBounds(MapView mapView, final LatLong p) {
        boolean result = true;
        // With no map view, no layers, a first layer that is not a TileRendererLayer, or no
        // bounding box, the point counts as inside the bounds.
        if (mapView != null && mapView.getLayerManager() != null && mapView.getLayerManager().getLayers().size() > 0
                && mapView.getLayerManager().getLayers().get(0) instanceof TileRendererLayer) {

            final TileRendererLayer trl = (TileRendererLayer) mapView
                    .getLayerManager().getLayers().get(0);

            if (trl.getMapDataStore().boundingBox() != null) {
                final BoundingBox bbox = trl.getMapDataStore().boundingBox();
                // The comparisons are strict, so a point lying exactly on an edge of the box
                // counts as outside.
                result = p.latitude < bbox.maxLatitude
                        && p.latitude > bbox.minLatitude
                        && p.longitude < bbox.maxLongitude
                        && p.longitude > bbox.minLongitude;
            }
        }
        return result;
    }

    public static ArrayList<String> getDownloadedFiles() {

        ArrayList<String> result = new ArrayList<String>();

        File folder = AppFolder.getAppDir(App.get().getApplicationContext());

        File[] listOfFiles = folder.listFiles();

        if (listOfFiles != null) {
            for (File file : listOfFiles) {
                // Only regular files whose names end in "map" are kept. The substring after the
                // last slash is just the file name, without the folder path.
                if (!file.isDirectory() && file.getName().endsWith("map")) {
                    result.add(file.getAbsolutePath().substring(file
                            .getAbsolutePath().lastIndexOf("/") + 1));
                }
            }
        }
        return result;
    }
}
