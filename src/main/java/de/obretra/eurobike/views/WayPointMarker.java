/*
 * Puts a waypoint marker on the map. A tap on its bitmap opens a dialog showing its title, phone
 * number, arrival text and coordinates. The dialog is inflated from a layout whose four text
 * fields are filled in, shown, and then the phone field is made linkable. Taps that miss the
 * bitmap go to the parent marker. Any failure while building the dialog is logged, and the tap
 * still counts as handled.
 */
package de.obretra.eurobike.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import de.obretra.eurobike.App;
import de.obretra.eurobike.R;
import de.obretra.eurobike.util.SerializableLatLng;

import java.util.regex.Pattern;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;

/**
 * A Marker which represents a hotel on the map
 *
 */
public class WayPointMarker extends RotatableMarker{
	
	private static final long serialVersionUID = 5918103777178533598L;
	
	private AlertDialog dialog = null;
	private Activity activity;
	private String telefone;
	private String arrival;
	private String title;
		
	public WayPointMarker(Activity act,SerializableLatLng geoPoint, Bitmap bitmap,int offsetX, int offsetY, String title, String tel, String arr) {
		super(geoPoint, bitmap, offsetX, offsetY);
		this.activity = act;
		this.title = title;
		this.telefone = tel;
		this.arrival = arr;
	}

	@Override
	public boolean onTap(LatLong tapLatLong, Point layerPixel, Point mapViewTapPoint) {
		// contains tests whether the tap falls on the marker bitmap.
		if (this.contains(layerPixel, mapViewTapPoint)) {			
			try {
				// The labels are read from the application context, but the dialog uses the
				// activity.
				Context c = App.get().getApplicationContext();				

				AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
				LayoutInflater layoutInflater = LayoutInflater.from(this.activity);
				View hotelDialog = layoutInflater.inflate(R.layout.hotel_dialog, null);
								
				// The casts assume these layout ids are CustomFontTextView. A wrong type or
				// missing view throws, and the catch below logs it.
				CustomFontTextView tel = (CustomFontTextView) hotelDialog.findViewById(R.id.hotel_tel);
				CustomFontTextView arr = (CustomFontTextView) hotelDialog.findViewById(R.id.hotel_arrival);
				CustomFontTextView lat = (CustomFontTextView) hotelDialog.findViewById(R.id.hotel_lat);
				CustomFontTextView lon = (CustomFontTextView) hotelDialog.findViewById(R.id.hotel_lon);

				tel.setText("Tel: "+this.telefone);
				arr.setText(c.getString(R.string.gpx_arrival) + " : " + this.arrival);
				// %.6f gives six decimals, such as 52.520008. The decimal separator follows the
				// default locale.
				lat.setText(String.format("%s : %.6f",c.getString(R.string.latitude),this.getLatLong().latitude));
				lon.setText(String.format("%s : %.6f",c.getString(R.string.longitude),this.getLatLong().longitude));
			
				builder.setTitle(this.title)
			           .setView(hotelDialog)
			           .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			               @Override
			               public void onClick(DialogInterface dialog, int id) {
			                  if(dialog!= null){
			                	  dialog.dismiss();
			                  }
			               }
			           })
			           .setIcon(R.mipmap.ic_launcher);
				
				// Each tap builds a new dialog; this field only keeps the newest one.
				dialog = builder.create();
				dialog.show();
				
				
				//make the phone number clickable
				Linkify.addLinks(tel, Pattern.compile("[0-9]*-[0-9]*-[0-9]*"), "tel:");
				// The link pattern matches digit groups joined by two hyphens, such as
				// 0123-456-789. This movement method lets a tap on such a link open the tel: URI.
				tel.setMovementMethod(LinkMovementMethod.getInstance());
				
			} catch (Exception e) {
				// The error is only logged; the tap is still consumed below.
				Log.e("WayPointMarker", "Error onTap",e);
			}
			
			return true;
		}
		return super.onTap(tapLatLong, layerPixel, mapViewTapPoint);
	}
	
		
	public String  getTitle(){
		return this.title;
	}
	
	public String  getTel(){
		return this.telefone;
	}
	
	public String  getArrival(){
		return this.arrival;
	}

}
