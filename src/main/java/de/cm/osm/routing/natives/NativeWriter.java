/*
 * Writes one partition's ways and resolved restrictions into two unsorted .nat files for
 * NativeBuilder. doInit opens both files and writes placeholder headers, so it must run before the
 * other methods. doWrite adds one way record per edge, and the after-write hooks add rule records
 * and record the vertex count. doFinal then seeks back to overwrite each header with the file
 * type, the pid and the vertex count, and closes the streams.
 */
package de.cm.osm.routing.natives;

import de.cm.osm.routing.Config;
import de.cm.osm.routing.model.BoundingBox;
import de.cm.osm.routing.model.Node;
import de.cm.osm.routing.model.Restriction;
import de.cm.osm.routing.model.Way;
import de.cm.osm.routing.statics.Bits;
import de.cm.osm.routing.statics.ZeroOne;
import de.cm.osm.routing.trackers.VertexIdTracker;
import de.cm.osm.routing.writers.TopoWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

/**
 * Write simplest routing format for further binary optimisation.
 * This is the in-between format.
 */
public class NativeWriter implements TopoWriter {

	/**
	 * NativeBuilder reads these first-byte values to tell way files from rule files.
	 */
	public static final byte HEADER_FILE_TYPE_WAYS = 1;

	public static final byte HEADER_FILE_TYPE_RULES = 2;

	/**
	 * One type byte, one pid byte and a 4-byte vertex count.
	 */
	public static final int HEADER_SIZE_WAYS = 6;
	
	public static final int HEADER_SIZE_RULES = 1;

	private Config config;
	
	/**
	 * Path2Way Storage File.
	 */
	private File fileTopo;
	
	private FileOutputStream fosTopo;
	
	private NativeWayRecord nwr = new NativeWayRecord();
	
	private byte[] nwrBuf = new byte[nwr.getRecordSizeInBytes()];
	
	/**
	 * Header: (filetype:1) + pid:1 + vertexCount:4
	 */
	private byte[] nwrHeader = new byte[HEADER_SIZE_WAYS];
	
	/**
	 * Restriction Storage File.
	 */
	private File fileRules;
	
	private FileOutputStream fosRules;

	private NativeRuleRecord nrr = new NativeRuleRecord();
 
	private byte[] nrrBuf = new byte[nrr.getRecordSizeInBytes()];
	
	private byte[] nrrHeader = new byte[HEADER_SIZE_RULES];
	
	/**
	 * Stays 0 unless doAfterWriteShared runs, and a count of 0 makes NativeBuilder treat this pid
	 * as unused.
	 */
	private int vertexCounter;
	
	private int restrictionsResolvedCounter;
	
	private int restrictionsUnresolvedCounter;
	
	public static File getFileTopoUnsorted(File dir, String prefix, int pid) {
		return new File(dir, prefix + "_p3_topo_" + pid + ".nat");
	}
	
	public static File getFileRulesUnsorted(File dir, String prefix, int pid) {
		return new File(dir, prefix + "_p3_rules_" + pid + ".nat");
	}

	@Override
	public void doInit(BoundingBox bbox, Config config) {
		try {
			this.config = config;
			if (!config.isDirectedGraph()) {
				throw new RuntimeException("This writer only works with directed graphs!");
			}
			fileTopo = getFileTopoUnsorted(config.getDir(), config.getPrefix(), config.getPid());
			fosTopo = new FileOutputStream(fileTopo);
			// Reserves the header bytes; doFinal rewrites them once the pid and vertex count are
			// known.
			fosTopo.write(nwrHeader); // empty
			fileRules = getFileRulesUnsorted(config.getDir(), config.getPrefix(), config.getPid());
			fosRules = new FileOutputStream(fileRules);
			fosRules.write(nrrHeader); // empty
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void doBeforeWriteShared() {
		// nothing to do here
	}

	@Override
	public void doWrite(Way way, int wayId, Node src, Node trg) {
		try {
			int zClass = way.getPriority();
			double speed = way.getSpeed();
			// round to 6 decimal places
			// calc time-cost
			float cost = Math.round((Math.round((way.getLengthKm() * 1000000)) / 1000000D / speed * 1000000)) / 1000000F;
			// fill record with information
			nwr.wayId = wayId;
			nwr.sourceId = (int) src.getId(); // lin. vc
			nwr.cost = cost;
			// information for further logic
			byte enabled = 0;
			// A ruleBits value of 1 only marks the way for NativeBuilder.createRestrictions, which
			// later replaces it with the real turn bits.
			if (trg.hasRestrictions()) {
				// enables lookup
				enabled = 1;
			}
			nwr.ruleBits = enabled;
			nwr.zeroOne = ZeroOne.create( //
					(float) trg.getLat(), //
					(float) trg.getLon(), //
					zClass-1, // highways begin with 0
					way.getFlags());
			// target id of destination node
			nwr.targetWayIdx = (int) trg.getId(); // (!) lin. vc && pid
			nwr.write(nwrBuf, 0);
			fosTopo.write(nwrBuf);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void doAfterWriteShared(VertexIdTracker globalIdTracker) {
		// Writes the rules at the boundary vertices and then takes the serial vertex count that
		// doFinal puts into the header.
		doAfterWriteInternal(globalIdTracker.getBoundaryMap());
		vertexCounter = globalIdTracker.getSerialIdWithoutPid();
	}

	@Override
	public void doBeforeWriteTile(BoundingBox bboxWithPadding) {
		// nothing to do here
	}

	@Override
	public void doAfterWriteTile(VertexIdTracker tileIdTracker) {
		doAfterWriteInternal(tileIdTracker.getCurrentMap());
	}

	private void doAfterWriteInternal(Map<Long, Node> vertices) {
		try {
			for (Map.Entry<Long, Node> e : vertices.entrySet()) {
				Node n = e.getValue();
				if (n.hasRestrictions()) {
					for (Restriction r : n.getRestrictions()) {
						if (r.isResolved()) {
							nrr.fromWayId = r.getFromRef();
							nrr.toWayId = r.getToRef();
							// Only the low 8 bits of the restriction type fit into the rule
							// record.
							nrr.type = (byte)(r.getType() & 0xff);
							nrr.write(nrrBuf, 0);
							fosRules.write(nrrBuf);
							restrictionsResolvedCounter++;
						} else {
							restrictionsUnresolvedCounter++;
						}
					}
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public void doFinal() {
		try {
			byte pid = (byte) config.getPid();
			nwrHeader[0] = HEADER_FILE_TYPE_WAYS;
			nwrHeader[1] = pid;
			Bits.putInt(nwrHeader, 2, vertexCounter);
			// write header
			fosTopo.getChannel().position(0);
			fosTopo.write(nwrHeader);
			fosTopo.close();
			nrrHeader[0] = HEADER_FILE_TYPE_RULES;
			// write header
			fosRules.getChannel().position(0);
			fosRules.write(nrrHeader);
			fosRules.close();
			// statistics
			System.out.println("Restrictions resolved: " + restrictionsResolvedCounter + " unresolved: " + restrictionsUnresolvedCounter);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

}
