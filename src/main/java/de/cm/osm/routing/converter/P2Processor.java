/*
 * Counts how often each node id occurs in the ways file, weighting a way's first and last node by
 * 2, then writes every id whose count reaches 2, one decimal id per line, to the vertices file.
 * The counts live in refCounts across calls, so reset must run between two runs or the second adds
 * onto the first.
 */
package de.cm.osm.routing.converter;

import de.cm.osm.routing.Config;
import de.cm.osm.routing.model.Node;
import de.cm.osm.routing.model.Way;
import de.cm.osm.routing.statics.FileNames;
import de.cm.osm.routing.statics.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Phase 2 finds the vertices: the nodes that the ways file references twice or more, where a
 * way's first and last node count twice.
 */
public class P2Processor {

	private Config config;

	/**
	 * Node id to its weighted reference count, summed over all ways.
	 */
	private Map<Long, Integer> refCounts = new HashMap<Long, Integer>();

	public P2Processor(Config config) {
		this.config = config;
	}

	public void reset() {
		refCounts.clear();
	}

	public void run() {
		try {
			System.out.println("\nStarting Phase 2 at " + new Date().toString());
			File waysFile = FileNames.getWaysFile(config.getDir(), config.getPrefix(), config.getPid());
			// The null filter keeps all nodes, though only the ways and their nd ids are used
			// here.
			for (Way way : OsmXmlReader.read(waysFile, null).getWays()) {
				List<Node> nodeList = way.getNodeList();
				for (int i = 0; i < nodeList.size(); i++) {
					// For a way A-B-C, A and C get 2 and B gets 1, so ends always become vertices
					// and an inner node becomes one only if another way also references it
					// (1+1=2). In a one-node way the single node gets 2; in a closed way A-B-A, A
					// gets 4.
					int count = (i == 0 || i == nodeList.size() - 1) ? 2 : 1;
					Long id = nodeList.get(i).getId();
					Integer before = refCounts.get(id);
					refCounts.put(id, null == before ? count : before + count);
				}
			}
			File verticesFile = FileNames.getVerticesFile(config.getDir(), config.getPrefix(), config.getPid());
			OutputStream os = new BufferedOutputStream(new FileOutputStream(verticesFile));
			int vertexCount = 0;
			// HashMap iteration, so the lines come out in no particular order.
			for (Map.Entry<Long, Integer> en : refCounts.entrySet()) {
				if (en.getValue() >= 2) {
					os.write((en.getKey() + "\n").getBytes());
					vertexCount++;
				}
			}
			os.close();
			System.out.println(Utils.DECIMAL_FORMAT.format(refCounts.size()) + " nodes referenced, "
					+ Utils.DECIMAL_FORMAT.format(vertexCount) + " vertices written to " + verticesFile.getName());
			System.out.println("Phase 2 finished at " + new Date().toString());
		} catch (Exception e) {
			// Checked exceptions from reading or writing are rethrown unchecked.
			throw new RuntimeException(e);
		}
	}
}
