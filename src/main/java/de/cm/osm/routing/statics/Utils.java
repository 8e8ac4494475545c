/*
 * Static helpers for map data: memory and file utilities, OSM-XML header and footer writing with
 * escaping, planar angles and segment crossings on lon/lat pairs, great-circle distance, and
 * conversion from EPSG:4326 degrees to EPSG:900913 metres. The only shared state is the
 * DecimalFormat, and the class cannot be instantiated.
 */
package de.cm.osm.routing.statics;

import de.cm.osm.routing.model.BoundingBox;
import de.cm.osm.routing.model.Node;

import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class Utils {

    public final static NumberFormat DECIMAL_FORMAT = new DecimalFormat();

    public final static double RADIUS_EARTH_KM = 6371;
    /**
     * Half the equator length in Web Mercator metres, which is the x value reached at longitude
     * 180.
     */
    public final static double EPSG_900913_CONST = 20037508.34;
    public final static double RAD_PI = Math.PI / 180.0;

    private Utils() {
    }

    public static String getMemoryInfo() {
        final String freeMemory = DECIMAL_FORMAT.format(Runtime.getRuntime().freeMemory());
        final String totalMemory = DECIMAL_FORMAT.format(Runtime.getRuntime().totalMemory());
        final String maxMemory = DECIMAL_FORMAT.format(Runtime.getRuntime().maxMemory());
        return "Memory: Free: " + freeMemory + " Total: " + totalMemory + " Max: " + maxMemory;
    }

    /**
     * Builds a fixed-width key. Adding 1000 and keeping the last three digits zero-pads the
     * absolute value, and the sign picks the hemisphere letter. For example, lon -7, lat 52 gives
     * N052_W007, and zero counts as N or E.
     */
    public static String getLonLatFileKey(int lon, int lat) {
        String xKey = String.valueOf(Math.abs(lon) + 1000);
        xKey = xKey.substring(xKey.length() - 3);

        String yKey = String.valueOf(Math.abs(lat) + 1000);
        yKey = yKey.substring(yKey.length() - 3);

        String key = (lat < 0) ? "S" + yKey : "N" + yKey;
        key += "_";
        key += (lon < 0) ? "W" + xKey : "E" + xKey;

        return key;
    }

    public static String getLonLatMapKey(int lon, int lat) {
        return lon + "|" + lat;
    }

    /**
     * Writes the XML prolog, a comment, the opening osm element and the bounding box, leaving osm
     * open. writelnXmlFooter must follow once the content is written, and IO errors surface as
     * RuntimeException.
     */
    public static void writelnXmlHeader(OutputStream outputStream, BoundingBox bbox) {
        try {
            String comment = "<!-- !!! THIS IS A NON STANDARD OSM-XML !!! -->\n";
            outputStream.write("<?xml version='1.0' encoding='UTF-8'?>\n".getBytes());
            outputStream.write(comment.getBytes());
            outputStream.write(("<osm creator='" + VersionInfo.getName() + "' version='"
                    + VersionInfo.getVersion() + "' >\n").getBytes());
            outputStream.write(("  " + bbox.toOsmXmlElement() + "\n").getBytes());

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void writelnXmlFooter(OutputStream outputStream) {
        try {
            outputStream.write(("</osm>\n").getBytes());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Replaces &amp;, ", ', &lt; and &gt; in the string with XML entities.
     */
    public static String escapeXml(String s) {
        String tmp = "";
        if (s != null) {
            // Ampersands are replaced first so the entities added afterwards are not escaped
            // again. A null input yields an empty string.
            tmp = s.replaceAll("&", "&amp;");
            tmp = tmp.replaceAll("\"", "&quot;");
            tmp = tmp.replaceAll("'", "&apos;");
            tmp = tmp.replaceAll("<", "&lt;");
            tmp = tmp.replaceAll(">", "&gt;");
        }
        return tmp;
    }

    /**
     * Treats longitude as x and latitude as y, and returns the counterclockwise angle from east
     * truncated to whole degrees. A point due north gives 90.
     */
    public static int angleMathwise(Node n1, Node n2) {
        double angle = Math.toDegrees(Math.atan2(n2.getLat() - n1.getLat(), n2.getLon() - n1.getLon()));
        // Keep angle between 0 and 360
        if (angle < 0) {
            angle = angle + 360;
        }
        return (int) angle;
    }

    public static int angleClockwise(Node n1, Node n2) {
        // Gives an angle clockwise from north. Due north gives 90 - 90 = 0, due east gives 90 - 0
        // = 90, and due west gives 90 - 180 = -90, which is lifted to 270.
        double angle = 90.0 - Math.toDegrees(Math.atan2(n2.getLat() - n1.getLat(), n2.getLon() - n1.getLon()));
        // Keep angle between 0 and 360
        if (angle < 0) {
            angle = angle + 360;
        }
        return (int) angle;
    }

    
    public static int roundDown(double value, int component) {
        // For value 7.5 and component 5, the result is 1 * 5 = 5. For -7.5 and -7 it is -2 * 5 = -10.
        return (int) Math.floor(value / component) * component;
    }

    public static int roundUp(double value, int component) {
        // For value 7.5 and component 5, the result is 10. For 10 it stays 10. For -7.5 and -7 it
        // is -1 * 5 = -5.
        return (int) Math.ceil(value / component) * component;
    }

    /**
     * Strict test in either direction, so a value equal to an endpoint counts as outside.
     */
    private static boolean between(double fromLatOrLon, double crossLatOrLon, double toLatOrLon) {
        if (fromLatOrLon < toLatOrLon) {
            return fromLatOrLon < crossLatOrLon && crossLatOrLon < toLatOrLon;
        } else {
            return toLatOrLon < crossLatOrLon && crossLatOrLon < fromLatOrLon;
        }
    }

    public static double crossesX(Node n1, Node n2, double x) {
        // x is tested against latitudes, and the longitude of the crossing is returned, or NaN.
        double fromLon = n1.getLon();
        double toLon = n2.getLon();
        double fromLat = n1.getLat();
        double toLat = n2.getLat();

        if (!between(fromLat, x, toLat)) {
            return Double.NaN;
        }

        if (fromLon == toLon) {
            return fromLon;
        }

        // This cannot divide by zero, because equal latitudes already failed the strict between
        // test. With n1 at lat 0 lon 0, n2 at lat 2 lon 4 and x 1, m is 2 and the crossing
        // longitude is 2.
        double m = (toLon - fromLon) / (toLat - fromLat);
        double cuttingLon = fromLon + (m * (x - fromLat));

        if (!between(fromLon, cuttingLon, toLon)) {
            return Double.NaN;
        }

        return cuttingLon;
    }

    /**
     * Mirror of crossesX with the axes swapped: y is tested against longitudes, and the latitude
     * of the crossing is returned, or NaN.
     */
    public static double crossesY(Node n1, Node n2, double y) {
        double fromLon = n1.getLon();
        double toLon = n2.getLon();
        double fromLat = n1.getLat();
        double toLat = n2.getLat();

        if (!between(fromLon, y, toLon)) {
            return Double.NaN;
        }

        if (fromLat == toLat) {
            return fromLat;
        }

        double m = (toLat - fromLat) / (toLon - fromLon);
        double cuttingLat = fromLat + (m * (y - fromLon));

        if (!between(fromLat, cuttingLat, toLat)) {
            return Double.NaN;
        }

        return cuttingLat;
    }

    public static double distance(double fromLat, double fromLon, double toLat, double toLon) {
        // Spherical law of cosines on degrees converted to radians, multiplied by the earth
        // radius, giving kilometres.
        double length = (Math
                .acos((Math.sin(fromLat * RAD_PI) * Math.sin(toLat * RAD_PI))
                        + (Math.cos(fromLat * RAD_PI) * Math.cos(toLat * RAD_PI)
                                * Math.cos((toLon - fromLon) * RAD_PI))))
                * RADIUS_EARTH_KM;
        // Rounding can push the acos argument just above 1, for instance for two equal points,
        // which gives NaN. That case is logged and treated as zero distance.
        if (Double.isNaN(length)) {
            System.out.println("\nWARNING NaN length between " + fromLat + "," + fromLon + "/" + toLat + "," + toLon);
            return 0;
        }
        return length;
    }

    public static double distance(Node n1, Node n2) {
        return distance(n1.getLat(), n1.getLon(), n2.getLat(), n2.getLon());
    }

    public static double EPSG_4326_TO_900913_Lon(double lon) {
        return lon * EPSG_900913_CONST / 180.0;
    }

    public static double EPSG_4326_TO_900913_Lat(double lat) {
        // Mercator projection: ln(tan(45° + lat/2)) in radians is turned into degrees by dividing
        // by RAD_PI, then scaled like a longitude. Latitude 0 maps to 0.
        return Math.log(Math.tan((90 + lat) * Math.PI / 360)) / RAD_PI * EPSG_900913_CONST / 180.0;

    }

    public static void copyFile(File in, File out) {
        // Try-with-resources closes both streams even when copying fails. read returns -1 at the
        // end of the stream, which ends the loop.
        try (InputStream is = new FileInputStream(in); OutputStream os = new FileOutputStream(out)) {
            byte[] buf = new byte[4096];
            int len;
            while ((len = is.read(buf)) > 0) {
                os.write(buf, 0, len);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static byte[] loadFileIntoByteArray(File file) throws Exception {
        long length = file.length();
        if (length > Integer.MAX_VALUE - 1) {
            // File is too large
            throw new Exception("File too large!");
        }
        byte[] bytes = new byte[(int) length];
        FileInputStream is = new FileInputStream(file);

        byte[] buff = new byte[4096];
        int offset = 0;
        int count = is.read(buff);
        // Chunks are copied in at the running offset until read signals the end of the stream with
        // -1.
        while (count > -1) {
            System.arraycopy(buff, 0, bytes, offset, count);
            offset += count;
            count = is.read(buff);
        }

        is.close();

        return bytes;
    }

    public static void beep(int cycles) {
        try {
            Toolkit toolkit = Toolkit.getDefaultToolkit();
            for (int i = 0; i < cycles; i++) {
                toolkit.beep();
                // Pauses half a second after each beep. Any failure is only printed to stderr.
                Thread.sleep(500);
            }
        } catch (Exception e) {
            System.err.println("WARNING " + e.getMessage());
        }
    }
}
