/*
 * Turns nodes and ways into SRID 4326 geometries, either as hex-encoded EWKB strings or as
 * ST_GeometryFromText SQL expressions. The hex path shares one static char buffer and one write
 * cursor. reset sizes the buffer, the set overloads append each byte as two hex digits, and new
 * String(buf) copies the result out. Because that state is shared, every public method is
 * synchronized. Each hex method must also compute its exact byte length before writing.
 */
package de.cm.osm.routing.statics;

import de.cm.osm.routing.model.Node;
import de.cm.osm.routing.model.Way;

import java.util.List;

public class GeomConverter {

    /**
     * Byte-order marker for little-endian (NDR) WKB. Since endian equals it, the set overloads
     * write the least significant byte first.
     */
    private static final byte NDR = 1;
    private static byte endian = 1;

    /**
     * Header bytes of one geometry: byte order (1), type (4) and SRID (4). Each node takes two
     * 8-byte doubles.
     */
    private static final int PREFIX_LENGTH = 9;
    private static final int NODE_LENGTH = 16;
    private static final int COUNT_LENGTH = 4;

    private static final char[] hexChars = "0123456789ABCDEF".toCharArray();
    private static char[] buf;

    private static int nextIdx = 0;

    private static void reset(int newLength, byte endian) {
        buf = new char[newLength * 2];
        nextIdx = 0;
    }

    private static void reset(int newLength) {
        reset(newLength, NDR);
    }

    /**
     * Writes byte number idx as two hex characters at positions 2*idx and 2*idx+1, high nibble
     * first, so 0x2F becomes '2','F'.
     */
    private static void set(byte value, int idx) {
        idx = idx * 2;

        buf[idx] = hexChars[value >>> 4 & 0xF];
        buf[idx + 1] = hexChars[value & 0xF];
    }

    private static void set(byte value) {
        set(value, nextIdx);
        ++nextIdx;
    }

    /**
     * Places the four bytes relative to the cursor rather than in call order, then advances the
     * cursor by 4. For example, 4326 (0x000010E6) comes out as E6100000.
     */
    private static void set(int value) {
        if (NDR == endian) {
            set((byte) (value >>> 24), nextIdx + 3);
            set((byte) (value >>> 16), nextIdx + 2);
            set((byte) (value >>> 8), nextIdx + 1);
            set((byte) value, nextIdx);
        } else {
            set((byte) (value >>> 24), nextIdx);
            set((byte) (value >>> 16), nextIdx + 1);
            set((byte) (value >>> 8), nextIdx + 2);
            set((byte) value, nextIdx + 3);
        }
        nextIdx = nextIdx + 4;
    }

    private static void set(long value) {
        if (NDR == endian) {
            set((byte) (value >>> 56), nextIdx + 7);
            set((byte) (value >>> 48), nextIdx + 6);
            set((byte) (value >>> 40), nextIdx + 5);
            set((byte) (value >>> 32), nextIdx + 4);

            set((byte) (value >>> 24), nextIdx + 3);
            set((byte) (value >>> 16), nextIdx + 2);
            set((byte) (value >>> 8), nextIdx + 1);
            set((byte) value, nextIdx);
        } else {
            set((byte) (value >>> 56), nextIdx);
            set((byte) (value >>> 48), nextIdx + 1);
            set((byte) (value >>> 40), nextIdx + 2);
            set((byte) (value >>> 32), nextIdx + 3);

            set((byte) (value >>> 24), nextIdx + 4);
            set((byte) (value >>> 16), nextIdx + 5);
            set((byte) (value >>> 8), nextIdx + 6);
            set((byte) value, nextIdx + 7);
        }
        nextIdx = nextIdx + 8;
    }

    private static void set(double value) {
        set(Double.doubleToLongBits(value));
    }

    /**
     * Produces 25 bytes, or 50 hex digits: the marker, point type 1 with the EWKB SRID flag 1<<29,
     * SRID 4326, then longitude before latitude.
     */
    public synchronized static String node2GeomHex(Node node) {
        reset(PREFIX_LENGTH + NODE_LENGTH);

        set(endian);

        // wkbPoint = 1
        int type = 1;
        // hasZ false
        // hasM false
        // hasSRID true
        type |= (1 << 29);
        set(type);

        // Point: 4326
        set(4326);

        set(node.getLon());
        set(node.getLat());

        return new String(buf);

    }

    public synchronized static String way2GeomHex(Way way, boolean multi) {
        // The length must match the writes below exactly. For three nodes without multi it is
        // 9+4+3*16 = 61 bytes. Multi adds a 13-byte MultiLineString header, with a count of 1,
        // around the single LineString.
        final int len = (multi ? PREFIX_LENGTH + COUNT_LENGTH : 0) + PREFIX_LENGTH + COUNT_LENGTH
                + way.getNodeList().size() * NODE_LENGTH;
        reset(len);

        if (multi) {
            set(endian);
            // wkbMultiLineString = 5
            int type = 5;
            // hasZ false
            // hasM false
            // hasSRID true
            type |= (1 << 29);
            set(type);
            // MultiLineString: 4326
            set(4326);
            // Anzahl der LineStrings
            set(1);
        }

        set(endian);
        // wkbLineString = 2
        int type = 2;
        // hasZ false
        // hasM false
        // hasSRID true
        type |= (1 << 29);
        set(type);

        // LineString: 4326
        set(4326);

        // Anzahl der Nodes
        set(way.getNodeList().size());

        for (Node node : way.getNodeList()) {
            set(node.getLon());
            set(node.getLat());
        }

        return new String(buf);
    }

    public synchronized static String node2GeomSt(Node node) {
        // Text form in longitude-latitude order, so a node at lat 52.5, lon 13.4 yields POINT(13.4
        // 52.5).
        return "ST_GeometryFromText('POINT(" + node.getLon() + " " + node.getLat() + ")', 4326)";
    }

    /**
     * Joins the coordinates as lon lat pairs separated by commas, wrapping them in one more pair
     * of parentheses when multi is set.
     */
    public synchronized static String way2GeomSt(Way way, boolean multi) {
        String points = "";

        List<Node> nodeList = way.getNodeList();
        int size = nodeList.size();

        for (int i = 0; i < size; i++) {
            Node node = nodeList.get(i);
            if (i > 0) {
                points += ", ";
            }
            points += node.getLon() + " " + node.getLat();
        }

        String geom;
        if (multi) {
            geom = "MULTILINESTRING((" + points + "))";
        } else {
            geom = "LINESTRING(" + points + ")";
        }

        return "ST_GeometryFromText('" + geom + "', 4326)";
    }
}
