package de.cm.osm.routing.converter;

import de.cm.osm.routing.Config;
import de.cm.osm.routing.model.BoundingBox;
import de.cm.osm.routing.model.Node;
import de.cm.osm.routing.model.Relation;
import de.cm.osm.routing.model.Restriction;
import de.cm.osm.routing.model.Tag;
import de.cm.osm.routing.model.Way;
import de.cm.osm.routing.statics.FileNames;
import de.cm.osm.routing.statics.Utils;
import de.cm.osm.routing.trackers.VertexIdTracker;
import de.cm.osm.routing.trackers.WayIdTracker;
import de.cm.osm.routing.writers.TopoWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Phase 3 splits the ways at the vertices and hands every segment to the writers: first the ways
 * that lie in one tile, tile by tile, then the shared ways that are left.
 */
public class P3Processor {

	private Config config;

	private VertexIdTracker vertexIdTracker;

	private WayIdTracker wayIdTracker;

	private BoundingBox crop;

	private Set<Long> vertexIds = new HashSet<Long>();

	/**
	 * Restrictions by their via node.
	 */
	private Map<Long, List<Restriction>> restrictions = new HashMap<Long, List<Restriction>>();

	private List<Way> ways;

	private int segmentCounter;

	/**
	 * @param vertexIdTracker a tracker that holds the vertices of merged conversions, or null
	 */
	public P3Processor(Config config, VertexIdTracker vertexIdTracker, WayIdTracker wayIdTracker) {
		this.config = config;
		this.vertexIdTracker = null == vertexIdTracker ? new VertexIdTracker(config.getPid()) : vertexIdTracker;
		this.wayIdTracker = wayIdTracker;
	}

	public void reset() {
		vertexIds.clear();
		restrictions.clear();
		ways = null;
	}

