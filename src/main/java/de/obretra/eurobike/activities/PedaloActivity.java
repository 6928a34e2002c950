package de.obretra.eurobike.activities;

import android.app.Activity;
import android.content.Intent;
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
import de.obretra.eurobike.util.IOHelper;
import de.obretra.eurobike.util.SerializableLatLng;
import de.obretra.eurobike.views.CustomTextView;
import de.obretra.eurobike.views.RotatingLinearLayout;

import java.util.ArrayList;

import org.mapsforge.map.android.view.MapView;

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

	private MapView mapView;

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
		overlayController = new OverlayController(mapView);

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
	}

	@Override
	protected void onDestroy() {
		mapView.destroyAll();
		super.onDestroy();
	}

	/**
	 * fills the menu with one row per PedaloItem
	 */
	private void setupMenu() {
		final ArrayList<PedaloMenuItem> items = new ArrayList<PedaloMenuItem>();
		for (PedaloItem item : PedaloItem.values()) {
			items.add(new PedaloMenuItem(getString(MENU_TITLES[item.ordinal()]), null, hasCheckBox(item), false));
		}
		menuAdapter = new PedaloMenu(items);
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
				case PRIVACY_POLICY:
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(App.PRIVACY_POLICY)));
					break;
				case ABOUT:
					startActivity(new Intent(PedaloActivity.this, AboutActivity.class));
					break;
				default:
					break;
			}
		}
	}
}
