/*
 * Stand-in for the GPX library's track bean (see GPXParser): the points of all its segments.
 */
package org.alternativevision.gpx.beans;

import java.util.ArrayList;

public class Track {

    private final ArrayList<Waypoint> trackPoints = new ArrayList<Waypoint>();

    public ArrayList<Waypoint> getTrackPoints() {
        return trackPoints;
    }
}
