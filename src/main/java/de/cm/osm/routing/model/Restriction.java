package de.cm.osm.routing.model;

/**
 * A turn restriction from one OSM way over a via node into another. fromRef and toRef are the
 * topology way ids of the segment arriving at the via node and of the one leaving it; 0 means not
 * yet found.
 */
public class Restriction {

    private int type;
    private int fromWayId;
    private long viaNodeId;
    private int toWayId;
    private int fromRef;
    private int toRef;

    public Restriction(int type, int fromWayId, long viaNodeId, int toWayId) {
        this.type = type;
        this.fromWayId = fromWayId;
        this.viaNodeId = viaNodeId;
        this.toWayId = toWayId;
    }

    /**
     * The type bits of a restriction tag's value. The no_* bits (0x47) forbid the one turn, the
     * only_* bits (0x38) allow only that turn. Any other value gives 0.
     */
    public static int toType(String restriction) {
        switch (restriction) {
        case "no_right_turn":
            return 0x01;
        case "no_left_turn":
            return 0x02;
        case "no_u_turn":
            return 0x04;
        case "only_right_turn":
            return 0x08;
        case "only_left_turn":
            return 0x10;
        case "only_straight_on":
            return 0x20;
        case "no_straight_on":
            return 0x40;
        default:
            return 0;
        }
    }

    public boolean isResolved() {
        return fromRef != 0 && toRef != 0;
    }

    public int getType() {
        return type;
    }

    public int getFromWayId() {
        return fromWayId;
    }

    public int getToWayId() {
        return toWayId;
    }

    public int getFromRef() {
        return fromRef;
    }

    public void setFromRef(int fromRef) {
        this.fromRef = fromRef;
    }

    public int getToRef() {
        return toRef;
    }

    public void setToRef(int toRef) {
        this.toRef = toRef;
    }
}
