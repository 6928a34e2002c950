package de.obretra.eurobike.activities;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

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
import de.obretra.eurobike.dialog.WayPointSelectionDialog;
import de.obretra.eurobike.download.IntentDownload;
import de.obretra.eurobike.gpx.PedaloGPXImporter;
import de.obretra.eurobike.interfaces.DialogFeedback;
import de.obretra.eurobike.interfaces.FileSelectionCallback;
import de.obretra.eurobike.interfaces.OutOfBoundsDialogFeedback;
import de.obretra.eurobike.interfaces.TargetReachedFeedback;
import de.obretra.eurobike.interfaces.WayPointSelectionCallback;
import de.obretra.eurobike.location.LocationService;
import de.obretra.eurobike.util.AppFolder;
import de.obretra.eurobike.util.Constants;
import de.obretra.eurobike.util.Formulae;
import de.obretra.eurobike.util.IOHelper;
import de.obretra.eurobike.util.MapStyle;
import de.obretra.eurobike.util.SerializableLatLng;
import de.obretra.eurobike.util.Util;
import de.obretra.eurobike.views.CustomTextView;
import de.obretra.eurobike.views.RotatingLinearLayout;
import de.obretra.eurobike.views.WayPointMarker;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.alternativevision.gpx.GPXParser;
import org.alternativevision.gpx.beans.GPX;
import org.alternativevision.gpx.beans.Waypoint;
import org.mapsforge.core.graphics.Bitmap;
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

	/**
	 * the map options of the menu, kept in the default SharedPreferences
	 */
	private static final String FOLLOW = "follow";
	private static final String SCREEN_ON = "screenOn";
	private static final String ROTATE = "rotate";

	/**
	 * the file name of the route in use
	 */
	private static final String ROUTE_NAME = "routeName";

	private static final int LOCATION_PERMISSION_REQUEST = 4321;

	/**
	 * what a dashboard cell shows without a value
	 */
	private static final String NO_VALUE = " - ";

	private MapView mapView;

	private SharedPreferences settings;

	private final SessionReceiver sessionReceiver = new SessionReceiver();

	/**
	 * set by a first fix, so that the map centres on the position that follows it
	 */
	private boolean centreOnNextPosition;

	/**
	 * the out of map and target dialogs come once a session, also when the screen is recreated
	 */
	private static boolean outOfBoundsShown;
	private static boolean targetReachedShown;

	/**
	 * the length of the imported route, against which the target counts as reached
	 */
	private double routeLengthInKm;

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
		settings = PreferenceManager.getDefaultSharedPreferences(this);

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
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (App.hasActiveSession) {
					confirmStop();
				} else {
					startSession();
				}
			}
		});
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

		final ArrayList<SerializableLatLng> savedRoute = IOHelper.loadTrackPoints(this);
		if (savedRoute != null) {
			setRoute(savedRoute);
			showRouteInMenu(settings.getString(ROUTE_NAME, null));
		}

		// The service outlives the screen: its session and track come back.
		if (App.isMyServiceRunning(this)) {
			App.hasActiveSession = true;
			startButton.setText(R.string.stop);
			overlayController.recreateTrack(App.tempTrackLocations);
		}
		applyScreenOn();
		GlobalDialogFactory.reshowIfWasClosed(this);

		// Data of the old app folder on the external storage moves into the app's own folder.
		AppFolder.transferDataToAndroidFolder(this, true, new AppFolder.MoveAppFolderListener() {
			@Override
			public void showProgressDialog(String message) {
				openProgress(message);
			}

			@Override
			public void hideProgressDialog() {
				dismissProgress();
			}
		});
		if (savedInstanceState == null) {
			importSharedFile(getIntent());
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		importSharedFile(intent);
	}

	/**
	 * copies a .gpx or .wpt file that another app opens with EuroBike into the app folder
	 */
	private void importSharedFile(final Intent intent) {
		if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
			new IntentDownload().importFile(this, intent.getData());
		}
	}

	private void openProgress(final String message) {
		progressDialog = ProgressDialog.show(this, getString(R.string.app_name), message, true);
	}

	private void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		final IntentFilter filter = new IntentFilter(Constants.REFRESH_UI);
		filter.addAction(Constants.FIRST_FIX);
		filter.addAction(Constants.GPS_GREEN);
		filter.addAction(Constants.GPS_YELLOW);
		registerReceiver(sessionReceiver, filter);
		if (downloadLayer != null) {
			downloadLayer.onResume();
		}
	}

	@Override
	protected void onPause() {
		resumed = false;
		unregisterReceiver(sessionReceiver);
		if (downloadLayer != null) {
			downloadLayer.onPause();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (isChangingConfigurations()) {
			GlobalDialogFactory.closeIfShowing(this, true);
		}
		mapView.destroyAll();
		tileCache.destroy();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		if (App.hasActiveSession) {
			new GlobalDialogFactory(this, DialogTypes.BACK_PRESSED, getString(R.string.stop),
					getString(R.string.back_pressed_message), new DialogFeedback() {
				@Override
				public void stopConfirmed() {
					stopSession();
					finish();
				}
			});
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == Constants.CHECK_GPS && isGpsOn()) {
			startSession();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == LOCATION_PERMISSION_REQUEST && grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			startSession();
		}
	}

	private boolean isGpsOn() {
		return ((LocationManager) getSystemService(LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/**
	 * starts recording a ride in LocationService once GPS is on and the location permission is
	 * granted; the settings screen or the permission request come first where needed
	 */
	private void startSession() {
		if (!isGpsOn()) {
			startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), Constants.CHECK_GPS);
			return;
		}
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST);
			return;
		}
		ContextCompat.startForegroundService(this, new Intent(this, LocationService.class));
		App.hasActiveSession = true;
		outOfBoundsShown = false;
		targetReachedShown = false;
		startButton.setText(R.string.stop);
	}

	private void confirmStop() {
		new GlobalDialogFactory(this, DialogTypes.STOP_SESSION, getString(R.string.stop),
				getString(R.string.stop_session_message), new DialogFeedback() {
			@Override
			public void stopConfirmed() {
				stopSession();
			}
		});
	}

	/**
	 * stops LocationService and clears the ride from the map and the dashboard
	 */
	private void stopSession() {
		sendBroadcast(new Intent(Constants.STOP_SESSION));
		App.hasActiveSession = false;
		App.tempTrackLocations.clear();
		overlayController.removeCurrentTrack();
		for (CustomTextView cell : new CustomTextView[]{speedView, distanceView, timeView, averageView, remainingView}) {
			cell.setText(NO_VALUE);
		}
		startButton.setText(R.string.start);
	}

	/**
	 * shows a position of the ride: marker, track, bearing, dashboard, and the out of map and
	 * target dialogs
	 */
	private void showPosition(final Intent intent) {
		final LatLong position = new LatLong(intent.getDoubleExtra("LATITUDE", 0), intent.getDoubleExtra("LONGITUDE", 0));
		final float bearing = intent.getFloatExtra("BEARING", 0);

		overlayController.invalidateUserLocation(position);
		overlayController.invalidateTrack(position, true);
		overlayController.rotateIcons(bearing);
		if (settings.getBoolean(ROTATE, false)) {
			rotatingLayout.setBearing(bearing);
			rotatingLayout.invalidate();
		}
		if (centreOnNextPosition || settings.getBoolean(FOLLOW, false)) {
			mapView.setCenter(position);
			centreOnNextPosition = false;
		}

		final double distance = intent.getDoubleExtra("DISTANCE", 0);
		final long sessionTime = intent.getLongExtra("SESSIONTIME", 0);
		final double remaining = intent.getDoubleExtra("REMAININGDISTANCE", -1);
		speedView.setText(App.distanceStringFromDouble(intent.getFloatExtra("SPEED", 0) * Constants.METERPERSECOND_TO_KMH));
		distanceView.setText(App.distanceStringFromDouble(distance / 1000));
		timeView.setText(App.timeStringFromLongInSeconds(sessionTime / 1000));
		averageView.setText(App.distanceStringFromDouble(Formulae.averageInKMHWithDistanceInMeters(distance, sessionTime)));
		remainingView.setText(App.distanceStringFromDouble(remaining));

		if (!outOfBoundsShown && !Util.isInMapBounds(mapView, position)) {
			outOfBoundsShown = true;
			new GlobalDialogFactory(this, DialogTypes.OUTOFBOUNDSMAP, getString(R.string.out_of_map_message),
					new OutOfBoundsDialogFeedback() {
				@Override
				public void showConfirmed() {
					showOnlineMap();
				}
			});
		}
		if (!targetReachedShown && remaining > 0 && remaining <= Constants.TARGET_THRESHOLD * routeLengthInKm) {
			targetReachedShown = true;
			new GlobalDialogFactory(this, DialogTypes.TARGET_REACHED, getString(R.string.target_reached_message),
					new TargetReachedFeedback() {
				@Override
				public void stopTracking() {
					stopSession();
				}
			});
		}
	}

	/**
	 * turns the given map option on or off in the preferences and the menu
	 * @return whether it is on now
	 */
	private boolean toggle(final String key, final PedaloItem row) {
		final boolean on = !settings.getBoolean(key, false);
		settings.edit().putBoolean(key, on).apply();
		item(row).setActive(on);
		return on;
	}

	private void applyScreenOn() {
		if (settings.getBoolean(SCREEN_ON, false)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/**
	 * makes the given layer the base map, layer 0, in place of the one before; the shared tile
	 * cache is then emptied, so that no tile of the map before is shown
	 */
	private void setBaseLayer(final Layer layer) {
		final Layers layers = mapView.getLayerManager().getLayers();
		if (layers.size() > 0 && (layers.get(0) instanceof TileRendererLayer || layers.get(0) instanceof TileDownloadLayer)) {
			final Layer old = layers.get(0);
			layers.remove(old);
			old.onDestroy();
			tileCache.purge();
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
		item(PedaloItem.FOLLOW).setActive(settings.getBoolean(FOLLOW, false));
		item(PedaloItem.SCREEN_ON).setActive(settings.getBoolean(SCREEN_ON, false));
		item(PedaloItem.ROTATE).setActive(settings.getBoolean(ROTATE, false));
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
		setRoute(points);
		IOHelper.saveTrackPoints(points, this);
	}

	/**
	 * lets the user choose a .gpx file and imports its track as the route, then asks for the
	 * hotels
	 */
	private void chooseRoute() {
		new FileSelectionDialog(this, DialogTypes.MAPFILESELECTION, "gpx", getString(R.string.choose_route),
				new FileSelectionCallback() {
			@Override
			public void fileSelected(final String path) {
				new PedaloGPXImporter(PedaloActivity.this, new File(path), false) {
					@Override
					public void success() {
						final String name = new File(path).getName();
						settings.edit().putString(ROUTE_NAME, name).apply();
						showRouteInMenu(name);
						chooseHotels();
					}

					@Override
					public void failed() {
					}
				};
			}

			@Override
			public void cancelled() {
			}
		});
	}

	private void showRouteInMenu(final String name) {
		item(PedaloItem.ROUTES).setActive(true);
		item(PedaloItem.ROUTES).setSubTitle(name);
		menuAdapter.notifyDataSetChanged();
	}

	/**
	 * takes route and hotel from the map, the session and the saved file
	 */
	private void removeRoute() {
		overlayController.removeImportTrack();
		overlayController.removeWayPoint();
		App.importTrackLocations = null;
		routeLengthInKm = 0;
		IOHelper.deleteFile(new File(getFilesDir(), IOHelper.TRACK_FILE).getAbsolutePath());
		settings.edit().remove(ROUTE_NAME).apply();
		item(PedaloItem.ROUTES).setActive(false);
		item(PedaloItem.ROUTES).setSubTitle(null);
	}

	/**
	 * lets the user choose a .wpt file and offers its waypoints as hotels
	 */
	private void chooseHotels() {
		new FileSelectionDialog(this, DialogTypes.MAPFILESELECTION, "wpt", getString(R.string.choose_hotels),
				new FileSelectionCallback() {
			@Override
			public void fileSelected(String path) {
				showHotels(path);
			}

			@Override
			public void cancelled() {
			}
		});
	}

	/**
	 * offers the waypoints of the given file, title = name, tel = cmt, arrival = desc
	 */
	private void showHotels(final String path) {
		final ArrayList<WayPointMarker> hotels = new ArrayList<WayPointMarker>();
		try (InputStream in = new FileInputStream(path)) {
			final GPX gpx = new GPXParser().parseGPX(in);
			if (gpx.getWaypoints() != null) {
				final Bitmap icon = AndroidGraphicFactory.convertToBitmap(getResources().getDrawable(R.drawable.icon_hotel));
				for (Waypoint w : gpx.getWaypoints()) {
					hotels.add(new WayPointMarker(this, new SerializableLatLng(new LatLong(w.getLatitude(), w.getLongitude())),
							icon, 0, 0, w.getName(), w.getComment(), w.getDescription()));
				}
			}
		} catch (Exception e) {
			Toast.makeText(this, R.string.import_error, Toast.LENGTH_LONG).show();
			return;
		}
		new WayPointSelectionDialog(this, DialogTypes.WAYPOINTSELECTION, hotels, getString(R.string.choose_hotel),
				new WayPointSelectionCallback() {
			@Override
			public void wayPointSelected(WayPointMarker wp) {
				showHotel(wp);
			}
		});
	}

	/**
	 * puts the chosen hotel on the map with the line to it from the last known position
	 */
	private void showHotel(final WayPointMarker hotel) {
		overlayController.removeWayPoint();
		overlayController.invalidateImportedWayPoint(hotel);
		overlayController.addHotelLine(lastKnownPosition());
		if (!Util.isInMapBounds(mapView, hotel.getLatLong())) {
			new GlobalDialogFactory(this, DialogTypes.WAYPOINT_OUT_OF_MAP, getString(R.string.hotel_out_of_map));
		}
	}

	private LatLong lastKnownPosition() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return null;
		}
		final Location last = ((LocationManager) getSystemService(LOCATION_SERVICE)).getLastKnownLocation(LocationManager.GPS_PROVIDER);
		return last == null ? null : new LatLong(last.getLatitude(), last.getLongitude());
	}

	/**
	 * draws the given route and keeps it for the session, with its length
	 */
	private void setRoute(final ArrayList<SerializableLatLng> points) {
		App.importTrackLocations = points;
		overlayController.invalidateImport(points);
		routeLengthInKm = 0;
		for (int i = 1; i < points.size(); i++) {
			routeLengthInKm += Formulae.distanceBetweenInMeters(points.get(i - 1).getLocation(), points.get(i).getLocation()) / 1000;
		}
	}

	/**
	 * The receiver of LocationService's broadcasts, while the screen is shown
	 */
	private class SessionReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (Constants.REFRESH_UI.equals(action)) {
				showPosition(intent);
			} else if (Constants.FIRST_FIX.equals(action)) {
				centreOnNextPosition = true;
			} else if (Constants.GPS_GREEN.equals(action)) {
				gpsStatusView.setBackgroundColor(getResources().getColor(R.color.gps_green));
			} else if (Constants.GPS_YELLOW.equals(action)) {
				gpsStatusView.setBackgroundColor(getResources().getColor(R.color.gps_yellow));
			}
		}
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
							openProgress(message);
						}

						@Override
						public void hideProgress() {
							dismissProgress();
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
				case ROUTES:
					if (App.importTrackLocations != null) {
						removeRoute();
					} else {
						chooseRoute();
					}
					break;
				case FOLLOW:
					toggle(FOLLOW, PedaloItem.FOLLOW);
					break;
				case SCREEN_ON:
					toggle(SCREEN_ON, PedaloItem.SCREEN_ON);
					applyScreenOn();
					break;
				case ROTATE:
					if (!toggle(ROTATE, PedaloItem.ROTATE)) {
						rotatingLayout.setBearing(0);
						rotatingLayout.invalidate();
					}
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
