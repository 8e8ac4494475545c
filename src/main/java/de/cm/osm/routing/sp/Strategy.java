/*
 * Hooks that Routing calls around a search: reset, endpoints, per-way filter, retry decision,
 * learning.
 */
package de.cm.osm.routing.sp;

import de.cm.osm.routing.Config;

import java.util.List;

public interface Strategy {
  
  /**
   * configurations
   * @param cfg
   */
  void init(Config cfg);
  void clear();
  void observe(int source, int target);
  boolean follow(int zeroOne);
  boolean fallback();
  void learn(List<Integer> path);

}
