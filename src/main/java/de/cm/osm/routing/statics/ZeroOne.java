package de.cm.osm.routing.statics;

/**
 * Packs a cell of 0.1 x 0.1 degrees, a road class and the way flags into one int. From the low
 * bits up: flags (5 bits), class 0..2 (2 bits), longitude cell (12 bits), latitude cell (11 bits).
 */
public class ZeroOne {

    private static final int FLAGS_MASK = 0x1F;
    private static final int CLASS_SHIFT = 5;
    private static final int CLASS_MASK = 0x3 << CLASS_SHIFT;
    private static final int LON_SHIFT = 7;
    private static final int LAT_SHIFT = 19;
    private static final int LON_CELLS = 3600;
    private static final int LAT_CELLS = 1800;

    private ZeroOne() {
    }

    /**
     * The class is clamped to 0..2, so class 2 stands for every minor road.
     */
    public static int create(double lat, double lon, int zClass, int flags) {
        int latCell = cell(lat + 90, LAT_CELLS);
        int lonCell = cell(lon + 180, LON_CELLS);
        int c = Math.min(Math.max(zClass, 0), 2);
        return (latCell << LAT_SHIFT) | (lonCell << LON_SHIFT) | (c << CLASS_SHIFT) | (flags & FLAGS_MASK);
    }

    public static int create(double lat, double lon, int zoom) {
        return create(lat, lon, zoom, 0);
    }

    private static int cell(double degreesFromMin, int cells) {
        int cell = (int) Math.floor(degreesFromMin * 10);
        return Math.min(Math.max(cell, 0), cells - 1);
    }

    /**
     * The cell alone.
     */
    public static int getLatLon(int zo) {
        return zo & ~(CLASS_MASK | FLAGS_MASK);
    }

    /**
     * The cell and the class.
     */
    public static int getLatLonPrio(int zo) {
        return zo & ~FLAGS_MASK;
    }

    /**
     * The latitude of the cell's centre.
     */
    public static float getLat(int zo) {
        return ((zo >>> LAT_SHIFT) + 0.5f) / 10f - 90f;
    }

    /**
     * The longitude of the cell's centre.
     */
    public static float getLon(int zo) {
        return (((zo >>> LON_SHIFT) & 0xFFF) + 0.5f) / 10f - 180f;
    }
}
