package de.cm.osm.routing;

import de.cm.osm.routing.converter.Converter;
import de.cm.osm.routing.natives.NativeBuilder;
import de.cm.osm.routing.natives.NativeCursor;
import de.cm.osm.routing.natives.NativeMemoryCursor;
import de.cm.osm.routing.natives.NativeRecord;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The test map src/test/resources/map.osm, converted with the bundled settings, and readers for
 * what the commands write. Phase 3 makes the vertices of its nodes in this order: node 1, 3, 7, 8,
 * 4, 9, 10, 13, 6.
 */
public class TestMap {

    public static final String MAP = new File("src/test/resources/map.osm").getAbsolutePath();

    /**
     * Node ids beyond int; a no_straight_on from way 303 into way 304 at the vertex that way 301
     * reaches first and way 303 more cheaply; a one-way into a dead end made last. Its nodes
     * 4000000001, 4000000003, 4000000002, 4000000004 and 4000000006 become vertices 1 to 5.
     */
    public static final String TURNS = new File("src/test/resources/turns.osm").getAbsolutePath();

    private static File built;

    /**
     * Runs cmd=convert on the test map into a new folder, with the given settings added.
     */
    public static File convert(String... settings) throws Exception {
        File dir = Files.createTempDirectory("osm").toFile();
        String[] args = Arrays.copyOf(settings, settings.length + 2);
        args[settings.length] = "dir=" + dir;
        args[settings.length + 1] = MAP;
        Converter.convert(new Config(args));
        return dir;
    }

    /**
     * The folder of the test map converted and built once.
     */
    public static synchronized File built() throws Exception {
        if (null == built) {
            built = built(MAP);
        }
        return built;
    }

    /**
     * The folder of the map converted and built.
     */
    public static File built(String map) throws Exception {
        File dir = Files.createTempDirectory("osm").toFile();
        Converter.convert(new Config(new String[] {"dir=" + dir, map}));
        NativeBuilder.build(new Config(new String[] {"cmd=build", "dir=" + dir, nat(dir, "topo", 0), nat(dir, "rules", 0)}));
        return dir;
    }

    public static String nat(File dir, String kind, int pid) {
        return new File(dir, "osm_p3_" + kind + "_" + pid + ".nat").getPath();
    }

    public static <T extends NativeRecord> List<T> records(String file, Class<T> type, int headerSize) throws Exception {
        NativeCursor nc = new NativeMemoryCursor();
        nc.open(type, new File(file), false, headerSize);
        List<T> records = new ArrayList<T>();
        while (!nc.isEof()) {
            records.add(type.cast(nc.read().copy()));
        }
        return records;
    }

    /**
     * The COPY rows of the SQL file of the pid: id, osm_id, osm_name, source, target, km, kmh, geom_way.
     */
    public static List<String[]> sqlRows(File dir, int pid) throws Exception {
        List<String[]> rows = new ArrayList<String[]>();
        for (String line : Files.readAllLines(new File(dir, "osm_p3_topo_" + pid + ".sql").toPath())) {
            if (line.contains("\t")) {
                rows.add(line.split("\t", -1));
            }
        }
        return rows;
    }
}
