package de.cm.osm.routing.statics;

import java.io.File;

/**
 * Names of the files that the conversion phases write into dir.
 */
public class FileNames {

    private FileNames() {
    }

    public static File getWaysFile(File dir, String prefix, int pid) {
        return new File(dir, prefix + "_p1_ways_" + pid + ".xml");
    }

    public static File getRelationsFile(File dir, String prefix, int pid) {
        return new File(dir, prefix + "_p1_relations_" + pid + ".xml");
    }

    /**
     * Tile files carry no pid; lon comes first here, but the key puts lat first.
     */
    public static File getTiledNodesFile(int lon, int lat, String prefix, File dir) {
        return new File(dir, prefix + "_p1_nodes_" + Utils.getLonLatFileKey(lon, lat) + ".xml");
    }

    public static File getVerticesFile(File dir, String prefix, int pid) {
        return new File(dir, prefix + "_p2_vertices_" + pid + ".txt");
    }

    public static File getMergeInfoFile(File dir, String prefix, int pid) {
        return new File(dir, prefix + "_p3_merge_" + pid + ".txt");
    }
}
