/*
 * Stand-in for the GPX library's point bean (see GPXParser): a wpt, rtept or trkpt with its
 * name, cmt (comment) and desc (description).
 */
package org.alternativevision.gpx.beans;

public class Waypoint {

    private Double latitude;
    private Double longitude;
    private String name;
    private String comment;
    private String description;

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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
