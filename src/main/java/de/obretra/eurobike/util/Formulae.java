/*
 * Computes the great-circle distance in meters between two points with the haversine formula and
 * an earth radius of 6,380,000 m, and computes average speed in km/h from meters and milliseconds.
 */
package de.obretra.eurobike.util;

import org.mapsforge.core.model.LatLong;

public class Formulae {

	public static double distanceBetweenInMeters(LatLong cp, LatLong pp) {

		// If either point is null, the distance counts as 0 meters.
		if (cp == null || pp == null) {
			return 0;
		}
		double deltaLatitude = (Math.toRadians(pp.getLatitude() - cp.getLatitude()));
		double deltaLongitude = (Math.toRadians(pp.getLongitude() - cp.getLongitude()));

		double angle = 2 * Math.asin(Math.sqrt(Math.sin(deltaLatitude / 2) * Math.sin(deltaLatitude / 2) + 
				Math.cos(Math.toRadians(cp.getLatitude())) * Math.cos(Math.toRadians(pp.getLatitude())) * 
				Math.sin(deltaLongitude / 2) * Math.sin(deltaLongitude / 2)));

		return angle * Constants.EARTH_RADIUS;
	}

	public static double averageInKMHWithDistanceInMeters(double distance, double durationInMilliSeconds) {
		// For example, 15,000 m over 1,800,000 ms gives 15 / 0.5 = 30 km/h. A zero duration gives
		// NaN or infinity, and either one is returned as 0.
		double average = (distance/1000) / (durationInMilliSeconds/ (1000 * 60 * 60));
		if(Double.isNaN(average) || Double.isInfinite(average)){
			return 0d;
		}
		return average;
	}

}
