/*
 * Parses an XML file in one SAX pass and collects what it finds: nodes go into a map by id, ways
 * and relations go into lists in document order, and the bound element becomes the bounding box.
 * The static read creates the handler, sets the node filter before parsing starts, and returns the
 * filled reader; the getters hand out its own collections. Each nd element attaches to the most
 * recently started way, and each member and tag element to the most recently started relation, so
 * children must follow their parent in the file.
 */
package de.cm.osm.routing.converter;

import de.cm.osm.routing.model.BoundingBox;
import de.cm.osm.routing.model.Node;
import de.cm.osm.routing.model.Relation;
import de.cm.osm.routing.model.Way;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads back the files that phase 1 wrote: the bound element, nodes with their coordinates, ways
 * with their attributes and node references, relations with members and tags.
 */
public class OsmXmlReader extends DefaultHandler {

	/**
	 * Consulted only for node elements; nd references inside ways are kept whatever it holds.
	 */
	private Set<Long> wantedNodeIds;

	private BoundingBox boundingBox;

	/**
	 * Keyed by node id, so a second node element with the same id replaces the first.
	 */
	private Map<Long, Node> nodes = new HashMap<Long, Node>();

	private List<Way> ways = new ArrayList<Way>();

	private List<Relation> relations = new ArrayList<Relation>();

	/**
	 * The way that later nd elements attach to; with no endElement handling it stays set until the
	 * next way starts.
	 */
	private Way way;

	private Relation relation;

	/**
	 * @param wantedNodeIds the nodes to keep, or null for all
	 */
	public static OsmXmlReader read(File file, Set<Long> wantedNodeIds) throws Exception {
		OsmXmlReader reader = new OsmXmlReader();
		reader.wantedNodeIds = wantedNodeIds;
		// Calls startElement once per element; parse and number errors propagate to the caller.
		SAXParserFactory.newInstance().newSAXParser().parse(file, reader);
		return reader;
	}

	@Override
	public void startElement(String namespace, String localName, String qName, Attributes attr) {
		if ("node".equals(qName)) {
			Long id = Long.valueOf(attr.getValue("id"));
			// A null filter keeps every node, as P2Processor and P3Processor do for the ways file
			// and the tile files.
			if (null == wantedNodeIds || wantedNodeIds.contains(id)) {
				Node node = new Node(id, Double.parseDouble(attr.getValue("lat")), Double.parseDouble(attr.getValue("lon")));
				// True only for the exact value "true"; a missing attribute gives false.
				node.setLevelCrossing("true".equals(attr.getValue("levelCrossing")));
				nodes.put(id, node);
			}
		} else if ("nd".equals(qName)) {
			// A placeholder that carries only the id, with coordinates 0; P3Processor looks up the
			// real node by this id in a nodes map.
			Node node = new Node();
			node.setId(Long.parseLong(attr.getValue("ref")));
			// Appended without length update, since the placeholder has no coordinates to measure.
			way.addNode(node, true, false);
		} else if ("way".equals(qName)) {
			way = new Way();
			// Way ids go through Integer.parseInt, so an id beyond the int range, or a missing
			// flags, speed or priority attribute, throws.
			way.setId(Integer.parseInt(attr.getValue("id")));
			way.setName(attr.getValue("name"));
			way.setType(attr.getValue("type"));
			way.setFlags(Integer.parseInt(attr.getValue("flags")));
			way.setSpeed(Integer.parseInt(attr.getValue("speed")));
			way.setPriority(Integer.parseInt(attr.getValue("priority")));
			// Boolean.parseBoolean yields false for a missing or unexpected value instead of
			// throwing.
			way.setOneWay(Boolean.parseBoolean(attr.getValue("oneWay")));
			way.setAutoZug(Boolean.parseBoolean(attr.getValue("autoZug")));
			// Added to the list before its nd children arrive; they fill this same object.
			ways.add(way);
		} else if ("member".equals(qName)) {
			relation.addMember(attr.getValue("type"), attr.getValue("ref"), attr.getValue("role"));
		} else if ("tag".equals(qName)) {
			relation.addTag(attr.getValue("k"), attr.getValue("v"));
		} else if ("relation".equals(qName)) {
			relation = new Relation();
			relation.setId(Integer.parseInt(attr.getValue("id")));
			relations.add(relation);
		} else if ("bound".equals(qName)) {
			// A later bound element replaces an earlier one; the box stays null if the file has
			// none.
			boundingBox = new BoundingBox(attr.getValue("box"));
		}
	}

	public BoundingBox getBoundingBox() {
		return boundingBox;
	}

	public Map<Long, Node> getNodes() {
		return nodes;
	}

	public List<Way> getWays() {
		return ways;
	}

	public List<Relation> getRelations() {
		return relations;
	}
}
