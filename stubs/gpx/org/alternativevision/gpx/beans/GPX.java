/*
 * Stand-in for the GPX library's document bean (see GPXParser): the waypoints, routes and
 * tracks of one file, each null when the file has none.
 */
package org.alternativevision.gpx.beans;

import java.util.ArrayList;
import java.util.HashSet;

public class GPX {

    private HashSet<Waypoint> waypoints;
    private ArrayList<Route> routes;
    private ArrayList<Track> tracks;

    public HashSet<Waypoint> getWaypoints() {
        return waypoints;
    }

    public void setWaypoints(HashSet<Waypoint> waypoints) {
        this.waypoints = waypoints;
    }

    public ArrayList<Route> getRoutes() {
        return routes;
    }

    public void setRoutes(ArrayList<Route> routes) {
        this.routes = routes;
    }

    public ArrayList<Track> getTracks() {
        return tracks;
    }

    public void setTracks(ArrayList<Track> tracks) {
        this.tracks = tracks;
    }
}
