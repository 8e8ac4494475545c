/*
 * A pass-through strategy: follow accepts every key, the other lifecycle calls do nothing, and
 * fallback always returns false, so no wider level is ever offered.
 */
package de.cm.osm.routing.sp.strategies;

import de.cm.osm.routing.Config;
import de.cm.osm.routing.sp.Strategy;

import java.util.List;

public class NoStrategy implements Strategy {

    @Override
    public void init(Config config) {
        // ignore
    }

    @Override
    public void observe(int id1, int id2) {
        // ignore
    }

    @Override
    public boolean follow(int zeroOne) {
        return true;
    }

    @Override
    public void learn(List<Integer> nodeList) {
        // ignore
    }

    @Override
    public void clear() {
        // ignore
    }

    @Override
    public boolean fallback() {
        return false;
    }

}
