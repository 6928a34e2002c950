/*
 * Stand-in for the GPX library's route bean (see GPXParser): its route points.
 */
package org.alternativevision.gpx.beans;

import java.util.ArrayList;

public class Route {

    private final ArrayList<Waypoint> routePoints = new ArrayList<Waypoint>();

    public ArrayList<Waypoint> getRoutePoints() {
        return routePoints;
    }
}
