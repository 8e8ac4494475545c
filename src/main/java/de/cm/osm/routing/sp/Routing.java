/*
 * Finds a lowest-cost path with a Dijkstra-style search over way records read through a
 * NativeCursor. The records are sorted by sourceId, so each vertex's outgoing ways form one
 * contiguous run of rows. shortestPath maps the external ids, locates each run's first row with
 * find1stWayIdx and calls traverse. GrayList is the frontier and blackList the settled set, both
 * keyed by row index. makePath then walks the blackList predecessors back to the source. The
 * Strategy filters ways and may ask for another attempt.
 */
package de.cm.osm.routing.sp;

import de.cm.osm.routing.natives.NativeCursor;
import de.cm.osm.routing.natives.NativeWayRecord;
import de.cm.osm.routing.sp.strategies.NoStrategy;
import de.cm.osm.routing.statics.Bits;
import de.cm.osm.routing.statics.ZeroOne;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Routing {
  private NativeCursor ncGraph;
  private GrayList grayList;
  private Map<Integer, GrayList.WayHolder> blackList;
  /**
   * One offset per 4-bit pid prefix, read from the graph header; negative values are not printed.
   */
  private int[] pidOffsets;
  private Strategy strategy;
  
  public Routing(NativeCursor ncGraph, Strategy strategy) { 
    this.pidOffsets = new int[16];
    try {
      if (null == strategy) {
        strategy = new NoStrategy();
      }
      this.ncGraph = ncGraph;
      this.strategy = strategy;
      grayList = new GrayList();
      blackList = new HashMap<Integer, GrayList.WayHolder>();
      byte[] idBytes = this.ncGraph.readHeader();
      for(int i=0; i<16; ++i) {
        int idOffset = Bits.getInt(idBytes, i*4);
        pidOffsets[i] = idOffset;
        if (idOffset > -1) {
          System.out.println("pid "+ i +" : offset="+ idOffset);
        }
      }
    }
    catch(Exception e) {
      throw new RuntimeException(e);
    }
  }
  
  public int getBlackListSize() {
    return blackList.size();
  }

  public List<NativeWayRecord> shortestPath(int sourceExternId, int targetExternId) {
    blackList.clear();
    grayList.clear();
    strategy.clear();
    try {
      int sourceInternId = extern2InternID(sourceExternId);
      int targetInternId = extern2InternID(targetExternId);
      
      int sourceRowIdx = find1stWayIdx(sourceInternId);
      int targetRowIdx = find1stWayIdx(targetInternId);
      if (sourceRowIdx<0 || targetRowIdx<0) {
        return null;
      }
      // Both vertices are reduced to the lat/lon of their first outgoing row, which is then passed
      // to the strategy.
      int latLonSource = ZeroOne.getLatLon(((NativeWayRecord) ncGraph.read(sourceRowIdx)).zeroOne);
      NativeWayRecord nwrTarget = (NativeWayRecord) ncGraph.read(targetRowIdx);
      int latLonTarget = ZeroOne.getLatLon(nwrTarget.zeroOne);
      
      // The grayList needs no clearing before a retry, because traverse returns -1 only after it
      // has emptied that list.
      while (true) {
        strategy.observe(latLonSource, latLonTarget);
        
        int resultRowIdx = traverse(sourceRowIdx, targetRowIdx, sourceInternId);
        
        if (resultRowIdx > -1) {
          List<NativeWayRecord> path = makePath(resultRowIdx);
          strategy.learn(null);
          return path;
        }
        else if (!strategy.fallback()) {
          return null;
        }
        else {
          blackList.clear();
          System.out.println("WARNING Fallback");
        }
      }
    }
    catch(Exception e) {
      throw new RuntimeException(e);
    }
  }
  
  /**
   * @param startRowIdx
   * @param targetRowIdx
   * @param sourceInternId
   * @return resultRowIdx or -1 for nothing found
   */
  private int traverse(int startRowIdx, int targetRowIdx, int sourceInternId) {
    try {
      NativeWayRecord startRow = (NativeWayRecord) ncGraph.read(startRowIdx);
      // A null holder marks the source run as settled, which blocks ways leading back to it and
      // gives makePath its stop condition.
      blackList.put(startRowIdx, null);

      while (null != startRow && startRow.sourceId == sourceInternId) {
        // Seeds the frontier with every way of the source run; wayId is that way's own row index
        // and the cost is the row's cost alone.
        grayList.insertOrUpdate(startRowIdx++, startRow.targetWayIdx, startRow.cost, startRow.ruleBits);
        startRow = (NativeWayRecord) ncGraph.read();
      }
      
      while(!grayList.isEmpty()) {
        GrayList.WayHolder src = grayList.remove();
        blackList.put(src.targetId, src);
        // A row's targetWayIdx is compared with the target vertex's first row index, so the search
        // stops as soon as that run is popped.
        if (src.targetId == targetRowIdx) {
          return targetRowIdx;
        }
        int curRowIdx = src.targetId;
        // A negative target row means the reached vertex has no outgoing run.
        if (curRowIdx >= 0) {
          NativeWayRecord curRow = (NativeWayRecord) ncGraph.read(curRowIdx);
        
          int sourceId = curRow.sourceId;
          int bitNo=0;
          while (null != curRow && curRow.sourceId == sourceId) {
            if (strategy.follow(curRow.zeroOne) && !blackList.containsKey(curRow.targetWayIdx)) {
              boolean ruleOk = true;
              // Bit n of the arriving way's ruleBits forbids the n-th way of the run; for example,
              // ruleBits 0b010 skips the second row.
              if (src.ruleBits != 0) {
                ruleOk = ((1<<bitNo) & src.ruleBits) == 0;
              }
              if (ruleOk) {
                grayList.insertOrUpdate(curRowIdx, curRow.targetWayIdx, curRow.cost + src.cost, curRow.ruleBits);
              }
            }
            curRow = (NativeWayRecord) ncGraph.read(); ++curRowIdx; ++bitNo;
          }
        }
        else {
          System.out.println("WARNING OneWay as DeadEnd in Way "+ src.toString());
        }
      }
      return -1;
    }
    catch(Exception e) {
      throw new RuntimeException(e);
    }
  }
  
  protected int find1stWayIdx(int vertexId) {
    if (vertexId < 1) {
      System.out.println("ERROR VertexId "+ vertexId +" not found!");
      return -1;
    }
    try {
      int startIdx = 0;
      int endIdx = ncGraph.getRecordCount()-1;
      while (startIdx <= endIdx) {
        // Binary search by sourceId, which relies on the rows being sorted. On a hit it walks
        // backwards to the first row of the run. For example, with sourceIds [3,5,5,5,7] and a
        // search for 5, the hit at index 2 steps to 1, then reads 3 at index 0 and returns 1.
        int curIdx = (endIdx+startIdx)/2;
        NativeWayRecord curRecord = (NativeWayRecord)ncGraph.read(curIdx);
        if (vertexId < curRecord.sourceId) {
          endIdx = curIdx - 1;
        }
        else if (vertexId > curRecord.sourceId) {
          startIdx = curIdx + 1;
        }
        else {
          while (curIdx > 0) {
            NativeWayRecord r = (NativeWayRecord)ncGraph.read(--curIdx);
            if (vertexId != r.sourceId) {
              return curIdx+1;
            }
          }
          return curIdx;
        }
      }
      System.out.println("WARNING VertexId "+ vertexId +" not found!");
    }
    catch(Exception e) {
      System.out.println("ERROR VertexId "+ vertexId +" not found!");
    }
    return -1;
  }
  
  private List<NativeWayRecord> makePath(int currentWayIdx) throws Exception {
    List<NativeWayRecord> path = new LinkedList<NativeWayRecord>(); 
    while(true) {
      // The holder for a row index records the way that reached it; a missing entry or a null
      // entry ends the walk.
      GrayList.WayHolder pre = blackList.get(currentWayIdx);
      if (null == pre) {
        break;
      }
      NativeWayRecord cur = (NativeWayRecord)ncGraph.read(pre.wayId);
      path.add(0, (NativeWayRecord)cur.copy());
      // Jumps to the first row of the previous vertex, which is the key under which that vertex
      // was settled.
      currentWayIdx = find1stWayIdx(cur.sourceId);
    }
    return path;
  }
  
  private int intern2ExternID(int internId) {
    int prevIdOffset = pidOffsets[0];
    for(int i=0; i<16; ++i) {
      int pidOffset = pidOffsets[i];
      if (internId > prevIdOffset && internId < pidOffset) {
        return internId | (i << 28);
      }
      prevIdOffset = pidOffset;
    }
    return -1;
  }

  private int extern2InternID(int externId) {
    // upper 4 bits select the pid offset, lower 28 bits are the id
    int pid = (externId >> 28) & 0xf;
    return pidOffsets[pid] + (externId & 0xfffffff);
  }

  
  
  
}
