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
import java.util.List;

import org.junit.Test;

public class MergeTest {

    @Test
    public void twoPartsJoinAtTheirBoundaryVertices() throws Exception {
        File mergeDir = Files.createTempDirectory("merge").toFile();
        File dir = TestMap.convert("pid=0", "crop=53,9,54,10", "mergeDir=" + mergeDir);
        Converter.convert(new Config(new String[] {"pid=1", "crop=53,10,54,11", "merge=0", "dir=" + dir, "mergeDir=" + mergeDir, TestMap.MAP}));
        NativeBuilder.build(new Config(new String[] {"cmd=build", "dir=" + dir, TestMap.nat(dir, "topo", 0),
                TestMap.nat(dir, "rules", 0), TestMap.nat(dir, "topo", 1), TestMap.nat(dir, "rules", 1)}));

        assertTrue(new File(mergeDir, "osm_p3_merge_0.txt").exists());
        // node 1 lies in part 0 only and is its first vertex; part 1 makes vertices for nodes 7,
        // 9, 6 and 2 in this order and takes the others from part 0
        int node1 = 1;
        int node6 = 1 << 28 | 3;
        NativeCursor nc = new NativeMemoryCursor();
        nc.open(NativeWayRecord.class, new File(dir, "osm.2po"), false, NativeBuilder.HEADER_SIZE);
        List<NativeWayRecord> there = new Routing(nc, null).shortestPath(node1, node6);
        List<NativeWayRecord> back = new Routing(nc, null).shortestPath(node6, node1);
        assertEquals(0, there.get(0).wayId >> 28);
        assertEquals(1, there.get(there.size() - 1).wayId >> 28);
        assertEquals(1, back.get(0).wayId >> 28);
        assertEquals(0, back.get(back.size() - 1).wayId >> 28);
        assertEquals(there.size(), back.size());
    }

    @Test
    public void missingMergeFileStopsBeforeTheTopology() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        File dir;
        try {
            dir = TestMap.convert("merge=5");
        } finally {
            System.setErr(err);
        }
        assertTrue(out.toString(), out.toString().contains("osm_p3_merge_5.txt"));
        assertFalse(new File(TestMap.nat(dir, "topo", 0)).exists());
    }
}
