/*
 * Converts the test map as two parts split at longitude 10, in both orders, with the second part
 * merging onto the first through a shared merge directory, then builds one graph from both parts'
 * native files. The merged SQL rows must equal those of a single conversion, and a route must keep
 * a turn restriction that spans both parts. A second test checks that a missing merge file stops
 * the conversion before any topology is written.
 */
package de.cm.osm.routing.trackers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.cm.osm.routing.Config;
import de.cm.osm.routing.TestMap;
import de.cm.osm.routing.converter.Converter;
import de.cm.osm.routing.natives.NativeBuilder;
import de.cm.osm.routing.natives.NativeCursor;
import de.cm.osm.routing.natives.NativeMemoryCursor;
import de.cm.osm.routing.natives.NativeWayRecord;
import de.cm.osm.routing.sp.Routing;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class MergeTest {

    @Test
    public void twoPartsWriteEachSegmentOnceAndKeepTheRestrictionAcrossTheSeam() throws Exception {
        String[] crops = {"crop=53,9,54,10", "crop=53,10,54,11"};
        // the vertices of node 9 and node 8: part 0 first makes those of nodes 1, 3, 7, 8, 4, 9 in
        // this order, part 1 first those of nodes 3, 7, 8, 4, 9
        int[][] node9And8 = {{6, 4}, {1 << 28 | 5, 1 << 28 | 3}};
        List<String> single = new ArrayList<String>();
        for (String[] row : TestMap.sqlRows(TestMap.built(), 0)) {
            // Each row is reduced to OSM id and hex geometry, columns 1 and 7, so the sorted lists
            // compare segments regardless of internal ids.
            single.add(row[1] + " " + row[7]);
        }
        Collections.sort(single);
        for (int first = 0; first < 2; first++) {
            int second = 1 - first;
            File mergeDir = Files.createTempDirectory("merge").toFile();
            // The first part converts alone with the shared mergeDir; the second converts into the
            // same directory and reads the first part's merge data through merge=first.
            File dir = TestMap.convert("pid=" + first, crops[first], "mergeDir=" + mergeDir);
            Converter.convert(new Config(new String[] {"pid=" + second, crops[second], "merge=" + first, "dir=" + dir, "mergeDir=" + mergeDir, TestMap.MAP}));
            // The graph is built from both parts' topo and rules files together.
            NativeBuilder.build(new Config(new String[] {"cmd=build", "dir=" + dir, TestMap.nat(dir, "topo", 0),
                    TestMap.nat(dir, "rules", 0), TestMap.nat(dir, "topo", 1), TestMap.nat(dir, "rules", 1)}));

            // each segment once across both parts, with the geometry of the single conversion
            List<String> merged = new ArrayList<String>();
            Map<Integer, String> osmIds = new HashMap<Integer, String>();
            for (int pid = 0; pid < 2; pid++) {
                for (String[] row : TestMap.sqlRows(dir, pid)) {
                    merged.add(row[1] + " " + row[7]);
                    osmIds.put(Integer.valueOf(row[0]), row[1]);
                }
            }
            Collections.sort(merged);
            assertEquals(single, merged);
            // the second part adds its rows to the first part's table
            assertTrue(Files.readAllLines(new File(dir, "osm_p3_topo_" + second + ".sql").toPath()).get(0).startsWith("COPY"));

            // from node 9 to node 8 not left from part 0's way 107 into part 1's way 108 at node 10,
            // but over node 3 and node 4, where the parts meet
            NativeCursor nc = new NativeMemoryCursor();
            nc.open(NativeWayRecord.class, new File(dir, "osm.2po"), false, NativeBuilder.HEADER_SIZE);
            List<String> ways = new ArrayList<String>();
            // The start and end vertex ids depend on which part ran first, hence the lookup by
            // first.
            for (NativeWayRecord nwr : new Routing(nc, null).shortestPath(node9And8[first][0], node9And8[first][1])) {
                ways.add(osmIds.get(nwr.wayId));
            }
            assertEquals(Arrays.asList("106", "111", "105"), ways);
        }
    }

    @Test
    public void missingMergeFileStopsBeforeTheTopology() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        File dir;
        try {
            // No merge file exists for part 5, so the error output must name it and no topo file
            // may follow.
            dir = TestMap.convert("merge=5");
        } finally {
            System.setErr(err);
        }
        assertTrue(out.toString(), out.toString().contains("osm_p3_merge_5.txt"));
        assertFalse(new File(TestMap.nat(dir, "topo", 0)).exists());
    }
}
