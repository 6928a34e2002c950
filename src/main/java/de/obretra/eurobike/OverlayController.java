package de.obretra.eurobike;

import android.graphics.Color;

import de.obretra.eurobike.util.Formulae;
import de.obretra.eurobike.util.SerializableLatLng;
import de.obretra.eurobike.views.RotatableMarker;
import de.obretra.eurobike.views.WayPointMarker;

import java.util.ArrayList;
import java.util.List;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Join;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.overlay.Polyline;

/**
 * Handles the mapview overlays like user location, hotel  , current track and
 * imported tracks
 */
public class OverlayController {
	
	private final MapView mapView;
	
	private RotatableMarker userLocation;

	private Polyline track;
	
	private Polyline hotelLine;
	
	private Polyline importTrack ;
	
	private WayPointMarker selectedWayPoint;
	

	public OverlayController(final MapView pMapView){
		
		mapView = pMapView;
	}
	
	/**
	 * adds the current user location marker at the given point
	 * or moves the existing marker there
	 * 
	 * @param point location to place the marker 
	 */
	public void invalidateUserLocation(final LatLong point) {
		
		// The marker is created and added to the layers only once. Later calls just move it.
		if(userLocation == null){
			
			final Bitmap locationIcon = AndroidGraphicFactory.convertToBitmap(mapView.getContext().getResources().getDrawable(R.drawable.icon_location));
			
			userLocation = new RotatableMarker(
					new SerializableLatLng(point), 
					locationIcon, 
				0, 
				0
			);
			
			mapView.getLayerManager().getLayers().add(userLocation);
			
		}else{
			
			userLocation.setLatLong(point);
		}

	}
	
	/**
	 * rotates the user and waypoint icons towards the given bearing
	 * @param pBearing in degrees, North zero
	 */
	public void rotateIcons(final float pBearing){
		
		if(userLocation != null){
			userLocation.setBearing(pBearing);
		}
		
		if(selectedWayPoint != null){
			selectedWayPoint.setBearing(pBearing);
		}
	}

	/**
	 * adds or updates the tracking line with the given point
	 * if pInvalidateHotelLine is true and a hotel is marked as point
	 * adds the hotel line to indicate the direction towards it
	 * 
	 * @param pPoint the new point to be added to the tracking line
	 * @param pInvalidateHotelLine if true also invalidates the hotel line
	 */
	public void invalidateTrack(final LatLong pPoint, boolean pInvalidateHotelLine){
		
		// The first point creates the polyline and adds its layer. Later points only append to it.
		if(track == null){	
	
			track = new Polyline(getTrackStroke(), AndroidGraphicFactory.INSTANCE);
			track.getLatLongs().add(pPoint);
			mapView.getLayerManager().getLayers().add(track);	
			
		}else{
			
			track.getLatLongs().add(pPoint);			
		}
		
		if(pInvalidateHotelLine && selectedWayPoint != null){
			this.addHotelLine(pPoint);		
		}
	}
		
	/**
	 * Updates the hotel line depending on the given point
	 * @param currentPoint the point to which the line should connect
	 */
	public void addHotelLine(LatLong currentPoint) {
		
		if(selectedWayPoint != null && currentPoint != null){
			
			// Remove the old line first so that only one hotel line is ever on the map.
			if(hotelLine != null){
				mapView.getLayerManager().getLayers().remove(hotelLine);
				hotelLine = null;
			}
			
			hotelLine = new Polyline(getHotelStroke(), AndroidGraphicFactory.INSTANCE);
			
			// Always exactly two points: from the current position to the selected waypoint.
			hotelLine.getLatLongs().add(currentPoint);
			hotelLine.getLatLongs().add(selectedWayPoint.getLatLong());
			mapView.getLayerManager().getLayers().add(hotelLine);			
		}
	}

	
	/**
	 * If an already imported tracking line is found removes it and  displays a new one based on the given locations
	 * 
	 * @param coordinates import track 
	 */
	public void invalidateImport(ArrayList<SerializableLatLng> coordinates){

		// coordinates must not be null. An empty list still adds an empty polyline layer.
		if(importTrack != null){
			mapView.getLayerManager().getLayers().remove(importTrack);
			importTrack = null;
		}

		importTrack = new Polyline(getImportStroke(), AndroidGraphicFactory.INSTANCE);

		for (SerializableLatLng loc : coordinates) {
			importTrack.getLatLongs().add(loc.getLocation());
		}

		mapView.getLayerManager().getLayers().add(importTrack);
	}
	
