/*
 * Reads the SQL topo file of the built test map and checks its PostgreSQL layout: drop, create, a
 * COPY header, the rows and the closing terminator. One row is checked field by field against a
 * way rebuilt from its node coordinates, names must keep their escapes, and an undirected build
 * must shrink the row count.
 */
package de.cm.osm.routing.writers;

import static org.junit.Assert.assertEquals;

import de.cm.osm.routing.TestMap;
import de.cm.osm.routing.model.Node;
import de.cm.osm.routing.model.Way;
import de.cm.osm.routing.statics.GeomConverter;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class PgSqlWriterTest {

    @Test
    public void writesTheTopoTableAsCopyRows() throws Exception {
        File dir = TestMap.built();
        List<String> lines = Files.readAllLines(new File(dir, "osm_p3_topo_0.sql").toPath());
        assertEquals("DROP TABLE IF EXISTS osm_topo;", lines.get(0));
        assertEquals("CREATE TABLE osm_topo (id integer, osm_id integer, osm_name text, source integer, target integer,"
                + " km double precision, kmh integer, geom_way geometry);", lines.get(1));
        assertEquals("COPY osm_topo (id, osm_id, osm_name, source, target, km, kmh, geom_way) FROM stdin;", lines.get(2));
        assertEquals("\\.", lines.get(lines.size() - 1));
        List<String[]> rows = TestMap.sqlRows(dir, 0);
        assertEquals(19, rows.size());
        // way 104 from node 7 over node 12 to node 8
        String[] row = rows.get(4);
        Way way = new Way();
        way.addNode(new Node(7, 53.62, 9.97), true, true);
        way.addNode(new Node(12, 53.62, 10.00), true, true);
        way.addNode(new Node(8, 53.62, 10.03), true, true);
        assertEquals("104", row[1]);
        // Way 104 has no name, so the name field is empty.
        assertEquals("", row[2]);
        assertEquals(way.getLengthKm(), Double.parseDouble(row[5]), 1e-9);
        assertEquals("40", row[6]);
        assertEquals(GeomConverter.way2GeomHex(way, false), row[7]);
    }

    @Test
    public void namesArriveUnchanged() throws Exception {
        for (String[] row : TestMap.sqlRows(TestMap.built(), 0)) {
            if ("111".equals(row[1])) {
                // COPY reads \\ as one backslash
                assertEquals("Back\\\\slash & \"Quote\" 'Apo'", row[2]);
            }
        }
    }

    @Test
    public void undirectedGraphHasOneRowASegment() throws Exception {
        File dir = TestMap.convert("directed=false", "writer.1.class=");
        // With directed=false and the second writer cleared, 10 rows remain where the default
        // build writes 19.
        assertEquals(10, TestMap.sqlRows(dir, 0).size());
    }
}
