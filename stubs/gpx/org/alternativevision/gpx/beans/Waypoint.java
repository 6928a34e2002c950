/*
 * Stand-in for the GPX library's point bean (see GPXParser): a wpt, rtept or trkpt.
 */
package org.alternativevision.gpx.beans;

public class Waypoint {

    private Double latitude;
    private Double longitude;

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }
}
