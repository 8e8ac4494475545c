package de.cm.osm.routing.writers;

import de.cm.osm.routing.Config;
import de.cm.osm.routing.model.BoundingBox;
import de.cm.osm.routing.model.Node;
import de.cm.osm.routing.model.Way;
import de.cm.osm.routing.statics.GeomConverter;
import de.cm.osm.routing.trackers.VertexIdTracker;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writes the topology as a PostgreSQL/PostGIS script that creates the table prefix_topo (unless
 * the conversion merges earlier parts) and loads one row a segment as COPY data, so no value
 * stands inside SQL text.
 */
public class PgSqlWriter implements TopoWriter {

	private Writer writer;

	public static File getFileTopo(File dir, String prefix, int pid) {
		return new File(dir, prefix + "_p3_topo_" + pid + ".sql");
	}

	@Override
	public void doInit(BoundingBox bbox, Config config) {
		try {
			File file = getFileTopo(config.getDir(), config.getPrefix(), config.getPid());
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
			String table = config.getPrefix() + "_topo";
			// A merged part adds its rows to the table of the parts before it.
			if (null == config.getMergeCsv()) {
				writer.write("DROP TABLE IF EXISTS " + table + ";\n");
				writer.write("CREATE TABLE " + table + " (id integer, osm_id integer, osm_name text, source integer,"
						+ " target integer, km double precision, kmh integer, geom_way geometry);\n");
			}
			writer.write("COPY " + table + " (id, osm_id, osm_name, source, target, km, kmh, geom_way) FROM stdin;\n");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void doBeforeWriteTile(BoundingBox bboxWithPadding) {
		// nothing to do here
	}

	@Override
	public void doWrite(Way way, int wayId, Node src, Node trg) {
		try {
			writer.write(wayId + "\t" + way.getId() + "\t" + escapeCopyText(way.getName()) + "\t"
					+ src.getId() + "\t" + trg.getId() + "\t" + way.getLengthKm() + "\t" + way.getSpeed() + "\t"
					+ GeomConverter.way2GeomHex(way, false) + "\n");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * COPY's text format gives backslash, tab, newline and carriage return a meaning.
	 */
	static String escapeCopyText(String s) {
		return s.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r");
	}

	@Override
	public void doAfterWriteTile(VertexIdTracker tileIdTracker) {
		// nothing to do here
	}

	@Override
	public void doBeforeWriteShared() {
		// nothing to do here
	}

	@Override
	public void doAfterWriteShared(VertexIdTracker globalIdTracker) {
		// nothing to do here
	}

	@Override
	public void doFinal() {
		try {
			writer.write("\\.\n");
			writer.close();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
