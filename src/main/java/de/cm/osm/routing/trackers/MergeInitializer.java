package de.cm.osm.routing.trackers;

import de.cm.osm.routing.model.Node;
import de.cm.osm.routing.model.Restriction;
import de.cm.osm.routing.statics.FileNames;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts a conversion from the boundary vertices of earlier ones, read from their merge info
 * files (osmId,vertexId,lat,lon a line, then type,fromWayId,toWayId,fromRef,toRef of each
 * restriction left to resolve), so that it reuses their vertex ids and resolves those restrictions.
 */
public class MergeInitializer {

	private VertexIdTracker vertexIdTracker;

	public static List<File> prefixCsv2VertexFileList(String prefix, File mergeDir, String pidsCsv) {
		List<File> files = new ArrayList<File>();
		for (String pid : pidsCsv.split(",")) {
			files.add(FileNames.getMergeInfoFile(mergeDir, prefix, Integer.parseInt(pid.trim())));
		}
		return files;
	}

	public void init(List<File> files, int pid) throws Exception {
		vertexIdTracker = new VertexIdTracker(pid);
		for (File file : files) {
			System.out.println("Merging vertices from " + file.getPath());
			BufferedReader reader = new BufferedReader(new FileReader(file));
			String line;
			while ((line = reader.readLine()) != null) {
				String[] v = line.split(",");
				Node vertex = new Node(Integer.parseInt(v[1]), Double.parseDouble(v[2]), Double.parseDouble(v[3]));
				for (int i = 4; i + 4 < v.length; i += 5) {
					Restriction r = new Restriction(Integer.parseInt(v[i]), Integer.parseInt(v[i + 1]), Long.parseLong(v[0]), Integer.parseInt(v[i + 2]));
					r.setFromRef(Integer.parseInt(v[i + 3]));
					r.setToRef(Integer.parseInt(v[i + 4]));
					vertex.addRestriction(r);
				}
				vertexIdTracker.addVertex(Long.parseLong(v[0]), vertex, true);
			}
			reader.close();
		}
	}

	public VertexIdTracker getVertexIdTracker() {
		return vertexIdTracker;
	}
}