	public void run() {
		try {
			System.out.println("\nStarting Phase 3 at " + new Date().toString());
			File dir = config.getDir();
			String prefix = config.getPrefix();
			int pid = config.getPid();

			OsmXmlReader waysReader = OsmXmlReader.read(FileNames.getWaysFile(dir, prefix, pid), null);
			ways = new LinkedList<Way>(waysReader.getWays());
			crop = null != config.getCrop() ? config.getCrop() : waysReader.getBoundingBox();

			BufferedReader reader = new BufferedReader(new FileReader(FileNames.getVerticesFile(dir, prefix, pid)));
			String line;
			while ((line = reader.readLine()) != null) {
				vertexIds.add(Long.valueOf(line));
			}
			reader.close();
			vertexIds.addAll(vertexIdTracker.getBoundaryMap().keySet());
			if (!config.isIgnoreRestrictions()) {
				readRestrictions(FileNames.getRelationsFile(dir, prefix, pid));
			}

			List<TopoWriter> writers = config.getWriters();
			for (TopoWriter writer : writers) {
				writer.doInit(crop, config);
			}

			List<File> tileFiles = new ArrayList<File>();
			for (int lat = Utils.roundDown(crop.getLat1(), config.getSnapTileGridY()); lat < Utils.roundUp(crop.getLat2(), config.getSnapTileGridY()); lat += config.getSnapTileGridY()) {
				for (int lon = Utils.roundDown(crop.getLon1(), config.getSnapTileGridX()); lon < Utils.roundUp(crop.getLon2(), config.getSnapTileGridX()); lon += config.getSnapTileGridX()) {
					tileFiles.add(FileNames.getTiledNodesFile(lon, lat, prefix, dir));
				}
			}

			for (File tileFile : tileFiles) {
				System.out.println("Writing ways of " + tileFile.getName());
				OsmXmlReader tile = OsmXmlReader.read(tileFile, null);
				Map<Long, Node> nodes = withRestrictions(tile.getNodes());
				for (TopoWriter writer : writers) {
					writer.doBeforeWriteTile(tile.getBoundingBox());
				}
				for (Iterator<Way> it = ways.iterator(); it.hasNext();) {
					Way way = it.next();
					if (isInside(way, nodes)) {
						writeWay(way, nodes, false);
						it.remove();
					}
				}
				for (TopoWriter writer : writers) {
					writer.doAfterWriteTile(vertexIdTracker);
				}
				vertexIdTracker.getCurrentMap().clear();
			}

			System.out.println("Writing " + Utils.DECIMAL_FORMAT.format(ways.size()) + " shared ways");
			for (TopoWriter writer : writers) {
				writer.doBeforeWriteShared();
			}
			Set<Long> wanted = new HashSet<Long>();
			for (Way way : ways) {
				for (Node ref : way.getNodeList()) {
					wanted.add(ref.getId());
				}
			}
			Map<Long, Node> nodes = new HashMap<Long, Node>();
			for (File tileFile : tileFiles) {
				nodes.putAll(OsmXmlReader.read(tileFile, wanted).getNodes());
			}
			withRestrictions(nodes);
			for (Way way : ways) {
				writeWay(way, nodes, true);
			}
			for (TopoWriter writer : writers) {
				writer.doAfterWriteShared(vertexIdTracker);
			}
			for (TopoWriter writer : writers) {
				writer.doFinal();
			}

			writeMergeInfo(FileNames.getMergeInfoFile(dir, prefix, pid));
			System.out.println(Utils.DECIMAL_FORMAT.format(segmentCounter) + " segments and "
					+ Utils.DECIMAL_FORMAT.format(vertexIdTracker.getSerialIdWithoutPid()) + " vertices written.");
			System.out.println("Phase 3 finished at " + new Date().toString());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Reads type=restriction relations with a from way, a via node and a to way. Their via nodes
	 * become vertices.
	 */
	private void readRestrictions(File relationsFile) throws Exception {
		for (Relation relation : OsmXmlReader.read(relationsFile, null).getRelations()) {
			String restriction = null;
			for (Tag tag : relation.getTags()) {
				if ("restriction".equals(tag.getK())) {
					restriction = tag.getV();
				}
			}
			int from = 0;
			long via = 0;
			int to = 0;
			for (Relation.Member m : relation.getMembers()) {
				if ("from".equals(m.role) && "way".equals(m.type)) {
					from = Integer.parseInt(m.ref);
				} else if ("via".equals(m.role) && "node".equals(m.type)) {
					via = Long.parseLong(m.ref);
				} else if ("to".equals(m.role) && "way".equals(m.type)) {
					to = Integer.parseInt(m.ref);
				}
			}
			if (null == restriction || 0 == from || 0 == via || 0 == to) {
				continue;
			}
			Long viaId = via;
			if (!restrictions.containsKey(viaId)) {
				restrictions.put(viaId, new ArrayList<Restriction>());
			}
			restrictions.get(viaId).add(new Restriction(Restriction.toType(restriction), from, via, to));
			vertexIds.add(viaId);
		}
	}

	/**
	 * Gives the via nodes among the nodes their restrictions, which their vertices take over.
	 */
	private Map<Long, Node> withRestrictions(Map<Long, Node> nodes) {
		for (Map.Entry<Long, List<Restriction>> en : restrictions.entrySet()) {
			Node node = nodes.get(en.getKey());
			if (null != node) {
				for (Restriction r : en.getValue()) {
					node.addRestriction(r);
				}
			}
		}
		return nodes;
	}

	private boolean isInside(Way way, Map<Long, Node> nodes) {
		for (Node ref : way.getNodeList()) {
			if (!nodes.containsKey(ref.getId())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Splits the way at its vertices. A node missing from nodes cuts the way there, and it goes on
	 * at the next node that is found.
	 */
	private void writeWay(Way way, Map<Long, Node> nodes, boolean shared) {
		Way segment = null;
		for (Node ref : way.getNodeList()) {
			Node node = nodes.get(ref.getId());
			if (null == node) {
				if (config.isShowWarnings()) {
					System.out.println("WARNING Node " + ref.getId() + " of way " + way.getId() + " not found, way is cut");
				}
				writeSegment(segment, shared);
				segment = null;
				continue;
			}
			if (null != segment) {
				segment.addNode(node, true, true);
				if (!vertexIds.contains(node.getId())) {
					continue;
				}
				writeSegment(segment, shared);
			}
			segment = newSegment(way);
			segment.addNode(node, true, false);
		}
		writeSegment(segment, shared);
	}

	private Way newSegment(Way way) {
		Way segment = new Way();
		segment.setId(way.getId());
		segment.setName(way.getName());
		segment.setType(way.getType());
		segment.setFlags(way.getFlags());
		segment.setSpeed(way.getSpeed());
		segment.setPriority(way.getPriority());
		segment.setOneWay(way.isOneWay());
		segment.setAutoZug(way.isAutoZug());
		return segment;
	}

	/**
	 * Writes the segment from its first to its last node, in a directed graph also backwards
	 * unless it is one-way. A segment of less than two nodes, or of another part, is not written.
	 */
	private void writeSegment(Way segment, boolean shared) {
		if (null == segment || segment.getNodeList().size() < 2) {
			return;
		}
		List<Node> nodeList = segment.getNodeList();
		if (!isOwn(nodeList.get(0))) {
			// The part that owns the segment writes it and meets this part at its end vertices; an
			// end where a missing node cut the way is none.
			for (Node end : new Node[] {nodeList.get(0), nodeList.get(nodeList.size() - 1)}) {
				if (vertexIds.contains(end.getId())) {
					vertexIdTracker.getVertex(end, true);
				}
			}
			return;
		}
		Node src = getVertex(nodeList.get(0), shared);
		Node trg = getVertex(nodeList.get(nodeList.size() - 1), shared);
		write(segment, src, trg);
		if (config.isDirectedGraph() && !segment.isOneWay()) {
			Way reverse = newSegment(segment);
			for (Node node : nodeList) {
				reverse.addNode(node, false, true);
			}
			write(reverse, trg, src);
		}
	}

	/**
	 * With crop set, a segment belongs to the part whose crop holds its first node, counted
	 * half-open so that parts whose crops touch never both take it.
	 */
	private boolean isOwn(Node first) {
		BoundingBox own = config.getCrop();
		return null == own || (own.getLat1() <= first.getLat() && first.getLat() < own.getLat2()
				&& own.getLon1() <= first.getLon() && first.getLon() < own.getLon2());
	}

	/**
	 * A new vertex goes into the boundary map when other tiles or conversions may meet it again:
	 * outside the crop box, at a via node, or in the shared pass.
	 */
	private Node getVertex(Node node, boolean shared) {
		boolean boundary = shared || !crop.contains(node) || restrictions.containsKey(node.getId());
		return vertexIdTracker.getVertex(node, boundary);
	}

	/**
	 * Gives the segment its way id and resolves the restrictions it is the from way or the to way
	 * of.
	 */
	private void write(Way segment, Node src, Node trg) {
		int wayId = wayIdTracker.nextWayId();
		if (trg.hasRestrictions()) {
			for (Restriction r : trg.getRestrictions()) {
				if (r.getFromWayId() == segment.getId()) {
					r.setFromRef(wayId);
				}
			}
		}
		if (src.hasRestrictions()) {
			for (Restriction r : src.getRestrictions()) {
				if (r.getToWayId() == segment.getId()) {
					r.setToRef(wayId);
				}
			}
		}
		for (TopoWriter writer : config.getWriters()) {
			writer.doWrite(segment, wayId, src, trg);
		}
		segmentCounter++;
	}

	/**
	 * One line a boundary vertex: osmId,vertexId,lat,lon, then type,fromWayId,toWayId,fromRef,toRef
	 * of each restriction at it that another part must resolve.
	 */
	private void writeMergeInfo(File file) throws Exception {
		OutputStream os = new FileOutputStream(file);
		for (Map.Entry<Long, Node> en : vertexIdTracker.getBoundaryMap().entrySet()) {
			Node vertex = en.getValue();
			String line = en.getKey() + "," + vertex.getId() + "," + vertex.getLat() + "," + vertex.getLon();
			if (vertex.hasRestrictions()) {
				for (Restriction r : vertex.getRestrictions()) {
					if (!r.isResolved()) {
						line += "," + r.getType() + "," + r.getFromWayId() + "," + r.getToWayId() + "," + r.getFromRef() + "," + r.getToRef();
					}
				}
			}
			os.write((line + "\n").getBytes());
		}
		os.close();
	}
}
