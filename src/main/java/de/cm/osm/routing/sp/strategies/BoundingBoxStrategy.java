/*
 * Limits a search to grid cells around two observed points. observe fills a set with keys from
 * ZeroOne.create, and follow accepts a key only if ZeroOne.getLatLonPrio of it is in that set.
 * Each call to fallback raises the level, so the next observe adds wider boxes. The set is not
 * emptied between levels, so cells accumulate until clear or init.
 */
package de.cm.osm.routing.sp.strategies;

import de.cm.osm.routing.Config;
import de.cm.osm.routing.sp.Strategy;
import de.cm.osm.routing.statics.ZeroOne;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BoundingBoxStrategy implements Strategy {

    private int fallBackCounter = 0;
    private Set<Integer> zoSet = new HashSet<Integer>();

    /**
     * Walks a 0.1 degree grid over the box spanned by both points, padded by range tenths of a
     * degree on every side. With range 2 and both points at lat 50.0, the latitudes run from about
     * 49.8 to 50.2. The swaps let id1 and id2 come in either order.
     */
    private void fillZoSet(int id1, int id2, int range, int zoom) {
        float minLat = ZeroOne.getLat(id1);
        float minLon = ZeroOne.getLon(id1);
        float maxLat = ZeroOne.getLat(id2);
        float maxLon = ZeroOne.getLon(id2);

        if (minLat > maxLat) {
            float tmp = minLat;
            minLat = maxLat;
            maxLat = tmp;
        }
        if (minLon > maxLon) {
            float tmp = minLon;
            minLon = maxLon;
            maxLon = tmp;
        }

        minLon -= range * 0.1f;
        minLat -= range * 0.1f;
        maxLon += range * 0.1f;
        maxLat += range * 0.1f;

        for (float lat = minLat; lat <= maxLat; lat += 0.1f) {
            for (float lon = minLon; lon <= maxLon; lon += 0.1f) {
                zoSet.add(ZeroOne.create(lat, lon, zoom));
            }
        }
    }

    @Override
    public void init(Config config) {
        clear();
    }

    @Override
    public void observe(int id1, int id2) {
        // Level 0 adds small boxes and level 1 wider ones. Level 2 adds one box padded by 0.5
        // degrees at zoom 2, and any higher level throws.
        switch (fallBackCounter) {
        case 0:
            fillZoSet(id1, id1, 1, 2);
            fillZoSet(id2, id2, 1, 2);
            fillZoSet(id1, id2, 2, 1);
            fillZoSet(id1, id2, 2, 0);
            break;
        case 1:
            fillZoSet(id1, id1, 5, 2);
            fillZoSet(id2, id2, 5, 2);
            fillZoSet(id1, id2, 3, 1);
            fillZoSet(id1, id2, 5, 0);
            break;
        case 2:
            fillZoSet(id1, id2, 5, 2);
            break;
        default:
            throw new RuntimeException("Too many fallbacks");
        }
    }

    @Override
    public boolean follow(int zeroOne) {
        return zoSet.contains(ZeroOne.getLatLonPrio(zeroOne));
    }

    @Override
    public void learn(List<Integer> nodeList) {
        // ignore
    }

    @Override
    public void clear() {
        zoSet.clear();
        fallBackCounter = 0;
    }

    @Override
    public boolean fallback() {
        // Returns true only for levels 1 and 2, so a third call reports that no wider level
        // remains.
        fallBackCounter++;
        return fallBackCounter <= 2;
    }
}
