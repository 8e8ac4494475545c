/*
 * Packs points into ZeroOne ints and checks that the cell and the class survive unpacking, across
 * both hemispheres, points near zero and near the poles and date line, and classes on both sides
 * of the valid range.
 */
package de.cm.osm.routing.statics;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ZeroOneTest {

    @Test
    public void cellAndClassSurviveTheRoundTrip() {
        double[][] points = {{53.55, 10.03}, {-33.87, 151.21}, {0.05, -0.05}, {89.99, -179.99}};
        for (double[] p : points) {
            for (int zClass = -1; zClass <= 4; zClass++) {
                int zo = ZeroOne.create(p[0], p[1], zClass, 7);
                // Classes below 0 or above 2 must clamp into 0 to 2, so -1 reads back as 0 and 4
                // as 2.
                int clamped = Math.min(Math.max(zClass, 0), 2);
                assertEquals(ZeroOne.create(p[0], p[1], clamped), ZeroOne.getLatLonPrio(zo));
                assertEquals(ZeroOne.create(p[0], p[1], 0), ZeroOne.getLatLon(zo));
                assertEquals(ZeroOne.getLatLonPrio(zo), ZeroOne.create(ZeroOne.getLat(zo), ZeroOne.getLon(zo), clamped));
                assertEquals(p[0], ZeroOne.getLat(zo), 0.05);
                assertEquals(p[1], ZeroOne.getLon(zo), 0.05);
            }
        }
    }
}
