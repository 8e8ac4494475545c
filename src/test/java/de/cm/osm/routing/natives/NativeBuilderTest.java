/*
 * Builds the test map and reads the resulting osm.2po back through a file cursor, comparing it
 * with the unsorted topo and rules files the converter wrote. The checks cover the header, the
 * order of ways by compareTo, the rewriting of each targetWayIdx from a vertex id into a row
 * index, and turn-rule bits that mark a position within the target's block of rows. A further test
 * captures standard error to see the builder refuse bad input.
 */
package de.cm.osm.routing.natives;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.cm.osm.routing.Config;
import de.cm.osm.routing.TestMap;
import de.cm.osm.routing.statics.Bits;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class NativeBuilderTest {

    @Test
    public void buildsTheSortedLinkedGraph() throws Exception {
        File dir = TestMap.built();
        String graph = new File(dir, "osm.2po").getPath();
        NativeCursor nc = new NativeFileCursor();
        nc.open(NativeWayRecord.class, new File(graph), false, NativeBuilder.HEADER_SIZE);
        byte[] header = nc.readHeader();
        nc.close();
        // On this single-part build the first header int is 0 and the other fifteen are -1.
        assertEquals(0, Bits.getInt(header, 0));
        for (int pid = 1; pid < 16; pid++) {
            assertEquals(-1, Bits.getInt(header, pid * 4));
        }
        assertFalse(new File(dir, "nb_tmp").exists());

        List<NativeWayRecord> rows = TestMap.records(graph, NativeWayRecord.class, NativeBuilder.HEADER_SIZE);
        Map<Integer, Integer> firstRow = new HashMap<Integer, Integer>();
        for (int i = 0; i < rows.size(); i++) {
            // putIfAbsent keeps the lowest index, so firstRow gives the row where each source
            // vertex's block of ways begins.
            firstRow.putIfAbsent(rows.get(i).sourceId, i);
            assertTrue(i == 0 || rows.get(i - 1).compareTo(rows.get(i)) <= 0);
        }
        Map<Integer, NativeWayRecord> unsorted = new HashMap<Integer, NativeWayRecord>();
        // Before building, targetWayIdx still holds the target vertex id, which is why it can
        // serve as a key into firstRow below.
        for (NativeWayRecord edge : TestMap.records(TestMap.nat(dir, "topo", 0), NativeWayRecord.class, NativeWriter.HEADER_SIZE_WAYS)) {
            unsorted.put(edge.wayId, edge);
        }
        assertEquals(unsorted.size(), rows.size());
        Map<Integer, NativeRuleRecord> ruleByFromWay = new HashMap<Integer, NativeRuleRecord>();
        for (NativeRuleRecord rule : TestMap.records(TestMap.nat(dir, "rules", 0), NativeRuleRecord.class, NativeWriter.HEADER_SIZE_RULES)) {
            ruleByFromWay.put(rule.fromWayId, rule);
        }
        for (NativeWayRecord row : rows) {
            int target = unsorted.get(row.wayId).targetWayIdx;
            // A target vertex with no leaving rows maps to -1.
            assertEquals((int) firstRow.getOrDefault(target, -1), row.targetWayIdx);
            NativeRuleRecord rule = ruleByFromWay.get(row.wayId);
            if (null != rule) {
                int bit = 0;
                // The bit index is the offset of the rule's to-way inside the target's block; a
                // to-way in the third row of the block gives ruleBits 1 << 2 = 4.
                while (rows.get(row.targetWayIdx + bit).wayId != rule.toWayId) {
                    bit++;
                }
                assertEquals(1 << bit, row.ruleBits);
            } else {
                assertEquals(0, row.ruleBits);
            }
        }
    }

    @Test
    public void waysIntoADeadEndMadeLastLeadNowhere() throws Exception {
        File dir = TestMap.built(TestMap.TURNS);
        Map<Integer, Integer> targetRowByWayId = new HashMap<Integer, Integer>();
        for (NativeWayRecord row : TestMap.records(new File(dir, "osm.2po").getPath(), NativeWayRecord.class, NativeBuilder.HEADER_SIZE)) {
            targetRowByWayId.put(row.wayId, row.targetWayIdx);
        }
        // way id 11 is the one-way 306 into vertex 5, which has no rows
        assertEquals(Integer.valueOf(-1), targetRowByWayId.get(11));
    }

    @Test
    public void refusesMissingAndForeignFiles() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try {
            File dir = TestMap.built();
            // The first call names no input files; the second passes map.osm, which the builder
            // does not take as a native file.
            NativeBuilder.build(new Config(new String[] {"cmd=build", "dir=" + dir}));
            NativeBuilder.build(new Config(new String[] {"cmd=build", "dir=" + dir, TestMap.MAP}));
        } finally {
            System.setErr(err);
        }
        assertTrue(out.toString(), out.toString().contains("No files found!"));
        assertTrue(out.toString(), out.toString().contains("Unknown filetype 60 in map.osm"));
    }
}
