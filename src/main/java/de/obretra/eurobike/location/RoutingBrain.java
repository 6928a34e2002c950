package de.obretra.eurobike.location;

import de.obretra.eurobike.App;
import de.obretra.eurobike.util.Constants;
import de.obretra.eurobike.util.Formulae;
import de.obretra.eurobike.util.SerializableLatLng;

import java.util.ArrayList;

import org.mapsforge.core.model.LatLong;

/**
 * This class stores the session time + the current distance of the bike ride
 */
public class RoutingBrain {

	/**
	 * timestamp in ms of the start of this recording session
	 */
	private long startTime;
	
	/**
	 * distance in km of this session
	 */
	private double currentDistance;
	
	/**
	 * session time of this recording
	 */
	private long currentSessionTime;
	
	public RoutingBrain(){
		startTime = System.currentTimeMillis();
		currentDistance = 0d;
		currentSessionTime = 0l;
	}
	
	/**
	 * calculates the remaining distance of a route plotted via the bike computer
	 * the remaining route is based on the location of the bike compoter
	 * @param currentLocation
	 * @return the remaining distance in Km
	 */
	public double getRemainingDistanceInKM(final LatLong currentLocation){
		// Returns -1 when there is no imported track or no location, so callers can tell "no
		// route" apart from the 0 returned when off route.
		if(App.importTrackLocations == null || currentLocation == null || App.importTrackLocations.size() == 0)
			return -1;


		//we try to find out the current position on the route
		int currentIndex = 0;
		// Finds the nearest track point by straight-line distance. The comparison is strict, so on
		// a tie the lower index is kept.
		double minDiff = Double.MAX_VALUE;
		for(int i = 0;i<App.importTrackLocations.size();i++){

			final double d = Formulae.distanceBetweenInMeters(App.importTrackLocations.get(i).getLocation(), currentLocation);
			if(d < minDiff){
				currentIndex = i;
				minDiff = d;
			}
		}

		double distance = 0;

        // If even the nearest point is more than LOST_ROUTE_THRESHOLD (250 m) away, the rider
        // counts as off route and 0 is returned.
        if(Formulae.distanceBetweenInMeters(App.importTrackLocations.get(currentIndex).getLocation(),currentLocation) > Constants.LOST_ROUTE_THRESHOLD){
            //we are definitely too far off route
            return 0d;
        }

		// The gap from the rider to the nearest point is added to the sum of the segments from
		// that point to the track end.
		distance += Formulae.distanceBetweenInMeters(App.importTrackLocations.get(currentIndex).getLocation(),currentLocation);

		for(int i =  currentIndex;i<App.importTrackLocations.size()-1;i++) {
		
			LatLong latLngStart = App.importTrackLocations.get(i).getLocation();
			LatLong latLngEnd = App.importTrackLocations.get(i+1).getLocation();
			double diff = Formulae.distanceBetweenInMeters(latLngStart, latLngEnd);
			distance += diff;
		}
		// Converts meters to km, e.g. 12500 m gives 12.5.
		return distance/1000;
	}
	
	public void reset(){
		startTime = 0;
		currentDistance = 0d;
		currentSessionTime = 0l;
	}
	
	public long getStartTime(){
		return startTime;
	}
	
	public double getCurrentDistance(){
		return currentDistance;
	}
	
	public long getCurrentSessionTime(){
		return currentSessionTime;
	}
	
	public void setSessionTime(long time){
		currentSessionTime = time;
	}
	
	public void setCurrentDistance(double dist){
		currentDistance = dist;
	}
	
}
