package de.cm.osm.routing.trackers;

import de.cm.osm.routing.model.Node;
import de.cm.osm.routing.model.Restriction;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out vertex ids (serial | pid << 28, serials from 1) and remembers every vertex by its OSM
 * node id. Vertices of the tile being written sit in the current map, those that other tiles,
 * pids or the shared pass may meet again in the boundary map.
 */
public class VertexIdTracker {

	private int pid;

	private int serialId;

	private Map<Long, Node> allMap = new HashMap<Long, Node>();

	private Map<Long, Node> currentMap = new HashMap<Long, Node>();

	private Map<Long, Node> boundaryMap = new HashMap<Long, Node>();

	public VertexIdTracker(int pid) {
		this.pid = pid;
	}

	/**
	 * The vertex of the OSM node. A node seen before gives its vertex again, which moves into the
	 * boundary map when it is met as a boundary vertex; a new vertex takes the node's position and
	 * restrictions.
	 */
	public Node getVertex(Node node, boolean boundary) {
		Long osmId = node.getId();
		Node vertex = allMap.get(osmId);
		if (null == vertex) {
			vertex = new Node(++serialId | (pid << 28), node.getLat(), node.getLon());
			if (node.hasRestrictions()) {
				for (Restriction r : node.getRestrictions()) {
					vertex.addRestriction(r);
				}
			}
			addVertex(osmId, vertex, boundary);
		} else if (boundary) {
			currentMap.remove(osmId);
			boundaryMap.put(osmId, vertex);
		}
		return vertex;
	}

	public void addVertex(long osmId, Node vertex, boolean boundary) {
		allMap.put(osmId, vertex);
		if (boundary) {
			boundaryMap.put(osmId, vertex);
		} else {
			currentMap.put(osmId, vertex);
		}
	}

	public Map<Long, Node> getCurrentMap() {
		return currentMap;
	}

	public Map<Long, Node> getBoundaryMap() {
		return boundaryMap;
	}

	/**
	 * How many vertices were made with this pid.
	 */
	public int getSerialIdWithoutPid() {
		return serialId;
	}
}
