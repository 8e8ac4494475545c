package de.cm.osm.routing.natives;

import de.cm.osm.routing.Config;
import de.cm.osm.routing.statics.Bits;
import de.cm.osm.routing.statics.ZeroOne;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.TreeSet;

/**
 * Indexes the sorted graph by ZeroOne cell: one 8-byte record (cell, row of the vertex's first
 * way) for every vertex that a way arrives at, ordered by cell, then row.
 */
public class NativeZoBuilder {

	public static File getFileZo(File dir, String prefix) {
		return new File(dir, prefix + ".zo");
	}

	/**
	 * Errors are printed together with a usage hint and are not rethrown.
	 */
	public static void build(Config config) {
		try {
			File fileTopoSorted = NativeBuilder.getFileTopoSorted(config.getDir(), config.getPrefix());
			NativeCursor nc = new NativeFileCursor();
			nc.open(NativeWayRecord.class, fileTopoSorted, false, NativeBuilder.HEADER_SIZE);
			// the cell in the upper and the row in the lower half keeps both orders at once
			TreeSet<Long> cellRows = new TreeSet<Long>();
			while (!nc.isEof()) {
				NativeWayRecord nwr = (NativeWayRecord) nc.read();
				// zeroOne holds the position of the target vertex
				if (nwr.targetWayIdx >= 0) {
					cellRows.add(((long) ZeroOne.getLatLon(nwr.zeroOne) << 32) | nwr.targetWayIdx);
				}
			}
			nc.close();
			File fileZo = getFileZo(config.getDir(), config.getPrefix());
			OutputStream os = new BufferedOutputStream(new FileOutputStream(fileZo));
			byte[] buffer = new byte[8];
			for (long cellRow : cellRows) {
				Bits.putInt(buffer, 0, (int) (cellRow >>> 32));
				Bits.putInt(buffer, 4, (int) cellRow);
				os.write(buffer);
			}
			os.close();
			System.out.println(cellRows.size() + " records written to " + fileZo.getPath());
		} catch (Exception e) {
			System.err.println(e.getMessage());
			System.err.println();
			System.err.println("USAGE EXAMPLE:");
			System.err.println("java -Xmx512m -jar osm2po-xxx.jar cmd=buildzo [prefix=...] [dir=...]");
			System.err.println();
			System.err.println("Hint:");
			System.err.println("The <prefix>.2po file in dir is made by cmd=build.");
		}
	}
}
