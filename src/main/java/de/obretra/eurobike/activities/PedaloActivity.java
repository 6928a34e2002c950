package de.obretra.eurobike.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.obretra.eurobike.App;
import de.obretra.eurobike.OverlayController;
import de.obretra.eurobike.R;
import de.obretra.eurobike.activities.adapter.PedaloMenuAdapter;
import de.obretra.eurobike.activities.adapter.PedaloMenuItem;
import de.obretra.eurobike.activities.adapter.PedaloMenuItem.PedaloItem;
import de.obretra.eurobike.dialog.FileSelectionDialog;
import de.obretra.eurobike.dialog.GlobalDialogFactory;
import de.obretra.eurobike.dialog.GlobalDialogFactory.DialogTypes;
import de.obretra.eurobike.dialog.MapDownloadDialog;
import de.obretra.eurobike.interfaces.FileSelectionCallback;
import de.obretra.eurobike.util.IOHelper;
import de.obretra.eurobike.util.MapStyle;
import de.obretra.eurobike.util.SerializableLatLng;
import de.obretra.eurobike.views.CustomTextView;
import de.obretra.eurobike.views.RotatingLinearLayout;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.Layers;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.download.TileDownloadLayer;
import org.mapsforge.map.layer.download.tilesource.OnlineTileSource;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.reader.header.MapFileException;
import org.mapsforge.map.rendertheme.InternalRenderTheme;

/**
 * The main screen: the map, the dashboard of the ride, the start/stop button, the GPS status
 * and the menu
 */
public class PedaloActivity extends Activity {

	/**
	 * the menu rows' titles, in the order of PedaloItem
	 */
	private static final int[] MENU_TITLES = {R.string.menu_online, R.string.menu_download,
			R.string.menu_offline, R.string.menu_routes, R.string.menu_follow,
			R.string.menu_screen_on, R.string.menu_rotate, R.string.menu_privacy, R.string.menu_about};

	/**
	 * the map in use and the downloaded maps, read by FileSelectionDialog too
	 */
	private static final String MAP_PREFS = "MAP_PREFS";
	private static final String MAP_FILE_PATH = "mapFilePath";
	private static final String NEW_MAP_FILE = "newMapFile";
	private static final String MAP_STYLE = "mapStyle";

	/**
	 * the online tile server; the system property eurobike.tiles points it elsewhere
	 */
	private static final String TILE_SERVER = "https://tile.openstreetmap.org/";

	private static final byte DEFAULT_ZOOM = 14;

	/**
	 * where the map opens while no map file and no position tell otherwise: Europe
	 */
	private static final MapPosition START_POSITION = new MapPosition(new LatLong(50.0, 10.0), (byte) 5);

	private MapView mapView;

	private TileCache tileCache;

	private TileDownloadLayer downloadLayer;

	private ProgressDialog progressDialog;

	/**
	 * between onResume and onPause, when an online layer downloads tiles
	 */
	private boolean resumed;

	private RotatingLinearLayout rotatingLayout;

	private OverlayController overlayController;

	private CustomTextView speedView;
	private CustomTextView distanceView;
	private CustomTextView timeView;
	private CustomTextView averageView;
	private CustomTextView remainingView;

	private Button startButton;

	private TextView gpsStatusView;

	private ListView menuList;

	private final ArrayList<PedaloMenuItem> menuItems = new ArrayList<PedaloMenuItem>();

	private PedaloMenu menuAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		App.setupProperties(this);

		setContentView(R.layout.pedalo_layout);

		// RotatingLinearLayout measures itself by its layout params: a square of the screen's
		// diagonal, centred, so that no corner is empty while the map turns.
		rotatingLayout = (RotatingLinearLayout) findViewById(R.id.rotating_layout);
		final int diagonal = rotatingLayout.getDiagonal();
		rotatingLayout.setLayoutParams(new FrameLayout.LayoutParams(diagonal, diagonal, Gravity.CENTER));

		mapView = (MapView) findViewById(R.id.mapView);
		mapView.setClickable(true);
		// Without a first position mapsforge counts a zoom animation as running and draws no frame.
		mapView.getModel().mapViewPosition.setMapPosition(START_POSITION, false);
		overlayController = new OverlayController(mapView);
		tileCache = AndroidUtil.createTileCache(this, "mapcache", mapView.getModel().displayModel.getTileSize(),
				1f, mapView.getModel().frameBufferModel.getOverdrawFactor());

