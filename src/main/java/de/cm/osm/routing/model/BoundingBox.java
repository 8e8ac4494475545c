package de.cm.osm.routing.model;

import de.cm.osm.routing.statics.Utils;

/**
 * A box in degrees. Its string form is "minLat,minLon,maxLat,maxLon", the form of OSM's bound
 * element and of the crop setting.
 */
public class BoundingBox {

    private double lon1;
    private double lat1;
    private double lon2;
    private double lat2;

    public BoundingBox(String box) {
        String[] v = box.split(",");
        this.lat1 = Double.parseDouble(v[0].trim());
        this.lon1 = Double.parseDouble(v[1].trim());
        this.lat2 = Double.parseDouble(v[2].trim());
        this.lon2 = Double.parseDouble(v[3].trim());
    }

    public BoundingBox(double lon1, double lat1, double lon2, double lat2) {
        this.lon1 = lon1;
        this.lat1 = lat1;
        this.lon2 = lon2;
        this.lat2 = lat2;
    }

    public double getLon1() {
        return lon1;
    }

    public double getLat1() {
        return lat1;
    }

    public double getLon2() {
        return lon2;
    }

    public double getLat2() {
        return lat2;
    }

    /**
     * Borders count as inside.
     */
    public boolean contains(Node node) {
        return lon1 <= node.getLon() && node.getLon() <= lon2
                && lat1 <= node.getLat() && node.getLat() <= lat2;
    }

    /**
     * Widens the box outward to multiples of the grid, longitudes by gridX and latitudes by gridY.
     */
    public void snapToTilesGrid(int gridX, int gridY) {
        lon1 = Utils.roundDown(lon1, gridX);
        lat1 = Utils.roundDown(lat1, gridY);
        lon2 = Utils.roundUp(lon2, gridX);
        lat2 = Utils.roundUp(lat2, gridY);
    }

    /**
     * Widens every side by the given degrees, with clampToWorld not beyond +-180 and +-90.
     */
    public BoundingBox grow(double degrees, boolean clampToWorld) {
        lon1 -= degrees;
        lat1 -= degrees;
        lon2 += degrees;
        lat2 += degrees;
        if (clampToWorld) {
            lon1 = Math.max(lon1, -180);
            lat1 = Math.max(lat1, -90);
            lon2 = Math.min(lon2, 180);
            lat2 = Math.min(lat2, 90);
        }
        return this;
    }

    @Override
    public BoundingBox clone() {
        return new BoundingBox(lon1, lat1, lon2, lat2);
    }

    public String toOsmXmlElement() {
        return "<bound box='" + toString() + "'/>";
    }

    @Override
    public String toString() {
        return lat1 + "," + lon1 + "," + lat2 + "," + lon2;
    }
}
