/*
 * Checks that snapToTilesGrid floors the minimum corner and ceils the maximum corner to multiples
 * of the cell sizes.
 */
package de.cm.osm.routing.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BoundingBoxTest {

    @Test
    public void snapsOutwardToTheGrid() {
        BoundingBox box = new BoundingBox("53.4,9.8,53.9,10.2");
        box.snapToTilesGrid(1, 1);
        assertEquals("53.0,9.0,54.0,11.0", box.toString());
        box = new BoundingBox("-0.5,-7.5,1.0,7.5");
        // Longitudes move to fives here, so the first size is the longitude step.
        box.snapToTilesGrid(5, 1);
        assertEquals("-1.0,-10.0,1.0,10.0", box.toString());
        box = new BoundingBox("-12,-7,-8,-3");
        box.snapToTilesGrid(5, 5);
        assertEquals("-15.0,-10.0,-5.0,0.0", box.toString());
    }
}