		speedView = (CustomTextView) findViewById(R.id.speed);
		distanceView = (CustomTextView) findViewById(R.id.distance);
		timeView = (CustomTextView) findViewById(R.id.time);
		averageView = (CustomTextView) findViewById(R.id.average);
		remainingView = (CustomTextView) findViewById(R.id.remaining);

		startButton = (Button) findViewById(R.id.start_button);
		gpsStatusView = (TextView) findViewById(R.id.gps_status);

		menuList = (ListView) findViewById(R.id.menu_list);
		findViewById(R.id.menu_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				menuList.setVisibility(menuList.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
		});
		setupMenu();

		// The base map of the last start; the online map at the first one.
		final SharedPreferences mapPrefs = getSharedPreferences(MAP_PREFS, MODE_PRIVATE);
		final String mapFilePath = mapPrefs.getString(MAP_FILE_PATH, null);
		if (mapPrefs.getInt(MAP_STYLE, MapStyle.ONLINE.index()) == MapStyle.OFFlINE.index()
				&& mapFilePath != null && new File(mapFilePath).exists()) {
			showOfflineMap(mapFilePath);
		} else {
			showOnlineMap();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		if (downloadLayer != null) {
			downloadLayer.onResume();
		}
	}

	@Override
	protected void onPause() {
		resumed = false;
		if (downloadLayer != null) {
			downloadLayer.onPause();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mapView.destroyAll();
		tileCache.destroy();
		super.onDestroy();
	}

	/**
	 * makes the given layer the base map, layer 0, in place of the one before
	 */
	private void setBaseLayer(final Layer layer) {
		final Layers layers = mapView.getLayerManager().getLayers();
		if (layers.size() > 0 && (layers.get(0) instanceof TileRendererLayer || layers.get(0) instanceof TileDownloadLayer)) {
			final Layer old = layers.get(0);
			layers.remove(old);
			old.onDestroy();
		}
		downloadLayer = layer instanceof TileDownloadLayer ? (TileDownloadLayer) layer : null;
		layers.add(0, layer);
	}

	/**
	 * shows online tiles from the tile server as the base map
	 */
	private void showOnlineMap() {
		try {
			final URL server = new URL(System.getProperty("eurobike.tiles", TILE_SERVER));
			final OnlineTileSource source = new OnlineTileSource(new String[]{server.getHost()},
					server.getPort() != -1 ? server.getPort() : server.getDefaultPort());
			source.setName("online").setAlpha(false).setBaseUrl(server.getPath()).setExtension("png")
					.setParallelRequestsLimit(4).setProtocol(server.getProtocol()).setTileSize(256)
					.setZoomLevelMax((byte) 18).setZoomLevelMin((byte) 0);
			source.setUserAgent(App.getUserAgent());
			setBaseLayer(new TileDownloadLayer(tileCache, mapView.getModel().mapViewPosition, source, AndroidGraphicFactory.INSTANCE));
			if (resumed) {
				downloadLayer.onResume();
			}
		} catch (java.net.MalformedURLException e) {
			throw new IllegalStateException("bad tile server setting", e);
		}
		setMapStyle(MapStyle.ONLINE, null);
	}

	/**
	 * shows the given mapsforge map file as the base map, centred on it
	 */
	private void showOfflineMap(final String path) {
		final MapFile mapFile;
		try {
			mapFile = new MapFile(new File(path));
		} catch (MapFileException e) {
			new GlobalDialogFactory(this, DialogTypes.MESSAGE_WITH_OK_BUTTON, getString(R.string.map_file_error));
			return;
		}
		final TileRendererLayer layer = new TileRendererLayer(tileCache, mapFile,
				mapView.getModel().mapViewPosition, AndroidGraphicFactory.INSTANCE);
		layer.setXmlRenderTheme(InternalRenderTheme.DEFAULT);
		setBaseLayer(layer);

		final LatLong start = mapFile.startPosition();
		final Byte zoom = mapFile.startZoomLevel();
		mapView.getModel().mapViewPosition.setMapPosition(new MapPosition(
				start != null ? start : mapFile.boundingBox().getCenterPoint(), zoom != null ? zoom : DEFAULT_ZOOM), false);
		setMapStyle(MapStyle.OFFlINE, path);
	}

	/**
	 * keeps the map in use for the next start and shows it in the menu
	 */
	private void setMapStyle(final MapStyle style, final String mapFilePath) {
		final SharedPreferences.Editor edit = getSharedPreferences(MAP_PREFS, MODE_PRIVATE).edit();
		edit.putInt(MAP_STYLE, style.index());
		if (mapFilePath != null) {
			edit.putString(MAP_FILE_PATH, mapFilePath);
		}
		edit.apply();

		item(PedaloItem.ONLINE).setActive(style == MapStyle.ONLINE);
		item(PedaloItem.OFFLINE).setActive(style == MapStyle.OFFlINE);
		item(PedaloItem.OFFLINE).setSubTitle(mapFilePath != null ? new File(mapFilePath).getName() : null);
		menuAdapter.notifyDataSetChanged();
	}

	/**
	 * keeps a downloaded map under the next free key, where FileSelectionDialog lists it
	 */
	private void storeDownloadedMap(final String path) {
		final SharedPreferences mapPrefs = getSharedPreferences(MAP_PREFS, MODE_PRIVATE);
		int i = 0;
		while (mapPrefs.getString(NEW_MAP_FILE + i, null) != null) {
			i++;
		}
		mapPrefs.edit().putString(NEW_MAP_FILE + i, path).apply();
	}

	private PedaloMenuItem item(final PedaloItem item) {
		return menuItems.get(item.ordinal());
	}

	/**
	 * fills the menu with one row per PedaloItem
	 */
	private void setupMenu() {
		for (PedaloItem item : PedaloItem.values()) {
			menuItems.add(new PedaloMenuItem(getString(MENU_TITLES[item.ordinal()]), null, hasCheckBox(item), false));
		}
		menuAdapter = new PedaloMenu(menuItems);
		menuList.setAdapter(menuAdapter);
	}

	private static boolean hasCheckBox(final PedaloItem item) {
		switch (item) {
			case ONLINE:
			case OFFLINE:
			case ROUTES:
			case FOLLOW:
			case SCREEN_ON:
			case ROTATE:
				return true;
			default:
				return false;
		}
	}

	/**
	 * shows the track points of an imported route, keeps them for the session and saves them for
	 * the next start
	 */
	public void handleImportedTrackPoints(final ArrayList<SerializableLatLng> points) {
		App.importTrackLocations = points;
		overlayController.invalidateImport(points);
		IOHelper.saveTrackPoints(points, this);
	}

	/**
	 * The menu's adapter: a row tap or a checkbox change reaches viewClicked
	 */
	private class PedaloMenu extends PedaloMenuAdapter {

		PedaloMenu(final ArrayList<PedaloMenuItem> items) {
			super(PedaloActivity.this, R.layout.pedalo_menu_item, items);
		}

		@Override
		public void viewClicked(int position) {
			switch (PedaloItem.values()[position]) {
				case ONLINE:
					if (!App.isOnline(PedaloActivity.this)) {
						new GlobalDialogFactory(PedaloActivity.this, DialogTypes.MESSAGE_WITH_OK_BUTTON, getString(R.string.no_network));
					} else if (downloadLayer == null) {
						showOnlineMap();
					}
					break;
				case DOWNLOAD:
					new MapDownloadDialog(PedaloActivity.this, DialogTypes.MAP_DOWNLOAD) {
						@Override
						public void downloaded(String filePath) {
							storeDownloadedMap(filePath);
							showOfflineMap(filePath);
						}

						@Override
						public void showProgress(String message) {
							progressDialog = ProgressDialog.show(PedaloActivity.this, getString(R.string.app_name), message, true);
						}

						@Override
						public void hideProgress() {
							if (progressDialog != null) {
								progressDialog.dismiss();
								progressDialog = null;
							}
						}
					};
					break;
				case OFFLINE:
					new FileSelectionDialog(PedaloActivity.this, DialogTypes.MAPFILESELECTION, "map",
							getString(R.string.choose_map), new FileSelectionCallback() {
						@Override
						public void fileSelected(String path) {
							showOfflineMap(path);
						}

						@Override
						public void cancelled() {
						}
					});
					break;
				case PRIVACY_POLICY:
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(App.PRIVACY_POLICY)));
					break;
				case ABOUT:
					startActivity(new Intent(PedaloActivity.this, AboutActivity.class));
					break;
				default:
					break;
			}
			// A tap on a checkbox has turned it; the rows show the states again.
			notifyDataSetChanged();
		}
	}
}
