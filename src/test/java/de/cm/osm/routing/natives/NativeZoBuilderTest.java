/*
 * Builds the osm.zo cell index from the test graph and checks it entry by entry against the rows
 * of osm.2po. Each eight-byte entry holds a ZeroOne cell followed by the row where a vertex's
 * block of ways starts.
 */
package de.cm.osm.routing.natives;

import static org.junit.Assert.assertEquals;

import de.cm.osm.routing.Config;
import de.cm.osm.routing.TestMap;
import de.cm.osm.routing.statics.Bits;
import de.cm.osm.routing.statics.ZeroOne;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class NativeZoBuilderTest {

    @Test
    public void indexesEveryReachedVertexByCell() throws Exception {
        File dir = TestMap.built();
        NativeZoBuilder.build(new Config(new String[] {"cmd=buildzo", "dir=" + dir}));
        byte[] zo = Files.readAllBytes(new File(dir, "osm.zo").toPath());
        List<NativeWayRecord> rows = TestMap.records(new File(dir, "osm.2po").getPath(), NativeWayRecord.class, NativeBuilder.HEADER_SIZE);
        // each of the 9 vertices has a way arriving at it
        assertEquals(9 * 8, zo.length);
        long previous = -1;
        for (int i = 0; i < zo.length; i += 8) {
            int cell = Bits.getInt(zo, i);
            int row = Bits.getInt(zo, i + 4);
            // Joining cell and row into one long checks the order cell first, then row; strict
            // growth also rules out duplicate entries.
            long cellRow = ((long) cell << 32) | row;
            assertEquals(true, cellRow > previous);
            previous = cellRow;
            // the row starts its vertex's ways, and the ways arriving there name the same cell
            assertEquals(true, row == 0 || rows.get(row - 1).sourceId != rows.get(row).sourceId);
            for (NativeWayRecord arriving : rows) {
                if (arriving.targetWayIdx == row) {
                    // getLatLon strips the class and leaves only the cell to compare.
                    assertEquals(cell, ZeroOne.getLatLon(arriving.zeroOne));
                }
            }
        }
        // node 13 at 53.85, 10.03, the only vertex north of 53.7
        assertEquals(53.85, ZeroOne.getLat(Bits.getInt(zo, zo.length - 8)), 0.001);
        assertEquals(10.05, ZeroOne.getLon(Bits.getInt(zo, zo.length - 8)), 0.001);
    }
}
