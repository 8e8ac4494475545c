/*
 * Holds a node's id, coordinates, a level-crossing flag and a lazily created list of turn
 * restrictions, and prints itself as a one-line node element.
 */
package de.cm.osm.routing.model;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * An OSM node, or a vertex of the topology when its id is a vertex id.
 */
public class Node {

    private long id;
    private double lat;
    private double lon;
    private boolean levelCrossing;
    /**
     * Null until the first addRestriction, so getRestrictions may return null; callers test
     * hasRestrictions first.
     */
    private List<Restriction> restrictions;

    /**
     * Used for nd placeholders, where only the id is set afterwards.
     */
    public Node() {
    }

    public Node(long id, double lat, double lon) {
        this.id = id;
        this.lat = lat;
        this.lon = lon;
    }

    /**
     * Resets every field so the object can be reused; any restrictions are dropped.
     */
    public void clear() {
        id = 0;
        lat = 0;
        lon = 0;
        levelCrossing = false;
        restrictions = null;
    }

    public boolean hasRestrictions() {
        return null != restrictions && !restrictions.isEmpty();
    }

    public List<Restriction> getRestrictions() {
        return restrictions;
    }

    public void addRestriction(Restriction restriction) {
        if (null == restrictions) {
            restrictions = new ArrayList<Restriction>();
        }
        restrictions.add(restriction);
    }

    public void writelnOsmXmlElement(OutputStream os) throws IOException {
        // levelCrossing is written only when true, matching OsmXmlReader, which reads anything but
        // "true" as false.
        String xml = "<node id='" + id + "' lat='" + lat + "' lon='" + lon + "'"
                + (levelCrossing ? " levelCrossing='true'" : "") + "/>\n";
        os.write(xml.getBytes("UTF-8"));
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public void setLevelCrossing(boolean levelCrossing) {
        this.levelCrossing = levelCrossing;
    }
}
