/*
 * Runs Routing.shortestPath over the built test maps with NoStrategy and with a
 * BoundingBoxStrategy that counts its fallbacks, and checks the OSM way ids along each path.
 * Graphs are read through a memory cursor and internal way ids are translated through the first
 * SQL topo table. Most tests require both strategies to agree and the bounding box never to fall
 * back.
 */
package de.cm.osm.routing.sp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import de.cm.osm.routing.TestMap;
import de.cm.osm.routing.natives.NativeBuilder;
import de.cm.osm.routing.natives.NativeCursor;
import de.cm.osm.routing.natives.NativeMemoryCursor;
import de.cm.osm.routing.natives.NativeWayRecord;
import de.cm.osm.routing.sp.strategies.BoundingBoxStrategy;
import de.cm.osm.routing.sp.strategies.NoStrategy;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class RoutingTest {

    // vertex ids of the test map's nodes
    private static final int NODE1 = 1, NODE3 = 2, NODE7 = 3, NODE8 = 4, NODE4 = 5, NODE13 = 8, NODE6 = 9;

    /**
     * JUnit makes a new instance for each test method, so this count starts at zero in every test.
     */
    private int fallbacks;

    /**
     * The OSM way ids of the shortest path, or null.
     */
    private List<String> route(Strategy strategy, int source, int target) throws Exception {
        return route(TestMap.built(), strategy, source, target);
    }

    /**
     * Column 0 of each SQL row is the internal way id and column 1 the OSM id, matching the COPY
     * column order; a null path is returned before the table is read.
     */
    private List<String> route(File dir, Strategy strategy, int source, int target) throws Exception {
        NativeCursor nc = new NativeMemoryCursor();
        nc.open(NativeWayRecord.class, new File(dir, "osm.2po"), false, NativeBuilder.HEADER_SIZE);
        List<NativeWayRecord> path = new Routing(nc, strategy).shortestPath(source, target);
        if (null == path) {
            return null;
        }
        Map<String, String> osmIds = new HashMap<String, String>();
        for (String[] row : TestMap.sqlRows(dir, 0)) {
            osmIds.put(row[0], row[1]);
        }
        List<String> ways = new ArrayList<String>();
        for (NativeWayRecord nwr : path) {
            ways.add(osmIds.get(String.valueOf(nwr.wayId)));
        }
        return ways;
    }

    /**
     * Delegates to the real fallback, only counting how often the search asks for a wider box.
     */
    private final Strategy countingBoundingBox = new BoundingBoxStrategy() {
        @Override
        public boolean fallback() {
            fallbacks++;
            return super.fallback();
        }
    };

    @Test
    public void oneWayIsOnlyUsedForwards() throws Exception {
        for (Strategy strategy : new Strategy[] {new NoStrategy(), countingBoundingBox}) {
            // Way 105 leads from node 4 to node 8 only, so the reverse trip takes three other
            // ways.
            assertEquals(Arrays.asList("105"), route(strategy, NODE4, NODE8));
            assertEquals(Arrays.asList("104", "103", "111"), route(strategy, NODE8, NODE4));
        }
        assertEquals(0, fallbacks);
    }

    @Test
    public void noLeftTurnForcesADetour() throws Exception {
        for (Strategy strategy : new Strategy[] {new NoStrategy(), countingBoundingBox}) {
            assertEquals(Arrays.asList("101", "111", "105", "104"), route(strategy, NODE1, NODE7));
            assertEquals(Arrays.asList("103", "101"), route(strategy, NODE7, NODE1));
        }
        assertEquals(0, fallbacks);
    }

    @Test
    public void cheaperArrivalBringsItsOwnTurnRules() throws Exception {
        // node 4000000003 is reached over way 301 first, then more cheaply over 302 and 303, whose
        // no_straight_on into 304 leaves the long way 305 to node 4000000004
        assertEquals(Arrays.asList("305"), route(TestMap.built(TestMap.TURNS), new NoStrategy(), 1, 4));
    }

    @Test
    public void lastRowsOfTheGraphAreFollowed() throws Exception {
        for (Strategy strategy : new Strategy[] {new NoStrategy(), countingBoundingBox}) {
            // Way 111 appears twice because the path crosses two of its segments.
            assertEquals(Arrays.asList("111", "111", "101"), route(strategy, NODE6, NODE1));
            assertEquals(Arrays.asList("101", "111", "111"), route(strategy, NODE1, NODE6));
        }
        assertEquals(0, fallbacks);
    }

    @Test
    public void boundingBoxFallsBackToAWiderBox() throws Exception {
        // the spur to node 13 is a minor road three cells away from both ends' cells
        List<String> expected = Arrays.asList("101", "111", "105", "112");
        assertEquals(expected, route(new NoStrategy(), NODE1, NODE13));
        assertEquals(expected, route(countingBoundingBox, NODE1, NODE13));
        // Only the bounding-box search falls back, exactly once, and it still finds the same path
        // as the unrestricted search.
        assertEquals(1, fallbacks);
        // With no vertex 99 the search gives null rather than an empty list.
        assertNull(route(new NoStrategy(), NODE3, 99));
    }
}
