package de.cm.osm.routing.writers;

import de.cm.osm.routing.Config;
import de.cm.osm.routing.model.BoundingBox;
import de.cm.osm.routing.model.Node;
import de.cm.osm.routing.model.Way;
import de.cm.osm.routing.trackers.VertexIdTracker;

/**
 * Receives the topology from phase 3: doInit, then for each tile doBeforeWriteTile, doWrite for
 * every segment and doAfterWriteTile, then the same for the shared ways, then doFinal.
 */
public interface TopoWriter {

	void doInit(BoundingBox bbox, Config config);

	void doBeforeWriteTile(BoundingBox bboxWithPadding);

	/**
	 * @param way the segment, with its nodes, length and the OSM way's attributes
	 * @param wayId the segment's topology way id
	 * @param src the source vertex
	 * @param trg the target vertex
	 */
	void doWrite(Way way, int wayId, Node src, Node trg);

	void doAfterWriteTile(VertexIdTracker tileIdTracker);

	void doBeforeWriteShared();

	void doAfterWriteShared(VertexIdTracker globalIdTracker);

	void doFinal();
}
