/*
 * Holds a way's id, its nodes in order, a running length in km and the routing attributes, and
 * writes itself as a way element with one nd child per node. The length changes only through
 * addNode with updateLength set, or through clear; P3Processor builds segments by appending with
 * updateLength and reversed segments by prepending. The attributes written are the ones
 * OsmXmlReader parses, plus km, which it does not read back.
 */
package de.cm.osm.routing.model;

import de.cm.osm.routing.statics.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * An OSM way with the attributes the tag resolver gave it, or one segment of it in phase 3.
 */
public class Way {

    private int id;
    /**
     * Each entry is either a full node or, right after reading, a placeholder holding only the id.
     */
    private List<Node> nodeList = new ArrayList<Node>();
    /**
     * Sum of the distances between neighbouring nodes added with updateLength; nodes added without
     * it add nothing.
     */
    private double lengthKm;
    private String name;
    private String type;
    private int flags;
    private int speed;
    private int priority;
    private boolean oneWay;
    private boolean autoZug;

    /**
     * Adds the node at the end or at the front. With updateLength the distance to the node that
     * becomes its neighbour is added to the length.
     */
    public void addNode(Node node, boolean append, boolean updateLength) {
        // The first node adds nothing. With [A,B], appending C adds distance(B,C); prepending C
        // adds distance(A,C), since A is then C's neighbour.
        if (updateLength && !nodeList.isEmpty()) {
            Node neighbour = append ? nodeList.get(nodeList.size() - 1) : nodeList.get(0);
            lengthKm += Utils.distance(neighbour, node);
        }
        if (append) {
            nodeList.add(node);
        } else {
            // Inserting at index 0 shifts every existing entry, so prepending costs time linear in
            // the list size.
            nodeList.add(0, node);
        }
    }

    /**
     * Resets every field and empties the node list in place, so the object can be reused.
     */
    public void clear() {
        id = 0;
        nodeList.clear();
        lengthKm = 0;
        name = null;
        type = null;
        flags = 0;
        speed = 0;
        priority = 0;
        oneWay = false;
        autoZug = false;
    }

    public void writelnOsmXmlWay(OutputStream os) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("  <way id='").append(id)
                .append("' name='").append(Utils.escapeXml(name))
                .append("' type='").append(Utils.escapeXml(type))
                .append("' flags='").append(flags)
                .append("' speed='").append(speed)
                .append("' priority='").append(priority)
                .append("' oneWay='").append(oneWay)
                .append("' autoZug='").append(autoZug)
                .append("' km='").append(lengthKm)
                .append("'>\n");
        // Only ids are written, so coordinates must come from the node elements when read back.
        for (Node node : nodeList) {
            sb.append("    <nd ref='").append(node.getId()).append("'/>\n");
        }
        sb.append("  </way>\n");
        os.write(sb.toString().getBytes("UTF-8"));
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * The live list; adding through it bypasses the length accounting in addNode.
     */
    public List<Node> getNodeList() {
        return nodeList;
    }

    public double getLengthKm() {
        return lengthKm;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public boolean isOneWay() {
        return oneWay;
    }

    public void setOneWay(boolean oneWay) {
        this.oneWay = oneWay;
    }

    public boolean isAutoZug() {
        return autoZug;
    }

    public void setAutoZug(boolean autoZug) {
        this.autoZug = autoZug;
    }
}
