/*
 * First conversion phase: reads the OSM XML file once with SAX and splits it into tiled node
 * files, a filtered ways file and a filtered relations file. The bounds element creates every
 * output stream, so it must come before the first node. Each node is written into every tile file
 * whose buffered area it touches. Ways are passed tag by tag to the TagResolver and written only
 * if it calls them valid, and relations are kept when the config calls them relevant. The isNode,
 * isWay and isRelation flags send child elements to the current node, way or relation; these are
 * reused objects, cleared at each start tag. All files get their footer and are closed when the
 * osm root element ends.
 */
package de.cm.osm.routing.converter;

import de.cm.osm.routing.Config;
import de.cm.osm.routing.model.BoundingBox;
import de.cm.osm.routing.model.Node;
import de.cm.osm.routing.model.Relation;
import de.cm.osm.routing.model.Way;
import de.cm.osm.routing.statics.FileNames;
import de.cm.osm.routing.statics.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class P1Processor extends DefaultHandler {
	/**
	 * The parser is built in the constructor and reused; run parses the first configured file with
	 * it.
	 */
	private SAXParser saxParser;

	private boolean isWay = false;
	private boolean isNode = false;
	private boolean isRelation = false;
	private Relation currentRelation = new Relation();
	private Way currentWay = new Way();
	private Node currentNode = new Node();

	/**
	 * This is the area to tile. It comes from the config or, if that is null, from the parsed
	 * bounds.
	 */
	private BoundingBox bbCrop;
	/**
	 * The crop area grown by the sort buffer; nodes outside it are dropped.
	 */
	private BoundingBox bbWorldWithBuffer;
	private BoundingBox parsedBoundingBox;

	/**
	 * Both maps are keyed per tile. The streams use getLonLatMapKey(lon, lat), and endElement
	 * builds the key the same way to find a tile's file.
	 */
	private Map<String, BoundingBox> bbTilesMap;
	private Map<String, OutputStream> nodesOutputStreamMap;
	private OutputStream waysOutputStream;
	private OutputStream relationsOutputStream;
	
	private int nodeCounter;
	private int wayCounter;
	/**
	 * Counts ways with fewer than two node refs; the total is reported when the first relation
	 * starts.
	 */
	private int onlyOneNodeWayCounter;
	private int relationCounter;

	private Config config;
	private File osmFile;
	private TagResolver tagResolver;
	
	public P1Processor(Config config) {
		this.config = config;
		this.bbCrop = config.getCrop();
		this.osmFile = config.getFiles().get(0);
		this.tagResolver = config.getTagResolver();
		
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setValidating(false);
			// do not resolve external entities or DTDs
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			saxParser = spf.newSAXParser();
			
			bbTilesMap = new HashMap<String, BoundingBox>();
			nodesOutputStreamMap = new HashMap<String, OutputStream>();
			
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Resets the parser and empties the tile maps. It closes no streams; endElement closes them
	 * when the osm element ends.
	 */
	public void reset() {
		this.saxParser.reset();
		this.bbTilesMap.clear();
		this.nodesOutputStreamMap.clear();
	}

	@Override
	public void startElement(String namespace, String localName,
			String qName, Attributes attr) throws SAXException {
		
		// =========================================================
		// WAYS
		// =========================================================
		if( isWay ) {
			// While inside a way, only nd and tag children are handled, and no other branch is
			// checked.
			if( "nd".equals(qName) ) {
				// only reference (no coordinates needed at this stage)
				Node node = new Node();
				node.setId(Long.parseLong(attr.getValue("ref")));
				currentWay.addNode(node, true, false);
			}
			else if( "tag".equals(qName) ) {
				String k = attr.getValue("k");
				String v = attr.getValue("v");
				this.tagResolver.onTag(k, v);
			}
		}
		
		// start of a way
		else if( "way".equals(qName) ) {
			// The first way means the node section is over in a file ordered nodes, ways,
			// relations, so the node total is printed here.
			if (wayCounter == 0) {
				System.out.println("\r"+Utils.DECIMAL_FORMAT.format(nodeCounter)+ " nodes processed." 
						+ "\nnow filtering ways from "+osmFile.getName()+" into "+FileNames.getWaysFile(config.getDir(), config.getPrefix(), config.getPid()).getName());
			}
			isWay = true;
			// The same Way object and resolver serve every way, so both are cleared before this
			// way's children arrive.
			this.currentWay.clear();
			this.tagResolver.onReset();
			
			this.currentWay.setId(Integer.parseInt(attr.getValue("id")));
			// Progress is printed every 1,000 ways, and \r overwrites the same console line.
			if (++wayCounter % 1000 == 0) {
				System.out.print("\rProcessing way "+Utils.DECIMAL_FORMAT.format(wayCounter));
			}
		}
		
		// =========================================================
		// NODES
		// =========================================================
		else if (isNode) {
			if ("tag".equals(qName)) {
				String k = attr.getValue("k");
				String v = attr.getValue("v");
				// Only railway=level_crossing is read from node tags; all other node tags are
				// ignored.
				if( "railway".equals(k) && "level_crossing".equals(v) ) {
					this.currentNode.setLevelCrossing(true);
				}
			}
		}
		else if ("node".equals(qName)) {
			isNode = true;
			this.currentNode.clear();
			if (nodeCounter == 0) {
			    System.out.println("Sorting nodes into tiled node files from "+osmFile.getName()+" ...");
			}
			this.currentNode.setId(Long.parseLong(attr.getValue("id")));
			this.currentNode.setLon(Double.parseDouble(attr.getValue("lon")));
			this.currentNode.setLat(Double.parseDouble(attr.getValue("lat")));
			if (++nodeCounter % 10000 == 0) {
				System.out.print("\rProcessing node "+Utils.DECIMAL_FORMAT.format(nodeCounter));
			}
		}
		
		// =========================================================
		// BOUNDINGBOX
		// =========================================================
		else if ("bound".equals(qName) || "bounds".equals(qName)) {
			// create BB output files at 'bound' element in xml
			parsedBoundingBox = null;
			// The area comes either as a "bound" element with one box string or as "bounds" with
			// four attributes. Both end in the same kind of BoundingBox.
			if( "bound".equals(qName) ) {
				parsedBoundingBox = new BoundingBox(attr.getValue("box"));
			}
			else {
				double minLon = Double.parseDouble(attr.getValue("minlon"));
				double minLat = Double.parseDouble(attr.getValue("minlat"));
				double maxLon = Double.parseDouble(attr.getValue("maxlon"));
				double maxLat = Double.parseDouble(attr.getValue("maxlat"));
				parsedBoundingBox = new BoundingBox(minLon,minLat,maxLon,maxLat);
			}
			
			System.out.println("Parsed BoundingBox : "+parsedBoundingBox.toString());
			// The parsed box is widened to the tile grid and written into every file header. The
			// crop box below decides which tiles get files.
			parsedBoundingBox.snapToTilesGrid(config.getSnapTileGridX(), config.getSnapTileGridY());
			System.out.println("Rounding Boundingbox to : "+parsedBoundingBox.toString());
			
			System.out.println("Tiling node files into "+config.getSnapTileGridY()+"x"+config.getSnapTileGridX()+" (LatLon) degrees with a buffer of "+config.getSortBuffer()+" degrees");
			if (null == bbCrop) {
				System.out.println("Using parsed BoundingBox for subsequent calls.");
				// Without a configured crop, the snapped parsed box is used, so the tile loop
				// covers the whole input.
				this.bbCrop = this.parsedBoundingBox.clone();
			}
			else {
				System.out.println("Using BoundingBox "+bbCrop.toString());
			}
			
			// Grown by the same buffer as each tile, so every node that any tile file could accept
			// lies inside it.
			this.bbWorldWithBuffer = this.bbCrop.clone().grow(config.getSortBuffer(), true);
			File waysFile = FileNames.getWaysFile(config.getDir(), config.getPrefix(), config.getPid());
			File relationsFile = FileNames.getRelationsFile(config.getDir(), config.getPrefix(), config.getPid());
			try {
				// The ways and relations files are created here rather than in the constructor,
				// because their headers need the parsed box.
				this.waysOutputStream = new FileOutputStream(waysFile);
				Utils.writelnXmlHeader(this.waysOutputStream, parsedBoundingBox);
				this.relationsOutputStream = new FileOutputStream(relationsFile);
				Utils.writelnXmlHeader(this.relationsOutputStream, parsedBoundingBox);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}

			// lat/lon gerastertiles erzeugen
			for(int lat = Utils.roundDown(this.bbCrop.getLat1(), config.getSnapTileGridY()); lat < Utils.roundUp(this.bbCrop.getLat2(), config.getSnapTileGridY()); lat+= config.getSnapTileGridY()) {
				for(int lon = Utils.roundDown(this.bbCrop.getLon1(), config.getSnapTileGridX()); lon < Utils.roundUp(this.bbCrop.getLon2(), config.getSnapTileGridX()); lon+= config.getSnapTileGridX()) {
					
					try {
						BoundingBox bb = new BoundingBox(lon, lat, lon+config.getSnapTileGridX(), lat+config.getSnapTileGridY());
					    // Each tile's box is grown by the sort buffer, so neighbouring tiles
					    // overlap and a node near a border belongs to all of them.
					    bb = bb.grow(config.getSortBuffer(), true);
					    String fkey = Utils.getLonLatFileKey(lon, lat);
					    bbTilesMap.put(fkey, bb);
					    File f = FileNames.getTiledNodesFile(lon, lat, config.getPrefix(), config.getDir());
						System.out.print("\rCreating " + f.getName());
						
						OutputStream os = new FileOutputStream(f);
						String mapKey = Utils.getLonLatMapKey(lon, lat);
						nodesOutputStreamMap.put(mapKey, os);
						Utils.writelnXmlHeader(os, bb);
						
					} catch (Exception e) {
						throw new RuntimeException( e );
					}
				}
			}
			System.out.println("\r"+nodesOutputStreamMap.size() + " node files created.                ");
		}
		else if (isRelation) {
			// Members and tags are collected on the current relation; the filter decision waits
			// for the closing tag.
			if ("member".equals(qName)) {
				String type = attr.getValue("type");
				String ref = attr.getValue("ref");
				String role = attr.getValue("role");
				this.currentRelation.addMember(type, ref, role);
			}
			else if ("tag".equals(qName)) {
				String k = attr.getValue("k");
				String v = attr.getValue("v");
				this.currentRelation.addTag(k, v);
			}
		}
		else if ("relation".equals(qName)) {
			isRelation = true;
			this.currentRelation.clear();
			this.currentRelation.setId(Integer.parseInt(attr.getValue("id")));
			// The first relation closes the way section, so the way total and the one-node warning
			// are printed here.
			if (relationCounter == 0) {
				System.out.println("\r"+Utils.DECIMAL_FORMAT.format(wayCounter)+ " ways processed.");
				if (onlyOneNodeWayCounter > 0) {
					System.out.println("WARNING "
							+ Utils.DECIMAL_FORMAT.format(onlyOneNodeWayCounter)
							+ " ways ignored because only one node found.");
				}
				System.out.println("Now filtering relations from "+this.osmFile.getName()+" into "+FileNames.getRelationsFile(config.getDir(), config.getPrefix(), config.getPid()).getName());
			}
			if (++relationCounter % 1000 == 0) {
				System.out.print("\rProcessing relation "+Utils.DECIMAL_FORMAT.format(relationCounter));
			}
		}
	}

	@Override
	public void endElement(String namespace, String localName,
			String qName) throws SAXException {
		
		try {
			if( "node".equals(qName) ) {
				isNode = false;
							
				// write the node into every tile file it falls into
				if( this.bbWorldWithBuffer.contains(this.currentNode) ) {
	
					// +++ Node in Puffer-BB
					int maxLatTile = Utils.roundDown(this.currentNode.getLat() + config.getSortBuffer(), config.getSnapTileGridY());
					// The node is shifted by the buffer in each direction, and each shifted value
					// is rounded down to the grid. This gives the range of tiles whose grown boxes
					// can hold it. For example, with minLatTile 53, maxLatTile 54 and both lon
					// tiles 9, the node goes to the files keyed (9,53) and (9,54).
					int minLatTile = Utils.roundDown(this.currentNode.getLat() - config.getSortBuffer(), config.getSnapTileGridY());
					int minLonTile = Utils.roundDown(this.currentNode.getLon() - config.getSortBuffer(), config.getSnapTileGridX());
					int maxLonTile = Utils.roundDown(this.currentNode.getLon() + config.getSortBuffer(), config.getSnapTileGridX());
	
					// A node far from every border yields a single tile and is written once
					// without the loops.
					if (maxLatTile == minLatTile && minLonTile == maxLonTile) {
						String mapKey = Utils.getLonLatMapKey(minLonTile, minLatTile);
						OutputStream os = nodesOutputStreamMap.get(mapKey);
						// Tiles outside the crop grid have no stream, so the node is not written
						// for them.
						if( null != os ) {
							os.write("  ".getBytes());
							this.currentNode.writelnOsmXmlElement(os);
						}
					}
					else {
						// lat / lon in mehrere lat/lon-Tiles schreiben
						for (int i = minLatTile; i <= maxLatTile; ++i) {
							for (int j = minLonTile; j <= maxLonTile; ++j) {
								String mapKey = Utils.getLonLatMapKey(j, i);
								OutputStream os = nodesOutputStreamMap.get(mapKey);
								if( null != os ) {
									os.write("  ".getBytes());
									this.currentNode.writelnOsmXmlElement(os);
								}
							}
						}
					}
				}
			}
			
			// =========================================================
			// WAYS
			// =========================================================
			else if( "way".equals(qName) ) {
				// Ways with fewer than two node refs are counted and dropped, whatever their tags
				// say.
				if( this.currentWay.getNodeList().size() < 2 )
					this.onlyOneNodeWayCounter++;
				else if( this.tagResolver.isValid() ) {
					this.currentWay.setOneWay(this.tagResolver.isOneWay());
					this.currentWay.setName(this.tagResolver.getName());
					this.currentWay.setType(this.tagResolver.getType());
					this.currentWay.setFlags(this.tagResolver.getFlags());
					this.currentWay.setSpeed(this.tagResolver.getSpeed());
					this.currentWay.setPriority(this.tagResolver.getPriority());
					this.currentWay.setAutoZug(this.tagResolver.isAutoZug());
					this.currentWay.writelnOsmXmlWay(this.waysOutputStream);
				}
				
				this.isWay = false;
			}
			
			else if( "relation".equals(qName) ) {
				isRelation = false;
				// The config decides this with all of the relation's tags and members already
				// collected.
				if (this.config.isRelevantRelation(currentRelation)) {
					this.currentRelation.writelnOsmXmlRelation(this.relationsOutputStream);
				}
			}
			
			// end of file
			else if( "osm".equals(qName) ) {
				// The closing osm tag is the last event, so the files are complete only after the
				// footers are written and the streams closed here.
				System.out.println("\r"+Utils.DECIMAL_FORMAT.format(relationCounter)+ " relations processed.");
				
				Utils.writelnXmlFooter(this.waysOutputStream);
				this.waysOutputStream.close();
				Utils.writelnXmlFooter(this.relationsOutputStream);
				this.relationsOutputStream.close();
				
				for(Map.Entry<String, OutputStream> en: this.nodesOutputStreamMap.entrySet()) {
					OutputStream os = en.getValue();
					Utils.writelnXmlFooter(os);
					os.close();
				}
			}
			
		}
		catch( Exception e ) {
			// Any write or format failure becomes an unchecked exception, which stops the parse.
			throw new RuntimeException(e);
		}
	}

	public void run() {
		try {
			System.out.println("\nStarting Phase 1 at "+new Date().toString());
			// parse returns only after endElement has handled the closing osm tag; Converter calls
			// reset afterwards.
			this.saxParser.parse(new FileInputStream(this.osmFile), this);
			System.out.println("Phase 1 finished at "+new Date().toString());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
