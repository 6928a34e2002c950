/*
 * Shows a list of waypoint markers, each row with its title and arrival text, and reports the
 * tapped marker to a WayPointSelectionCallback. The base constructor skips its own dialog for this
 * class, so this constructor stores the list and callback and then builds the dialog itself. The
 * message appears both as the dialog message and in the layout's text view.
 */
package de.obretra.eurobike.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import de.obretra.eurobike.R;
import de.obretra.eurobike.interfaces.WayPointSelectionCallback;
import de.obretra.eurobike.views.WayPointMarker;

import java.util.ArrayList;

/**
 * provides a dialog to select one of a list of waypoints
 *
 */
public class WayPointSelectionDialog extends GlobalDialogFactory {
	
	private WayPointSelectionCallback callback;
	
	private ArrayList<WayPointMarker> wayPoints;

	/**
	 * Standard constructor
	 */
	public WayPointSelectionDialog(Activity act, DialogTypes type, final ArrayList<WayPointMarker> waypoints, String message, final WayPointSelectionCallback c) {
		// Returns early for this class, recording only type and message.
		super(act, type, message);
		
		this.act = act;
		GlobalDialogFactory.type = type;
		instanceString  =message;
		this.callback = c;
		wayPoints = waypoints;
		
		// Must run after the assignments above, since the builder, adapter and listener read
		// wayPoints, callback and instanceString.
		showWayPointSelectionDialog();
	}
	

	private void showWayPointSelectionDialog(){

		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(act);

		LayoutInflater inflater = LayoutInflater.from(act);
		View customView = inflater.inflate(R.layout.waypoint_selection, null);

		// The adapter is backed by the same wayPoints list that the click listener and getView
		// index into, so positions line up.
		wpa = new WayPointAdapter(act.getBaseContext(), R.layout.mapfile_item, wayPoints);
		TextView mesgTv = (TextView) customView.findViewById(R.id.message_tv);
		mesgTv.setText(instanceString);
		ListView lv = (ListView) customView.findViewById(R.id.waypoint_listview);
		lv.setAdapter(wpa);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Dismisses the shared currentAlert, then passes the marker at the tapped position
				// to the callback.
				currentAlert.dismiss();
				WayPointMarker wm = wayPoints.get(position);
				callback.wayPointSelected(wm);
			}
		});

		Button cancelButton = (Button) customView.findViewById(R.id.cancelButton); 
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				currentAlert.dismiss();
			}
		});

		alertDialogBuilder.setIcon(R.mipmap.ic_launcher)
		.setTitle(act.getString(R.string.app_name))
		.setMessage(instanceString).setView(customView);

		currentAlert = alertDialogBuilder.create();
		currentAlert.show();
	}
	
	private WayPointAdapter wpa;

	public class WayPointAdapter extends ArrayAdapter<WayPointMarker>  {


		public WayPointAdapter(Context context, int textViewResourceId, ArrayList<WayPointMarker> objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Reads from the outer wayPoints list instead of calling getItem; both index the same
			// list.
			final WayPointMarker wpm = wayPoints.get(position);

			if (convertView == null) {

				LayoutInflater li = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE);
				convertView = li.inflate(R.layout.mapfile_item, parent, false);
			}

			// Reuses the map file row layout: the title field shows the marker title and the size
			// field shows its arrival text.
			TextView title = (TextView) convertView.findViewById(R.id.file_title);
			TextView size = (TextView) convertView.findViewById(R.id.file_size);

			title.setText(wpm.getTitle());
			size.setText(wpm.getArrival());

			return convertView;
		}

	}
}
