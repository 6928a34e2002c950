/*
 * Stand-in for the GPX parser library (org.alternativevision.gpx), which no package registry
 * serves. It really parses GPX 1.1 (wpt, rte/rtept, trk/trkseg/trkpt) with the JDK's XML
 * parser and offers only the members EuroBike calls.
 */
package org.alternativevision.gpx;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.alternativevision.gpx.beans.GPX;
import org.alternativevision.gpx.beans.Route;
import org.alternativevision.gpx.beans.Track;
import org.alternativevision.gpx.beans.Waypoint;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GPXParser {

    /**
     * Reads the whole stream. A collection of the result stays null when the file has no such
     * element; a file that is not well-formed XML throws.
     */
    public GPX parseGPX(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element root = factory.newDocumentBuilder().parse(in).getDocumentElement();
        if (!"gpx".equals(root.getLocalName())) {
            throw new IllegalArgumentException("not a gpx document: " + root.getLocalName());
        }
        GPX gpx = new GPX();
        for (Element wpt : children(root, "wpt")) {
            if (gpx.getWaypoints() == null) {
                gpx.setWaypoints(new LinkedHashSet<Waypoint>());
            }
            gpx.getWaypoints().add(waypoint(wpt));
        }
        for (Element rte : children(root, "rte")) {
            Route route = new Route();
            for (Element rtept : children(rte, "rtept")) {
                route.getRoutePoints().add(waypoint(rtept));
            }
            if (gpx.getRoutes() == null) {
                gpx.setRoutes(new ArrayList<Route>());
            }
            gpx.getRoutes().add(route);
        }
        for (Element trk : children(root, "trk")) {
            Track track = new Track();
            for (Element trkseg : children(trk, "trkseg")) {
                for (Element trkpt : children(trkseg, "trkpt")) {
                    track.getTrackPoints().add(waypoint(trkpt));
                }
            }
            if (gpx.getTracks() == null) {
                gpx.setTracks(new ArrayList<Track>());
            }
            gpx.getTracks().add(track);
        }
        return gpx;
    }

    private static Waypoint waypoint(Element e) {
        Waypoint w = new Waypoint();
        w.setLatitude(Double.valueOf(e.getAttribute("lat")));
        w.setLongitude(Double.valueOf(e.getAttribute("lon")));
        w.setName(text(e, "name"));
        w.setComment(text(e, "cmt"));
        w.setDescription(text(e, "desc"));
        return w;
    }

    /** the text of the first child element with the given local name, or null */
    private static String text(Element parent, String name) {
        ArrayList<Element> found = children(parent, name);
        return found.isEmpty() ? null : found.get(0).getTextContent();
    }

    /** the child elements of parent with the given local name, in file order */
    private static ArrayList<Element> children(Element parent, String name) {
        ArrayList<Element> result = new ArrayList<Element>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(n.getLocalName())) {
                result.add((Element) n);
            }
        }
        return result;
    }
}