	/**
	 * adds the given waypoint to the map and makes it the selected waypoint
	 * 
	 * @param pW new WayPoint that was imported from file
	 */
	public void invalidateImportedWayPoint(WayPointMarker pW){
		
		mapView.getLayerManager().getLayers().add(pW);
		
		// From now on this marker is the target of the hotel line and of rotateIcons.
		selectedWayPoint = pW;
		
	}
	
	
	public void removeImportTrack(){
		if(importTrack != null){
			mapView.getLayerManager().getLayers().remove(importTrack);
			
		}
		importTrack = null;
	}
	
	
	public void removeCurrentTrack(){
		
		if(track != null){
			mapView.getLayerManager().getLayers().remove(track);
		}
		track = null;

	}
	
	public void removeWayPoint(){
		
		// The hotel line points at the waypoint, so it goes too.
		if(hotelLine != null){
			mapView.getLayerManager().getLayers().remove(hotelLine);
		}
		if(selectedWayPoint != null){
			mapView.getLayerManager().getLayers().remove(selectedWayPoint);
		}
		selectedWayPoint = null;
		hotelLine = null;
	}
	
	// **********************************************************************************************************
	// helper methods
	// **********************************************************************************************************
		
	
	/**
	 * recreates the Polyline track from the provided list of LatLongs
	 * 
	 * @param points the locations to build the tracking line from
	 * @return the total distance of the track in meters
	 */
	public double recreateTrack(final List<LatLong> points){
		double totalDist = 0;
		// Points are appended to any existing track, which is not cleared here. A null or
		// single-point list returns 0.
		if(points != null){
			for (int i = 0; i < points.size(); i++) {
				// Only the last point redraws the hotel line, so it is drawn once, from the
				// track's end.
				invalidateTrack(points.get(i), (i == points.size() -1 ));
				if(i > 0){
					totalDist = totalDist +  Formulae.distanceBetweenInMeters(points.get(i -1), points.get(i));
				}
			}
		}
		return totalDist;
	}
	

	private Paint getHotelStroke() {
		
		final float scale = App.get().getApplicationContext().getResources().getDisplayMetrics().density;
		// Width in pixels is scaled by density and truncated by the cast. For example, density 1.3
		// gives 2.6, which becomes 2. Needs App.get() to be set.
		int width = (int) (2 * scale);
		
		final Paint paintStroke = AndroidGraphicFactory.INSTANCE.createPaint();
		paintStroke.setStyle(Style.STROKE);
		paintStroke.setColor(Color.parseColor("#3A883C"));
		paintStroke.setStrokeJoin(Join.ROUND);
		paintStroke.setStrokeWidth(width);
		
		return paintStroke;
	}
	
	private Paint getImportStroke() {
		
		final float scale = App.get().getApplicationContext().getResources().getDisplayMetrics().density;
		// Density 2.0 gives 8 px, twice the hotel line width.
		int width = (int) (4 * scale);
		
		final Paint paintStroke = AndroidGraphicFactory.INSTANCE.createPaint();
		paintStroke.setStyle(Style.STROKE);
		paintStroke.setColor(Color.parseColor("#ff00ff"));
		paintStroke.setStrokeJoin(Join.ROUND);
		paintStroke.setStrokeWidth(width);
		
		return paintStroke;
	}
	
	
	private Paint getTrackStroke() {
		
		final float scale = App.get().getApplicationContext().getResources().getDisplayMetrics().density;
		int width = (int) (4 * scale);
		
		final Paint paintStroke = AndroidGraphicFactory.INSTANCE.createPaint();
		paintStroke.setStyle(Style.STROKE);
		paintStroke.setColor(Color.parseColor("#0000ff"));
		paintStroke.setStrokeJoin(Join.ROUND);
		paintStroke.setStrokeWidth(width);
		
		return paintStroke;
	}
	
}
