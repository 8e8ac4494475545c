/*
 * Converts and builds the test maps, then checks the native edge and rule files against the SQL
 * COPY rows of the same conversion. Edges are matched to rows by topology way id, and rules are
 * traced to their ways through those rows. The last tests check that cropping and running the
 * phases one at a time give the same output.
 */
package de.cm.osm.routing.converter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import de.cm.osm.routing.Config;
import de.cm.osm.routing.TestMap;
import de.cm.osm.routing.natives.NativeRuleRecord;
import de.cm.osm.routing.natives.NativeWayRecord;
import de.cm.osm.routing.natives.NativeWriter;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ConverterTest {

    @Test
    public void convertsTheMapIntoEdgesAndRules() throws Exception {
        File dir = TestMap.built();
        // records skips the ways header and copies each record, because read reuses one instance.
        List<NativeWayRecord> edges = TestMap.records(TestMap.nat(dir, "topo", 0), NativeWayRecord.class, NativeWriter.HEADER_SIZE_WAYS);
        // ways 101 to 108, 111 and 112 in both directions, less the one-way 105 backwards; 111 is split at node 4
        assertEquals(19, edges.size());
        Map<Integer, String[]> rowById = new HashMap<Integer, String[]>();
        Map<String, Integer> edgesByOsmId = new HashMap<String, Integer>();
        // Indexes the rows by topology id (column 0) and counts segments per OSM way id (column
        // 1).
        for (String[] row : TestMap.sqlRows(dir, 0)) {
            rowById.put(Integer.valueOf(row[0]), row);
            edgesByOsmId.merge(row[1], 1, Integer::sum);
        }
        // Way 105 must give exactly one SQL row and way 106 two.
        assertEquals(Integer.valueOf(1), edgesByOsmId.get("105"));
        assertEquals(Integer.valueOf(2), edgesByOsmId.get("106"));
        for (NativeWayRecord edge : edges) {
            String[] row = rowById.get(edge.wayId);
            // Each edge's sourceId and targetWayIdx must equal the row's source and target
            // columns.
            assertEquals(row[3] + ">" + row[4], edge.sourceId + ">" + edge.targetWayIdx);
            // Cost is expected to equal km divided by kmh. For example, 0.5 km at 50 km/h gives
            // 0.01.
            assertEquals(Double.parseDouble(row[5]) / Integer.parseInt(row[6]), edge.cost, 1e-6);
        }
        List<NativeRuleRecord> rules = TestMap.records(TestMap.nat(dir, "rules", 0), NativeRuleRecord.class, NativeWriter.HEADER_SIZE_RULES);
        // the rules at node 3 and node 10, in this order
        assertEquals(2, rules.size());
        // Looks up the first rule's ways by topology id; in a row, columns 1, 3 and 4 hold the OSM
        // id, source and target.
        String[] from = rowById.get(rules.get(0).fromWayId);
        String[] to = rowById.get(rules.get(0).toWayId);
        // from way 101 arriving at node 3 (vertex 2), into way 103 leaving it
        assertArrayEquals(new String[] {"101", "2", "103", "2"}, new String[] {from[1], from[4], to[1], to[3]});
        assertEquals(0x02, rules.get(0).type);
    }

    @Test
    public void convertsNodeIdsBeyondInt() throws Exception {
        // TURNS uses node ids beyond the int range, and conversion must still give 11 edges and
        // one rule.
        File dir = TestMap.built(TestMap.TURNS);
        // ways 301 to 305 in both directions, the one-way 306 forwards
        assertEquals(11, TestMap.records(TestMap.nat(dir, "topo", 0), NativeWayRecord.class, NativeWriter.HEADER_SIZE_WAYS).size());
        List<NativeRuleRecord> rules = TestMap.records(TestMap.nat(dir, "rules", 0), NativeRuleRecord.class, NativeWriter.HEADER_SIZE_RULES);
        assertEquals(1, rules.size());
        assertEquals(0x40, rules.get(0).type);
    }

    @Test
    public void cropOffTheTileGridConvertsTheMap() throws Exception {
        // A crop box that does not line up with the tile grid must still give the same 19 edges as
        // the full conversion.
        File dir = TestMap.convert("crop=53.4,9.8,53.9,10.2");
        assertEquals(19, TestMap.records(TestMap.nat(dir, "topo", 0), NativeWayRecord.class, NativeWriter.HEADER_SIZE_WAYS).size());
    }

    @Test
    public void phasesRunOneByOneGiveTheSameFiles() throws Exception {
        // Runs phase 1 alone, then phases 2 and 3 as separate conversions into the same folder.
        File dir = TestMap.convert("phase=1");
        for (String phase : new String[] {"2", "3"}) {
            Converter.convert(new Config(new String[] {"phase=" + phase, "dir=" + dir, TestMap.MAP}));
        }
        // The files named osm_ in the shared built folder are the reference. All 9 must exist in
        // dir with identical bytes.
        File[] files = TestMap.built().listFiles((d, name) -> name.startsWith("osm_"));
        assertEquals(9, files.length);
        for (File file : files) {
            assertArrayEquals(file.getName(), Files.readAllBytes(file.toPath()), Files.readAllBytes(new File(dir, file.getName()).toPath()));
        }
    }
}
