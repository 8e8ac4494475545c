/*
 * Holds one key and value pair of an OSM tag.
 */
package de.cm.osm.routing.model;

public class Tag {

    private String k;
    private String v;

    public Tag(String k, String v) {
        this.k = k;
        this.v = v;
    }

    public String getK() {
        return k;
    }

    public String getV() {
        return v;
    }
}
